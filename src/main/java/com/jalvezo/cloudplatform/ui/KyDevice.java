/*
 * Shows and edits the settings of one networked device, picked by the "id" intent extra: gateway
 * mode, energy saving, three brightness levels, restart, 315-band channels, remote-control keys
 * and an off delay. Each setting travels as an encrypted command over UDP, and the device's reply
 * comes back through onMsg keyed by the Message what code. onMsg enables the matching row and
 * shows the decoded value. DeviceInfoTask queries every setting once after creation and sets
 * isGeting so clicks are ignored until it ends. The arrays sf, sf_valve, YK_SN and YK_MZ are
 * written by onMsg and read by the list dialogs in onClick, so those dialogs show the last replies
 * received.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.KyProperty;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.zaGatewayLinkageContent;
import com.jalvezo.cloudplatform.bean.zaGatewayLinkageContentList;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.PWM;
import com.jalvezo.cloudplatform.common.xwhCallback;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The screen's rows start disabled in onCreate and only become usable once onMsg sees a decodable
 * reply for that row's what code.
 */
public class KyDevice extends xwhActivity {

    /**
     * property, equipmentDetails and equipment are all resolved once in onCreate from the member
     * equipment for id; the methods below assume they are non-null.
     */
    private KyProperty property;
    private long id;
    private EquipmentDetails equipmentDetails;
    private Equipment equipment;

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

    @BindView(id = R.id.tvGatewayMode, click = true)
    private TextView tvGatewayMode;
    @BindView(id = R.id.tvLightOff)
    private TextView tvLightOff;
    @BindView(id = R.id.tvLightOn)
    private TextView tvLightOn;
    @BindView(id = R.id.tvLightInfo)
    private TextView tvLightInfo;
    @BindView(id = R.id.tvYs)
    private TextView tvYs;
    @BindView(id = R.id.tvYsInfo)
    private TextView tvYsInfo;
    @BindView(id = R.id.tv_gw)
    private TextView tvGW;

    @BindView(id = R.id.rl01, click = true)
    private LinearLayout rl01;
    @BindView(id = R.id.rl02, click = true)
    private RelativeLayout rl02;
    @BindView(id = R.id.rl03, click = true)
    private RelativeLayout rl03;
    @BindView(id = R.id.rl04, click = true)
    private RelativeLayout rl04;
    @BindView(id = R.id.rl05, click = true)
    private RelativeLayout rl05;
    @BindView(id = R.id.rl315XX, click = true)
    private RelativeLayout rl315XX;
    @BindView(id = R.id.rl315SF, click = true)
    private RelativeLayout rl315SF;
    @BindView(id = R.id.tl_restart, click = true)
    private RelativeLayout rlRestart;
    @BindView(id = R.id.rlYs, click = true)
    private RelativeLayout rlYs;
    @BindView(id = R.id.ykqDM, click = true)
    private RelativeLayout ykqDM;
    @BindView(id = R.id.ykqSN, click = true)
    private RelativeLayout ykqSN;

    @BindView(id = R.id.imgGatewayMode, click = true)
    private ImageView imgGatewayMode;
    @BindView(id = R.id.imgEnergyMode, click = true)
    private ImageView imgEnergyMode;
    @BindView(id = R.id.imgDeviceInfo, click = true)
    private ImageView imgDeviceInfo;
    @BindView(id = R.id.imgLightOff, click = true)
    private ImageView imgLightOff;
    @BindView(id = R.id.imgLightOn, click = true)
    private ImageView imgLightOn;
    @BindView(id = R.id.imgLightInfo, click = true)
    private ImageView imgLightInfo;
    @BindView(id = R.id.imgYsInfo, click = true)
    private ImageView imgYsInfo;
    @BindView(id = R.id.imgRestart, click = true)
    private ImageView imgRestart;
    @BindView(id = R.id.img315XX, click = true)
    private ImageView img315XX;
    @BindView(id = R.id.img315SF, click = true)
    private ImageView img315SF;
    @BindView(id = R.id.imgykqDM, click = true)
    private ImageView imgykqDM;
    @BindView(id = R.id.imgykqSN, click = true)
    private ImageView imgykqSN;


    /**
     * Number of 315 channels to query and list; DeviceInfoTask lowers it to 3 for firmware 1538 or
     * older, and it must not exceed the 16 slots of sf and sf_valve.
     */
    private int channel = 16;
    /**
     * Filled only by DeviceInfoTask for 315 devices, so the channel dialogs depend on that task
     * having finished.
     */
    private String[] channelName;
    /**
     * Per-channel armed flags, indexed by channel code minus 13, so code 13 is slot 0.
     */
    private boolean[] sf = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * Per-channel values parsed from replies; a non-zero value is shown in hex after the channel
     * name, e.g. 255 shows as "(FF)".
     */
    private int[] sf_valve = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private int YK_TD = 0;//遥控键数，由onCreate按设备的继电器设定
    /**
     * Remote-key arrays share slot indices with YK_Name, whose entries take the form "code&label";
     * only the first YK_TD slots are used.
     */
    private boolean[] YK_SN = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false};
    private int[] YK_MZ = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private String[] YK_Name = new String[]{"1_开", "1_停", "1_关", "2_开", "2_停", "2_关", "", "", "", "", "", ""};

    /**
     * True while DeviceInfoTask runs; onClick returns at once while it is set.
     */
    boolean isGeting = false;

    /**
     * Handles both the synchronous replies posted by sendML_call and the replies delivered for
     * sendML through handle, keyed by msg.what. A row's enabled state follows whether this reply
     * decoded to a non-empty command.
     */
    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        boolean isResult = false ;
        String cmd = "";
        // arg1 == 1 marks a non-empty raw reply in msg.obj; it is decrypted with the device's
        // index and random values, and any other arg1 leaves cmd empty and isResult false.
        switch (msg.arg1) {
            case 1:
                cmd = xwhCommon.resolveAes256Command((String) msg.obj, equipmentDetails.getIndex(), equipmentDetails.getRandom());
                isResult = cmd.length() > 0;
                break;
            default:
                break ;
        }

        // Enables or greys out the row for this what code whether or not the reply decoded, so a
        // failed query leaves that row unusable.
        switch (msg.what) {
            case 1://网关模式
                rl01.setEnabled(isResult);
                rl01.setClickable(isResult);
                tv01.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                imgGatewayMode.setClickable(isResult);
                break;
            case 2://节能模式
                rl02.setEnabled(isResult);
                rl02.setClickable(isResult);
                tv02.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                imgEnergyMode.setClickable(isResult);
                break;
            case 3:
                rl03.setEnabled(isResult);
                rl03.setClickable(isResult);
                tv03.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                imgLightOff.setClickable(isResult);
                break;
            case 4:
                rl04.setEnabled(isResult);
                rl04.setClickable(isResult);
                tv04.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                imgLightOn.setClickable(isResult);
                break;
            case 5://感知亮度
                rl05.setEnabled(isResult);
                rl05.setClickable(isResult);
                tv05.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                imgLightInfo.setClickable(isResult);
                break;
            case 8://射频
                rl315XX.setEnabled(isResult);
                rl315XX.setClickable(isResult);
                tv06.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                rl315SF.setEnabled(isResult);
                rl315SF.setClickable(isResult);
                tv07.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                img315XX.setClickable(isResult);
                img315SF.setClickable(isResult);
                break;
            case 10://遥控器
                ykqDM.setEnabled(isResult);
                ykqDM.setClickable(isResult);
                tv08.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                ykqSN.setEnabled(isResult);
                ykqSN.setClickable(isResult);
                tv09.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                imgykqDM.setClickable(isResult);
                imgykqSN.setClickable(isResult);
                break;
            case 17://延时关闭
                rlYs.setEnabled(isResult);
                rlYs.setClickable(isResult);
                tvYs.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                tvYsInfo.setTextColor(isResult ? Color.BLACK : Color.GRAY);
                break;
            default:
                break;
        }

        // Beyond this point cmd is a decoded reply; it starts with the two-character command and
        // one type character, which is why most cases skip its first 3 characters.
        if (!isResult)
            return;

        switch (msg.what) {
            case 0://固件版本
                // The firmware version is the third "&" field after the prefix, e.g. "060a&b&1812"
                // gives 1812; it is saved into the stored equipment list.
                cmd = cmd.substring(3);
                application.getMemberEquipment(id).getEquipmentDetails().setFirmwareVersion(Integer.valueOf(cmd.split("&")[2]));
                application.saveMemberEquipmentDetailsList();
                break;
            case 10://遥控器
                // Layout after the prefix: characters 3 to 5 are the key code, 5 to 7 the flag
                // ("01" means set) and the rest a number. For "1506001" key 60 gets its flag set;
                // a longer reply also fills YK_MZ.
                if (cmd.startsWith("150")) {
                    if (cmd.length() >= 7) {
                        // findIndexByML falls back to slot 0 when the code matches no configured
                        // key.
                        int index = findIndexByML(cmd.substring(3, 5));
                        YK_SN[index] = cmd.substring(5, 7).equals("01");//是否使用
                    }
                    if (cmd.length() > 7) {
                        int index = findIndexByML(cmd.substring(3, 5));
                        YK_MZ[index] = Integer.valueOf(cmd.substring(7));
                    }
                }
                if (cmd.startsWith("151")) {
                    if (cmd.length() >= 7) {
                        int index = findIndexByML(cmd.substring(3, 5));
                        YK_SN[index] = cmd.substring(5, 7).equals("01");//是否使用
                    }
                }
                break;
            case 8://射频
                if (cmd.startsWith("150")) {
                    if (cmd.length() >= 7) {
                        // The two-digit channel code minus 13 selects the slot, e.g. "1501301"
                        // marks channel 13, slot 0, as armed.
                        sf[Integer.valueOf(cmd.substring(3, 5)) - 13] = cmd.substring(5, 7).equals("01");//是否设防
                    }
                    if (cmd.length() > 7) {
                        sf_valve[Integer.valueOf(cmd.substring(3, 5)) - 13] = Integer.valueOf(cmd.substring(7));
                    }
                }
                if (cmd.startsWith("151")) {
                    if (cmd.length() >= 7) {
                        sf[Integer.valueOf(cmd.substring(3, 5)) - 13] = cmd.substring(5, 7).equals("01");//是否设防
                    }
                }

                break;
            case 1://网关模式
                // Cleared here, so the isXwhUse check further down is already false by the time it
                // is read.
                isXwhUse = false;
                // The first "&" field after the prefix is the linkage address the device is using,
                // and it selects the label shown for the gateway mode.
                String[] paras = cmd.substring(3).split("&");

                if (application.isXWH() && cmd.length() > 3) {
                    tvGW.setText(cmd.substring(3));
                }
                // Checked in this order: the configured linkage IP, then the local gateway's IP,
                // then the broadcast address; any other value blanks the label.
                if (paras[0].equals(xwhApplication.getInstant().getConfig().linkageIP))
                    tvGatewayMode.setText("云网关");
                else if (xwhApplication.getPgateway() != null && paras[0].equals(xwhApplication.getPgateway().getEquipmentDetails().getIp()))
                    tvGatewayMode.setText("智能主机");
                else if (paras[0].equals("255.255.255.255"))
                    tvGatewayMode.setText("局域网模式");
                else
                    tvGatewayMode.setText("");

                tvGatewayMode.invalidate();

                // A "081" reply answers a mode change; on firmware above 1812 it starts
                // downLinkage, which reads the mode label to decide whether to push linkage
                // entries.
                if (cmd.startsWith("081") && equipmentDetails.getFirmwareVersion() > 1812 && !isXwhUse) {
                    new downLinkage().execute();
                }

                // A "080" query reply that already reports the broadcast address also sends
                // command 61 with what code 610.
                if (cmd.startsWith("080") && paras[0].equals("255.255.255.255")) {
                    sendML("61", "0", "", 610);
                }
                break;
            case 610://改局域网模式
                tvGatewayMode.setText("局域网模式");
                break;
            case 17://17延时关闭
                // Both the query ("170") and set ("171") replies carry the delay in seconds after
                // the prefix.
                if (cmd.startsWith("170"))
                    tvYsInfo.setText(cmd.substring(3) + "秒");
                if (cmd.startsWith("171"))
                    tvYsInfo.setText(cmd.substring(3) + "秒");
                break;
            case 2://节能模式
                // The energy state is "00" or "01" after the prefix; any other value leaves the
                // image unchanged.
                if (cmd.substring(3).equals("00"))
                    imgEnergyMode.setImageResource(R.drawable.layer_switch_off);
                if (cmd.substring(3).equals("01"))
                    imgEnergyMode.setImageResource(R.drawable.layer_switch_on);
                imgEnergyMode.invalidate();
                break;
            case 3:
                // Characters from index 5 on are the raw level after the prefix and a
                // two-character selector, e.g. "2100012" gives 12, which PWM turns into a display
                // name.
                if (cmd.length() > 5)
                    tvLightOff.setText(PWM.getValueName(PWM.toLevel(Integer.valueOf(cmd.substring(5)))));
                tvLightOff.invalidate();
                break;
            case 4:
                if (cmd.length() > 5)
                    tvLightOn.setText(PWM.getValueName(PWM.toLevel(Integer.valueOf(cmd.substring(5)))));
                tvLightOn.invalidate();
                break;
            case 5://亮度感知
                if (cmd.length() > 5)
                    tvLightInfo.setText(PWM.getValueName(PWM.toLevel(Integer.valueOf(cmd.substring(5)))));
                tvLightInfo.invalidate();
                break;
            case 6://设备重启
                application.showMsg(this, "设备重启成功", "设备正在重启;重启中...;请等待30-60秒后进行其它操作", 0);
                break;
            case 7://进入对码状态
                application.showMsg(this, "设备已经进入对码状态", "请触发报警设备进行对码;对码成功后,设备将 【滴】 的一声响.", 0);
                break;
            case 9://进入对码状态
                application.showMsg(this, "设备已经进入遥控按键对码状态", "请对应的遥控按键进行对码;对码成功后,设备将 【滴】 的一声响.", 0);
                break;
        }
    }

    /**
     * Looks up the slot whose YK_Name code (the part before "&") equals cmd among the first YK_TD
     * slots. For example, with entries "60&…", "61&…", "62&…", the code "61" returns 1, and an
     * unknown code returns 0.
     */
    private int findIndexByML(String cmd) {
        for (int i = 0; i < YK_TD; i++) {
            String[] paras = YK_Name[i].split("&");
            String key = paras[0];
            if (key.equals(cmd)) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Each row and its image share one branch; every branch either opens a chooser whose selection
     * calls sendML or calls sendML directly. The what code passed to sendML routes the reply back
     * to the matching onMsg case.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (isGeting)
            return;

        if (v == imgDeviceInfo) {
            Intent intent = new Intent(this, KyDeviceInfo.class);
            intent.putExtra("id", id);
            startActivity(intent);
            return;
        }
        // The mode list grows with firmware: above 1812 adds the broadcast choice, and with a
        // local gateway or isXWH, 1540 and up adds the gateway-host choice.
        if (v == imgGatewayMode || v == rl01) {

            final String[] modes;

            if (xwhApplication.getPgateway() == null && !application.isXWH()) {
                if (equipmentDetails.getFirmwareVersion() > 1812)
                    modes = new String[]{"云网关", "局域网模式"};
                else
                    modes = new String[]{"云网关"};
            } else {
                if (equipmentDetails.getFirmwareVersion() > 1812)
                    modes = new String[]{"云网关", "智能主机", "局域网模式"};
                else if (equipmentDetails.getFirmwareVersion() >= 1540)
                    modes = new String[]{"云网关", "智能主机"};
                else
                    modes = new String[]{"云网关"};
            }

            xwhShowAlert.showList(this, "网关模式选择", modes, "取消", new xwhShowAlert.OnAlertSelectId() {
                @Override
                public void onClick(int which) {
                    // An index past the list, as for the cancel button, sends nothing.
                    if (which >= modes.length) {
                        return;
                    }
                    if (modes[which].equals("云网关")) {
                        // The mode body holds six "&" fields: a linkage address and port, a second
                        // address and port, then the cloud IP with port 8888.
                        String cmd = xwhApplication.getInstant().getConfig().linkageIP + "&50007&255.255.255.255&50007&" + xwhApplication.getInstant().getConfig().cloud_IP + "&8888";
                        sendML("08", "1", cmd, 1);
                    }
                    if (modes[which].equals("智能主机")) {
                        if (xwhApplication.getPgateway() != null) {
                            isXwhUse = false;
                            String cmd = xwhApplication.getPgateway().getEquipmentDetails().getIp() + "&50009&" + xwhApplication.getPgateway().getEquipmentDetails().getIp() + "&50007&" + xwhApplication.getInstant().getConfig().cloud_IP + "&8888";
                            sendML("08", "1", cmd, 1);
                        } else
                            xwhShowAlert.showInput(KyDevice.this, "输入智能主机的IP", "192.168.18.77", new xwhCallback() {
                                @Override
                                public void inputString(String ip) {
                                    if (ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {

                                        // Set before sending so later code can tell a typed-in
                                        // host was used.
                                        isXwhUse = true;

                                        String cmd = "203.0.113.20&50007&" + ip + "&50007&" + xwhApplication.getInstant().getConfig().cloud_IP + "&8888";
                                        sendML("08", "1", cmd, 1);
                                    }
                                }
                            });
                    }
                    if (modes[which].equals("局域网模式")) {
                        String cmd = "255.255.255.255&50006&255.255.255.255&50007&" + xwhApplication.getInstant().getConfig().cloud_IP + "&8888";
                        sendML("08", "1", cmd, 1);
                    }
                }
            }, null);
        }
        if (v == imgEnergyMode || v == rl02) {
            xwhShowAlert.showList(this, "选择是否开启节能模式", new String[]{"开启", "关闭"}, "取消", new xwhShowAlert.OnAlertSelectId() {
                @Override
                public void onClick(int which) {
                    if (which == 0) {
                        sendML("16", "1", "01", 2);
                    }
                    if (which == 1) {
                        sendML("16", "1", "00", 2);
                    }
                }
            }, null);
        }
        if (v == imgLightOff || v == rl03) {
            // The dialog starts at the level currently shown. A result of -1 sends nothing.
            // Otherwise the body is a selector ("00", "01" or "02") plus a two-digit level, e.g.
            // level 5 gives "0005" and level 12 gives "0012".
            Dialog_SelectValue dialog = new Dialog_SelectValue(this);
            int oldL = PWM.getValue(PWM.toLevel(tvLightOff.getText().toString()));
            dialog.setTitle("请选择亮度级别");
            dialog.setValue(oldL);
            int level = dialog.showDialog();
            if (level != -1)
                sendML("21", "1", "00" + (level < 10 ? "0" : "") + String.valueOf(level), 3);
        }
        if (v == imgLightOn || v == rl04) {
            Dialog_SelectValue dialog = new Dialog_SelectValue(this);
            int oldL = PWM.getValue(PWM.toLevel(tvLightOn.getText().toString()));
            dialog.setTitle("请选择亮度级别");
            dialog.setValue(oldL);
            int level = dialog.showDialog();
            if (level != -1)
                sendML("21", "1", "01" + (level < 10 ? "0" : "") + String.valueOf(level), 4);
        }
        if (v == imgLightInfo || v == rl05) {
            Dialog_SelectValue dialog = new Dialog_SelectValue(this);
            int oldL = PWM.getValue(PWM.toLevel(tvLightInfo.getText().toString()));
            dialog.setTitle("请选择亮度级别");
            dialog.setValue(oldL);
            int level = dialog.showDialog();
            if (level != -1)
                sendML("21", "1", "02" + (level < 10 ? "0" : "") + String.valueOf(level), 5);
        }
        // Restart sends command 09 with an empty body; its reply shows the restart message in
        // onMsg case 6.
        if (v == imgRestart || v == rlRestart) {
            sendML("09", "1", "", 6);
        }
        if (v == img315XX || v == rl315XX) {
            // Labels come from channelName, which DeviceInfoTask fills, plus the stored value in
            // hex when it is non-zero.
            final String[] names = new String[channel];
            for (int i = 0; i < channel; i++) {
                names[i] = channelName[i] + (sf_valve[i] == 0 ? "" : "(" + Integer.toHexString(sf_valve[i]).toUpperCase() + ")");
            }
            xwhShowAlert.showList(this, "请选择学习通道", names, "取消", new xwhShowAlert.OnAlertSelectId() {
                @Override
                public void onClick(int which) {
                    if (which < channel) {
                        // List position maps to channel code 13 + which, e.g. the third entry
                        // sends "15".
                        sendML("24", "1", String.valueOf(13 + which), 7);
                    }
                }
            }, null);
        }
        if (v == img315SF || v == rl315SF) {
            final String[] names = new String[channel];
            for (int i = 0; i < channel; i++) {
                names[i] = channelName[i] + (sf[i] ? "(已设防)" : "");
            }
            xwhShowAlert.showList(this, "请选择设防/撤防通道", names, "取消", new xwhShowAlert.OnAlertSelectId() {
                @Override
                public void onClick(int which) {
                    if (which >= channelName.length)
                        return;

                    if (which >= channel)
                        return;

                    // Toggles arming by sending the channel code followed by "00" if sf marks it
                    // armed and "01" otherwise, e.g. an unarmed third channel sends "1501".
                    sendML("15", "1", String.valueOf(13 + which) + (sf[which] ? "00" : "01"), 8);
                }
            }, null);
        }
        if (v == imgykqDM || v == ykqDM) {
            // Labels use the part of each YK_Name entry after "&", so these dialogs expect the
            // "code&label" entries set in onCreate.
            final String[] names = new String[YK_TD];
            for (int i = 0; i < YK_TD; i++) {
                names[i] = YK_Name[i].split("&")[1] + (YK_MZ[i] == 0 ? "" : "(" + Integer.toHexString(YK_MZ[i]).toUpperCase() + ")");
            }

            xwhShowAlert.showList(this, "请选择遥控对应的键", names, "取消", new xwhShowAlert.OnAlertSelectId() {
                @Override
                public void onClick(int which) {
                    if (which >= names.length)
                        return;

                    // Sends only the key code part of the entry, the same code that findIndexByML
                    // matches when the reply comes back.
                    sendML("24", "1", YK_Name[which].split("&")[0], 9);
                }
            }, null);

        }
        if (v == imgykqSN || v == ykqSN) {
            final String[] names = new String[YK_TD];
            for (int i = 0; i < YK_TD; i++) {
                names[i] = YK_Name[i].split("&")[1] + (YK_SN[i] ? "(已使能)" : "");
            }
            xwhShowAlert.showList(this, "请选择 使能/禁用 对应的键", names, "取消", new xwhShowAlert.OnAlertSelectId() {
                @Override
                public void onClick(int which) {
                    if (which >= names.length)
                        return;

                    // Same toggle as for channels: key code plus "00" if the key is marked
                    // enabled, else "01".
                    sendML("15", "1", YK_Name[which].split("&")[0] + (YK_SN[which] ? "00" : "01"), 10);
                }
            }, null);
        }
        if (v == rlYs) {
            // Pre-filled with 120; the text is sent as entered as the body of command 17.
            final EditText input = new EditText(this);
            input.setText("120");
            new AlertDialog.Builder(this).setTitle("请输入延时时间").setIcon(android.R.drawable.ic_dialog_info).setView(input).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String val = input.getText().toString();
                    sendML("17", "1", val, 17);
                }
            }).setNegativeButton("取消", null).show();
        }
    }

    /**
     * Set when the gateway-host IP was typed in by hand, cleared when a known gateway is chosen
     * and in onMsg case 1.
     */
    private boolean isXwhUse = false;

    /**
     * Encrypts the command and sends it without waiting. The route follows isLinked. With isLinked
     * 1 and a local gateway, it is forwarded through that gateway on port 8888. With isLinked 1
     * and no gateway, it goes straight to the device on 50007. With isLinked 2, it is forwarded
     * through the cloud IP on 8888. Any other value sends nothing, but the 150 ms pause still
     * happens.
     */
    private void sendML(String ml, String type, String body, int what) {
        MemberEquipmentDetails md = application.getMemberEquipment(id);
        String cmd = xwhCommon.makeAes256Command(ml, type, body, true, md.getEquipmentDetails().getIndex(), md.getEquipmentDetails().getRandom());
        EquipmentDetails de = md.getEquipmentDetails();

        if (md.getEquipmentDetails().isLinked() == 1 && xwhApplication.getPgateway() != null) {  //局域网直连接,本地发
            // The forward wrapper is "forward&" + target IP + "&" + target port + "&" + the
            // encrypted command.
            xwhApi.UDPSend(xwhApplication.getPgateway().getEquipmentDetails().getIp(), 8888, "forward&" + de.getIp() + "&" + de.getRemotePort() + "&" + cmd, what, handle);
        } else if (md.getEquipmentDetails().isLinked() == 1) {//局域网连接,一台设备,
            xwhApi.UDPSend(de.getIp(), 50007, cmd, what, handle);
        } else if (md.getEquipmentDetails().isLinked() == 2) {
            xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + de.getRemoteIP() + "&" + de.getRemotePort() + "&" + cmd, what, handle);
        }
        SystemClock.sleep(150);
    }

    /**
     * Same routing as sendML, but blocks for the reply and posts it to handle itself. arg1 is 1
     * when the reply is non-empty, so onMsg runs on the UI thread even when nothing came back.
     */
    private void sendML_call(String ml, String type, String body, int what) {
        String send = null;
        MemberEquipmentDetails md = application.getMemberEquipment(id);
        String cmd = xwhCommon.makeAes256Command(ml, type, body, true, md.getEquipmentDetails().getIndex(), md.getEquipmentDetails().getRandom());
        EquipmentDetails de = md.getEquipmentDetails();
        if (md.getEquipmentDetails().isLinked() == 1 && xwhApplication.getPgateway() != null)  //局域网直连接,本地发
            send = xwhApi.UDPSend_call(xwhApplication.getPgateway().getEquipmentDetails().getIp(), 8888, "forward&" + de.getIp() + "&" + de.getRemotePort() + "&" + cmd);
        else if (md.getEquipmentDetails().isLinked() == 1)  //局域网连接,一台设备,
            send = xwhApi.UDPSend_call(de.getIp(), 50007, cmd);
        else if (md.getEquipmentDetails().isLinked() == 2)
            send = xwhApi.UDPSend_call(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + de.getRemoteIP() + "&" + de.getRemotePort() + "&" + cmd);

        Message msg = handle.obtainMessage(what);
        msg.obj = send;
        msg.arg1 = TextUtils.isEmpty(send) ? 0 : 1;
        handle.sendMessage(msg);
        SystemClock.sleep(150);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kydevice);
        AnnotateUtil.initBindView(this);

        // Rows stay disabled until onMsg enables them from a reply.
        rl01.setEnabled(false);
        imgGatewayMode.setClickable(false);
        rl02.setEnabled(false);
        imgEnergyMode.setClickable(false);
        rl03.setEnabled(false);
        imgLightOff.setClickable(false);
        rl04.setEnabled(false);
        imgLightOn.setClickable(false);
        rl05.setEnabled(false);
        imgLightInfo.setClickable(false);
        rlYs.setEnabled(false);
        imgYsInfo.setClickable(false);
        rl315XX.setEnabled(false);
        img315XX.setClickable(false);
        rl315SF.setEnabled(false);
        img315SF.setClickable(false);
        ykqDM.setEnabled(false);
        imgykqDM.setClickable(false);
        ykqSN.setEnabled(false);
        imgykqSN.setClickable(false);


        // A missing extra yields 0, and an id with no member equipment closes the screen before
        // any field is used.
        id = getIntent().getLongExtra("id", 0);

        MemberEquipmentDetails m = application.getMemberEquipment(id);
        if (m == null) {
            finish();
            return;
        }
        equipmentDetails = m.getEquipmentDetails();
        equipment = equipmentDetails.getEquipment();
        property = equipment.getProp();

        // The channel rows appear only for 315 devices, and the remote-key rows only when hasYKQ
        // also holds; otherwise all four are hidden.
        if (equipmentDetails.getEquipment().getProp().is315()) {
            rl315XX.setVisibility(View.VISIBLE);
            rl315SF.setVisibility(View.VISIBLE);
            if (hasYKQ(equipmentDetails.getEquipment())) {
                ykqDM.setVisibility(View.VISIBLE);
                ykqSN.setVisibility(View.VISIBLE);
                // The branch setting YK_TD and YK_Name is chosen by ED_isCL. When it is true, 2 or
                // 3 relays give 3 keys with codes 60 to 62, and 4 or 6 relays give 6 keys with
                // codes 60 to 65. Any other relay count leaves YK_TD at 0.
                if (xwhApplication.ED_isCL(equipment)) {
                    if (property.getSwitchRelayCount() == 2 || property.getSwitchRelayCount() == 3) {
                        YK_TD = 3;
                        YK_Name[0] = "60" + "&窗帘开";
                        YK_Name[1] = "61" + "&窗帘停";
                        YK_Name[2] = "62" + "&窗帘关";
                    }
                    if (property.getSwitchRelayCount() == 4 || property.getSwitchRelayCount() == 6) {
                        YK_TD = 6;
                        YK_Name[0] = "60" + "&窗帘1开";
                        YK_Name[1] = "61" + "&窗帘1停";
                        YK_Name[2] = "62" + "&窗帘1关";
                        YK_Name[3] = "63" + "&窗帘2开";
                        YK_Name[4] = "64" + "&窗帘2停";
                        YK_Name[5] = "65" + "&窗帘2关";
                    }
                } else {
                    // Relay-only lights get twice the relay count of keys. With 2 relays, YK_TD is
                    // 4 and slots 0 to 3 end up with codes 60, 61, 66 and 67. The second loop
                    // fills the slots from the relay count to twice the relay count minus 1.
                    if (property.getSwitchRelayCount() > 0 && property.getSwitchVirtualCount() == 0) {
                        YK_TD = property.getSwitchRelayCount() * 2;
                        for (int i = 0; i < property.getSwitchRelayCount(); i++)
                            YK_Name[i] = String.valueOf(i + 60) + "&灯光" + String.valueOf(i + 1) + "开";
                        for (int i = 0; i < property.getSwitchRelayCount(); i++)
                            YK_Name[i + property.getSwitchRelayCount()] = String.valueOf(i + 66) + "&灯光" + String.valueOf(i + 1) + "关";
                    }
                    // With virtual switches present the codes step by 2. With 2 relays, slots 0 to
                    // 3 get codes 60, 62, 66 and 68.
                    if (property.getSwitchRelayCount() > 0 && property.getSwitchVirtualCount() > 0) {
                        YK_TD = property.getSwitchRelayCount() * 2;
                        for (int i = 0; i < property.getSwitchRelayCount(); i++)
                            YK_Name[i] = String.valueOf(i * 2 + 60) + "&灯光" + String.valueOf(i + 1) + "开";
                        for (int i = 0; i < property.getSwitchRelayCount(); i++)
                            YK_Name[i + property.getSwitchRelayCount()] = String.valueOf(i * 2 + 66) + "&灯光" + String.valueOf(i + 1) + "关";
                    }
                }
            } else {
                ykqDM.setVisibility(View.GONE);
                ykqSN.setVisibility(View.GONE);
            }
        } else {
            rl315XX.setVisibility(View.GONE);
            rl315SF.setVisibility(View.GONE);
            ykqDM.setVisibility(View.GONE);
            ykqSN.setVisibility(View.GONE);
        }
        // The delay row shares the ED_isCL test used for the remote-key names, and DeviceInfoTask
        // queries the delay only in that case.
        if (xwhApplication.ED_isCL(equipment)) {
            rlYs.setVisibility(View.VISIBLE);
        } else {
            rlYs.setVisibility(View.GONE);
        }

        tvGW.setVisibility(application.isXWH() ? View.VISIBLE : View.GONE);
    }

    /**
     * True only for 315 devices with firmware above 1700; it reads the screen's equipmentDetails,
     * not its argument.
     */
    private boolean hasYKQ(Equipment e) {
        return equipmentDetails.getEquipment().getProp().is315() && equipmentDetails.getFirmwareVersion() > 1700;

    }

    /**
     * Rebuilds the device's linkage table. It fetches the entry list from the server and caches
     * it, or falls back to the cached copy. It then sends command 601, one 621 command per
     * matching entry, and finally 611, reporting each step in the progress dialog.
     */
    private class downLinkage extends AsyncTask<Void, String, Boolean> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(KyDevice.this);
            dialog.setMessage("开始下载数据");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            dialog.setMessage(aBoolean ? "数据下载成功" : "数据下载失败");
            // Keeps the final message visible for 5 s before the dialog closes.
            dialog.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                }
            }, 5000);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            dialog.setMessage(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            zaGatewayLinkageContentList list = null;
            JSONObject obj = xwhApi.json_post("https://www.cloudplatform.example/app/linkageoperate/listGatewayByLinkageContent.do", null, null);
            // Only a statusCode of 200 replaces the cached list; otherwise the stored copy is
            // read, and that copy may also be null.
            if (obj.optInt("statusCode") == 200) {
                list = zaGatewayLinkageContentList.parse(obj);
                application.saveObject(list, "zaGatewayLinkageContentList");
            }
            if (list == null)
                list = (zaGatewayLinkageContentList) application.readObject("zaGatewayLinkageContentList");

            String re = sendMM("601");
            boolean ok = !TextUtils.isEmpty(re);
            String msg = "";
            msg += ";" + (!TextUtils.isEmpty(re) ? "清除数据成功" : "清除数据失败");
            publishProgress(msg);

            // Entries are sent only while the mode label shows the broadcast-mode text, and only
            // entries whose target serial number equals this device's serial number.
            if (tvGatewayMode.getText().equals("局域网模式") && list != null) {
                int i = 0;
                for (zaGatewayLinkageContent l : list.getList()) {
                    if (l.getTargetSerialNumber().equals(equipmentDetails.getSn())) {
                        i++;
                        // The prefix is "621" plus a zero-based count of matching entries, e.g.
                        // the second match starts "6211", followed by nine "&" fields taken from
                        // the entry.
                        String cmd = "621" + (i - 1);
                        cmd += "&" + l.getSerialNumber();
                        cmd += "&" + l.getTargetSerialNumber();
                        cmd += "&" + l.getFilterCondition();
                        cmd += "&" + l.getSendCommand();
                        cmd += "&" + l.getCheckCommand();
                        cmd += "&" + l.getWeekEnable();
                        cmd += "&" + l.getTodayStartSec();
                        cmd += "&" + l.getTodayEndSec();
                        cmd += "&" + l.getTodayLinkageCount();
                        re = sendMM(cmd);
                        // Any empty reply makes ok false, while the remaining commands are still
                        // sent.
                        ok &= !TextUtils.isEmpty(re);
                        msg += ";" + (!TextUtils.isEmpty(re) ? "发送数据成功" : "发送数据失败") + String.valueOf(i);
                        publishProgress(msg);
                    }
                }
            }

            re = sendMM("611");
            ok &= !TextUtils.isEmpty(re);
            msg += ";" + (!TextUtils.isEmpty(re) ? "保存数据成功" : "保存数据失败");
            publishProgress(msg);
            // Succeeds when every step got a reply.
            return ok;
        }

        /**
         * Encrypts and sends cmd, then blocks for the reply and decrypts it. isLinked 1 goes
         * straight to the device on 50007; any other value is forwarded through the cloud IP on
         * 8888. An empty result counts as failure for the callers.
         */
        private String sendMM(String cmd) {
            cmd = xwhCommon.makeAes256Command(cmd, true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            if (equipmentDetails.isLinked() == 1) {//局域网连接,一台设备,
                return xwhCommon.resolveAes256Command1(xwhApi.UDPSend_call(equipmentDetails.getIp(), 50007, cmd), equipmentDetails.getIndex(), equipmentDetails.getRandom());
            } else //云网关连接
            {
                return xwhCommon.resolveAes256Command1(xwhApi.UDPSend_call(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + equipmentDetails.getRemoteIP() + "&" + equipmentDetails.getRemotePort() + "&" + cmd), equipmentDetails.getIndex(), equipmentDetails.getRandom());
            }
        }
    }

    /**
     * Starts the initial queries after the layout is bound, so onMsg can touch the views as
     * replies are posted.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        new DeviceInfoTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Drops replies still queued in handle, so onMsg does not run for them once the screen has
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handle.removeCallbacksAndMessages(null);
    }

    /**
     * Queries each setting in turn on a background thread, showing a dialog that cannot be
     * cancelled and keeping isGeting true until all replies are posted.
     */
    private class DeviceInfoTask extends AsyncTask<Void, String, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isGeting = true;
            progressDialog = new ProgressDialog(KyDevice.this);
            progressDialog.setMessage("获取设备信息...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isGeting = false;
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage("获取设备信息..." + "\n" + values[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // what code 0 handles the firmware reply, which onMsg saves into the stored equipment
            // details.
            sendML_call("06", "0", "", 0);
            // Firmware older than 1540 skips the gateway-mode query and greys that row on the UI
            // thread instead.
            if (equipmentDetails.getFirmwareVersion() >= 1540) {
                sendML_call("08", "0", "", 1);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rl01.setEnabled(false);
                        tv01.setTextColor(Color.GRAY);
                    }
                });
            }
            sendML_call("16", "0", "", 2);
            sendML_call("21", "0", "00", 3);
            sendML_call("21", "0", "01", 4);
            sendML_call("21", "0", "02", 5);

            if (equipmentDetails.getEquipment().getProp().is315()) {
                MemberEquipmentDetails m = application.getMemberEquipment(id);
                // Firmware 1538 or older gets 3 channels instead of 16; the names built in this
                // loop are numbered from 1 to match the channel count.
                if (m.getEquipmentDetails().getFirmwareVersion() <= 1538)
                    channel = 3;

                List<String> chnlName = new ArrayList<>();
                for (int i = 0; i < channel; i++) {
                    chnlName.add("通道" + String.valueOf(i + 1));
                    publishProgress("读取设防通道" + String.valueOf(i + 1));
                    // Channel codes run from 13, so 16 channels query codes 13 to 28, each reply
                    // going to onMsg case 8.
                    sendML_call("15", "0", String.valueOf(13 + i), 8);
                    SystemClock.sleep(4);
                }
                channelName = chnlName.toArray(new String[chnlName.size()]);
            }
            if (hasYKQ(equipmentDetails.getEquipment())) {
                // Queries each configured remote key by the code part of its YK_Name entry; YK_TD
                // is 0 unless onCreate set it, so then nothing is sent.
                for (int i = 0; i < YK_TD; i++) {
                    publishProgress("读取遥控器通道" + String.valueOf(i + 1));
                    sendML_call("15", "0", YK_Name[i].split("&")[0], 10);
                    SystemClock.sleep(4);
                }
            }

            if(xwhApplication.ED_isCL(equipment)){
                publishProgress("读取延时关闭时间");
                // The delay query goes out only for equipment that passes ED_isCL, the same test
                // that makes the delay row visible in onCreate.
                sendML_call("17", "0","", 17);
            }

            return null;
        }
    }
}
