/*
 * Shows the state of a device on an RS485 bus that is reached through a parent device, and polls
 * it with three Modbus read requests. onCreate resolves the member device, its parent (f_m/f_ed)
 * and the bus address. getStatus then asks for a heartbeat, whose reply arrives in onMsg as
 * message 0, 1 or 2. A heartbeat the application accepts marks the device linked, sends the first
 * read and starts a 15-second Timer whose ticks come back as message 3. Each read's reply
 * (messages 10, 11, 12) triggers the next read, so one cycle runs relay status, then input
 * registers, then holding registers; onStop cancels the timer.
 */
package com.jalvezo.cloudplatform.ui;

import com.jalvezo.cloudplatform.xwhApplication;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.jalvezo.cloudplatform.modbus.CRC16M;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RS485KK01 extends xwhActivity{
    @BindView(id = R.id.equipmentTV)
    private TextView equipmentTV;
    @BindView(id = R.id.equipment_net_t)
    private TextView equipment_net_t;
    @BindView(id = R.id.equipment_net_s)
    private ImageView equipment_net_s;
    @BindView(id = R.id.tvInfo)
    private TextView tvInfo;
    /**
     * ed/m describe this device and f_ed/f_m its parent; the parent's index and random are passed
     * to every encrypt and decrypt call, and its addresses are used when forwarding.
     */
    private EquipmentDetails ed,f_ed;
    private MemberEquipmentDetails m,f_m;
    private String ssid;
    private Equipment e;
    private long id;
    /**
     * Two-digit uppercase hex form of the configured bus address, prefixed to every Modbus frame.
     */
    private String Addr;
    @BindView(id = R.id.btnFun)
    private Button btn_config;
    /**
     * Non-null only while polling; onMsg creates it once and onStop cancels and clears it.
     */
    private Timer timer= null;
    private EquipmentConfigJson configAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rs485_kk01);
        AnnotateUtil.initBindView(this);
        tvInfo.setVisibility(application.isXWH() ? View.VISIBLE : View.INVISIBLE);
        equipment_net_t.setVisibility(application.isXWH() ? View.VISIBLE : View.INVISIBLE);
        Typeface mType = Typeface.createFromAsset(getAssets(), "digifaw.ttf");
        id = getIntent().getLongExtra("id", 0);
        m = application.getMemberEquipment(id);
        equipmentTV.setText(m.getName());
        ed = m.getEquipmentDetails();
        e = ed.getEquipment();
        // The parent is found by the MAC recorded on this device; sendML and the read helpers use
        // f_ed, so it must be set before getStatus runs.
        f_m = application.getEquipmentDetails_byMac(ed.getParentMac());
        f_ed = f_m.getEquipmentDetails();
        configAddr = EquipmentConfigJson.getConfig(ed.getConfigJson(), "addr");
        // The "addr" config value is parsed as a decimal integer and written as hex, e.g. "5"
        // gives "05" and "17" gives "11"; a value that is not a decimal number throws
        // NumberFormatException here.
        Addr = String.format("%02X",Integer.valueOf(configAddr.getValue()));
        getStatus();
    }
    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // Numbers 0 to 2 are heartbeat replies, 3 is a timer tick, and 10 to 12 are replies to the
        // three reads.
        switch (msg.what) {
            // Reply to getGatewayHB: with arg1 == 1 the heartbeat continues through getHB_L and
            // answers as message 1, otherwise it falls back to getHB_Y and answers as message 2.
            case 0:
                if (msg.arg1 == 1) {
                    application.getHB_L(f_ed, handle, 1);
                }else{
                    application.getHB_Y(f_ed, handle,2);
                }
                break;
            case 1:
                if (msg.arg1 == 1) {
                    // Only when setHB accepts the data is the parent re-read and the device marked
                    // with link type 1, which sendML's routing depends on.
                    DeviceHbData mHb = DeviceHbData.parse((JSONObject)msg.obj);
                    if (application.setHB(mHb, 1)) {
                        f_m = application.getEquipmentDetails_byMac(ed.getParentMac());
                        f_ed = f_m.getEquipmentDetails();
                        equipment_net_t.setText("设备连接正常");
                        MemberEquipmentDetails me_next =application.getMemberEquipment(id);
                        me_next.getEquipmentDetails().setIsLinked(1);
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);
                        getInfo();
                        // The null check keeps repeated heartbeats from starting a second timer;
                        // the first tick comes after 15000 ms, then one every 15000 ms.
                        if(timer == null){
                            timer = new Timer();
                            timer.schedule(new RS485KK01.task(), 15000, 15000);}
                    }
                } else{
                    // A failed getHB_L heartbeat is retried through getHB_Y, whose reply arrives
                    // as message 2.
                    application.getHB_Y(f_ed, handle,2);
                }
                break;
            case 2:
                if (msg.arg1 == 1) {
                    DeviceHbData mHb = DeviceHbData.parse((JSONObject)msg.obj);
                    if (application.setHB(mHb, 2)) {
                        f_m = application.getEquipmentDetails_byMac(ed.getParentMac());
                        f_ed = f_m.getEquipmentDetails();
                        equipment_net_t.setText("设备连接正常");
                        MemberEquipmentDetails me_next =application.getMemberEquipment(id);
                        me_next.getEquipmentDetails().setIsLinked(2);
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);
                        getInfo();
                        if(timer == null){
                            timer = new Timer();
                            timer.schedule(new RS485KK01.task(), 15000, 15000);}
                    }else {
                        equipment_net_t.setText("设备不在线");
                        equipment_net_s.setImageResource(R.drawable.ky_net_off);
                    }
                }
                break;
            // A timer tick restarts the read chain from the relay status request.
            case 3:
                getInfo();
                break;
            case 10:
                if (msg.arg1 == 1) {
                    // Replies are decrypted with the parent's index and random; only a reply
                    // starting with "320" sends the input register read, so any other reply stops
                    // the chain until the next tick.
                    String status = xwhCommon.resolveAes256Command((String) msg.obj,f_ed.getIndex(),f_ed.getRandom());
                    if(status.startsWith("320")){
                        tvInfo.append("\n返回成功："+status);
                        getInputInfo();
                    } else {
                        tvInfo.append("\n返回错误："+status);
                    }
                } else{
                    tvInfo.append("　无响应。");
                }
                break;
            case 11:
                if (msg.arg1 == 1) {
                    // Same check for the input register reply; success moves on to the holding
                    // register read.
                    String status = xwhCommon.resolveAes256Command((String) msg.obj,f_ed.getIndex(),f_ed.getRandom());
                    if(status.startsWith("320")){
                        tvInfo.append("\n返回成功："+status);
                        getHoldInfo();
                    } else {
                        tvInfo.append("\n返回错误："+status);
                    }
                } else{
                    tvInfo.append("　无响应。");
                }
                break;
            case 12:
                if (msg.arg1 == 1) {
                    // Last link of the chain; nothing more is sent until the timer fires again.
                    String status = xwhCommon.resolveAes256Command((String) msg.obj,f_ed.getIndex(),f_ed.getRandom());
                    if(status.startsWith("320")){
                        tvInfo.append("\n返回成功："+status);
                    } else {
                        tvInfo.append("\n返回错误："+status);
                    }
                } else{
                    tvInfo.append("　无响应。");
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Goes through the gateway when the application has one (reply as message 0), otherwise
     * through getHB_Y (reply as message 2).
     */
    private void getStatus(){
        if (this.application.getPgateway() != null) {
            //获取网关设备
            this.application.getGatewayHB(handle,0);
        } else {
            this.application.getHB_Y(f_ed,handle,2);
        }
    }

    // 功能码0x01：读取继电器状态
    private void getInfo(){
        // The hex after the address is function code 01, start 0000 and quantity 0001; getSendBuf
        // returns the frame as bytes and getBufHexStr turns it back into the hex string that is
        // encrypted and sent, with the reply tagged 10.
        byte[] frame =  CRC16M.getSendBuf(Addr + "0100000001");
        String cmd;
        cmd = CRC16M.getBufHexStr(frame);
        tvInfo.setText("发送："+"320"+cmd);
        sendML(xwhCommon.makeAes256Command("32","0",cmd,true,f_ed.getIndex(),f_ed.getRandom()),10);
    }

    // 功能码0x04：读取输入寄存器
    private void getInputInfo(){
        // Reads 0009 input registers from 0000; the reply is tagged 11.
        byte[] frame =  CRC16M.getSendBuf(Addr + "0400000009");
        String cmd;
        cmd = CRC16M.getBufHexStr(frame);
        tvInfo.setText("发送："+"320"+cmd);
        sendML(xwhCommon.makeAes256Command("32","0",cmd,true,f_ed.getIndex(),f_ed.getRandom()),11);
    }

    // 功能码0x03：读取保持寄存器
    private void getHoldInfo(){
        // Quantity 0010 hex asks for 16 holding registers from 0000; the reply is tagged 12.
        byte[] frame =  CRC16M.getSendBuf(Addr + "0300000010");
        String cmd;
        cmd = CRC16M.getBufHexStr(frame);
        tvInfo.setText("发送："+"320"+cmd);
        sendML(xwhCommon.makeAes256Command("32","0",cmd,true,f_ed.getIndex(),f_ed.getRandom()),12);
    }

    /**
     * Sends an encrypted command and gets its reply under tag. It goes straight to the device on
     * port 50007 when the phone's Wi-Fi BSSID equals the device's bind address. Otherwise it is
     * forwarded on port 8888, through the gateway for link type 1 or through cloud_IP for any
     * other positive link. An unlinked device gets nothing sent.
     */
    private void sendML(String cmd,int tag){
        String currentBindAddr = null;
        WifiInfo connectionInfo;
        // The assignment in the condition runs only when Wi-Fi is connected; null connection info
        // leaves currentBindAddr null, which forces a forwarding route.
        if (!application.isWifiConnected()||((connectionInfo = new xwhWifiManage(this).wifiManager.getConnectionInfo())==null)) {
            currentBindAddr = null;
        }else {
            currentBindAddr = connectionInfo.getBSSID();
        }
        if(currentBindAddr!=null){
            if ((currentBindAddr.equals(this.ed.getBindAddress()))&&this.ed.isLinked()>0){
                xwhApi.UDPSend(this.ed.getIp(), 50007,cmd,tag,handle);
                return;
            }
        }
        // Forward strings read forward&ip&port&cmd: the gateway route uses the parent's local IP,
        // the cloud_IP route its remote IP, both with its remote port.
        if (this.ed.isLinked()== 1&&this.application.getPgateway()!=null){
            xwhApi.UDPSend(this.application.getPgateway().getEquipmentDetails().getIp(), 8888, "forward&" + f_ed.getIp() + "&" + f_ed.getRemotePort() + "&" + cmd, tag, handle);
        } else {
            if (this.ed.isLinked()>0) {
                xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + f_ed.getRemoteIP() + "&" + f_ed.getRemotePort() + "&" + cmd, tag, handle);}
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
        // A cancelled java.util.Timer cannot be scheduled again, so clearing the field lets the
        // next accepted heartbeat after onRestart create a new one.
        if(timer !=null){
            timer.cancel();
            timer.purge();
            timer=null;
        }
    }

    /**
     * Runs on the Timer's own thread and only posts message 3, so getInfo runs from onMsg.
     */
    private class task extends TimerTask {
        @Override
        public void run() {
            xwhHandle.sendEmpty(3, handle);
        }
    }

}
