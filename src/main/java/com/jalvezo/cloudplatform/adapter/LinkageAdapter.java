/*
 * Shows one combined list of device linkages followed by timed tasks. Each row shows an on or off
 * icon, a name, a time and seven weekday labels colored from the item's enableWeek string.
 * Linkages also show their remark and a begin–end range; timed tasks show a single start time with
 * the remark hidden. Positions below the linkage count map to linkages, and the rest, shifted by
 * that count, map to tasks. getCount, getItem, getItemId and getView each recompute this split
 * from the current list sizes.
 */
package com.jalvezo.cloudplatform.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.zaEquipmentLinkage;
import com.jalvezo.cloudplatform.bean.zaEquipmentLinkageList;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTask;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTaskList;
import com.jalvezo.cloudplatform.ui.xwhActivity;
import com.jalvezo.cloudplatform.xwhApplication;

/**
 * Linkages come first, then timed tasks. For example, with 2 linkages and 3 tasks,
 * position 1 is linkage 1 and position 3 is task 1.
 */
public class LinkageAdapter extends BaseAdapter {
    xwhActivity context;
    xwhApplication app;
    // 用来导入布局
    private LayoutInflater listContainer;
    // 视图构造器，导入布局时使用
    private int itemViewResource;
    /**
     * Not null after construction, though the list inside it may be.
     */
    private zaEquipmentLinkageList linkages;
    private zaEquipmentOnTimeTaskList tasks;
    
    public LinkageAdapter(xwhActivity context,zaEquipmentLinkageList linkages,zaEquipmentOnTimeTaskList tasks, int resource) {
    	// Null lists are replaced with empty ones so later calls can dereference them. getView
    	// still needs linkages.getList() to be non-null.
    	this.linkages = linkages;
    	this.tasks = tasks;
        if(this.linkages==null)
        	this.linkages = new zaEquipmentLinkageList();
        if(this.tasks==null)
        	this.tasks = new zaEquipmentOnTimeTaskList();
        this.context = context;
        app=context.application;
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource=resource;
    }
    
    @Override
	public int getCount() {
    	// A null inner list counts as empty, so the total is the sum of the lists that exist.
    	int len1 = 0;
    	if(linkages!=null && linkages.getList()!=null){
    		len1 = linkages.getList().size();
    	}
    	int len2 = 0;
    	if(tasks!=null && tasks.getList()!=null){
    		len2 = tasks.getList().size();
    	}
    	
    	return len1 + len2;
    }
    
	@Override
	public Object getItem(int position) {
		int len1 = 0;
    	if(linkages!=null && linkages.getList()!=null){
    		len1 = linkages.getList().size();
    	}
    	int len2 = 0;
    	if(tasks!=null && tasks.getList()!=null){
    		len2 = tasks.getList().size();
    	}
		
    	// Example: with 2 linkages and 3 tasks, position 4 is past the linkages, so it returns
    	// task 4 - 2 = 2, the last one.
    	if(position<len1){
    		return linkages.getList().get(position);
    	}else{
    		return tasks.getList().get(position-len1);
    	}
	}

	@Override
	public long getItemId(int position) {
		int len1 = 0;
    	if(linkages!=null && linkages.getList()!=null){
    		len1 = linkages.getList().size();
    	}
    	int len2 = 0;
    	if(tasks!=null && tasks.getList()!=null){
    		len2 = tasks.getList().size();
    	}
		
    	// The id comes from the item itself, linkage or task, rather than from its position.
    	if(position<len1){
    		return linkages.getList().get(position).getId();
    	}
		return tasks.getList().get(position-len1).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	  	ItemView view  = null;
	  	if (convertView == null) {
        	view = new ItemView();
			convertView = listContainer.inflate(this.itemViewResource, null);
			view.icon= (ImageView) convertView.findViewById(R.id.icon);
			view.lName= (TextView) convertView.findViewById(R.id.tvName);
			view.dName= (TextView) convertView.findViewById(R.id.tvEquipmentName);
			view.tTime = (TextView) convertView.findViewById(R.id.tvTime);
			view.d0 = (TextView) convertView.findViewById(R.id.b0);
			view.d1 = (TextView) convertView.findViewById(R.id.b1);
			view.d2 = (TextView) convertView.findViewById(R.id.b2);
			view.d3 = (TextView) convertView.findViewById(R.id.b3);
			view.d4 = (TextView) convertView.findViewById(R.id.b4);
			view.d5 = (TextView) convertView.findViewById(R.id.b5);
			view.d6 = (TextView) convertView.findViewById(R.id.b6);
			// 设置控件集到convertView
			convertView.setTag(view);
        } else {
    		view = (ItemView) convertView.getTag();
        }
		
	  	// hour and minute are used only in the timed-task branch.
	  	int hour = 0;
  		int minute = 0;
  		
	  	int beginTime = 0;
  		int endTime = 0;
	  	// The same split as in getItem picks the branch, so each row is drawn for the item getItem
	  	// returns at that position.
	  	if(position < linkages.getList().size()){//表示联动
	  		zaEquipmentLinkage ell = linkages.getList().get(position);
	  		
	  		// Both branches set one of two icons on every bind, so a recycled view never keeps the
	  		// previous row's icon.
	  		if(ell.isEnable()){
	  			view.icon.setImageResource(R.drawable.icon_linkage_action);
	  		}else{
	  			view.icon.setImageResource(R.drawable.icon_linkage_action_off);
	  		}
	  		
	  		view.lName.setText(ell.getName());
	  		view.dName.setText(ell.getRemark());
	  		// Made visible again because the task branch hides it and this view may be recycled
	  		// from a task row.
	  		view.dName.setVisibility(View.VISIBLE);
	  		
	  		// Times are split as seconds: 27000 gives 7 h and 30 min, shown as "07:30", and
	  		// leftover seconds are dropped.
	  		beginTime = ell.getBeginTime();
	  		endTime = ell.getEndTime();
	  		int beginHour = beginTime/3600;
	  		int beginMinute = beginTime%3600/60;
	  		int endHour = endTime/3600;
	  		int endMinute = endTime%3600/60;
	  		
	  		String beginTimeString = String.format("%02d",beginHour)+":"+String.format("%02d",beginMinute);// 时、分均补足两位
	  		String endTimeString = String.format("%02d",endHour)+":"+String.format("%02d",endMinute);// 时、分均补足两位
	  		
	  		view.tTime.setText(beginTimeString+" - "+endTimeString);
	  		
	  		String ew = ell.getEnableWeek();
	  		// A missing pattern, including the literal text "null", becomes seven zeros, so every
	  		// weekday label is gray.
	  		if(ew==null || ew.equals("") ||ew.equals("null")){
	  			ew = "0000000";
	  		}
	  		// Characters map in order to labels d0 to d6: "1010000" colors d0 and d2 with week_ky
	  		// and leaves the rest gray. Only '1' counts as set.
	  		boolean []b = new boolean[ew.length()];
	  		for(int i = 0; i<b.length; i++){
	  			b[i] = ew.substring(i, i+1).equals("1");
	  		}
	  		
	  		view.d0.setTextColor(b[0]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d1.setTextColor(b[1]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d2.setTextColor(b[2]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d3.setTextColor(b[3]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d4.setTextColor(b[4]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d5.setTextColor(b[5]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d6.setTextColor(b[6]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  	}else{//定时
	  		zaEquipmentOnTimeTask elot = tasks.getList().get(position - linkages.getList().size());
	  		
	  		if(elot.isEnable()){
	  			view.icon.setImageResource(R.drawable.icon_linkage_timer);
	  		}else{
	  			view.icon.setImageResource(R.drawable.icon_linkage_timer_off);
	  		}
	  		view.lName.setText(elot.getName());
	  		// Tasks have no remark line; it is hidden here and restored in the linkage branch.
	  		view.dName.setVisibility(View.GONE);
	  		beginTime = elot.getBeginTime();
  			// Same seconds split as for linkages, but only the start time is shown: 45000 gives
  			// "12:30".
  			hour = beginTime/3600;
  			minute = beginTime%3600/60;
	  		view.tTime.setText(String.format("%02d",hour)+":"+String.format("%02d",minute));
	  		
	  		String ew = elot.getEnableWeek();
	  		if(ew==null || ew.equals("") || ew.equals("null")){
	  			ew = "0000000";
	  		}
	  		boolean []b = new boolean[ew.length()];
	  		for(int i = 0; i<b.length; i++){
	  			b[i] = ew.substring(i, i+1).equals("1");
	  		}
	  		
	  		// All seven labels are recolored on every bind, so a recycled view carries no old
	  		// weekday colors.
	  		view.d0.setTextColor(b[0]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d1.setTextColor(b[1]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d2.setTextColor(b[2]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d3.setTextColor(b[3]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d4.setTextColor(b[4]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d5.setTextColor(b[5]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  		view.d6.setTextColor(b[6]?(context.getResources().getColor(R.color.week_ky)):Color.GRAY);
	  	}
	  	 
		return convertView;
	}
	
  private class ItemView {
        ImageView icon;
        TextView lName;     
        TextView dName;
        TextView tTime;
        TextView d0;
        TextView d1;
        TextView d2;
        TextView d3;
        TextView d4;
        TextView d5;
        TextView d6;
  }
}
