/*
 * Defines an infrared-controlled device. The user picks a sender from the member's equipment that
 * can send IR, a type from the sub-equipment whose ssid starts with "IR", and a model filtered by
 * that type, then gives a name. Each spinner stores its chosen "id name" label in selectedSender,
 * selectedType or selectedModel, and choosing a type rebuilds the model spinner. onClick checks
 * all four inputs, splits the labels back into ids and saves the device as type 3 through
 * saveEdToLocal.
 */
package com.jalvezo.cloudplatform.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.IrModel;
import com.jalvezo.cloudplatform.bean.IrType;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.List;

public class AddIrPanel extends xwhActivity {
    @BindView(id= R.id.tvTitle)
    private TextView tvTitle;
    @BindView(id= R.id.ed_Name)
    private EditText ed_Name;
    @BindView(id= R.id.spinner1)
    private Spinner spinner1;
    @BindView(id= R.id.spinner2)
    private Spinner spinner2;
    @BindView(id= R.id.spinner3)
    private Spinner spinner3;
    @BindView(id = R.id.btnOK,click = true)
    private Button btnOK;

    /**
     * Each entry is "id name"; only the text before the first space is parsed back into an id, so
     * ids must not contain spaces.
     */
    private List<String> senderLabels = new ArrayList<String>();
    private List<String> typeLabels = new ArrayList<String>();
    private List<String> modelLabels = new ArrayList<String>();
    /**
     * Null before any selection and "" after onNothingSelected; onClick treats both as missing.
     */
    String selectedSender,selectedType,selectedModel;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ir);
        AnnotateUtil.initBindView(this);
        // Only member equipment with a non-null prop whose isIrSend() is true can be chosen as
        // sender.
        for (MemberEquipmentDetails med : xwhApplication.memberEquipmentDetailsList.getMes()) {
            if(med.getEquipmentDetails().getEquipment().getProp()!=null && med.getEquipmentDetails().getEquipment().getProp().isIrSend()){
                senderLabels.add(med.getId()+" "+med.getName());
            }
        }
        for(Equipment e: application.equipmentListSub.getEquipmentList()){
            if(e.getSsid().startsWith("IR")) {
                String n=e.getName();
                // The renamed text also drives the lookup at 401, so a type named 电扇 is matched
                // against IrType names as 电风扇.
                if(n.equals("电扇"))
                    n="电风扇";
                typeLabels.add(e.getSsid() + " " +n);
            }
        }
        ArrayAdapter<String> senderAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, senderLabels);
        senderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(senderAdapter);
        // Spinner reports its initial item through onItemSelected, so the first sender is usually
        // stored without user action.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AddIrPanel.this.selectedSender = senderLabels.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                AddIrPanel.this.selectedSender ="";
            }
        });

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, typeLabels);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(typeAdapter);
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AddIrPanel.this.selectedType = typeLabels.get(position);
                // k[1] always exists because the label was built as ssid+" "+name, but it holds
                // only the name's first word when the name contains spaces.
                String[] k = AddIrPanel.this.selectedType.split(" ");
                modelLabels.clear();
                // If no IrType matches, tid stays 0 and models with identify_type 0 are listed;
                // with several matches the last one's id is used.
                int tid=0;
                for(IrType it: application.irTypeList.getIrTypeList()){
                    if(it.getName().equals(k[1])) {
                        tid = it.getIdentify();
                    }
                }
                for(IrModel im: application.irModelList.getIrModelList()){
                    if(im.getIdentify_type()==tid){
                        modelLabels.add(im.getId()+" "+im.getName());
                    }
                }
                // The model list is rebuilt and given a fresh adapter on every type selection, so
                // selectedModel follows the current type.
                ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(AddIrPanel.this,android.R.layout.simple_spinner_item, modelLabels);
                modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner3.setAdapter(modelAdapter);
                spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The model spinner also reports its first item on its own, so
                        // selectedModel follows each rebuild.
                        AddIrPanel.this.selectedModel = modelLabels.get(position);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        AddIrPanel.this.selectedModel ="";
                    }
                });
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                AddIrPanel.this.selectedType ="";
            }
        });
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        if(v==btnOK){
            // Checks run in the order sender, type, model, name; the first missing one shows a
            // prompt, takes focus and stops the save.
            if(selectedSender==null || selectedSender.length()<1){
                application.showMsg(this,"提示","必须选择挂机设备",1);
                spinner1.requestFocus();
                return;
            }
            if(selectedType==null || selectedType.length()<1){
                application.showMsg(this,"提示","必须选择设备类型",1);
                spinner2.requestFocus();
                return;
            }
            if(selectedModel==null || selectedModel.length()<1){
                application.showMsg(this,"提示","必须选择设备品牌",1);
                spinner3.requestFocus();
                return;
            }
            if(ed_Name.getText().toString().length()<1){
                application.showMsg(this,"提示","必须输入名称",1);
                ed_Name.requestFocus();
                return;
            }
            String name = ed_Name.getText().toString(); //名称
            // The leading id must parse as a long. If no member equipment has that id, senderEdId
            // stays empty. If several do, the last one wins.
            long senderId = Long.valueOf(selectedSender.split(" ")[0]);// 挂机设备id，用于检索挂机设备
            // Only the type's leading ssid is stored, for example "IRxx" from "IRxx 电风扇".
            String ssid = selectedType.split(" ")[0];// 设备类型
            String senderEdId = "";
            for(MemberEquipmentDetails med: xwhApplication.memberEquipmentDetailsList.getMes()){
                if(med.getId()==senderId)
                    senderEdId=String.valueOf(med.getEquipmentDetails().getId());
            }
            // The brand value stored is the model id from modelLabels, not its name.
            String brand = selectedModel.split(" ")[0];
            // Type 3 is saved with an empty third argument, the sender's equipment-details id as
            // fifth and the model id as sixth.
            this.application.saveEdToLocal(3,name,"",ssid,senderEdId,brand,"");
            finish();
        }
    }
}
