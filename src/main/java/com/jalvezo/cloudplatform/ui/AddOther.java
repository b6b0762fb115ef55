/*
 * Menu of five buttons, each opening a screen for adding another kind of device and passing the
 * kind as the "type" extra. Four buttons open AddOtherPanel with "HSL", "RS485KK", "RS485WK" or
 * "RS485MUSIC", which that screen uses to filter devices by ssid prefix. This screen is not
 * finished when another opens, so it stays underneath.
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

public class AddOther extends xwhActivity {

    @BindView(id = R.id.btnMS, click = true)
    private Button btnMS;
    @BindView(id = R.id.btnHW, click = true)
    private Button btnHW;
    @BindView(id = R.id.btnKK, click = true)
    private Button btnKK;
    @BindView(id = R.id.btnKT, click = true)
    private Button btnKT;
    @BindView(id = R.id.btnYY, click = true)
    private Button btnYY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addotherdevice);
        AnnotateUtil.initBindView(this);
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == btnMS) {
            Intent i = new Intent(this, AddOtherPanel.class);
            i.putExtra("type", "HSL");
            startActivity(i);
        }
        // Unlike the others this button goes to AddIrPanel, so its "IR" type is read there rather
        // than in AddOtherPanel.
        if (v == btnHW) {
            Intent i = new Intent(this, AddIrPanel.class);
            i.putExtra("type", "IR");
            startActivity(i);
        }
        if (v == btnKK) {
            Intent i = new Intent(this, AddOtherPanel.class);
            i.putExtra("type", "RS485KK");
            startActivity(i);
        }
        if (v == btnKT) {
            Intent i = new Intent(this, AddOtherPanel.class);
            i.putExtra("type", "RS485WK");
            startActivity(i);
        }
        if (v == btnYY) {
            Intent i = new Intent(this, AddOtherPanel.class);
            i.putExtra("type", "RS485MUSIC");
            startActivity(i);
        }
    }
}
