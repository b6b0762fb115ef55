/*
 * Lists scenes from a zaEquipmentSceneList, each with a name and a checkbox, so that several
 * scenes can be picked at once. The checked state lives in each zaEquipmentScene: getView copies
 * it into the checkbox, and a click copies the checkbox state back. The caller reads the selection
 * from the list once the user is done. Rows are recycled through an ItemView holder kept as the
 * view tag.
 */
package com.jalvezo.cloudplatform.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.zaEquipmentScene;
import com.jalvezo.cloudplatform.bean.zaEquipmentSceneList;
import com.jalvezo.cloudplatform.ui.xwhActivity;
import com.jalvezo.cloudplatform.xwhApplication;

public class SceneSelectAdapter extends BaseAdapter {

    private LayoutInflater listContainer;
    private int itemViewResource;
    private zaEquipmentSceneList list;
    xwhActivity context;
    xwhApplication app;

    public SceneSelectAdapter(xwhActivity context,
                              zaEquipmentSceneList list, int resource) {
        this.context = context;
        app = context.application;
        this.list = list;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
    }

    public int getCount() {
        return list.getList().size();
    }

    @Override
    public Object getItem(int arg0) {
        return list.getList().get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return ((zaEquipmentScene) getItem(arg0)).getId();
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
        ItemView itemview = null;
        if (itemView == null) {
            // Create an object to hold a Item View.
            itemview = new ItemView();
            // Inflate the item layout.
            itemView = listContainer.inflate(this.itemViewResource, null);
            // Obtain the control.
            itemview.scene_name = (TextView) itemView
                    .findViewById(R.id.scene_name);
            itemview.CKselect = (CheckBox) itemView
                    .findViewById(R.id.scene_select);
            itemView.setTag(itemview);
        } else {
            itemview = (ItemView) itemView.getTag();
        }
        zaEquipmentScene sc = list.getList().get(position);
        itemview.scene_name.setText(sc.getName());
        // This runs before the listener is attached, and setChecked does not fire an
        // OnClickListener, so rebinding never changes the model.
        itemview.CKselect.setChecked(sc.isChecked());
        // A new listener on every bind captures this row's position, so a recycled checkbox
        // updates the scene it now shows; a click changes only that one scene.
        itemview.CKselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox rb = (CheckBox) v;
                // The checkbox has already toggled itself before onClick runs, so copying its
                // state keeps the scene in line with what the user sees.
                list.getList().get(position).setChecked(rb.isChecked());
            }
        });
        return itemView;
    }


    // ItemView , Items included in Item View.
    private class ItemView {
        TextView scene_name;
        CheckBox CKselect;
    }
}
