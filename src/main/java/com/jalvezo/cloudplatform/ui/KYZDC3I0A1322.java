/*
 * Shows a light with one, two or three channels for a single member device and sets each channel's
 * brightness over UDP. onCreate finds the device by its intent id and reads the channel count and
 * mode from two digits of the intent ssid. It then calls getStatus, which sends a heartbeat and
 * starts a timer that repeats it every three seconds. Heartbeat replies arrive in onMsg, and a
 * good one sets a link state and calls getInfo to query each channel. Buttons and seek bars build
 * encrypted commands that sendML routes through the gateway or the cloud, and the 0x0A replies
 * update the labels and bars.
 */
package com.jalvezo.cloudplatform.ui;

import com.jalvezo.cloudplatform.xwhApplication;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity also listens to all three seek bars, but only onStopTrackingTouch acts, so a level
 * is sent once per drag, when the bar is released.
 */
public class KYZDC3I0A1322 extends xwhActivity implements SeekBar.OnSeekBarChangeListener {

    @BindView(id = R.id.device_name)     //设备名称
    private TextView device_name;         //设备名称
    @BindView(id = R.id.equipment_net_s)   //设备ON\OFF显示图标
    private ImageView equipment_net_s;     //设备ON\OFF显示图标
    @BindView(id = R.id.equipment_net_t)    //设备连接状态:正常\不在线
    private TextView equipment_net_t;       //设备连接状态:正常\不在线
    @BindView(id = R.id.tvInfo)
    private TextView tvInfo;

    /**
     * These are the control rows for each channel. onCreate shows the first channelCount of them
     * and sets the rest INVISIBLE, so hidden rows still take up layout space.
     */
    @BindView(id = R.id.l1)
    private LinearLayout channelLayout1;
    @BindView(id = R.id.l2)
    private LinearLayout channelLayout2;
    @BindView(id = R.id.l3)
    private LinearLayout channelLayout3;
    /**
     * The channel names depend on mode, and channels beyond the mode's count get an empty string.
     */
    @BindView(id = R.id.n1)
    private TextView modeName1;
    @BindView(id = R.id.n2)
    private TextView modeName2;
    @BindView(id = R.id.n3)
    private TextView modeName3;

    /**
     * The label rows follow the same visibility rule as the control rows.
     */
    @BindView(id = R.id.ll1)
    private LinearLayout channelLabelLayout1;
    @BindView(id = R.id.ll2)
    private LinearLayout channelLabelLayout2;
    @BindView(id = R.id.ll3)
    private LinearLayout channelLabelLayout3;

    /**
     * This is the key for application.getMemberEquipment, read from the intent with 0 as the
     * default.
     */
    private long id;
    /**
     * Holds the channel count digit at index 11 and the mode digit at index 12.
     */
    private String ssid;

    /**
     * A buttons raise and S buttons lower the matching channel, calling ChangeValue with flag 1 or
     * 0.
     */
    @BindView(click = true, id = R.id.A1)
    private Button increaseButton1;
    @BindView(click = true, id = R.id.S1)
    private Button decreaseButton1;
    @BindView(click = true, id = R.id.A2)
    private Button increaseButton2;
    @BindView(click = true, id = R.id.S2)
    private Button decreaseButton2;
    @BindView(click = true, id = R.id.A3)
    private Button increaseButton3;
    @BindView(click = true, id = R.id.S3)
    private Button decreaseButton3;

    /**
     * Each shows "当前亮度:" followed by the last level the device reported for channel 0, 1 or 2.
     */
    @BindView(id = R.id.v1)
    private TextView valueText1;
    @BindView(id = R.id.v2)
    private TextView valueText2;
    @BindView(id = R.id.v3)
    private TextView valueText3;
    /**
     * Moved by device replies and read on release to send a new level.
     */
    @BindView(click = true, id = R.id.seekBar1)
    private SeekBar seekBar1;
    @BindView(click = true, id = R.id.seekBar2)
    private SeekBar seekBar2;
    @BindView(click = true, id = R.id.seekBar3)
    private SeekBar seekBar3;

    @BindView(click = true, id = R.id.btnFun)
    private Button btnFun;   //参数配置

    /**
     * Cases 1 to 3 are handled, and the value also bounds the query loop in getInfo.
     */
    private int channelCount;
    /**
     * Picks the channel names: 1 gives a single dimmer, 2 gives cool and warm, 3 gives red, green
     * and blue.
     */
    private int mode;

    /**
     * Replaced after each good heartbeat. Every command reads its index, random, IP, port and link
     * state from it.
     */
    private EquipmentDetails equipmentDetails;        //设备详细信息实体
    private MemberEquipmentDetails memberEquipment;   //会员设备实体
    private Equipment equipment;                      //设备实体

    /**
     * Null while polling is stopped. getStatus creates a timer only when this is null, so repeated
     * calls never stack timers.
     */
    private Timer timer = null;                        //定时器


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tgd);
        // Fills the @BindView fields, and the listener calls below use them, so this must run
        // first.
        AnnotateUtil.initBindView(this);
        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2.setOnSeekBarChangeListener(this);
        seekBar3.setOnSeekBarChangeListener(this);
        id = getIntent().getLongExtra("id", 0);
        ssid = getIntent().getStringExtra("ssid");

        // memberEquipment is used at once, so if null comes back for an unknown id, the next line
        // throws.
        memberEquipment = application.getMemberEquipment(id);   //获取会员设备实体(获取IP、端口号、主板类型等等所有信息)
        equipmentDetails = memberEquipment.getEquipmentDetails();                //获取设备详细信息实体

        device_name.setText(memberEquipment.getName());
        // Integer.valueOf needs ssid to have at least 13 characters with digits at indexes 11 and
        // 12. For example, '3' then '2' gives three rows named cool, warm and empty. A null or
        // shorter ssid, or a non-digit, throws.
        channelCount = Integer.valueOf(ssid.substring(11, 12));
        mode = Integer.valueOf(ssid.substring(12, 13));

        // Counts outside 1 to 3 match no case, so every row keeps the visibility set by the
        // layout.
        switch (channelCount) {
            case 1:
                channelLayout1.setVisibility(View.VISIBLE);
                channelLayout2.setVisibility(View.INVISIBLE);
                channelLayout3.setVisibility(View.INVISIBLE);
                channelLabelLayout1.setVisibility(View.VISIBLE);
                channelLabelLayout2.setVisibility(View.INVISIBLE);
                channelLabelLayout3.setVisibility(View.INVISIBLE);
                break;

            case 2:
                channelLayout1.setVisibility(View.VISIBLE);
                channelLayout2.setVisibility(View.VISIBLE);
                channelLayout3.setVisibility(View.INVISIBLE);
                channelLabelLayout1.setVisibility(View.VISIBLE);
                channelLabelLayout2.setVisibility(View.VISIBLE);
                channelLabelLayout3.setVisibility(View.INVISIBLE);
                break;

            case 3:
                channelLayout1.setVisibility(View.VISIBLE);
                channelLayout2.setVisibility(View.VISIBLE);
                channelLayout3.setVisibility(View.VISIBLE);
                channelLabelLayout1.setVisibility(View.VISIBLE);
                channelLabelLayout2.setVisibility(View.VISIBLE);
                channelLabelLayout3.setVisibility(View.VISIBLE);
                break;
        }

        // Modes outside 1 to 3 leave the names as the layout sets them.
        switch (mode) {
            case 1:
                modeName1.setText("调光灯");
                modeName2.setText("");
                modeName3.setText("");
                break;
            case 2:
                modeName1.setText("冷色");
                modeName2.setText("暖色");
                modeName3.setText("");
                break;
            case 3:
                modeName1.setText("红");
                modeName2.setText("绿");
                modeName3.setText("蓝");
                break;
        }

        // Sends the first heartbeat and starts the three-second polling.
        getStatus();
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);

        // Codes 0, 1 and 2 are replies to the gateway, local and wide-area heartbeats, and 0x0A is
        // the device's reply to a command. arg1 == 1 marks a reply that arrived.
        switch (msg.what) {
            case 0://获取心跳
                // If the gateway answered, the local heartbeat (code 1) is tried next. Otherwise
                // it goes straight to the wide-area one (code 2).
                if (msg.arg1 == 1) {
                    application.getHB_L(equipmentDetails, handle, 1);
                } else {
                    application.getHB_Y(equipmentDetails, handle, 2);
                }
                break;
            case 1://局域网心跳
                if (msg.arg1 == 1) {

                    JSONObject json = (JSONObject) msg.obj;

                    DeviceHbData hbData = DeviceHbData.parse(json);
                    // A true result means the device is online. The records are re-read from the
                    // application, and link state 1 makes later sends go through the gateway.
                    if (application.setHB(hbData, 1)) {
                        memberEquipment = application.getMemberEquipment(id);
                        equipmentDetails = memberEquipment.getEquipmentDetails();//获取设备实体信息

                        equipment_net_t.setText("设备连接正常");
                        application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(1);
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);
                        // Every good heartbeat, and so every poll, queries all channels and
                        // refreshes the bars and labels.
                        getInfo();

                    } else {
                        equipment_net_t.setText("设备不在线");
                        equipment_net_s.setImageResource(R.drawable.ky_net_off);
                    }
                } else {
                    //无回复转入外网心跳包
                    application.getHB_Y(equipmentDetails, handle, 2);
                }
                break;

            case 2://外网心跳
                if (msg.arg1 == 1) {

                    JSONObject json = (JSONObject) msg.obj;
                    DeviceHbData hbData = DeviceHbData.parse(json);
                    // Works like the local case but sets link state 2, so sendML uses the cloud
                    // address.
                    if (application.setHB(hbData, 2)) {
                        memberEquipment = application.getMemberEquipment(id);
                        equipmentDetails = memberEquipment.getEquipmentDetails();//获取设备实体信息

                        equipment_net_t.setText("设备连接正常");
                        application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(2);
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);

                        getInfo();

                    } else {
                        equipment_net_t.setText("设备不在线");
                        equipment_net_s.setImageResource(R.drawable.ky_net_off);
                    }
                } else {
                    // After the wide-area heartbeat there is no further fallback, so the device is
                    // shown offline.
                    equipment_net_t.setText("设备不在线");
                    equipment_net_s.setImageResource(R.drawable.ky_net_off);
                }
                break;

            case 0x0A://返回
                // A missing reply only logs a note and leaves the controls as they are.
                if (msg.arg1 != 1) {
                    tvInfo.append("\n无返回");
                    return;
                }

                // The reply is decrypted with the device's index and random before its prefix is
                // read.
                String m = (String) msg.obj;
                //应答
                m = xwhCommon.resolveAes256Command(m, equipmentDetails.getIndex(), equipmentDetails.getRandom());

                String[] values;

                // A query reply is 230 followed by 'channel&level'. For example, '2301&45' becomes
                // '1&45', which sets valueText2 and seekBar2 to 45. m is reassigned here, so the
                // later prefix checks see the shortened text.
                if (m.startsWith("230")) {
                    m = m.substring(3);
                    values = m.split("&");
                    // A body without '&' leaves values[1] missing, and a level that is not a
                    // number makes Integer.valueOf throw.
                    if (values[0].equals("0")) {
                        valueText1.setText("当前亮度:" + values[1]);
                        int value = Integer.valueOf(values[1]);
                        seekBar1.setProgress(value);
                    }

                    if (values[0].equals("1")) {
                        valueText2.setText("当前亮度:" + values[1]);
                        int value = Integer.valueOf(values[1]);
                        seekBar2.setProgress(value);
                    }

                    if (values[0].equals("2")) {
                        valueText3.setText("当前亮度:" + values[1]);
                        int value = Integer.valueOf(values[1]);
                        seekBar3.setProgress(value);
                    }
                }

                // A set reply is logged in full before its prefix is cut, then applied the same
                // way as a query reply.
                if (m.startsWith("231")) {
                    tvInfo.append("\n成功返回：" + m);
                    m = m.substring(3);
                    values = m.split("&");
                    if (values[0].equals("0")) {
                        valueText1.setText("当前亮度:" + values[1]);

                        int value = Integer.valueOf(values[1]);
                        seekBar1.setProgress(value);
                    }

                    if (values[0].equals("1")) {
                        valueText2.setText("当前亮度:" + values[1]);

                        int value = Integer.valueOf(values[1]);
                        seekBar2.setProgress(value);
                    }

                    if (values[0].equals("2")) {
                        valueText3.setText("当前亮度:" + values[1]);

                        int value = Integer.valueOf(values[1]);
                        seekBar3.setProgress(value);
                    }
                }

                // Step replies are only logged, and the new level appears after the next poll's
                // query.
                if (m.startsWith("221")) {
                    tvInfo.append("\n成功返回：" + m);
                }

                break;
        }


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Channels are 0-based, so button 1 drives channel 0. Flag 1 raises, 0 lowers, and speed
        // is always 2.
        if (v == increaseButton1) {
            ChangeValue(0, 1, 2);
        }

        if (v == decreaseButton1) {
            ChangeValue(0, 0, 2);
        }

        if (v == increaseButton2) {
            ChangeValue(1, 1, 2);
        }

        if (v == decreaseButton2) {
            ChangeValue(1, 0, 2);
        }

        if (v == increaseButton3) {
            ChangeValue(2, 1, 2);
        }

        if (v == decreaseButton3) {
            ChangeValue(2, 0, 2);
        }

        // Parameter setup opens only after a heartbeat has set a link state above 0.
        if (v == btnFun) {
            if (equipmentDetails.isLinked()>0){
                Intent intent = new Intent(this,KyDevice.class);
                intent.putExtra("id",id);
                startActivity(intent);
            }
            else{
                application.showMsg(this,"设备不在线","无法进行参数配置",1);
            }
        }

    }


    @Override
    protected void onRestart() {
        super.onRestart();
        getStatus(); // onStop stopped the polling; a new status request starts it again
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the 3-second polling; the next status request starts it again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the Timer's background thread every three seconds and just repeats the status
     * request.
     */
    private class task extends TimerTask {
        @Override
        public void run() {
            getStatus();
        }
    }

    /**
     * 获取状态
     */
    private void getStatus() {

        // The gateway heartbeat is sent only when a gateway exists and is locally linked (state
        // 1). Otherwise the wide-area heartbeat goes out directly.
        if (application.getPgateway() != null)     //判断网关是否存在
        {
            if (application.getPgateway().getEquipmentDetails().isLinked() == 1)
                application.getGatewayHB(handle, 0);   //获取网关心跳
            else
                application.getHB_Y(equipmentDetails, handle, 2);//获取广域网心跳
        } else {

            application.getHB_Y(equipmentDetails, handle, 2);
        }

        if (timer == null) {
            timer = new Timer();
            // The first run comes after 3000 ms, then every 3000 ms until the timer is cancelled.
            timer.schedule(new task(), 3000, 3000);
        }
    }

    /**
     * Sends one query (command 23, sub-code 0) for each channel from 0 to channelCount - 1. The
     * answers come back as 0x0A messages with prefix 230.
     */
    private void getInfo() {
        int i;
        for (i = 0; i < channelCount; i++) {
            sendML(xwhCommon.makeAes256Command("23", "0", String.valueOf(i), true,
                    equipmentDetails.getIndex(), equipmentDetails.getRandom()));

        }
    }

    /**
     * Sends 'index&flag&speed' as command 22, sub-code 1. For example, ChangeValue(1, 0, 2) sends
     * '1&0&2' and shows '发送：2211&0&2'.
     */
    private void ChangeValue(int index, int flag, int speed) {

        String t = String.valueOf(index) + "&" + String.valueOf(flag) + "&" + String.valueOf(speed);
        tvInfo.setText("发送：221" + t);

        sendML(xwhCommon.makeAes256Command("22", "1", t, true,
                equipmentDetails.getIndex(), equipmentDetails.getRandom()));

    }

    /**
     * Sends 'index&value' as command 23, sub-code 1. For example, setValue(2, 80) sends '2&80',
     * and the device answers with prefix 231.
     */
    private void setValue(int index, int value) {

        String t = String.valueOf(index) + "&" + String.valueOf(value);
        tvInfo.setText("发送：231" + t);

        sendML(xwhCommon.makeAes256Command("23", "1", t, true,
                equipmentDetails.getIndex(), equipmentDetails.getRandom()));

    }

    /**
     * Link state 1 with a gateway sends to the gateway on port 8888 as
     * 'forward&deviceIP&remotePort&command'. Any other positive state sends to the configured
     * cloud address on port 8888, using the remote IP instead. Replies come back as 0x0A.
     */
    private void sendML(String m) {
        if (equipmentDetails.isLinked() == 1 && application.getPgateway() != null) {

            xwhApi.UDPSend(
                    application.getPgateway().getEquipmentDetails().getIp(),
                    8888,
                    "forward&" + equipmentDetails.getIp() + "&" +
                            equipmentDetails.getRemotePort() + "&" + m,
                    0x0A, handle);

        } else if (equipmentDetails.isLinked() > 0) {


            xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888,
                    "forward&" + equipmentDetails.getRemoteIP() + "&" +
                            equipmentDetails.getRemotePort() + "&" + m,
                    0x0A, handle);

        } else {

            // The command is dropped, not queued, and a fresh status request is sent.
            tvInfo.append("\n设备不在线，无法发送！");
            getStatus();

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends only the released bar's channel, with that bar's current progress.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (seekBar == seekBar1)
            setValue(0, seekBar1.getProgress());
        if (seekBar == seekBar2)
            setValue(1, seekBar2.getProgress());
        if (seekBar == seekBar3)
            setValue(2, seekBar3.getProgress());

    }
}
