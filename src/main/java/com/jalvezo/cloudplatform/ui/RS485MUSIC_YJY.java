/*
 * Remote-control screen for a media player on an RS485 bus that sits behind a parent device.
 * Buttons, two source-selection dialogs and a seek bar each call setCommand. setCommand builds a
 * six-byte FA...FE frame with an additive checksum, stores it in sentML and passes it encrypted to
 * sendML. sendML picks a direct, gateway or cloud_IP route and asks for every reply as message 10,
 * where onMsg compares it with sentML. Heartbeats started by getStatus (messages 0 to 2) set the
 * device's link state, and sendML will not send anything without it.
 */
package com.jalvezo.cloudplatform.ui;

import java.util.List;
import com.jalvezo.cloudplatform.xwhApplication;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.common.xwhWifiManage;
import com.jalvezo.cloudplatform.xwhApi;

import org.json.JSONObject;

public class RS485MUSIC_YJY extends xwhActivity{
    @BindView(id = R.id.tvInfo)
    private TextView tvInfo;
    @BindView(id = R.id.equipment_net_t)
    private TextView equipment_net_t;
    @BindView(id = R.id.equipment_net_s)
    private ImageView equipment_net_s;
    @BindView(id = R.id.device_name)
    private TextView device_name;
    @BindView(click=true,id = R.id.img_home)
    private ImageView img_home;
    @BindView(click=true,id = R.id.img_music)
    private ImageView img_music;
    @BindView(click=true,id = R.id.img_video)
    private ImageView img_video;
    @BindView(click=true,id = R.id.img_fm)
    private ImageView img_fm;
    @BindView(click=true,id = R.id.img_bluetooth)
    private ImageView img_bluetooth;
    @BindView(click=true,id = R.id.img_music_next)
    private ImageView img_music_next;
    @BindView(click=true,id = R.id.img_music_pause)
    private ImageView img_music_pause;
    @BindView(click=true,id = R.id.img_music_play)
    private ImageView img_music_play;
    @BindView(click=true,id = R.id.img_music_previous)
    private ImageView img_music_previous;
    @BindView(click=true,id = R.id.img_music_vol_add)
    private ImageView img_music_vol_add;
    @BindView(click=true,id = R.id.img_music_vol_mute)
    private ImageView img_music_vol_mute;
    @BindView(click=true,id = R.id.img_music_vol_sub)
    private ImageView img_music_vol_sub;
    @BindView(id = R.id.seekBar)
    private SeekBar seekBar;
    /**
     * Byte values placed in the command field of setCommand's frame; onClick maps each playback
     * and volume button to one of them.
     */
    private int ml_open = 0x51;
    private int ml_close = 0x52;
    private int ml_play = 0x37;
    private int ml_pause = 0x38;
    private int ml_stop = 0x39;
    private int ml_vol_sub = 0x42;
    private int ml_vol_add = 0x41;
    private int ml_mute = 0x43;
    private int ml_prev = 0x31;
    private int ml_next = 0x32;

    /**
     * Command bytes for the home, music, video, FM and Bluetooth buttons; in the music and video
     * dialogs, item 0 picks the UP variant and item 1 the TF variant.
     */
    private int ml_jm_main = 0x40;
    private int ml_jm_music_TF = 0x70;
    private int ml_jm_music_UP = 0x71;
    private int ml_jm_move_TF = 0x72;
    private int ml_jm_move_UP = 0x73;
    private int ml_jm_pic_TF = 0x74;
    private int ml_jm_pic_UP = 0x75;
    private int ml_jm_fm = 0x76;
    private int ml_jm_bluetooth = 0x78;

    /**
     * ed/me describe this player and f_ed/f_me its parent; the parent's index and random are
     * passed to every encrypt and decrypt call, and its addresses are used when forwarding.
     */
    private EquipmentDetails ed,f_ed;
    private MemberEquipmentDetails me ,f_me;
    private String ssid;
    private Equipment e;
    private long id;
    /**
     * sentML holds the plain frame of the latest command, and retML holds the decrypted reply
     * without its first three characters; case 10 compares the two.
     */
    private String retML;
    private String sentML;
    /**
     * Bus address from the "addr" config value, parsed as a decimal integer; setCommand writes it
     * as two hex digits.
     */
    private int addr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rs485_yjy);
        AnnotateUtil.initBindView(this);
        tvInfo.setVisibility(application.isXWH() ? View.VISIBLE : View.INVISIBLE);
        equipment_net_t.setVisibility(application.isXWH() ? View.VISIBLE : View.INVISIBLE);
        id = getIntent().getLongExtra("id", 0);
        ssid= getIntent().getStringExtra("ssid");
        me = application.getMemberEquipment(id);
        ed = me.getEquipmentDetails();
        device_name.setText(me.getName());
        String configJson = ed.getConfigJson();
        List<EquipmentConfigJson> equipmentConfigJson = EquipmentConfigJson.fromJson(ed.getConfigJson());
        // Integer.valueOf throws NumberFormatException when the value is not a decimal number.
        addr = Integer.valueOf(EquipmentConfigJson.getConfig(configJson, "addr").getValue());
        // The parent is found by the MAC recorded on this player and must be set before any
        // command, because setCommand and sendML read f_ed.
        f_me = application.getEquipmentDetails_byMac(ed.getParentMac());
        f_ed = f_me.getEquipmentDetails();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //拖拽开始时调用
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            //拖拽结束时调用
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Sends the progress as the command byte, e.g. progress 20 becomes 0x14; it is
                // sent only when the drag ends, so one drag produces one command.
                setCommand(addr,seekBar.getProgress());
            }

            //拖拽过程中 调用
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
            {
            }
        });
        getStatus();
    }
    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // Numbers 0 to 2 are heartbeat replies; 10 is the reply to any command, because sendML
        // tags everything 10.
        switch (msg.what) {
            case 0:
                // Gateway heartbeat reply: with arg1 == 1 continue through getHB_L (message 1),
                // otherwise fall back to getHB_Y (message 2).
                if (msg.arg1 == 1) {
                    application.getHB_L(f_ed, handle, 1);
                }else {
                    application.getHB_Y(f_ed, handle, 2);
                }
                break;
            case 1:
                if (msg.arg1 == 1) {
                    DeviceHbData mHb = DeviceHbData.parse((JSONObject)msg.obj);
                    // Only accepted heartbeat data marks the device with link type 1; a failed
                    // reply falls back to getHB_Y.
                    if (application.setHB(mHb, 1)) {
                        f_me = application.getEquipmentDetails_byMac(ed.getParentMac());
                        f_ed = f_me.getEquipmentDetails();
                        equipment_net_t.setText("设备连接正常");
                        MemberEquipmentDetails me_next =application.getMemberEquipment(id);
                        me_next.getEquipmentDetails().setIsLinked(1);
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);
                    }
                } else{
                    application.getHB_Y(f_ed, handle,2);
                }
                break;
            case 2:
                if (msg.arg1 == 1) {
                    DeviceHbData mHb = DeviceHbData.parse((JSONObject)msg.obj);
                    // Accepted data gives link type 2 and the cloud icon instead of ky_net_on;
                    // rejected data or a failed reply ends in showNetErr.
                    if (application.setHB(mHb, 2)) {
                        f_me = application.getEquipmentDetails_byMac(ed.getParentMac());
                        f_ed = f_me.getEquipmentDetails();
                        equipment_net_t.setText("设备连接正常");
                        MemberEquipmentDetails me_next =application.getMemberEquipment(id);
                        me_next.getEquipmentDetails().setIsLinked(2);
                        equipment_net_s.setImageResource(R.drawable.cloud);
                    } else {
                        showNetErr();
                    }
                } else {
                    showNetErr();
                }
                break;
            case 10:
                if (msg.arg1 == 1) {
                    String status = xwhCommon.resolveAes256Command((String) msg.obj,f_ed.getIndex(),f_ed.getRandom());
                    // A reply must start with "320" and have at least six characters after it;
                    // retML drops that prefix.
                    if (status.startsWith("320") && status.length() >= 9) {
                        retML = status.substring(3);
                        // An "FA" reply succeeds only if it echoes the sent frame exactly, e.g.
                        // "FA01370032FE". sentML holds only the latest frame, so a late reply is
                        // compared with the newer command.
                        if (retML.startsWith("FA")) {
                            tvInfo.append("\n" + status.substring(3) + (sentML.equals(retML) ? "成功" : "失败"));
                        } else if (retML.startsWith("FC")) {
                            if (sentML.length() == retML.length()) {
                                tvInfo.append("\n" + status.substring(3) + (sentML.substring(2, 8).equals(retML.substring(2, 8)) ? "成功" : "失败"));
                            } else {
                                tvInfo.append("\n" + status.substring(3) + "失败");
                            }
                        } else {
                            tvInfo.append("\n" + status.substring(3) + "失败");
                        }
                    } else {
                        // A reply without the prefix, or shorter than nine characters, is reported
                        // as failed.
                        tvInfo.append("\n" + status.substring(3) + "失败");
                    }
                }
                else{
                    // arg1 other than 1 means the command got no usable reply.
                    tvInfo.append("\n发送失败！");
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // btn_back closes the screen; each other id sends one command byte to addr.
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.img_home:
                setCommand(addr, ml_jm_main);
                break;
            case R.id.img_music:
                AlertDialog.Builder musicDialog = new AlertDialog.Builder(this);
                // The items are listed U盘 then TF卡, so which 0 sends ml_jm_music_UP and 1 sends
                // ml_jm_music_TF; the dialog closes after either choice.
                musicDialog.setItems(new CharSequence[]{"U盘","TF卡"}, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                setCommand(addr, ml_jm_music_UP);
                                break;
                            case 1:
                                setCommand(addr, ml_jm_music_TF);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                musicDialog.show();
                break;
            case R.id.img_video:
                AlertDialog.Builder moveDialog = new AlertDialog.Builder(this);
                // Same order as the music dialog, choosing between ml_jm_move_UP and
                // ml_jm_move_TF.
                moveDialog.setItems(new CharSequence[]{"U盘","TF卡"}, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                setCommand(addr, ml_jm_move_UP);
                                break;
                            case 1:
                                setCommand(addr, ml_jm_move_TF);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                moveDialog.show();
                break;
            case R.id.img_fm:
                setCommand(addr, ml_jm_fm);
                break;
            case R.id.img_bluetooth:
                setCommand(addr, ml_jm_bluetooth);
                break;
            case R.id.img_music_pause:
                setCommand(addr, ml_pause);
                break;
            case R.id.img_music_play:
                setCommand(addr, ml_play);
                break;
            case R.id.img_music_previous:
                setCommand(addr, ml_prev);
                break;
            case R.id.img_music_next:
                setCommand(addr, ml_next);
                break;
            case R.id.img_music_vol_add:
                setCommand(addr, ml_vol_add);
                break;
            case R.id.img_music_vol_sub:
                setCommand(addr, ml_vol_sub);
                break;
            case R.id.img_music_vol_mute:
                setCommand(addr, ml_mute);
                break;
            default:
                break;
        }
    }

    private void getStatus(){
        // Uses the gateway heartbeat (message 0) only when a gateway exists and its own link state
        // is 1; otherwise getHB_Y answers as message 2.
        if (this.application.getPgateway() != null && application.getPgateway().getEquipmentDetails().isLinked() == 1 ) {
            this.application.getGatewayHB(handle,0);
        } else {
            this.application.getHB_Y(f_ed,handle,2);
        }
    }

    /**
     * Direct to the device on port 50007 when the Wi-Fi BSSID equals its bind address, else
     * forwarded on port 8888 through the gateway (link type 1) or through cloud_IP (other positive
     * link). Without a link the command is dropped, a notice is shown and getStatus runs again, so
     * a later press can succeed.
     */
    private void sendML(String cmd){
        String currentBindAddr = null;
        WifiInfo connectionInfo;
        // The assignment inside the condition runs only when Wi-Fi is connected; null connection
        // info leaves currentBindAddr null and forces a forwarding route.
        if (!application.isWifiConnected()||((connectionInfo = new xwhWifiManage(this).wifiManager.getConnectionInfo())==null)) {
            currentBindAddr = null;
        }else {
            currentBindAddr = connectionInfo.getBSSID();
        }
        if(currentBindAddr!=null){
            if ((currentBindAddr.equals(this.ed.getBindAddress()))&&this.ed.isLinked()>0){
                xwhApi.UDPSend(this.ed.getIp(), 50007,cmd,10,handle);
                return;
            }
        }
        // Forward strings read forward&ip&port&cmd: the parent's local IP on the gateway route,
        // its remote IP on the cloud_IP route.
        if (this.ed.isLinked() == 1 && this.application.getPgateway() != null ){
            xwhApi.UDPSend(this.application.getPgateway().getEquipmentDetails().getIp(), 8888, "forward&" + f_ed.getIp() + "&" + f_ed.getRemotePort() + "&" + cmd, 10, handle);
        }else if (this.ed.isLinked() > 0){
            xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + f_ed.getRemoteIP() + "&" + f_ed.getRemotePort() + "&" + cmd, 10, handle);
        } else {
            tvInfo.append("\n设备不在线，无法发送！");
            getStatus();
        }
    }

    // 指令格式：FA + 地址 + 命令 + 00 + 校验和(低8位) + FE
    private void setCommand(int device,int comd){
        // Device and command give exactly two hex digits only for 0 to 255; a larger value gives
        // three digits and shifts every later field.
        String this_ml = "FA"+String.format("%02X",device)+String.format("%02X",comd)+"00";
        int sum = 0;
        // Each pair of hex characters is one byte, the FA start included. For device 1 and command
        // 0x37, 0xFA+0x01+0x37+0x00 = 0x132; sum & 0xFF keeps 0x32, so the frame becomes
        // "FA01370032FE".
        for (int i = 0; i < this_ml.length(); i=i+2){
            int num = Integer.valueOf(this_ml.substring(i,i+2),16);
            sum = sum+ num;
        }
        this_ml = this_ml+String.format("%02X",sum & 0xFF)+"FE";
        // Stored before sending so case 10 can compare whatever reply arrives with it.
        sentML = this_ml;
        tvInfo.setText(String.format("正在发送...%s",this_ml));
        sendML(xwhCommon.makeAes256Command("32","0",this_ml,true,f_ed.getIndex(),f_ed.getRandom()));
    }

    /**
     * Marks the device offline and shows a dialog whose only button just closes it; nothing is
     * retried from here.
     */
    private void showNetErr(){
        equipment_net_t.setText("设备不在线");
        equipment_net_s.setImageResource(R.drawable.ky_net_off);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(RS485MUSIC_YJY.this);
        builder.setTitle("提示：");
        builder.setMessage("设备不在线！");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
            }
        });
        builder.create().show();
    }
}
