/*
 * Shows the application's group list, one row per group with its name. Nothing is copied: every
 * count, item, id and row reads app.getGroupList() afresh, so a changed list appears once
 * notifyDataSetChanged is called.
 */
package com.jalvezo.cloudplatform.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Group;
import com.jalvezo.cloudplatform.ui.xwhActivity;
import com.jalvezo.cloudplatform.xwhApplication;

public class GroupAdapter extends BaseAdapter {
	xwhActivity context;
	xwhApplication app;
	// 用来导入布局
	private LayoutInflater listContainer;
	// 视图构造器，导入布局时使用
	private int itemViewResource;

	public GroupAdapter(xwhActivity context, int resource) {
		this.context = context;
		app = context.application;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
	}

	@Override
	public int getCount() {
		// No group list loaded means no rows.
		if (app.getGroupList() == null)
			return 0;
		return app.getGroupList().getGroupList().size();
	}

	@Override
	public Object getItem(int arg0) {
		return app.getGroupList().getGroupList().get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Ids are the groups' own ids rather than positions, so item click callbacks receive the
		// group id directly.
		return app.getGroupList().getGroupList().get(arg0).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView view = null;
		if (convertView == null) {
			view = new ItemView();
			convertView = listContainer.inflate(this.itemViewResource, null);
			view.info_icon = (ImageView) convertView.findViewById(R.id.info_icon);
			view.group_name = (TextView) convertView.findViewById(R.id.group_name);
			// 设置控件集到convertView
			convertView.setTag(view);
		} else {
			view = (ItemView) convertView.getTag();
		}
		// Read by position from the shared list at bind time, so the row text follows the list's
		// current order.
		Group group = app.getGroupList().getGroupList().get(position);
		view.group_name.setText(group.getName());
		return convertView;
	}

	private class ItemView {
		ImageView info_icon;
		TextView group_name;
	}
}
