/*
 * Screen for choosing a camera type to add: btnVSTC opens VstcAddActivity with the extra
 * type=IPCAM, and btnDH opens LeChengAddActivity.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.lorreno.ui.LeChengAddActivity;

import vstc2.utils.VstcAddActivity;

public class AddIPC extends xwhActivity {
    @BindView(id= R.id.btnDH,click=true)
    private Button btnDH;

    @BindView(id= R.id.btnHIK,click=true)
    private Button btnHIK;

    @BindView(id= R.id.btnVSTC,click=true)
    private Button btnVSTC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ipc);
        AnnotateUtil.initBindView(this);
        // GONE removes the button from the layout entirely, so it takes no space and cannot be
        // clicked.
        btnHIK.setVisibility(View.GONE);
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        if(v==btnVSTC){
            Intent intent = new Intent(AddIPC.this, VstcAddActivity.class);
            // The receiving activity reads the camera kind from this "type" extra.
            intent.putExtra("type", "IPCAM");
            startActivity(intent);
        }
        if(v==btnDH){
            Intent intent=new Intent(AddIPC.this, LeChengAddActivity.class);
            startActivity(intent);
        }
        if(v==btnHIK){
        }
    }
}
