/*
 * BaseAdapter listing Equipment items, each row showing name, id and SSID beside an icon looked up
 * through xwhApplication. Views are recycled through the EquipmentListItemView holder stored in
 * the view tag.
 */
package com.jalvezo.cloudplatform.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.List;

public class EquipmentAdapter extends BaseAdapter {

	List<Equipment> list;
	Context con;

	public EquipmentAdapter(List<Equipment> list, Context con) {
		super();
		this.list = list;
		this.con = con;
	}

	@Override
	public int getCount() {
		// The list is read directly, so it must be non-null for the adapter to work.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EquipmentListItemView holder = null;
		// Inflates the fixed equipment row layout only when no recycled view is given.
		if (convertView == null) {
			holder = new EquipmentListItemView();
			convertView = LayoutInflater.from(con).inflate(R.layout.listitem_member_equipmentdetails, null);
			holder.nameTV = (TextView) convertView.findViewById(R.id.me_gv_name);
			holder.iconImg = (ImageView) convertView.findViewById(R.id.me_equipment_icon);
			convertView.setTag(holder);
		} else {
			holder = (EquipmentListItemView) convertView.getTag();
		}

		Equipment eq = list.get(position);
		// Two lines of text: the name, then id and SSID separated by two spaces.
		holder.nameTV.setText(eq.getName() + "\n" + eq.getId() + "  " + eq.getSsid());
		// Icon name derived from the equipment by getIcon, then loaded as a bitmap.
		Bitmap pngBM = xwhApplication.getBitmap(con, xwhApplication.getIcon(eq));
		holder.iconImg.setImageBitmap(pngBM);
		return convertView;

	}

	private class EquipmentListItemView {
		TextView nameTV; // 设备名称
		ImageView iconImg;
	}
}
