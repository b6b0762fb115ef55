/*
 * Displays a read-only summary of one device. It looks up the member equipment by the intent id
 * and takes its details record and equipment type. It then fills ten text fields from the serial,
 * MAC, firmware and type properties, and sets ten icons to a check or cross, one per capability
 * flag. The activity finishes itself whenever it stops, so returning to it means launching it
 * again.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApplication;

public class KyDeviceInfo extends xwhActivity {
    @BindView(id = R.id.cSwitch)
    private ImageView cSwitch;
    @BindView(id = R.id.cCurtain)
    private ImageView cCurtain;
    @BindView(id = R.id.cWifi)
    private ImageView cWifi;
    @BindView(id = R.id.cBrightness)
    private ImageView cBrightness;
    @BindView(id = R.id.cIrsend)
    private ImageView cIrsend;
    @BindView(id = R.id.cIrstudy)
    private ImageView cIrstudy;
    @BindView(id = R.id.c485)
    private ImageView c485;
    @BindView(id = R.id.c315)
    private ImageView c315;
    @BindView(id = R.id.cTemp)
    private ImageView cTemp;
    @BindView(id = R.id.cZigbee)
    private ImageView cZigbee;
    @BindView(id = R.id.tv01)
    private TextView tv01;
    @BindView(id = R.id.tv02)
    private TextView tv02;
    @BindView(id = R.id.tv03)
    private TextView tv03;
    @BindView(id = R.id.tv04)
    private TextView tv04;
    @BindView(id = R.id.tv05)
    private TextView tv05;
    @BindView(id = R.id.tv06)
    private TextView tv06;
    @BindView(id = R.id.tv07)
    private TextView tv07;
    @BindView(id = R.id.tv08)
    private TextView tv08;
    @BindView(id = R.id.tv09)
    private TextView tv09;
    @BindView(id = R.id.tv10)
    private TextView tv10;
    /**
     * ed is the per-device record (serial, MAC, firmware), and e is its equipment type, whose prop
     * object supplies every capability flag shown.
     */
    private EquipmentDetails ed;
    private Equipment e;
    long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kydeviceinfo);
        Intent intent = getIntent();
        // Fills the annotated view fields; initView runs after this, because before it those
        // fields are null.
        AnnotateUtil.initBindView(this);
        xwhApplication app = (xwhApplication) getApplication();
        id = intent.getLongExtra("id", 0L);
        // A missing extra gives id 0, and the lookup result is used without a null check.
        ed = app.getMemberEquipment(id).getEquipmentDetails();
        e = ed.getEquipment();
        initView();
    }

    /**
     * Numeric values go through String.valueOf because TextView.setText(int) would treat the
     * number as a string resource id.
     */
    private void initView() {
        tv01.setText(e.getSsid());
        tv02.setText(e.getName());
        tv03.setText(ed.getSn());
        tv04.setText(ed.getMac());
        tv05.setText(e.getProp().getIosStoryBoardName());
        tv06.setText(e.getProp().getIosIco());
        tv07.setText(String.valueOf(ed.getFirmwareVersion()));
        tv08.setText(String.valueOf(e.getProp().getSwitchRelayCount()));
        tv09.setText(String.valueOf(e.getProp().getSwitchVirtualCount()));
        tv10.setText(String.valueOf(e.getProp().getHaoLiShiId()));

        // Each capability flag picks the check icon when true and the cross icon when false.
        cWifi.setImageResource(e.getProp().isWiFi() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
        c485.setImageResource(e.getProp().is485() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
        c315.setImageResource(e.getProp().is315() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
        cTemp.setImageResource(e.getProp().isTemp() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
        cBrightness.setImageResource(e.getProp().isBrightness() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
        cIrsend.setImageResource(e.getProp().isIrSend() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
        cIrstudy.setImageResource(e.getProp().isIrStudy() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
        cCurtain.setImageResource(e.getProp().isCurtain() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
        cSwitch.setImageResource(e.getProp().isSwitch() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
        cZigbee.setImageResource(e.getProp().isHaoLiShi() ? R.drawable.nav_checkin_icon : R.drawable.nav_checkout_icon);
    }

    /**
     * Calling finish on every stop removes this screen from the back stack once it leaves view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
