/*
 * Lists trigger conditions from a zaEquipmentTriggerConditionList, showing for each the owning
 * device's name and icon, the command name and value, and a radio button. On every bind the device
 * is looked up through xwhApplication.getEquipmentDetails by the condition's equipmentDetailsId.
 * Selection is single-choice: clicking a radio button marks only that condition checked in the
 * model and redraws the whole list. Rows alternate background colors by position.
 */
package com.jalvezo.cloudplatform.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerCondition;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerConditionList;
import com.jalvezo.cloudplatform.ui.xwhActivity;
import com.jalvezo.cloudplatform.xwhApplication;

public class TriggerAdapter extends BaseAdapter {

    private LayoutInflater listContainer;
    private int itemViewResource;
    private zaEquipmentTriggerConditionList list;
    xwhActivity context;
    xwhApplication app;

    public TriggerAdapter(xwhActivity context, zaEquipmentTriggerConditionList triggerList,
                          int resourceId) {
        this.context = context;
        app = context.application;
        list = triggerList;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resourceId;

    }

    @Override
    public int getCount() {
        return list.getList().size();
    }

    @Override
    public Object getItem(int arg0) {
        return list.getList().get(arg0);
    }

    @Override
    public long getItemId(int position) {
        return list.getList().get(position).getId();
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
        ItemView itemview = null;
        if (itemView == null) {
            //Create an object to hold a Item View.
            itemview = new ItemView();
            //Inflate the item layout.
            itemView = listContainer.inflate(itemViewResource, null);
            //Obtain the control.
            itemview.me_icon = (ImageView) itemView.findViewById(R.id.me_icon);
            itemview.me_name = (TextView) itemView
                    .findViewById(R.id.me_name);
            itemview.cmd_name = (TextView) itemView
                    .findViewById(R.id.scene_name);
            itemview.CKselect = (RadioButton) itemView
                    .findViewById(R.id.scene_select);
            itemView.setTag(itemview);
        } else {
            itemview = (ItemView) itemView.getTag();
        }

        zaEquipmentTriggerCondition trigger = list.getList().get(position);
        // The condition holds only the device-details id, and the device record comes from the
        // application; the result is used without a null check, so every condition's id must
        // resolve to a device.
        MemberEquipmentDetails me = app.getEquipmentDetails(trigger.getEquipmentDetailsId());

        //Set control contents.
        itemview.me_name.setText(me.getName());
        itemview.me_icon.setImageBitmap(
                xwhApplication.getBitmap(context, xwhApplication.getIcon(me.getEquipmentDetails().getEquipment())));
        // The command name and value go on two lines of the same text view, name above value.
        itemview.cmd_name.setText(trigger.getCommandName() + "\n" + trigger.getCommandValue());
        itemview.CKselect.setChecked(trigger.isChecked());

        // Even positions (0, 2, 4) get the color 0xcfffffaa and odd positions get white; both are
        // always set because a recycled row may come from the other parity.
        if (!(position % 2 > 0))
            itemView.setBackgroundColor(0xcfffffaa);
        else
            itemView.setBackgroundColor(Color.WHITE);
        itemview.CKselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the clicked condition and unchecks every other one, so at most one is
                // checked after any click; notifyDataSetChanged then rebinds all rows so the other
                // radio buttons show unchecked.
                for (int i = 0; i < getCount(); i++)
                    list.getList().get(i).setChecked(i == position);

                notifyDataSetChanged();
            }
        });

        return itemView;
    }

    // ItemView , Items included in Item View.
    private class ItemView {
        ImageView me_icon;
        TextView me_name;
        TextView cmd_name;
        RadioButton CKselect;
    }
}
