/*
 * Checklist adapter over a zaEquipmentCommandList. Each row resolves its command's device through
 * the application by details id to show the device name and icon, then shows the command name and
 * a checkbox. Ticking the box writes the checked state back into the command object, so the
 * selection lives in the list itself. Views are recycled through the ItemView holder in the tag.
 */
package com.jalvezo.cloudplatform.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommand;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommandList;
import com.jalvezo.cloudplatform.ui.xwhActivity;
import com.jalvezo.cloudplatform.xwhApplication;

public class EquipmentCommandSelectAdapter extends BaseAdapter {

	xwhActivity context;
	xwhApplication app;
	private zaEquipmentCommandList list;

	private LayoutInflater listContainer;          //视图容器   
	private int itemViewResource;                  //自定义项视图源 

	public EquipmentCommandSelectAdapter(xwhActivity context, zaEquipmentCommandList list,
			int itemViewResource) {
		super();
		this.context = context;
		// The application instance comes from the activity and is used per row to resolve device
		// details.
		this.app=context.application;
		this.list = list;
		listContainer = LayoutInflater.from(context);
		this.itemViewResource = itemViewResource;

	}

	@Override
	public int getCount() {
		// Row count is the command list size. The list must be non-null.
		return list.getList().size();
	}

	@Override
	public Object getItem(int position) {

		return list.getList().get(position);
	}

	@Override
	public long getItemId(int position) {

		// Item ids are command ids, not positions.
		return list.getList().get(position).getCommandId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView itemView = null;
		// Views are inflated once and reused. The holder caches their child lookups.
		if (convertView == null) {
			itemView = new ItemView();
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			//获取控件对象
			itemView.me_icon = (ImageView) convertView.findViewById(R.id.me_icon);
			itemView.me_name = (TextView) convertView.findViewById(R.id.me_name);
			itemView.cmd_name = (TextView) convertView.findViewById(R.id.scene_name);
			itemView.CKselect = (CheckBox) convertView.findViewById(R.id.scene_select);

			//设置控件集到convertView
			convertView.setTag(itemView);

		} else {
			itemView = (ItemView) convertView.getTag();
		}

		//获取当前项命令
		zaEquipmentCommand cmd = list.getList().get(position);
		//找到设备详情
		MemberEquipmentDetails me = app.getEquipmentDetails(cmd.getEquipmentDetailsId());

		//如果存在该设备
		if (me != null) {
			// A found device supplies the name and, through its equipment, the icon.
			itemView.me_name.setText(me.getName());
			String iconName = xwhApplication.getIcon(me.getEquipmentDetails().getEquipment());
			// The icon is replaced only when a non-empty name yields a decoded bitmap.
			if (!TextUtils.isEmpty(iconName)) {
				Bitmap pngBM = xwhApplication.getBitmap(context, iconName);
				if (pngBM != null) {
					itemView.me_icon.setImageBitmap(pngBM);
				}
			}

		} else {
			// With no matching device, the row shows "---" followed by the details id, e.g.
			// "---42".
			itemView.me_name.setText("---" + cmd.getEquipmentDetailsId());
		}

		itemView.cmd_name.setText(cmd.getCommandName());
		// The box mirrors the stored state. This click listener does not fire on programmatic
		// setChecked, so the model is not rewritten here.
		itemView.CKselect.setChecked(cmd.isChecked());

		// A new listener is set on every bind and captures the current position, so a recycled
		// checkbox updates the command for the row it now shows.
		itemView.CKselect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox cb = (CheckBox) view;
				list.getList().get(position).setChecked(cb.isChecked());
			}
		});

		return convertView;
	}

	private class ItemView {
		ImageView me_icon;                       //显示图标
		TextView me_name;                        //备注名称
		TextView cmd_name;                       //命令名称
		CheckBox CKselect;                       //该命令选择按钮
	}
}
