/*
 * ListView adapter for a MemberHistoryList. Each row shows an icon picked by the entry's type, its
 * time and content (red for type 1, black otherwise), and a day label. Rows reuse views through
 * the ItemView holder kept in the view tag.
 */
package com.jalvezo.cloudplatform.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.MemberHistory;
import com.jalvezo.cloudplatform.bean.MemberHistoryList;
import com.jalvezo.cloudplatform.xwhApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmAdapter extends BaseAdapter {

	Context context;

	MemberHistoryList list;
	
	 private LayoutInflater listContainer;          //视图容器   
	 private int itemViewResource;                  //自定义项视图源 

	public AlarmAdapter(Context context, MemberHistoryList list,
			int itemViewResource) {
		super();
		this.list = list;
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.itemViewResource = itemViewResource;

	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so the ListView never calls the other accessors.
		if (list==null)
			return 0;
		return list.getList().size();
	}

	@Override
	public Object getItem(int position) {
		return list.getList().get(position);
	}

	@Override
	public long getItemId(int position) {

		return list.getList().get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is built once per inflated view and then fetched from the tag when the view
		// is recycled.
		ItemView itemView = null;
		if (convertView == null) {
			itemView = new ItemView();
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			//获取控件对象
			itemView.me_icon = (ImageView) convertView.findViewById(R.id.info_icon);
			itemView.me_content = (TextView) convertView.findViewById(R.id.info_content);
			itemView.me_time = (TextView) convertView.findViewById(R.id.info_time);

			//设置控件集到convertView
			convertView.setTag(itemView);

		} else {
			itemView = (ItemView) convertView.getTag();
		}

		// The icon file name comes from the type, zero-padded to two digits: type 3 →
		// "info_03.png".
		MemberHistory mh = list.getList().get(position);

		//设置图标
		itemView.me_icon.setImageDrawable(xwhApplication.xgetDrawable(context, "info_"+String.format(Locale.getDefault(), "%02d", mh.getType())+".png"));

		itemView.me_content.setText(mh.getContent());
		 Date targetDate = new Date(mh.getCreateDate());
		// Adding 8 hours before dividing by 86400000 ms per day counts days in UTC+8, so the day
		// changes at midnight there. daysAgo 0, 1 and 2 give 今天, 昨天 and 前天; anything else gives a
		// yyyy/MM/dd date.
		int toDay = (int)((new Date().getTime()+8*3600*1000)/86400000);
		int targetDay = (int)((mh.getCreateDate()+8*3600*1000)/86400000);
		int daysAgo = toDay - targetDay;
		 SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss",Locale.CHINA); 
         SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd",Locale.CHINA);
		String targetDateStr = "";
		switch (daysAgo) {
		case 0:
			targetDateStr = "今天";
			break;
		case 1:
			targetDateStr = "昨天";
			break;
		case 2:
			targetDateStr = "前天";
			break;
		default:
			targetDateStr = date.format(targetDate.getTime());
			break;
		}
		//颜色问题如下控制
		if(mh.getType()==1){
			// Both branches set a color because a recycled view keeps the previous row's color.
			itemView.me_content.setTextColor(Color.RED);
		}else{
			itemView.me_content.setTextColor(Color.BLACK);
		}
		 // The content shown is the time prefixed to the text, e.g. "08:15:30 " + content,
		 // replacing the plain text set earlier.
		 String timeContent = time.format(targetDate.getTime())+" "+ mh.getContent();

		 itemView.me_content.setText(timeContent);
		itemView.me_time.setText(targetDateStr);
		
		return convertView;
	}

	private class ItemView {
		ImageView me_icon;
		TextView me_content;
		TextView me_time;
	}
}
