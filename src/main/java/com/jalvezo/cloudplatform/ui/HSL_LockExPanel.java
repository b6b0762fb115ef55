/*
 * Drives a screen for one lock device. It reads the device's address, network settings and
 * password from its stored config, checks that the device can be reached, then sends encrypted
 * commands over UDP and shows the decoded replies. Every command goes through sendML, which picks
 * a direct, gateway or cloud route. Each reply comes back through the shared handle to onMsg with
 * the "what" code the sender chose: 10 status read, 11 unlock, 12 records, 13 clear, 14 set time,
 * 15 password saved. Reachability is checked by a chain of heartbeat messages 0, 1 and 2 that ends
 * in ReadInfo once the device answers, while xh, tick, newConfig and newPwd carry state from a
 * request to its reply.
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

public class HSL_LockExPanel extends xwhActivity {

    @BindView(id = R.id.tvInfo, click = true)
    private TextView tvInfo;

    @BindView(id = R.id.btnClearInfo, click = true)
    private Button btnClearInfo;
    @BindView(id = R.id.btnReadInfo, click = true)
    private Button btnReadInfo;
    @BindView(id = R.id.btnChangePass, click = true)
    private Button btnChangePass;
    @BindView(id = R.id.btnSetTime, click = true)
    private Button btnSetTime;

    @BindView(id = R.id.ps_v, click = true)
    private TextView ps_v;
    @BindView(id = R.id.v_status, click = true)
    private TextView v_status;
    @BindView(id = R.id.lock_status, click = true)
    private TextView lock_status;
    @BindView(id = R.id.mc_status, click = true)
    private TextView mc_status;
    @BindView(id = R.id.time_status, click = true)
    private TextView time_status;
    @BindView(id = R.id.power_tb, click = true)
    private Button power_tb;

    @BindView(id = R.id.equipment_net_t, click = true)
    private TextView equipment_net_t;
    @BindView(id = R.id.equipment_net_s, click = true)
    private ImageView equipment_net_s;

    @BindView(id = R.id.equipmentTV, click = true)
    private TextView device_name;

    private String ssid;
    private long m_id;
    private String mac;
    private EquipmentDetails equipmentDetails;

    private MemberEquipmentDetails memberEquipment;
    private Equipment equipment;
    /**
     * Index of the record to request next while reading records; btnReadInfo sets it to 1 and each
     * successful case-12 reply advances it.
     */
    private int xh = 0;
    /**
     * Two-digit uppercase hex strings put straight into command frames; the defaults hold when the
     * config lacks the key, and Pwd stays empty, so the old-password check then only accepts an
     * empty entry.
     */
    private String Addr = "02", PanID = "01", Chn = "0B", Pwd = "";
    /**
     * Set in the dialog before the request is posted, and copied into equipmentDetails and Pwd
     * only when message 15 reports success.
     */
    private String newConfig, newPwd;//修改中的配置和密码
    /**
     * Count of failed status reads; ReadInfo is retried while it is below 5, and a successful
     * heartbeat in case 1 resets it to 0.
     */
    private int tick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hsl_lockex);
        AnnotateUtil.initBindView(this);


        // Info and diagnostic texts show only when application.isXWH() is true; INVISIBLE keeps
        // their layout space.
        tvInfo.setVisibility(application.isXWH() ? View.VISIBLE : View.INVISIBLE);
        ps_v.setVisibility(application.isXWH() ? View.VISIBLE : View.INVISIBLE);
        equipment_net_t.setVisibility(application.isXWH() ? View.VISIBLE :View.INVISIBLE);

        m_id = getIntent().getLongExtra("id", 0);
        ssid = getIntent().getStringExtra("ssid");
        memberEquipment = application.getMemberEquipment(m_id);

        // Only with a stored member device are equipmentDetails, mac and the config-derived frame
        // values filled in.
        if (memberEquipment != null) {

            equipmentDetails = memberEquipment.getEquipmentDetails();
            mac = equipmentDetails.getParentMac();
            equipment = equipmentDetails.getEquipment();
            device_name.setText(memberEquipment.getName());

            String confj = equipmentDetails.getConfigJson();
            EquipmentConfigJson addr = EquipmentConfigJson.getConfig(confj, "addr");
            EquipmentConfigJson pwd = EquipmentConfigJson.getConfig(confj, "pwd");
            EquipmentConfigJson panId = EquipmentConfigJson.getConfig(confj, "panID");
            EquipmentConfigJson chn = EquipmentConfigJson.getConfig(confj, "chn");
            if (addr != null) {
                // Stored values are decimal and become two hex digits for the frame, so a stored
                // "11" becomes "0B"; a non-numeric value makes Integer.valueOf throw.
                Addr = String.format("%02X", Integer.valueOf(addr.getValue()));
            }
            if (pwd != null) {
                Pwd = pwd.getValue();
            }
            if (panId != null) {
                PanID = String.format("%02X", Integer.valueOf(panId.getValue()));
            }
            if (chn != null) {
                Chn = String.format("%02X", Integer.valueOf(chn.getValue()));
            }
            // A linked device is read at once. Otherwise a heartbeat is requested first, through
            // the gateway when one is linked (the reply arrives as message 0) or directly (message
            // 2), and onMsg continues the chain.
            if (equipmentDetails.isLinked() > 0) {
                equipment_net_t.setText("设备连接正常");
                equipment_net_s.setImageResource(R.drawable.ky_net_on);
                ReadInfo();
            } else {
                if (xwhApplication.getPgateway() != null && xwhApplication.getPgateway().getEquipmentDetails().isLinked() == 1) {
                    application.getGatewayHB(handle, 0);
                } else {
                    application.getHB_Y(equipmentDetails, handle, 2);
                }

            }
        } else {
            equipment = application.getEquipment(ssid);

        }
        // Model HSLZNMS has no set-time button.
        if (equipment.getSsid().equals("HSLZNMS"))
            btnSetTime.setVisibility(View.GONE);
        if (equipment.getSsid().equals("HSLEXZNMS")) {
        }
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // json is filled only for successful heartbeat replies (what 1 to 9), and rp only for
        // successful command replies (what 10 and up) carrying a String; otherwise they stay null
        // and empty.
        JSONObject json = null;
        String rp = "";
        if (msg.arg1 == 1 && msg.what < 10 && msg.what > 0)
            json = (JSONObject) msg.obj;
        if (msg.arg1 == 1 && msg.what >= 10 && msg.obj instanceof String) {
            String ciphertext = (String) msg.obj;

            if (ciphertext != null) {
                // Decryption uses the same index and random values that the command builders pass
                // to makeAes256Command, so both sides must read the same equipmentDetails.
                rp = xwhCommon.resolveAes256Command(ciphertext, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            }
        }

        switch (msg.what) {
            // Gateway heartbeat: success asks for the device heartbeat as message 1, and failure
            // falls back to getHB_Y, which answers as message 2.
            case 0:
                if (msg.arg1 == 1) {
                    application.getHB_L(equipmentDetails, handle, 1);
                } else
                    application.getHB_Y(equipmentDetails, handle, 2);
                break;
            case 1:
                if (msg.arg1 == 1) {
                    if (json != null) {
                        DeviceHbData hd = DeviceHbData.parse(json);

                        equipment_net_t.setText("设备连接正常");
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);

                        application.setHB(hd, 1);
                        // A fresh heartbeat resets the retry budget before the status read starts.
                        tick = 0;
                    }
                    // ReadInfo runs on any success, even when the reply carried no JSON.
                    ReadInfo();
                } else
                    application.getHB_Y(equipmentDetails, handle, 2);
                break;
            case 2:
                if (msg.arg1 == 1) {
                    DeviceHbData hd = DeviceHbData.parse(json);
                    equipment_net_t.setText("设备连接正常");
                    equipment_net_s.setImageResource(R.drawable.ky_net_on);
                    application.setHB(hd, 2);
                    ReadInfo();
                } else {
                    // Failure of the fallback heartbeat ends the chain: the device is shown
                    // offline and nothing more is sent.
                    equipment_net_t.setText("设备不在线");
                    equipment_net_s.setImageResource(R.drawable.ky_net_off);
                }
                break;
            case 10:
                if (msg.arg1 == 1) {
                    ps_v.setText("读基本信息成功!\n" + rp);
                    // A status reply must start with "320" and be longer than 10 characters. Those
                    // three characters are dropped and the rest is read as hex byte pairs:
                    // address, order, length byte, then payload.
                    if (rp.startsWith("320") && rp.length() > 10) {
                        // Any index or number error while parsing is caught and dropped, so a
                        // short or malformed frame leaves the status labels as they were.
                        try {
                            rp = rp.substring(3);
                            int _len = rp.length() / 2;

                            String addr = rp.substring(0, 2);
                            String order = rp.substring(2, 4);
                            String len = rp.substring(4, 6);
                            // The frame is accepted only when its byte count equals the length
                            // byte plus 5; for example, 40 hex characters are 20 bytes, so the
                            // length byte must be 0F (15).
                            if (_len == Integer.parseInt(len, 16) + 5) {
                                String f = rp.substring(6, 8);
                                String pan = rp.substring(8, 10);
                                String type = rp.substring(10, 12);
                                String pow = "0000";
                                String t = "000000000000";
                                String qt = "00";
                                int last = 12;
                                // Type 30 carries a 12-byte block from index 12, and type 40 a
                                // 14-byte block with an extra address/order pair; any other type
                                // keeps the default strings.
                                if (type.equals("30")) {
                                    String cw = rp.substring(12, 36);
                                    addr = cw.substring(0, 2);
                                    order = cw.substring(2, 4);
                                    pow = cw.substring(4, 8);
                                    t = cw.substring(8, 20);
                                    qt = cw.substring(20, 22);
                                    cw.substring(22, 24);
                                    last = 36;
                                } else if (type.equals("40")) {
                                    String cw = rp.substring(12, 40);
                                    addr = cw.substring(0, 2);
                                    order = cw.substring(2, 4);
                                    addr = cw.substring(4, 6);
                                    order = cw.substring(6, 8);
                                    pow = cw.substring(8, 12);
                                    t = cw.substring(12, 24);
                                    qt = cw.substring(24, 26);
                                    cw.substring(26, 28);
                                    last = 40;
                                }
                                // Each voltage byte is an ASCII digit, so 0x30 is taken off: bytes
                                // 33 and 36 give "3.6V".
                                String pow1 = ("电池电压：" + ((Integer.parseInt(pow.substring(0, 2), 16) - 0x30) + "." + (Integer.parseInt(pow.substring(2, 4), 16) - 0x30)) + "V");
                                // Year, month and day bytes are parsed as hex, while the hour,
                                // minute and second digits are copied as they stand. This time
                                // text goes to v_status and the voltage text to time_status.
                                String t1 = "锁的时间：" + Integer.parseInt(t.substring(0, 2), 16) + "-" + Integer.parseInt(t.substring(2, 4), 16) + "-" + Integer.parseInt(t.substring(4, 6), 16) + " " + t.substring(6, 8) + ":" + t.substring(8, 10) + ":" + t.substring(10, 12);
                                String lockState = "";

                                // Status byte bits: 0x01 closed, 0x02 not deadlocked, 0x04 door
                                // open; for example, qt "05" means closed, deadlocked and door
                                // open.
                                boolean closed = (Integer.parseInt(qt, 16) & 0x01) > 0;
                                boolean notDeadlocked = (Integer.parseInt(qt, 16) & 0x02) > 0;
                                boolean doorOpen = (Integer.parseInt(qt, 16) & 0x04) > 0;
                                lockState = closed ? "关闭状态" : "打开状态";

                                String signals = "门磁信号:" + (doorOpen ? "开门" : "关门") + "/反锁信号:" + (notDeadlocked ? "未反锁" : "反锁");
                                lock_status.setText(lockState);
                                mc_status.setText(signals);
                                time_status.setText(pow1);
                                v_status.setText(t1);

                                rp.substring(last, last + 2);
                            }
                        } catch (Exception ex) {

                        }
                    } else {

                        // A reply without the expected prefix schedules message 2 with arg1 1
                        // after 5 seconds, which re-enters the connected path of case 2 and calls
                        // ReadInfo again.
                        handle.sendMessageDelayed(handle.obtainMessage(2, 1, 0), 5000);
                    }
                } else {
                    // A failed read is retried up to 5 times, so starting from tick 0 there are 6
                    // requests in all before the failure text shows.
                    if (tick < 5) {
                        tick++;
                        ReadInfo();
                    } else {
                        ps_v.setText("读基本信息失败!");

                    }
                }
                break;
            case 11:
                if (msg.arg1 == 1) {
                    ps_v.setText("开锁成功!");
                } else {
                    ps_v.setText("开锁失败!");
                }
                break;
            case 12:
                // arg1 is checked first, so xh grows only on success. After reply k the code asks
                // for record k+1, and once ++xh reaches 10 the loop stops: replies to requests 1
                // to 8 are shown, and the reply to request 9 only ends it. Any failure also ends
                // it.
                if (msg.arg1 == 1 && ++xh < 10) {
                    rp = rp.substring(3);
                    // Only HSLEXZNMS records with this fixed prefix are decoded; the type byte at
                    // characters 10-12 picks one label, and an unknown code leaves the label
                    // empty.
                    if (equipment.getSsid().equals("HSLEXZNMS") && rp.startsWith("021640B030")) {
                        String typeCode = rp.substring(10, 12);
                        String typeName = "";
                        typeName += typeCode.equals("30") ? "密码开门" : "";
                        typeName += typeCode.equals("31") ? "刷卡开门" : "";
                        typeName += typeCode.equals("32") ? "关门记录" : "";
                        typeName += typeCode.equals("33") ? "指纹开门" : "";
                        typeName += typeCode.equals("35") ? "从里面开门" : "";
                        typeName += typeCode.equals("40") ? "电池低压报警" : "";
                        typeName += typeCode.equals("90") ? "警情开门" : "";
                        typeName += typeCode.equals("E0") ? "长时间未关门" : "";
                        typeName += typeCode.equals("F0") ? "未授权的卡号*" : "";
                        typeName += typeCode.equals("F1") ? "签到用户，不开门" : "";
                        typeName += typeCode.equals("EE") ? "非法闯入" : "";


                        // Date bytes at characters 36-42 are hex, with the year byte counted from
                        // 2000; time bytes at 42-48 are shown as their raw digits.
                        String dateHex = rp.substring(36, 42);
                        String date = String.format("%02d", Integer.valueOf(dateHex.substring(0, 2), 16) + 2000) + "/" + String.format("%02d", Integer.valueOf(dateHex.substring(2, 4), 16)) + "/" + String.format("%02d", Integer.valueOf(dateHex.substring(4, 6), 16));

                        String timeHex = rp.substring(42, 48);
                        String time = timeHex.substring(0, 2) + ":" + timeHex.substring(2, 4) + ":" + timeHex.substring(4, 6);

                        tvInfo.append("\n" + date + " " + time + " " + typeName);
                    }
                    // HSLZNMS records are not decoded; the raw frame is appended.
                    if (equipment.getSsid().equals("HSLZNMS"))
                        tvInfo.append("\n" + rp);
                    // The next index is requested with the same what code, so the loop runs until
                    // the xh limit or a failure.
                    String cmd = xwhCommon.makeAes256Command("53", "0", String.valueOf(xh), true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
                    sendML(equipmentDetails, cmd, 12);
                } else {
                    tvInfo.append("\n读取完毕!\n\n单击此处返回开锁界面。");
                }
                break;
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
     * Builds the status-read frame for the model named by the SSID, with Addr spliced in; for any
     * other SSID the payload is empty. The reply returns as message 10, and ps_v shows the retry
     * count and raw frame while waiting.
     */
    private void ReadInfo() {
        String cmd5 = "";
        if (equipment.getSsid().equals("HSLEXZNMS")) {

            cmd5 = "AA00" + Addr + "5502038091400D";
        }
        if (equipment.getSsid().equals("HSLZNMS")) {

            cmd5 = "AA00" + Addr + "5502038091300D";
        }
        String cmd = xwhCommon.makeAes256Command("32", "0", cmd5, true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
        ps_v.setText("读基本信息..." + String.valueOf(tick) + " 320 " + cmd5);
        sendML(equipmentDetails, cmd, 10);

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Unlock sends a fixed frame for Addr; the outcome shows in case 11.
        if (view == power_tb) {
            String cmd1 = "AA00" + Addr + "5502038090360D";
            String cmd = xwhCommon.makeAes256Command("32", "0", cmd1, true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            sendML(equipmentDetails, cmd, 11);
        }
        if (view == btnChangePass) {
            changePwd();

        }
        if (view == btnSetTime) {
            Calendar calendar = Calendar.getInstance();
            // Calendar months start at 0, hence the +1, and the year is counted from 2000. Each
            // field is sent as two hex digits, so 14:05:09 becomes "0E0509".
            int y = calendar.get(Calendar.YEAR) - 2000;
            int M = calendar.get(Calendar.MONTH) + 1;
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            int m = calendar.get(Calendar.MINUTE);
            int s = calendar.get(Calendar.SECOND);
            String t1 = String.format("%02X", y) + String.format("%02X", M) + String.format("%02X", d) + String.format("%02X", h) + String.format("%02X", m) + String.format("%02X", s);
            String cmd1 = "AA00" + Addr + "5502098090" + "35" + t1 + "0D";
            String cmd = xwhCommon.makeAes256Command("32", "0", cmd1, true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            sendML(equipmentDetails, cmd, 14);
        }
        // Reading records starts at index 1 and hides the unlock button until tvInfo is tapped;
        // case 12 in onMsg drives the rest.
        if (view == btnReadInfo) {
            tvInfo.setText("开始读取开锁记录...");
            power_tb.setVisibility(View.INVISIBLE);
            xh = 1;
            String cmd = xwhCommon.makeAes256Command("53", "0", String.valueOf(xh), true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            sendML(equipmentDetails, cmd, 12);
        }
        // Clearing records also hides the unlock button; the result arrives as message 13.
        if (view == btnClearInfo) {
            power_tb.setVisibility(View.INVISIBLE);
            String cmd = xwhCommon.makeAes256Command("54", "1", "", true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            sendML(equipmentDetails, cmd, 13);
        }
        // Tapping the log clears it and brings the unlock button back, which is the way out that
        // case 12 tells the user about.
        if (view == tvInfo) {
            tvInfo.setText("");
            power_tb.setVisibility(View.VISIBLE);
        }
    }

    public void setConfig(View view) {

    }

    /**
     * Picks the route by comparing the phone's current Wi-Fi BSSID with the device's bind address;
     * on the same access point with a live link, the frame goes straight to the device on port
     * 50007.
     */
    private void sendML(EquipmentDetails details, String content, int what) {
        xwhWifiManage wm = new xwhWifiManage(this);
        WifiInfo wifiinfo = null;
        String bssid = null;
        if (application.isWifiConnected()) {
            wifiinfo = wm.wifiManager.getConnectionInfo();
            if (wifiinfo != null) {
                bssid = wifiinfo.getBSSID();
            }
        }
        if (bssid != null && bssid.equals(details.getBindAddress()) && details.isLinked() > 0) {
            xwhApi.UDPSend(details.getIp(), 50007, content, what, handle);
        } else {
            // Otherwise, link state 1 goes through the gateway on port 8888, wrapped as
            // forward&ip&port&content, or directly when no gateway is known.
            if (details.isLinked() == 1 && xwhApplication.getPgateway() != null) {
                xwhApi.UDPSend(xwhApplication.getPgateway().getEquipmentDetails().getIp(), 8888, "forward&" + details.getIp() + "&" + details.getRemotePort() + "&" + content, what, handle);
            } else {
                if (details.isLinked() > 0) {
                    if (details.isLinked() == 1) {
                        xwhApi.UDPSend(details.getIp(), 50007, content, what, handle);
                    }
                }
            }
            // Link state 2 is forwarded through the cloud address on port 8888 using the device's
            // remote IP; any other state sends nothing, so no reply reaches onMsg.
            if (details.isLinked() == 2) {
                xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + details.getRemoteIP() + "&" + details.getRemotePort() + "&" + content, what, handle);
            }
        }
    }

    /**
     * Shows a dialog to change the remote-unlock password. It posts the new config to the cloud,
     * and the local copy changes only when message 15 succeeds.
     */
    private void changePwd() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);//创建警告对话框
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.dialog_change_password, null);

        final EditText oldPwdEdit = (EditText) view.findViewById(R.id.oldPwd);
        final EditText newPwd1Edit = (EditText) view.findViewById(R.id.newPwd1);
        final EditText newPwd2Edit = (EditText) view.findViewById(R.id.newPwd2);

        // One watcher on all three fields re-checks everything on each edit: a warning icon marks
        // the old password when it differs from Pwd, and both new fields when they differ.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String oldPwd = oldPwdEdit.getText().toString();
                String newPwd1 = newPwd1Edit.getText().toString();
                String newPwd2 = newPwd2Edit.getText().toString();
                Drawable drawable = getResources().getDrawable(R.drawable.icon_warning_48px);
                // setError with an icon needs bounds, so the drawable is sized to its intrinsic
                // size.
                drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                if (oldPwd.equals(Pwd))
                    oldPwdEdit.setError(null);
                else {
                    oldPwdEdit.setError(null, drawable);
                }
                if (newPwd1.equals(newPwd2)) {
                    newPwd1Edit.setError(null);
                    newPwd2Edit.setError(null);
                } else {
                    newPwd1Edit.setError(null, drawable);
                    newPwd2Edit.setError(null, drawable);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        oldPwdEdit.addTextChangedListener(textWatcher);
        newPwd1Edit.addTextChangedListener(textWatcher);
        newPwd2Edit.addTextChangedListener(textWatcher);

        builder.setTitle("修改远程开锁密码").setIcon(android.R.drawable.ic_dialog_info)
                .setView(view)
                .setNegativeButton("取消", null);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String oldPwd = oldPwdEdit.getText().toString();
                String newPwd1 = newPwd1Edit.getText().toString();
                String newPwd2 = newPwd2Edit.getText().toString();
                boolean b = true;
                // A wrong old password or mismatched new ones returns without sending, and the
                // dialog still closes, so the user must open it again.
                if (b &= oldPwd.equals(Pwd)) {
                } else {
                    return;
                }
                b &= newPwd1.equals(newPwd2);
                if (!b)
                    return;

                // Only the first "pwd" entry is replaced; a config without one is posted
                // unchanged.
                List<EquipmentConfigJson> lst = EquipmentConfigJson.fromJson(equipmentDetails.getConfigJson());
                for (EquipmentConfigJson cfg : lst) {
                    if (cfg.getKey().equals("pwd")) {
                        cfg.setValue(newPwd1);
                        break;
                    }
                }
                // The pending values must be set before the post, since case 15 reads them when
                // the reply arrives.
                newConfig = EquipmentConfigJson.toJsonArray(lst);
                newPwd = newPwd1;
                Map<String, Object> params = new HashMap<>();
                params.put("id", equipmentDetails.getId());
                // The config JSON is sent Base64-encoded, and the reply is tagged 15.
                params.put("config", xwhBase64.encode(newConfig.getBytes()));
                xwhApi.PostJson("https://cloud.example/app/ed/updateDeviceConfigJson.do", params, null, 15, handle);
            }
        });

        builder.show();

    }
}
