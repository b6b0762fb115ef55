/*
 * Shows one row per entry of a string table, where index 1 of an entry is the label and index 0
 * the base of a drawable name. Rows are inflated from a fixed layout and recycled through a holder
 * in the tag.
 */
package com.jalvezo.cloudplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

public class IcoAdapter extends BaseAdapter {
    Context context;
    String[][] list;
    String ico;
	
    public IcoAdapter(Context context, String[][] list,String ico){
    	this.context=context;
    	this.list=list;
    	this.ico=ico;
    }
    
	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public Object getItem(int arg0) {
		return list[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IcoItem item;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_member_equipmentdetails_new, null);
			item = new IcoItem();
			item.name_ico = (TextView) convertView.findViewById(R.id.me_gv_name);
			item.icon_ico= (ImageView) convertView.findViewById(R.id.me_equipment_icon);
			convertView.setTag(item);
		} else {
			item = (IcoItem) convertView.getTag();
		}
		String[]ico=list[position];
		item.name_ico.setText(ico[1]);
		// The drawable name is the base plus "_1", so an entry {"lamp", "Lamp"} loads drawable
		// lamp_1. When no such drawable exists, getIdentifier returns 0 and the image is left
		// unchanged.
		int id=context.getResources().getIdentifier(ico[0]+"_1", "drawable", context.getPackageName());
		if(id!=0)
			item.icon_ico.setImageResource(id);
		return convertView;
	}
	private class IcoItem {
		TextView name_ico;     
        ImageView icon_ico;
        }
		
}
