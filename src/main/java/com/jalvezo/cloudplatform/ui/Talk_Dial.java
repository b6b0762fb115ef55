/*
 * Reads a number typed on the dial screen and, when either call button is pressed, opens Talk_out
 * for that number and closes itself. The target's community, building and unit codes come from the
 * family held by application; only familyCode comes from the input. The two buttons run the same
 * steps and differ only in the equipmentType extra they send. When application.isXWH() is true,
 * the field starts prefilled with "601".
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;

/**
 * 门禁对讲	打电话
 */
public class Talk_Dial extends xwhActivity {
    @BindView(id = R.id.talk_tv_num)
    private EditText num;
    @BindView(id = R.id.talk_call,click = true)
    private Button call;
    @BindView(id = R.id.talk_call_phone,click = true)
    private Button talk_call_phone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_dial);
        // Runs after setContentView so the ids named in the BindView annotations exist in the
        // inflated layout.
        AnnotateUtil.initBindView(this);
        if(application.isXWH())
        {
        	num.setText("601");
        }
        
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v == call)
        {
            // Text shorter than three characters is ignored, so "12" does nothing; longer text
            // must still parse as an int below.
            if(num.getText().toString().length()<3){
                return;
            }
       	 	int dwFamilyCode;
            try {
                // Integer.valueOf rejects non-digit text and values beyond int range, such as
                // "12a" or "99999999999", and the click is then dropped silently; "-12" passes
                // both checks and yields -12.
                dwFamilyCode = Integer.valueOf(num.getText().toString());
            } catch (NumberFormatException e) {
                return; // not a room number
            }
            Intent intent = new Intent(this,Talk_out.class);
            intent.putExtra("community",application.family.getCommunity().getId());
            intent.putExtra("buildingCode",application.family.getBuildingCode());
            intent.putExtra("unitCode",application.family.getUnitCode());
            intent.putExtra("familyCode",dwFamilyCode);
            // This value is the only difference from the talk_call_phone branch, which sends 2.
            intent.putExtra("equipmentType", 1);
            startActivity(intent);
            // Finishing removes the dialer from the back stack, so returning from Talk_out skips
            // it.
            finish();
        }
        if(v == talk_call_phone)
        {
            if(num.getText().toString().length()<3){
                return;
            }
       	 	int dwFamilyCode;
            try {
                dwFamilyCode = Integer.valueOf(num.getText().toString());
            } catch (NumberFormatException e) {
                return; // not a room number
            }
            Intent intent = new Intent(this,Talk_out.class);
            intent.putExtra("community",application.family.getCommunity().getId());
            intent.putExtra("buildingCode",application.family.getBuildingCode());
            intent.putExtra("unitCode",application.family.getUnitCode());
            intent.putExtra("familyCode",dwFamilyCode);
            intent.putExtra("equipmentType", 2);
            startActivity(intent);
            finish();
        }
        
    }
}
