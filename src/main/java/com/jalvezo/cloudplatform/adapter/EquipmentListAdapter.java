/*
 * Lists devices from one of two sources, chosen by the constructor: a string array whose entries
 * join an ssid and a MAC with "&", or a local cache whose edList holds device records. Each row
 * shows a name, an ssid, a MAC and an icon, with devices looked up in the application by ssid.
 * Touching a row highlights it and reveals its delete button while hiding the one shown before;
 * the adapter keeps that single selected row and button in shared fields. Deleting removes the
 * entry from whichever source is in use and refreshes the list.
 */
package com.jalvezo.cloudplatform.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.LocalEdCaches;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;

public class EquipmentListAdapter extends BaseAdapter {
	private xwhApplication application;
	// 用来导入布局
	private LayoutInflater listContainer;
	// 视图构造器，导入布局时使用
	private int itemViewResource;
	private int selectedItem = -1;
	private Activity context;
	/**
	 * The delete button now revealed, or null before any row is touched; together with view it
	 * tracks the one selected row.
	 */
	private Button button;
	private View view;
	private LocalEdCaches localEd;
	private AQuery aq;
	private ArrayList<String> noShowSnList;
	private String[] listItems ;
	/**
	 * 实例化Adapter
	 * 
	 * @param context
	 * @param data
	 * @param resource
	 *            显示数据的资源文件
	 */
	public EquipmentListAdapter(Activity context, String[] data, int resource) {
		this.context = context;
		this.application = (xwhApplication) context.getApplication();
		// 创建视图容器并设置上下文
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		listItems = data;
		aq = new AQuery(context);
		noShowSnList = new ArrayList<String>();
	}
	
	/**
	 * 实例化Adapter
	 * 
	 * @param context
	 * @param data
	 * @param resource
	 *            显示数据的资源文件
	 */
	public EquipmentListAdapter(Activity context,LocalEdCaches data, int resource) {
		this.context = context;
		this.application = (xwhApplication) context.getApplication();
		// 创建视图容器并设置上下文
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		localEd = data;
		aq = new AQuery(context);
		noShowSnList = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		// Each constructor sets only one source; the array is checked first.
		if(listItems != null){
			return listItems.length;
		}else if(localEd != null){
			return localEd.edList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int arg0) {
		return listItems[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * 设置选中的项
	 */
	public void setSelectItem(int selectItem) {
		this.selectedItem = selectItem;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.nameTV = (TextView) convertView.findViewById(R.id.ed_name);
			listItemView.ssidTV = (TextView) convertView.findViewById(R.id.ed_ssid);
			listItemView.macTV = (TextView) convertView.findViewById(R.id.ed_mac);
			listItemView.iconIV = (ImageView) convertView.findViewById(R.id.ed_icon);
			listItemView.btnDel = (Button) convertView.findViewById(R.id.btnDel);
			// Attached once per inflated view. It reads the position from the button's tag at
			// click time, so it follows whatever row the view is bound to.
			listItemView.btnDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteItem(v, (Integer) v.getTag());
				}
			});
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// A recycled row's delete button must remove the row it now shows.
		listItemView.btnDel.setTag(position);

		if(listItems != null){
			// Example: "abc&11:22:33" splits into "abc", used to look up the device for its name,
			// ssid and icon, and "11:22:33", shown as the MAC.
			String []tempStrings = listItems[position].split("&");
			Equipment e = application.getBySsid(tempStrings[0]);
			if (e != null) {// 如果为空则配置异常
				// 设置设备名称
				listItemView.nameTV.setText(e.getName());
				listItemView.ssidTV.setText(e.getSsid());
			}
			listItemView.macTV.setText(tempStrings[1]);
			listItemView.iconIV.setImageBitmap(xwhApplication.getBitmap(context, xwhApplication.getIcon(e)));
		}else{
			listItemView.nameTV.setText(localEd.edList.get(position).getDeviceName());
			listItemView.ssidTV.setText(localEd.edList.get(position).getHomeBSSID());
			listItemView.macTV.setText(localEd.edList.get(position).getDeviceMAC());
			// In cache mode the texts come from the record itself; the application lookup by the
			// record's SSID is used only to choose the icon.
			Equipment e = application.getBySsid(localEd.edList.get(position).getSSID());
			listItemView.iconIV.setImageBitmap(xwhApplication.getBitmap(context, xwhApplication.getIcon(e)));
		}
		
		// A new listener is set on every bind. It takes the holder from the touched view's tag, so
		// it acts on the row that view now shows.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ListItemView listItemView = (ListItemView) v.getTag();
				// Fades out and hides the previously revealed button, unless the touch is on the
				// row that owns it.
				if (button != null && button != listItemView.btnDel) {
					Animation alphaDown = AnimationUtils.loadAnimation(context, R.anim.fade_out);
					button.startAnimation(alphaDown);

					button.setVisibility(View.GONE);
				}
				if (EquipmentListAdapter.this.view != null && EquipmentListAdapter.this.view != v) {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				// A touch on the already selected row changes nothing more. Otherwise that row
				// becomes the selected one, gets the tint, and its button fades in.
				if (button != listItemView.btnDel) {
					EquipmentListAdapter.this.view = v;
					EquipmentListAdapter.this.view.setBackgroundColor(0x8000FF00);
					button = listItemView.btnDel;
					Animation alphaUp = AnimationUtils.loadAnimation(context, R.anim.fade_in);
					button.startAnimation(alphaUp);
					button.setVisibility(View.VISIBLE);
				}
				// Returning false leaves the touch unconsumed, so the list still handles it for
				// clicks and scrolling.
				return false;
			}
		});
		return convertView;
	}

	/**
	 * Removes the row from the string array, or from the cache list, which is saved, and refreshes.
	 */
	private void deleteItem(final View v, int position) {
	  // Example with four strings and position 1: the array is copied into a list, index 1 is
	  // removed, and a three-element array replaces the field, so getCount returns 3. Because
	  // position is an int, remove takes the index overload, not remove-by-object.
	  if (listItems != null) {
		  ArrayList<String> rest = new ArrayList<String>(java.util.Arrays.asList(listItems));
		  rest.remove(position);
		  listItems = rest.toArray(new String[0]);
	  } else {
		  localEd.edList.remove(position);
		  application.saveLocalEdCache();
	  }
	  // Rebinding the rows also re-tags each delete button with its new position.
	  notifyDataSetChanged();
	}
	
	// ViewHolder
	private class ListItemView {
		TextView nameTV;
		TextView ssidTV;
		TextView macTV;
		ImageView iconIV;
		Button btnDel;
	}
}
