/*
 * Shows scheduled device tasks from a zaEquipmentOnTimeTaskList, one row per task with an enabled
 * marker, a name, a start time and seven day labels. getView converts the task's start time, held
 * in seconds, into HH:mm text. It turns the enable-week string, one '1' or '0' per day, into green
 * or dark-gray label colors. Rows are recycled through an ItemView holder kept as the view tag.
 * Every call reads list.getList() afresh, so rows reflect the list's contents whenever the view
 * redraws.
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
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTask;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTaskList;
import com.jalvezo.cloudplatform.ui.xwhActivity;
import com.jalvezo.cloudplatform.xwhApplication;

public class OntimetaskAdapter extends BaseAdapter {
    private zaEquipmentOnTimeTaskList list;
    private LayoutInflater listContainer;
    private int itemViewResource;
    xwhActivity context;
    xwhApplication app;

    public OntimetaskAdapter(xwhActivity context, zaEquipmentOnTimeTaskList list, int resource) {
        //initialization
        this.list = list;

        //Set up the View object.
        this.context = context;
        app = context.application;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
    }

    public int getCount() {
        return list.getList().size();
    }

    public Object getItem(int arg0) {
        return (list.getList().get(arg0));
    }

    public long getItemId(int arg0) {
        // The id comes from the task record, which relies on getItem returning a
        // zaEquipmentOnTimeTask.
        zaEquipmentOnTimeTask oem = (zaEquipmentOnTimeTask) getItem(arg0);
        return oem.getId();
    }

    //Create and fill the data of the Item View items here.
    public View getView(int position, View itemView, ViewGroup parent) {
        ItemView itemview = null;
        if (itemView == null) {
            //Create an object to hold a Item View.
            itemview = new ItemView();
            //Inflate the item layout.
            itemView = listContainer.inflate(this.itemViewResource, null);
            //Obtain the control.
            itemview.icon = (ImageView) itemView.findViewById(R.id.icon);
            itemview.lName = (TextView) itemView.findViewById(R.id.tvName);
            itemview.dName = (TextView) itemView.findViewById(R.id.tvEquipmentName);
            itemview.tTime = (TextView) itemView.findViewById(R.id.tvTime);
            itemview.d0 = (TextView) itemView.findViewById(R.id.b0);
            itemview.d1 = (TextView) itemView.findViewById(R.id.b1);
            itemview.d2 = (TextView) itemView.findViewById(R.id.b2);
            itemview.d3 = (TextView) itemView.findViewById(R.id.b3);
            itemview.d4 = (TextView) itemView.findViewById(R.id.b4);
            itemview.d5 = (TextView) itemView.findViewById(R.id.b5);
            itemview.d6 = (TextView) itemView.findViewById(R.id.b6);
            itemView.setTag(itemview);
        } else {
            itemview = (ItemView) itemView.getTag();
        }

        zaEquipmentOnTimeTask ontime = list.getList().get(position);
        // Disabled tasks hide the icon with INVISIBLE rather than GONE, so the icon keeps its
        // space and rows stay aligned.
        itemview.icon.setVisibility(ontime.isEnable() ? View.VISIBLE : View.INVISIBLE);
        itemview.lName.setText(ontime.getName());

        String week = ontime.getEnableWeek();
        // The start time is in seconds, so 3725 gives hh = 1 and mm = 2, shown as "01:02";
        // leftover seconds are dropped.
        int itime = ontime.getBeginTime();
        int hh = itime / 3600;
        int mm = (itime % 3600) / 60;
        itemview.tTime.setText(String.format("%02d", hh) + ":" +
                String.format("%02d", mm));

        Boolean[] iw = null;
        // A missing or empty week, or the literal text "null", is treated as no days enabled.
        if (week == null || week.equals("") || week.equals("null"))
            week = "0000000";

        iw = new Boolean[week.length()];
        int i = 0;
        // Each character becomes one flag, so "1010000" gives true, false, true, false, false,
        // false, false; the string needs at least seven characters for d0 to d6 below.
        for (i = 0; i < week.length(); i++)
            iw[i] = week.substring(i, i + 1).equals("1");


        // Day i is green when its flag is set and dark gray otherwise, so "1010000" colors only d0
        // and d2 green.
        itemview.d0.setTextColor(iw[0] ? Color.GREEN : Color.DKGRAY);
        itemview.d1.setTextColor(iw[1] ? Color.GREEN : Color.DKGRAY);
        itemview.d2.setTextColor(iw[2] ? Color.GREEN : Color.DKGRAY);
        itemview.d3.setTextColor(iw[3] ? Color.GREEN : Color.DKGRAY);
        itemview.d4.setTextColor(iw[4] ? Color.GREEN : Color.DKGRAY);
        itemview.d5.setTextColor(iw[5] ? Color.GREEN : Color.DKGRAY);
        itemview.d6.setTextColor(iw[6] ? Color.GREEN : Color.DKGRAY);

        return itemView;
    }

    //ItemView , Items included in Item View.
    private class ItemView {
        ImageView icon;//Icon
        TextView lName;//Name
        TextView dName;//Devicename
        TextView tTime;//Time
        TextView d0, d1, d2, d3, d4, d5, d6;//Enable week
    }
}
