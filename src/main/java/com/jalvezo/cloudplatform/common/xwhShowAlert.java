package com.jalvezo.cloudplatform.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * 常用对话框
 */
public class xwhShowAlert {
	public interface OnAlertSelectId {
		/**
		 * which为选中的序号，按取消按钮时为items.length
		 */
		void onClick(int which);
	}

	/**
	 * 列表选择，cancel为null时不显示取消按钮
	 */
	public static AlertDialog showList(Context context, String title, final String[] items, String cancel,
									   final OnAlertSelectId alertDo, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDo.onClick(which);
					}
				});
		if (cancel != null) {
			builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDo.onClick(items.length);
				}
			});
		}
		builder.setOnCancelListener(cancelListener);
		return builder.show();
	}

	/**
	 * 设备列表选择
	 */
	public static AlertDialog showEdList(Context context, String title, String[] items, String cancel,
										 OnAlertSelectId alertDo, DialogInterface.OnCancelListener cancelListener) {
		return showList(context, title, items, cancel, alertDo, cancelListener);
	}

	/**
	 * 输入框，确定后回调输入的文字
	 */
	public static AlertDialog showInput(Context context, String title, String text, final xwhCallback callback) {
		final EditText editText = new EditText(context);
		editText.setText(text);
		editText.setSelection(editText.getText().length());
		return new AlertDialog.Builder(context).setTitle(title).setView(editText)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.inputString(editText.getText().toString());
					}
				})
				.setNegativeButton("取消", null).show();
	}

	public static AlertDialog showMsg(Context context, String title, String msg, String button,
									  DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(button, listener).show();
	}

	public static AlertDialog showYesNo(Context context, String title, String msg, String yes, String no,
										DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(yes, yesListener).setNegativeButton(no, noListener).show();
	}
}
