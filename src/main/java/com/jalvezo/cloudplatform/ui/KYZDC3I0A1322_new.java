/*
 * Controls a two-channel light for one member device with arc dials and preset buttons. getStatus
 * sends a heartbeat and starts a timer that repeats it every three seconds. A good heartbeat sets
 * the link state and calls getInfo, and its per-channel queries come back as 0x0A messages that
 * move the dials. Dragging a dial updates its label as it moves and sends the level on release,
 * and four preset images set both channels at once. sendML first sends straight to the device when
 * the phone is on the device's access point, and otherwise forwards through the gateway or the
 * cloud.
 */
package com.jalvezo.cloudplatform.ui;

import com.jalvezo.cloudplatform.xwhApplication;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.common.xwhWifiManage;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Listens to both dials: progress changes only update text, and releases send commands.
 */
public class KYZDC3I0A1322_new extends xwhActivity implements ArcSeek.OnSeekArcChangeListener {

    @BindView(id = R.id.equipment_net_s)   //设备ON\OFF显示图标
    private ImageView equipment_net_s;     //设备ON\OFF显示图标
    @BindView(id = R.id.equipment_net_t)    //设备连接状态:正常\不在线
    private TextView equipment_net_t;       //设备连接状态:正常\不在线
    @BindView(id = R.id.ll_info)
    private LinearLayout ll_info;
    /**
     * tv_0 shows channel 0's level and the last command sent. tv_1 shows channel 1's level and the
     * reply log. So each kind of text can overwrite the other.
     */
    @BindView(id = R.id.tv_0)
    private TextView tv_0;
    @BindView(id = R.id.tv_1)
    private TextView tv_1;

    @BindView(id = R.id.tv_title)     //设备名称
    private TextView tv_title;         //设备名称
    /**
     * These are the dials for channels 0 and 1. arcSeek1 is hidden when the ssid gives one
     * channel.
     */
    @BindView(id = R.id.arcSeek0)
    private ArcSeek arcSeek0;
    @BindView(id = R.id.arcSeek1)
    private ArcSeek arcSeek1;

    /**
     * The preset images are off, followed by three fixed levels that apply to both channels.
     */
    @BindView(click = true, id = R.id.led_off)
    ImageView led_off;

    @BindView(click = true, id = R.id.led_b0)
    ImageView led_b0;

    @BindView(click = true, id = R.id.led_b1)
    ImageView led_b1;

    @BindView(click = true, id = R.id.led_b2)
    ImageView led_b2;

    private long id;
    private String ssid;
    /**
     * The digit at ssid index 11. It hides the second dial when it is 1 and bounds the query loop
     * in getInfo.
     */
    private int channelCount;
    private int mode;

    private EquipmentDetails equipmentDetails;        //设备详细信息实体
    private MemberEquipmentDetails memberEquipment;   //会员设备实体
    private Equipment equipment;                      //设备实体

    /**
     * The null check in getStatus keeps only one polling timer running at a time.
     */
    private Timer timer = null;                        //定时器


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tgd_new);
        AnnotateUtil.initBindView(this);

        id = getIntent().getLongExtra("id", 0);
        ssid = getIntent().getStringExtra("ssid");

        memberEquipment = application.getMemberEquipment(id);   //获取会员设备实体(获取IP、端口号、主板类型等等所有信息)
        equipmentDetails = memberEquipment.getEquipmentDetails();                //获取设备详细信息实体

        tv_title.setText(memberEquipment.getName());
        // ssid must have at least 13 characters with digits at indexes 11 and 12, or a parse below
        // throws.
        channelCount = Integer.valueOf(ssid.substring(11, 12));

        // Only a count of 1 hides a dial, and any other count shows both.
        if (channelCount == 1)
            arcSeek1.setVisibility(View.INVISIBLE);

        mode = Integer.valueOf(ssid.substring(12, 13));

        arcSeek0.setOnSeekArcChangeListener(this);
        arcSeek1.setOnSeekArcChangeListener(this);



        // The two dials get separate three-color arrays.
        arcSeek0.setColors(new int[]{ Color.BLACK, -5197648, -1710619});
        arcSeek1.setColors(new int[]{ Color.BLACK, -4221, -16851});

        // Sends the first heartbeat and starts the polling.
        getStatus();
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);

        // Codes 0, 1 and 2 are replies to the gateway, local and wide-area heartbeats, and 0x0A is
        // the reply to a command. arg1 == 1 means a reply arrived.
        switch (msg.what) {
            case 0://获取心跳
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
                    // On success the records are re-read and link state 1 is set. sendML then
                    // takes the gateway path unless the phone is on the device's access point.
                    if (application.setHB(hbData, 1)) {
                        memberEquipment = application.getMemberEquipment(id);
                        equipmentDetails = memberEquipment.getEquipmentDetails();//获取设备实体信息

                        equipment_net_t.setText("设备连接正常");
                        application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(1);
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);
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
                    // Link state 2 sends later commands through the cloud unless the phone is on
                    // the device's access point.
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
                    // There is no fallback after the wide-area heartbeat.
                    equipment_net_t.setText("设备不在线");
                    equipment_net_s.setImageResource(R.drawable.ky_net_off);
                }
                break;

            case 0x0A://返回
                if (msg.arg1 != 1) {
                    tv_1.append("\n无返回");
                    return;
                }

                String m = (String) msg.obj;
                //应答
                m = xwhCommon.resolveAes256Command(m, equipmentDetails.getIndex(), equipmentDetails.getRandom());

                String[] values;

                // Only channels 0 and 1 are handled. For example, '2301&20' sets tv_1 and arcSeek1
                // to 20. m is shortened in place, so later prefix checks see only the text after
                // 230.
                if (m.startsWith("230")) {
                    m = m.substring(3);
                    values = m.split("&");
                    if (values[0].equals("0")) {
                        tv_0.setText("当前亮度:" + values[1]);
                        int value = Integer.valueOf(values[1]);
                        arcSeek0.setProgress(value);
                    }

                    if (values[0].equals("1")) {
                        tv_1.setText("当前亮度:" + values[1]);
                        int value = Integer.valueOf(values[1]);
                        arcSeek1.setProgress(value);
                    }
                }

                // The reply is appended to tv_1 first, so for channel 1 the setText below replaces
                // that log line.
                if (m.startsWith("231")) {
                    tv_1.append("\n成功返回：" + m);
                    m = m.substring(3);
                    values = m.split("&");
                    if (values[0].equals("0")) {
                        tv_0.setText("当前亮度:" + values[1]);

                        int value = Integer.valueOf(values[1]);
                        arcSeek0.setProgress(value);
                    }

                    if (values[0].equals("1")) {
                        tv_1.setText("当前亮度:" + values[1]);

                        int value = Integer.valueOf(values[1]);
                        arcSeek1.setProgress(value);
                    }
                }

                // Step replies are only logged here.
                if (m.startsWith("221")) {
                    tv_1.append("\n成功返回：" + m);
                }

                break;
        }


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each preset sends two commands, channel 0 and then channel 1, and tv_0 ends up showing
        // the second.
        if (v == led_off) {
            setValue(0, 0);
            setValue(1, 0);
        }

        if (v == led_b0) {
            setValue(0, 10);
            setValue(1, 10);
        }

        if (v == led_b1) {
            setValue(0, 30);
            setValue(1, 30);
        }

        if (v == led_b2) {
            setValue(0, 50);
            setValue(1, 50);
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
     * Runs getStatus on the Timer thread every three seconds.
     */
    private class task extends TimerTask {
        @Override
        public void run() {
            getStatus();
        }
    }

    /**
     * Only updates the label, and nothing is sent until the dial is released.
     */
    @Override
    public void onProgressChanged(ArcSeek arcSeek, int progress, boolean isTouch) {
        if (arcSeek == arcSeek0)
            if (tv_0 != null)
                tv_0.setText(String.valueOf(progress));
        if (arcSeek == arcSeek1)
            if (tv_1 != null)
                tv_1.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(ArcSeek arcSeek) {

    }

    /**
     * Sends the released dial's current level for its channel.
     */
    @Override
    public void onStopTrackingTouch(ArcSeek arcSeek) {
        if (arcSeek == arcSeek0)
            setValue(0, arcSeek.getProgress());
        if (arcSeek == arcSeek1)
            setValue(1, arcSeek.getProgress());
    }

    /**
     * Sends 'index&value' as command 23, sub-code 1. For example, setValue(1, 30) sends '1&30' and
     * shows '发送：2311&30' in tv_0.
     */
    private void setValue(int index, int value) {

        String t = String.valueOf(index) + "&" + String.valueOf(value);
        tv_0.setText("发送：231" + t);

        sendML(xwhCommon.makeAes256Command("23", "1", t, true,
                equipmentDetails.getIndex(), equipmentDetails.getRandom()));

    }

    /**
     * Picks one of three routes or drops the command, and replies come back as 0x0A.
     */
    private void sendML(String m) {

        WifiInfo currentWifiInfo = null;
        String bindAddress = null;

        // The access point's BSSID is read only when Wi-Fi is connected. Otherwise bindAddress
        // stays null and the direct route is skipped.
        if (application.isWifiConnected()) {

            currentWifiInfo = new xwhWifiManage(this).wifiManager.getConnectionInfo();//获取当前连接wifi信息
            if (currentWifiInfo != null)
                bindAddress = currentWifiInfo.getBSSID();

        }

        //与设备处于同一wifi时直接发送给设备
        if (bindAddress != null && bindAddress.equals(equipmentDetails.getBindAddress()) && equipmentDetails.isLinked() > 0) {

            // On the direct route the raw command goes to the device's own IP on port 50007, with
            // no forward header.
            xwhApi.UDPSend(equipmentDetails.getIp(), 50007, m, 0x0A, handle);

        } else if (equipmentDetails.isLinked() == 1 && application.getPgateway() != null) {

            // Gateway route for link state 1, through port 8888 with a
            // 'forward&deviceIP&remotePort&' header.
            xwhApi.UDPSend(
                    application.getPgateway().getEquipmentDetails().getIp(),
                    8888,
                    "forward&" + equipmentDetails.getIp() + "&" +
                            equipmentDetails.getRemotePort() + "&" + m,
                    0x0A, handle);

        } else if (equipmentDetails.isLinked() > 0) {


            // Cloud route for any other positive link state, addressed by the device's remote IP.
            xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888,
                    "forward&" + equipmentDetails.getRemoteIP() + "&" +
                            equipmentDetails.getRemotePort() + "&" + m,
                    0x0A, handle);

        } else {

            // The command is dropped and a new status request is sent.
            tv_1.append("\n设备不在线，无法发送！");
            getStatus();

        }
    }

    /**
     * 获取状态
     */
    private void getStatus() {

        // The gateway heartbeat is sent only when the gateway is locally linked. Otherwise the
        // wide-area heartbeat is sent directly.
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
            // The first run comes after 3000 ms, then every 3000 ms until onStop cancels the
            // timer.
            timer.schedule(new task(), 3000, 3000);
        }
    }

    /**
     * Sends one query for each channel from 0 to channelCount - 1, each routed by sendML, and the
     * answers arrive with prefix 230.
     */
    private void getInfo() {
        int i;
        for (i = 0; i < channelCount; i++) {
            sendML(xwhCommon.makeAes256Command("23", "0", String.valueOf(i), true,
                    equipmentDetails.getIndex(), equipmentDetails.getRandom()));

        }
    }
}
