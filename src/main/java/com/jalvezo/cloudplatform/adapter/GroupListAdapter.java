/*
 * Shows the application's groups behind one extra first row, built in getView with id 0, so each
 * later position maps to group position - 1. The row whose id equals the configured groupID gets
 * the ic_room_p icon, and the others get ic_room_n. Data comes from xwhApplication.getInstant() on
 * each call.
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
import com.jalvezo.cloudplatform.bean.Group;
import com.jalvezo.cloudplatform.ui.xwhActivity;
import com.jalvezo.cloudplatform.xwhApplication;

public class GroupListAdapter extends BaseAdapter {
    // 上下文
    private Context context;
    // 用来导入布局
    private LayoutInflater listContainer;
    // 视图构造器，导入布局时使用
    private int itemViewResource;
	
    public GroupListAdapter(xwhActivity context, int resource) {
        this.context = context;
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource=resource;
    }
    
    @Override
	public int getCount() {
    	 if (xwhApplication.getInstant().getGroupList()==null)
             return 0;
         // The +1 is the extra first row, so 3 groups give 4 rows. A missing list still gives 0,
         // so the extra row appears only once a list exists.
         return xwhApplication.getInstant().getGroupList().getGroupList().size()+1;

    }
    
	
	@Override
	public Object getItem(int arg0) {
		// The first row has no backing Group, so it yields null here and 0 as its id.
		if (arg0==0)
			return null;
		return xwhApplication.getInstant().getGroupList().getGroupList().get(arg0-1);
	}

	@Override
	public long getItemId(int arg0) {
		if(arg0==0)
			return 0;
		return xwhApplication.getInstant().getGroupList().getGroupList().get(arg0-1).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	  	ItemView view  = null;
	  	if (convertView == null) {
        	view = new ItemView();
			convertView = listContainer.inflate(this.itemViewResource, null);
			view.info_icon= (ImageView) convertView.findViewById(R.id.info_icon);
			view.group_name = (TextView) convertView.findViewById(R.id.group_name);		
			// 设置控件集到convertView
			convertView.setTag(view);
        } else {
    		view = (ItemView) convertView.getTag();
        }
	  	
	  	long gid=xwhApplication.getInstant().getConfig().groupID;
	  	Group group;
	  	if(position==0){
	  		group=new Group();
	  		group.setName("全部");
	  		group.setId(0);
	  	}
	  	else
	  		group= xwhApplication.getInstant().getGroupList().getGroupList().get(position-1);
	  	
        view.group_name.setText(group.getName());
        // Example: with groupID 0 the extra first row is marked; with groupID 7, only the group
        // whose id is 7 is marked.
        String pic=(group.getId()==gid)?"ic_room_p":"ic_room_n";
        // The drawable is found by name. getIdentifier returns 0 when none exists, and then the
        // icon is left as the view already had it.
        int id=context.getResources().getIdentifier(pic, "drawable",context.getPackageName());
        if(id!=0)
        	view.info_icon.setImageResource(id);
		return convertView;
	}
	
	
	
	  private class ItemView {
	        ImageView info_icon;
	        TextView group_name;     
	  }
}
