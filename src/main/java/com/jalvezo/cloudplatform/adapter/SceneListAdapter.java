/*
 * Shows scenes from a zaEquipmentSceneList, each with a name and an icon, capped at the first
 * maxSize entries. swapData reorders the backing list in place and redraws, so a move or drag
 * handler can call it with two positions. Icons are resolved by resource name at bind time from
 * each scene's ico value.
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
import com.jalvezo.cloudplatform.bean.zaEquipmentScene;
import com.jalvezo.cloudplatform.bean.zaEquipmentSceneList;
import com.jalvezo.cloudplatform.ui.xwhActivity;

import java.util.Collections;

public class SceneListAdapter extends BaseAdapter {
    /**
     * Public and shared: swapData reorders this same list object, so any other holder of it sees
     * the new order.
     */
    public zaEquipmentSceneList list;
    private LayoutInflater listContainer;
    private int itemViewResource;
    private Context context;
    private int max;

    public void swapData(int indexA, int indexB) {
        // Both indexes must be within list.getList(); swapping an index with itself changes
        // nothing but still redraws.
        Collections.swap(list.getList(), indexA, indexB);
        notifyDataSetChanged();
    }

    public SceneListAdapter(xwhActivity context,
                            zaEquipmentSceneList list, int resource, int maxSize) {
        this.list = list;
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
        max = maxSize;
    }

    public int getCount() {
        // A null list shows no rows; otherwise the count is the smaller of max and the list size,
        // so max 4 with 6 scenes gives 4 rows and with 2 scenes gives 2.
        return list == null ? 0 : Math.min(max, list.getList().size());
    }

    public Object getItem(int arg0) {
        return (list.getList().get(arg0));
    }

    public long getItemId(int arg0) {
        zaEquipmentScene oem = (zaEquipmentScene) getItem(arg0);
        return oem.getId();
    }

    //Create and fill the data of the Item View items here.
    public View getView(int position, View itemView, ViewGroup parent) {
        ItemView itemview = null;
        if (itemView == null) {
            //Create an object to hold a Item View
            itemview = new ItemView();
            //Inflate the item layout
            itemView = listContainer.inflate(this.itemViewResource, null);
            //Obtain the control
            itemview.info_icon = (ImageView) itemView.findViewById(R.id.info_icon);
            itemview.scene_name = (TextView) itemView.findViewById(R.id.scene_name);
            itemView.setTag(itemview);
        } else {
            itemview = (ItemView) itemView.getTag();
        }

        //Set control contents
        itemview.scene_name.setText(list.getList().get(position).getName());

        //Set icon
        int resId = context.getResources().getIdentifier(list.getList().get(position).getIco() + "_1", "drawable", context.getPackageName());
        // The drawable name is the scene's ico value plus "_1", so ico "x" looks up drawable
        // "x_1"; getIdentifier returns 0 when no such drawable exists, and the icon is then left
        // as it was.
        if (resId != 0)
            itemview.info_icon.setImageResource(resId);
        return itemView;
    }

    //ItemView , Items included in Item View.
    private class ItemView {
        ImageView info_icon;
        TextView scene_name;
    }
}
