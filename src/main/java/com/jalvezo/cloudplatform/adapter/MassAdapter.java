/*
 * Builds a RecyclerView list of the member devices in xwhApplication.memberEquipmentDetailsList
 * whose SSID starts with "KY", except the one whose SSID is exactly "KYGATEWAY". The constructor
 * fills three index-aligned lists: the device entries, one mode string per device and one info
 * string per device, with both strings starting empty. Callers update a row's texts by position
 * through setMode and setInfo. onBindViewHolder reads all three lists at the same index, so they
 * must stay the same length. A tap on a row is passed by adapter position to the listener given to
 * setOnItemClicked.
 */
package com.jalvezo.cloudplatform.adapter;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.databinding.ItemMassBinding;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Mass adapter
 */
public class MassAdapter extends RecyclerView.Adapter<MassAdapter.MassViewHolder> {
    private List<MemberEquipmentDetails> memberDetails;

    /**
     * Parallel to memberDetails: entry i holds the text shown in device i's tvVer view, and ""
     * shows nothing.
     */
    private List<String> modes;
    private List<String> infos;

    public MassAdapter() {
        memberDetails = new ArrayList<>();
        memberDetails.clear();
        modes = new ArrayList<>();
        infos = new ArrayList<>();
        // With no global device list the adapter stays empty and getItemCount returns 0.
        if (xwhApplication.memberEquipmentDetailsList == null)
            return;
        for (MemberEquipmentDetails mes : xwhApplication.memberEquipmentDetailsList.getMes()) {
            // A device with SSID "KY01" is kept, while "KYGATEWAY" and "AB01" are skipped.
            if (mes.getEquipmentDetails().getEquipment().getSsid().startsWith("KY")
                    && !mes.getEquipmentDetails().getEquipment().getSsid().equals("KYGATEWAY")) {
                memberDetails.add(mes);
                // The placeholders keep infos and modes the same size as memberDetails, so
                // set(pos, ...) at a valid row position stays in range.
                infos.add("");
                modes.add("");
            }
        }
    }

    //Listener
    public interface onItemClicked {
        void onClicked(int pos);
    }

    private onItemClicked onItemClicked;

    public class MassViewHolder extends RecyclerView.ViewHolder {
        private ItemMassBinding binding;

        MassViewHolder(ViewDataBinding vb) {
            super(vb.getRoot());
            binding = (ItemMassBinding) vb;
            // setOnItemClicked must be called before any row is tapped, because the click calls
            // the listener without a null check.
            vb.getRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked.onClicked(getAdapterPosition());
                }
            });
        }

        public void setData(MemberEquipmentDetails item, int position) {
            binding.tvName.setText(item.getName());
            binding.tvVer.setText(modes.get(position));
            binding.tvMode.setText(String.format("%s(%s)", item.getEquipmentDetails().getEquipment().getName(), String.valueOf(item.getEquipmentDetails().getFirmwareVersion())));
            // isLinked returns a code: 1 shows the LAN icon, 2 the cloud icon, and any other value
            // clears the image so a recycled row does not keep an earlier icon.
            switch (item.getEquipmentDetails().isLinked()) {
                case 1:  //Local area network connection
                    binding.imgNet.setImageResource(R.drawable.net_on);
                    break;
                case 2:  //Cloud server connection
                    binding.imgNet.setImageResource(R.drawable.cloud);
                    break;
                default:
                    binding.imgNet.setImageResource(0);
                    break;
            }
            binding.imgIcon.setImageBitmap(xwhApplication.getBitmap(xwhApplication.getInstant(), xwhApplication.getIcon(item.getEquipmentDetails().getEquipment())));
            binding.tvInfo.setText(infos.get(position));
        }
    }

    @Override
    public MassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemMassBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_mass, parent, false);
        return new MassViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(MassViewHolder holder, int position) {
        holder.setData(memberDetails.get(position), position);
    }

    @Override
    public int getItemCount() {
        return memberDetails.size();
    }

    public List<MemberEquipmentDetails> getList() {
        return this.memberDetails;
    }

    public String getMode(Integer pos) {
        return modes.get(pos);
    }

    /**
     * "" and "0" are both stored as "". No notifyItemChanged runs here, so the new mode only
     * appears when the row is next bound, for example after setInfo on the same position.
     */
    public void setMode(Integer pos, String mode) {
        if (TextUtils.isEmpty(mode) || mode.equals("0"))
            mode = "";
        modes.set(pos, mode);
    }

    /**
     * Uses the same normalisation as setMode but also refreshes the row, so calling setMode and
     * then setInfo for one position redraws both texts together.
     */
    public void setInfo(Integer pos, String info) {
        if (TextUtils.isEmpty(info) || info.equals("0"))
            info = "";
        infos.set(pos, info);
        notifyItemChanged(pos);
    }

    public void setOnItemClicked(onItemClicked onItemClicked) {
        this.onItemClicked = onItemClicked;
    }

    public MemberEquipmentDetails getItem(int pos) {
        return memberDetails.get(pos);
    }
}
