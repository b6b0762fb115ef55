/*
 * Drives a lock's control screen: it loads the lock's stored address and password, checks whether
 * the lock is online, then sends encrypted commands from button taps. Every request names a reply
 * code, and the answer comes back through onMsg on that code, with arg1 equal to 1 for success.
 * Codes 0 to 2 form the heartbeat chain. A good heartbeat starts the basic-info read (code 10).
 * Unlock, set time, read records and clear records answer on codes 11 to 14. sendML chooses how
 * each command is routed, and a password change only takes effect locally once the cloud confirms
 * it on code 15.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.xwhBase64;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.common.xwhWifiManage;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for one lock, identified by the "id" and "ssid" extras; the views below are bound by
 * AnnotateUtil.initBindView and receive clicks through onClick.
 */
public class HSL_LockPanel extends xwhActivity {
    /**
     * Stays null when no member device matches the id, and onClick then ignores every tap.
     */
    private EquipmentDetails equipmentDetails;
    @BindView(id = R.id.equipment_net_s, click = true)
    private ImageView equipment_net_s;
    @BindView(id = R.id.equipment_net_t, click = true)
    private TextView equipment_net_t;
    @BindView(id = R.id.ps_v, click = true)
    private TextView ps_v;
    @BindView(id = R.id.device_name, click = true)
    private TextView device_name;
    @BindView(id = R.id.btnChangePass, click = true)
    private Button btnChangePass;
    @BindView(id = R.id.btnSetTime, click = true)
    private Button btnSetTime;

    @BindView(id = R.id.btnReadInfo, click = true)
    private Button btnReadInfo;

    @BindView(id = R.id.btnClearInfo, click = true)
    private Button btnClearInfo;



    @BindView(id = R.id.power_tb, click = true)
    private Button power_tb;

    @BindView(id = R.id.tvInfo, click = true)
    private TextView tvInfo;

    /**
     * Two-digit upper-case hex strings spliced into command frames; the defaults hold until
     * onCreate reads the device config.
     */
    private String Addr="02";
    private String PanID="01";
    private String Chn="0B";
    /**
     * Current remote-unlock password, compared against the "old password" field in the change
     * dialog.
     */
    private String Pwd="";
    private String newConfig, newPwd;//修改中的配置和密码

    private String ssid;
    private long m_id;
    private String mac;
    private MemberEquipmentDetails memberEquipment;
    private Equipment equipment;

    /**
     * Index of the record being requested in the code-12 read loop; set to 1 by the read button.
     */
    private int readIndex;

    /**
     * Retry counter for the basic-info read: reset to 0 by a good heartbeat and raised on each
     * failed code-10 reply.
     */
    private int tick=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bind views first, because the annotated fields are null until initBindView runs.
        setContentView(R.layout.activity_hsl_lockex);
        AnnotateUtil.initBindView(this);
        // These three text views are hidden unless isXWH() is true; INVISIBLE keeps their space in
        // the layout.
        tvInfo.setVisibility(application.isXWH()?View.VISIBLE:View.INVISIBLE);
        ps_v.setVisibility(application.isXWH()?View.VISIBLE:View.INVISIBLE);
        equipment_net_t.setVisibility(application.isXWH()?View.VISIBLE:View.INVISIBLE);
        m_id = getIntent().getLongExtra("id", 0);
        ssid = getIntent().getStringExtra("ssid");


        memberEquipment = application.getMemberEquipment(m_id);
        if (memberEquipment != null) {
            equipmentDetails = memberEquipment.getEquipmentDetails();
            mac = equipmentDetails.getParentMac();
            equipment = equipmentDetails.getEquipment();

            device_name.setText(memberEquipment.getName());

            String configJson = equipmentDetails.getConfigJson();

            // Each lookup returns null when the key is missing, and the matching default then
            // remains.
            EquipmentConfigJson addr = EquipmentConfigJson.getConfig(configJson, "addr");
            EquipmentConfigJson pwd = EquipmentConfigJson.getConfig(configJson, "pwd");
            EquipmentConfigJson panId = EquipmentConfigJson.getConfig(configJson, "panID");
            EquipmentConfigJson chn = EquipmentConfigJson.getConfig(configJson, "chn");

            // Config values are decimal text turned into two hex digits, e.g. "2" gives "02" and
            // "26" gives "1A"; a non-numeric value makes Integer.valueOf throw.
            if (addr != null) Addr = String.format("%02X", Integer.valueOf(addr.getValue()));
            if (pwd != null) Pwd = pwd.getValue();
            if (panId != null) PanID = String.format("%02X", Integer.valueOf(panId.getValue()));
            if (chn != null) Chn = String.format("%02X", Integer.valueOf(chn.getValue()));

            // With a linked parent gateway, the check starts at the gateway heartbeat (reply 0);
            // otherwise it goes straight to getHB_Y (reply 2).
            if (application.getPgateway() != null && application.getPgateway().getEquipmentDetails().isLinked() == 1) {
                application.getGatewayHB(handle, 0);
            } else {
                application.getHB_Y(equipmentDetails, handle, 2);
            }
        } else {
            // No member entry: the equipment type is looked up by SSID alone so the button layout
            // below can still be chosen.
            equipment = application.getEquipment(ssid);
        }
        //不同设备是否显示不同的按钮
        if(equipment.getSsid().equals("HSLZNMS")){
            btnSetTime.setVisibility(View.GONE);
        }
            if(equipment.getSsid().equals("HSLEXZNMS")){

            }
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);

        // Replies 1 to 9 carry a parsed JSON object, while replies 10 and above carry a string
        // that is decrypted with the device's index and random values; either one stays null or
        // empty otherwise.
        JSONObject jsonObject = msg.arg1 == 1 && msg.what != 0 && msg.what < 10 ? (JSONObject) msg.obj : null;
        String zigbee_msg = "";
        if (msg.arg1 == 1 && msg.what != 0 && msg.what>=10 && msg.obj instanceof String) {
            String tmp = (String) msg.obj;
            if (tmp != null){
                zigbee_msg = xwhCommon.resolveAes256Command(tmp, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            }
        }
        switch (msg.what) {
            // Gateway heartbeat answered: on success, ask getHB_L (reply 1); on failure, fall back
            // to getHB_Y (reply 2).
            case 0:
                if (msg.arg1 == 1) {
                    application.getHB_L(equipmentDetails, handle, 1);
                } else {
                    application.getHB_Y(equipmentDetails, handle, 2);
                }
                break;
            case 1:
                if (msg.arg1 == 1) {
                    // A heartbeat accepted by setHB marks the lock online and starts a fresh
                    // basic-info read with the retry count at zero.
                    DeviceHbData deviceHbData = DeviceHbData.parse(jsonObject);
                    if (application.setHB(deviceHbData, 1)) {
                        equipment_net_t.setText("设备连接正常");
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);
                        tick=0;
                        ReadInfo();
                    } else {
                        equipment_net_t.setText("设备不在线");
                        equipment_net_s.setImageResource(R.drawable.ky_net_off);
                    }
                } else {
                    // If the reply-1 request fails, the code tries the reply-2 heartbeat instead
                    // of reporting offline at once.
                    application.getHB_Y(equipmentDetails, handle, 2);
                }
                break;
            case 2:
                if (msg.arg1 == 1) {
                    DeviceHbData deviceHbData = DeviceHbData.parse(jsonObject);
                    if (application.setHB(deviceHbData, 2)) {
                        equipment_net_t.setText("设备连接正常");
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);
                        tick=0;
                        ReadInfo();
                    } else {
                        equipment_net_t.setText("设备不在线");
                        equipment_net_s.setImageResource(R.drawable.ky_net_off);
                    }
                } else {
                    // Reply 2 is the last route, so a failure here shows the lock as offline.
                    equipment_net_t.setText("设备不在线");
                    equipment_net_s.setImageResource(R.drawable.ky_net_off);
                }
                break;

            case 10:
                if (msg.arg1 == 1) {
                } else {
                    // A failed info read is resent until tick reaches 5, so ReadInfo goes out at
                    // most six times (the first try plus five retries) before the failure text is
                    // shown.
                    if(tick<5) {
                        tick++;
                        ReadInfo();
                    }
                    else ps_v.setText("读基本信息失败!");
                }
                break;
            case 11:
                if (msg.arg1 == 1) {
                    ps_v.setText("开锁成功!");
                } else {
                    ps_v.setText("开锁失败!");

                }
                break;
            case 12: {
                if (msg.arg1 == 1) {
                    // Each successful reply advances readIndex and requests the next record while
                    // it stays below 10, so indexes 1 to 9 are requested. The early break skips
                    // the completion line until the loop ends on index 10 or on a failed reply.
                    readIndex++;
                    if(readIndex<10){
                        if (zigbee_msg.length() > 0) {
                            tvInfo.append("\n" + zigbee_msg);
                        }
                        String cmd = xwhCommon.makeAes256Command("53", "0", String.valueOf(readIndex), true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
                        sendML(equipmentDetails, cmd, 12);
                        break;
                    }
                }
                tvInfo.append("\n读取完毕!");
                break;
            }
            case 13:
                if (msg.arg1 == 1) {
                    ps_v.setText("清除开锁信息成功!");
                } else {
                    ps_v.setText("清除开锁信息失败!");
                }
                break;
            case 14:
                if (msg.arg1 == 1) {
                    ps_v.setText("校时成功!");
                } else {
                    ps_v.setText("校时失败!");
                }
                break;

            case 15:
                if (msg.arg1 == 1) {
                    // The cloud kept the new password: keep it here too.
                    equipmentDetails.setConfigJson(newConfig);
                    Pwd = newPwd;
                    application.saveMemberEquipmentDetailsList();
                }
                break;
        }
    }

    /**
     * Shows the retry count in the status line and sends the basic-info frame, which is the lock
     * address inside a fixed hex frame, with reply code 10.
     */
    private void ReadInfo() {
        ps_v.setText("读基本信息..."+String.valueOf(tick));
        String rd = xwhCommon.makeAes256Command("32","0","AA00"+Addr+"5555555555555555555502038091300D",true,equipmentDetails.getIndex(), equipmentDetails.getRandom());
        sendML(equipmentDetails,rd,10);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Every action below needs the device's index and random values to encrypt its command.
        if (equipmentDetails == null) {
            return; // not one of the member's devices: there is no lock to send to
        }
        // Unlock uses the same frame layout as the info read but with a different fixed tail; the
        // reply comes back on code 11.
        if (v == power_tb) {
            //开锁
            String rd = xwhCommon.makeAes256Command("32","0","AA00"+Addr+"5555555555555555555502038090360D",true,equipmentDetails.getIndex(), equipmentDetails.getRandom());
            sendML(equipmentDetails,rd,11);

        }
        if (v == btnChangePass) {
            changePwd();
        }

        if (v == btnSetTime) {
            Calendar calendar = Calendar.getInstance();
            // The lock takes each field as one byte, two hex digits each. The year counts from
            // 2000 and the month gets +1 because Calendar months start at 0, so 13:05:09 gives
            // "0D0509".
            int year = calendar.get(Calendar.YEAR) - 2000;
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            String sTime = String.format("%02X", year);
            sTime += String.format("%02X", month);
            sTime += String.format("%02X", day);
            sTime += String.format("%02X", hour);
            sTime += String.format("%02X", minute);
            sTime += String.format("%02X", second);
            //校时
            String rd = xwhCommon.makeAes256Command("32","0","AA00"+Addr+"555555555555555555550209809035"+sTime+"0D",true,equipmentDetails.getIndex(), equipmentDetails.getRandom());
            sendML(equipmentDetails,rd,14);

        }

        if (v == btnReadInfo) {
            //读取
            readIndex=1;
            String tmp = xwhCommon.makeAes256Command("53", "0", String.valueOf(readIndex), true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            sendML(equipmentDetails, tmp, 12);

        }
        if (v == btnClearInfo) {
            //清除
            String tmp = xwhCommon.makeAes256Command("54", "1", "", true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            sendML(equipmentDetails, tmp, 13);

        }
    }

    /**
     * Builds the same basic-info frame as ReadInfo with reply code 10, but leaves the status text
     * and retry counter unchanged.
     */
    private void readLockInfo() {
        //读基本信息
        String rd = xwhCommon.makeAes256Command("32","0","AA00"+Addr+"5555555555555555555502038091300D",true,equipmentDetails.getIndex(), equipmentDetails.getRandom());
        sendML(equipmentDetails,rd,10);
    }

    /**
     * Sends one command by the first route that applies and tags the reply with what. It goes
     * straight to the device on UDP port 50007 when the phone's Wi-Fi BSSID equals the device's
     * bind address. Otherwise it is wrapped as "forward&ip&port&command" on port 8888, through the
     * parent gateway when the device's link state is 1 and a gateway exists, or else through the
     * cloud server using the device's remote IP. When the link state is 0 or less and the BSSID
     * route fails, nothing is sent and onMsg gets no reply.
     */
    private void sendML(EquipmentDetails dev, String ml, int what) {
        WifiInfo connectionInfo;
        // A BSSID is read only while Wi-Fi is connected; otherwise it stays null and the direct
        // route is skipped.
        String bssid = (application.isWifiConnected() && (connectionInfo = new xwhWifiManage(this).wifiManager.getConnectionInfo()) != null) ? connectionInfo.getBSSID() : null;
        if (bssid != null && bssid.equals(dev.getBindAddress()) && dev.isLinked() > 0) {
            xwhApi.UDPSend(dev.getIp(), 50007, ml, what, handle);
        } else {
            if (dev.isLinked() == 1 && application.getPgateway() != null) {
                xwhApi.UDPSend(application.getPgateway().getEquipmentDetails().getIp(), 8888, "forward&" + dev.getIp() + "&" + dev.getRemotePort() + "&" + ml, what, handle);
            } else if (dev.isLinked() > 0) {
                xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + dev.getRemoteIP() + "&" + dev.getRemotePort() + "&" + ml, what, handle);
            }
        }
    }

    /**
     * Opens a dialog for the remote-unlock password. The old password must equal Pwd and both new
     * entries must match. The new value is only posted to the cloud here, and Pwd and the stored
     * config change later on reply 15.
     */
    private void changePwd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_change_password, null);

        final EditText oldPwd = (EditText) layout.findViewById(R.id.oldPwd);
        final EditText newPwd1 = (EditText) layout.findViewById(R.id.newPwd1);
        final EditText newPwd2 = (EditText) layout.findViewById(R.id.newPwd2);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String oldPwdT = oldPwd.getText().toString();
                String newPwdT1 = newPwd1.getText().toString();
                String newPwdT2 = newPwd2.getText().toString();
                // 此处要设置drawable的边界，否则图片将不会被显示
                Drawable dr= getResources().getDrawable(R.drawable.icon_warning_48px);
                dr.setBounds(new Rect(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight()));


                // Wrong or mismatched fields show only the warning icon with no error text, and
                // the check runs again on every keystroke in any of the three fields.
                if(oldPwdT.equals(Pwd)) {
                    oldPwd.setError(null);
                }
                else {
                    oldPwd.setError(null,dr);
                }

                if(newPwdT1.equals(newPwdT2)) {
                    newPwd1.setError(null);
                    newPwd2.setError(null);
                }
                else {
                    newPwd1.setError(null, dr);
                    newPwd2.setError(null, dr);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        oldPwd.addTextChangedListener(watcher);
        newPwd1.addTextChangedListener(watcher);
        newPwd2.addTextChangedListener(watcher);

        builder.setTitle("修改远程开锁密码").setIcon(android.R.drawable.ic_dialog_info).setView(layout).setNegativeButton("取消", null);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String oldPwdT = oldPwd.getText().toString();
                String newPwdT1 = newPwd1.getText().toString();
                String newPwdT2 = newPwd2.getText().toString();

                // If the check fails, the dialog closes with nothing sent and no message shown.
                if (oldPwdT.equals(Pwd) && newPwdT1.equals(newPwdT2)) {
                    List<EquipmentConfigJson> equipmentConfigJson = EquipmentConfigJson.fromJson(equipmentDetails
                            .getConfigJson());

                    // Only the first "pwd" entry is replaced; if the config has no such entry, the
                    // unchanged config is still posted.
                    for (EquipmentConfigJson j : equipmentConfigJson) {
                        if (j.getKey().equals("pwd")) {
                            j.setValue(newPwdT1);
                            break;
                        }
                    }

                    // The pending config and password are kept in fields so the code-15 handler
                    // can commit them once the server accepts.
                    newConfig = EquipmentConfigJson.toJsonArray(equipmentConfigJson);
                    newPwd = newPwdT1;
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", equipmentDetails.getId());
                    // The config JSON is sent Base64-encoded, together with the device id.
                    params.put("config", xwhBase64.encode(newConfig.getBytes()));
                    xwhApi.PostJson("https://www.lockservice.example/app/ed/updateDeviceConfigJson.do", params, null, 15,
                            handle);
                }
            }
        });
        builder.show();

    }
}
