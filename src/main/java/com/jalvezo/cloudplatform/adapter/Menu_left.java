package com.jalvezo.cloudplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

import java.util.List;

/**
 * 侧边菜单，每项为"图标名,文字"
 */
public class Menu_left extends BaseAdapter {
	private List<String> list;
	private Context context;
	private LayoutInflater listContainer;

	public Menu_left(List<String> list, Context context) {
		this.list = list;
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView view;
		if (convertView == null) {
			view = new ItemView();
			convertView = listContainer.inflate(R.layout.listitem_menu_left, null);
			view.menu_icon = (ImageView) convertView.findViewById(R.id.menu_icon);
			view.menu_text = (TextView) convertView.findViewById(R.id.menu_text);
			convertView.setTag(view);
		} else {
			view = (ItemView) convertView.getTag();
		}
		String[] item = list.get(position).split(",");
		view.menu_icon.setImageResource(context.getResources().getIdentifier(item[0], "drawable", context.getPackageName()));
		view.menu_text.setText(item[1]);
		return convertView;
	}

	private class ItemView {
		ImageView menu_icon;
		TextView menu_text;
	}
}
