/*
 * Lets the user map each equipment entry of a Templet onto one of the current member's equipment
 * items. The constructor copies the member's items from xwhApplication.memberEquipmentDetailsList
 * into items and itemNames in the same order, so an index in a row's selector is also an index
 * into items. items_new holds one chosen index per template entry, with -1 meaning none yet.
 * Binding a row fills its slot by name match or restores it, the selection listener overwrites it
 * with the user's pick, and getItems_new hands the list to callers.
 */
package com.jalvezo.cloudplatform.mb;

import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.databinding.ItemEquipmentSelectBinding;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.List;

public class A_Templte_Equipment extends RecyclerView.Adapter<A_Templte_Equipment.H> {
    private List<Item> items = new ArrayList<>();
    private List<String> itemNames = new ArrayList<>();
    /**
     * One slot per template equipment entry, indexed like Templet.getElist(); its length is fixed
     * at construction, so the template's list must keep its size while this adapter is in use.
     */
    private List<Integer> items_new=null;
    private Templet templet;
    A_Templte_Equipment(Templet templet){
        for(MemberEquipmentDetails memberEquipmentDetails:xwhApplication.memberEquipmentDetailsList.getMes()){
            items.add(new Item(memberEquipmentDetails.getEquipmentDetails().getId(),memberEquipmentDetails.getName()));
            itemNames.add(memberEquipmentDetails.getName());
        }
        this.templet=templet;
        items_new=new ArrayList<>();
        // With no template the mapping stays an empty list and getItemCount returns 0, so setData,
        // which reads templet, is never reached.
        if(this.templet==null)return;
        for(EquipmentList equipmentList:this.templet.getElist())items_new.add(-1);
    }

    public List<Integer> getItems_new() {
        return items_new;
    }

    public class Item {
        long id;
        String name;
        public Item(long id,String name){
            this.id=id;
            this.name=name;
        }
    }

    @Override
    public H onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_equipment_select, viewGroup, false);
        return new H(view);
    }

    @Override
    public void onBindViewHolder(H equipmentHolder, int i) {
        equipmentHolder.setData(i);
    }

    @Override
    public int getItemCount() {
        return this.templet == null ? 0 : this.templet.getElist().size();
    }

    public class H extends RecyclerView.ViewHolder {
        ItemEquipmentSelectBinding binding;
        public H(View itemView) {
            super(itemView);
            binding = DataBindingUtil.bind(itemView);
            // Every row's selector shows the same member item names, so position i in it means
            // items.get(i).
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.simple_list_item_1, itemNames);
            binding.sp.setAdapter(arrayAdapter);
            binding.sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Uses the row's current adapter position rather than the one at creation,
                    // because holders are reused for other rows.
                    int ep=getAdapterPosition();
                    if(ep!=RecyclerView.NO_POSITION){
                        items_new.set(ep,i);
                    }
                    else
                        view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        public void setData(int i){
            EquipmentList equipmentList = templet.getElist().get(i);
            binding.tv0.setText(equipmentList.getName());
            // First bind of a row: select the first member item whose name equals the template
            // entry's name; e.g. template names Lamp and Fan against member names Fan, Lamp, Door
            // give items_new [1, 0]. With no match the slot stays -1 and the selector keeps its
            // current selection.
            if(items_new.get(i)==-1) {
                String equipmentName = templet.getElist().get(i).getName();
                for (int i0 = 0; i0 < items.size(); i0++) {
                    if (equipmentName.equals(items.get(i0).name)) {
                        binding.sp.setSelection(i0);
                        items_new.set(i,i0);
                        break;
                    }
                }
            }
            else
                binding.sp.setSelection(items_new.get(i));
        }
    }

    /**
     * Returns the row index of the template entry whose id equals eid, scanning in list order so
     * the first match wins.
     */
    public int getOldEindex(long eid){
        int i=0;
        for(i=0;i<templet.getElist().size();i++){
            if(templet.getElist().get(i).getId()==eid){
                return i;
            }
        }
        // not found: fall back to the first entry
        return 0;
    }
}
