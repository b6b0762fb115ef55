/*
 * Feeds an AdapterView with member devices, one row per entry showing the member name, a device
 * icon and a link-status image. Rows are recycled through a ListItemView holder stored as the view
 * tag, so findViewById runs only when a row is first inflated. The list passed to the constructor
 * is read directly on every call, so the caller must call notifyDataSetChanged after changing it.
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
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.List;

public class MemberEquipmentDetailsListAdapter extends BaseAdapter {

    private Context context = null;
    private LayoutInflater listContainer = null;
    private int itemViewResource;
    private List<MemberEquipmentDetails> listItems;
    private int selectedItem = -1;
    private long groupId = 0;

    public MemberEquipmentDetailsListAdapter(Context context, List<MemberEquipmentDetails> listItems, int resource, long groupId) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
        this.listItems = listItems;
        this.groupId = groupId;
    }

    public int getCount() {
        return listItems.size();
    }

    public Object getItem(int arg0) {
        return listItems.get(arg0);
    }

    public long getItemId(int arg0) {
        // The row id is the member entry's own id, so item-click callbacks receive the same value
        // that getId gives.
        return (listItems.get(arg0)).getId();
    }

    public void setSelectItem(int selectItem) {
        this.selectedItem = selectItem;
    }

    public View getView(int position, View itemView, ViewGroup parent) {
        MemberEquipmentDetails md = listItems.get(position);
        Equipment e = md.getEquipmentDetails().getEquipment();

        ListItemView listItemView = null;
        // A null itemView means there is no recycled row to reuse, so a new row is inflated and
        // its holder is built once.
        if (itemView == null) {
            listItemView = new ListItemView();
            //Inflate the item layout via listContainer
            itemView = listContainer.inflate(this.itemViewResource, null);
            //Obtain control object
            listItemView.nameTV = (TextView) itemView.findViewById(R.id.me_gv_name);
            listItemView.iconIV = (ImageView) itemView.findViewById(R.id.me_equipment_icon);
            listItemView.linkStatus = (ImageView) itemView.findViewById(R.id.linkStatus);

            itemView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) itemView.getTag();
        }

        // The row view's id becomes the member id narrowed to int, so a click handler can read the
        // member from the view; ids above Integer.MAX_VALUE wrap when cast.
        itemView.setId((int) md.getId());

        String mernameStr = md.getName();

        //Set up controls
        listItemView.nameTV.setText(mernameStr);
        // The bitmap is chosen by xwhApplication.getIcon from the device's Equipment record and
        // loaded with this adapter's context.
        listItemView.iconIV.setImageBitmap(xwhApplication.getBitmap(context, xwhApplication.getIcon(e)));

        // For link codes, -1 and 0 clear the image, 1 shows the LAN icon, 2 the cloud icon and 3
        // the upgrade icon; 4 and any other value leave the image as it was set earlier on this
        // view.
        switch (md.getEquipmentDetails().isLinked()) {
            case -1:
                listItemView.linkStatus.setImageResource(0);
                break;
            case 0:
                listItemView.linkStatus.setImageResource(0);
                break;
            case 1:  //Local area network connection
                listItemView.linkStatus.setImageResource(R.drawable.net_on);
                break;
            case 2:  //Cloud server connection
                listItemView.linkStatus.setImageResource(R.drawable.cloud);
                break;
            // No break follows, so control falls into case 4, which only breaks, and the upgrade
            // icon stays.
            case 3:  //Upgrading
                listItemView.linkStatus.setImageResource(R.drawable.ic_upgrade);
            case 4:
                break;
            default:
                break;
        }

        return itemView;
    }

    public class ListItemView {
        TextView nameTV;
        public ImageView iconIV;

        ImageView spareIcon1;
        ImageView spareIcon2;
        ImageView spareIcon3;
        ImageView spareIcon4;
        ImageView spareIcon5;
        ImageView spareIcon6;
        public ImageView linkStatus;

        TextView spareText0;
    }
}
