/*
 * Shows a remote-control screen for an infrared air conditioner that is reached through a parent
 * device, and sends its commands over UDP. onCreate loads the device's stored config entries and
 * the last saved IrAirCode, draws the state, then starts a heartbeat chain through onMsg that
 * marks the link, queries the room temperature and starts a five-second status timer. Every button
 * edits myCode and sends it through sendML; the UI and the stored code are refreshed only when the
 * reply reaches message 10. Pairing asks the server for another code by index (message 4), uploads
 * the new config (message 11) and then toggles power to test it.
 */
package com.jalvezo.cloudplatform.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.SuperscriptSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.IrAirCode;
import com.jalvezo.cloudplatform.bean.IrAirConfig;
import com.jalvezo.cloudplatform.bean.IrType;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.bean.xwhBase64;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.EventLock;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.common.xwhWifiManage;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IrAirPanel extends xwhActivity implements View.OnTouchListener, View.OnLongClickListener {

    /**
     * Colour-matrix rows for ColorMatrixColorFilter: red, green and blue are each offset by -80
     * and alpha is kept, so a touched button background draws darker.
     */
    private static final float[] BUTTON_PRESSED = new float[]{
            1, 0, 0, 0, -80,
            0, 1, 0, 0, -80,
            0, 0, 1, 0, -80,
            0, 0, 0, 1, 0,};
    /**
     * Identity colour matrix, applied on release to return the background to its normal colours.
     */
    private static final float[] BUTTON_RELEASED = new float[]{
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0,};

    /**
     * Stays null when the intent id matches no member equipment; onClick and onLongClick then
     * return at once, because the code and config fields are never loaded.
     */
    private MemberEquipmentDetails m = null;
    private String bindAddress = "";

    private int targetTemperature = 20;//目标温度，最低16，最高32
    private int runMode = 0;//  0:无效，1:自动，2:制冷，3:抽湿，4:送风，5:制热
    private int windModel = 0;//  0:无效，1:自动，2:低风，3:中风，4:高风
    private int power = 0;//  0:关机，1:开机

    private boolean isChange = false;

    private Timer timer = null;

    /**
     * When true, the next status reply (prefix "341") is not spoken; message 10 clears it after
     * each such reply.
     */
    private boolean isDM = false;
    private boolean pairing = false;//对码后保存配置

    private long id;
    private String ssid;
    private String key;
    private Equipment e;
    private EquipmentDetails ed;

    /**
     * Parent device of this IR device, found by its parent MAC. Its index and random values build
     * and resolve every command, and its IPs and ports are the forwarding targets in sendML.
     */
    private EquipmentDetails f_ed;
    private MemberEquipmentDetails f_m;
    private EventLock eventLock;


    @BindView(id = R.id.l1)
    private LinearLayout l1;
    /**
     * Holds the pairing controls; its tag is an Integer used as a visibility flag, 0 hidden and 1
     * shown, toggled by a long press on the temperature.
     */
    @BindView(id = R.id.lll)
    private LinearLayout lll;

    @BindView(id = R.id.dm1)
    private TextView dm1;

    @BindView(id = R.id.dm4, click = true)
    private Button dm4;
    @BindView(id = R.id.dm2, click = true)
    private Button dm2;
    @BindView(id = R.id.dm3, click = true)
    private Button dm3;


    @BindView(id = R.id.equipmentTV)
    private TextView equipmentTV;
    @BindView(id = R.id.equipment_net_t)
    private TextView equipment_net_t;
    @BindView(id = R.id.cbMode, click = true)
    private CheckBox cbMode;
    @BindView(id = R.id.imageViewOnOFF, click = true)
    private ImageButton bOnOFF;
    @BindView(id = R.id.imageViewMode, click = true)
    private ImageButton bMode;
    @BindView(id = R.id.imageViewFan, click = true)
    private ImageButton bFan;
    @BindView(id = R.id.imageViewAdd, click = true)
    private ImageButton bAdd;
    @BindView(id = R.id.imageViewSub, click = true)
    private ImageButton bSub;
    @BindView(id = R.id.targetTemperatureTV, longclick = true)
    private TextView targetTemperatureTV;
    @BindView(id = R.id.tvTemp)
    private TextView tvTemp;
    @BindView(id = R.id.tvInfo)
    private TextView tvInfo;
    @BindView(id = R.id.tvC)
    private TextView tvC;
    @BindView(id = R.id.equipment_net_s)
    private ImageView equipment_net_s;

    @BindView(id = R.id.bm_auto, click = true)
    private Button bm_auto;
    @BindView(id = R.id.bm_cool, click = true)
    private Button bm_cool;
    @BindView(id = R.id.bm_hum, click = true)
    private Button bm_hum;
    @BindView(id = R.id.bm_fan, click = true)
    private Button bm_fan;
    @BindView(id = R.id.bm_hot, click = true)
    private Button bm_hot;

    @BindView(id = R.id.bFauto, click = true)
    private Button bFauto;
    @BindView(id = R.id.bFlow, click = true)
    private Button bFlow;
    @BindView(id = R.id.bFmid, click = true)
    private Button bFmid;
    @BindView(id = R.id.bFhigh, click = true)
    private Button bFhigh;
    @BindView(id = R.id.btnFun, click = true)
    private Button bConfig;

    private IrAirConfig myAirConfig;
    /**
     * Current IR state (power, mode, fan, temperature, key) that is serialised into each sent
     * command and saved under "ircode_" plus the member id after every reply.
     */
    private IrAirCode myCode;
    /**
     * Raw config entries read from the device's config JSON; any of them is null when its key is
     * absent, and messages 4 and 11 change or replace them.
     */
    EquipmentConfigJson irCon;
    EquipmentConfigJson irInterval;
    EquipmentConfigJson irModel;
    EquipmentConfigJson irIndex;
    EquipmentConfigJson irCode;
    EquipmentConfigJson irCodeIndex;
    EquipmentConfigJson irCodeCurrectIndex;
    EquipmentConfigJson irControl;

    /**
     * One display label per code index for the pairing picker, for example irCodeIndex "5,9,12"
     * gives "0/3 , 5", "1/3 , 9", "2/3 , 12"; an empty irCodeIndex still yields one label, "0/1 ,
     * ".
     */
    private String[] strArr;
    /**
     * Keeps the automatic pairing thread running; clearing it stops the loop before its next step.
     */
    private boolean autoTest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_aircondition_new);
        AnnotateUtil.initBindView(this);

        // The pairing panel starts hidden and its tag must be set here, because onLongClick casts
        // the tag to Integer.
        lll.setVisibility(View.INVISIBLE);
        lll.setTag(0);

        equipment_net_t.setVisibility(application.isXWH() ? View.VISIBLE : View.INVISIBLE);

        Typeface mtypeface = Typeface.createFromAsset(getAssets(), "digifaw.ttf");
        targetTemperatureTV.setTypeface(mtypeface);

        eventLock = new EventLock(10, handle);

        eventLock.setLocked(true);
        Intent intent = getIntent();
        id = intent.getLongExtra("id", 0);
        ssid = intent.getStringExtra("ssid");
        m = application.getMemberEquipment(id);
        if (m != null) {
            ed = m.getEquipmentDetails();
            e = ed.getEquipment();
            bindAddress = ed.getBindAddress();
            f_m = application.getEquipmentDetails_byMac(ed.getParentMac());
            f_ed = f_m.getEquipmentDetails();
            irCon = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCon");
            irInterval = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irInterval");
            irModel = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irModel");
            irIndex = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irIndex");
            irCode = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCode");
            irCodeIndex = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCodeIndex");
            irCodeCurrectIndex = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCodeCurrectIndex");
            irControl = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irControl");

            myAirConfig = new IrAirConfig();
            // Each setting falls back to a fixed default when its key is missing from the config
            // JSON, and message 11 applies the same defaults again.
            myAirConfig.setIrCon(Integer.valueOf(irCon != null ? irCon.getValue() : "1"));
            myAirConfig.setIrInterval(Integer.valueOf(irInterval != null ? irInterval.getValue() : "3"));
            myAirConfig.setIrModel(Integer.valueOf(irModel != null ? irModel.getValue() : "404"));
            myAirConfig.setIrIndex(Integer.valueOf(irIndex != null ? irIndex.getValue() : "90"));
            myAirConfig.setIrCode(irCode != null ? irCode.getValue() : "0A,00,18,01,27,04,04,07,80,09,B8");
            myAirConfig.setIrCodeIndex(irCodeIndex != null ? irCodeIndex.getValue() : "");
            myAirConfig.setIrCodeCurrectIndex(Integer.valueOf(irCodeCurrectIndex != null ? irCodeCurrectIndex.getValue() : "4"));
            myAirConfig.setIrControl(Integer.valueOf(irControl != null ? irControl.getValue() : "1"));

            if (irCodeCurrectIndex != null)
                equipmentTV.setText(m.getName() + "(" + irCodeCurrectIndex.getValue() + ")");

            key = "IrAIR_" + ed.getId();

            // A saved code wins over the config; without one a new code is built from the
            // configured index and code string with fixed starting arguments, so targetTemperature
            // is seeded from whichever is used.
            myCode = (IrAirCode) application.readObject("ircode_" + String.valueOf(m.getId()));
            if (myCode == null) {
                myCode = new IrAirCode();
                myCode.setCommand(myAirConfig.getIrIndex(), 25, 1, 2, 1, 0, 1, 1, myAirConfig.getIrCode());
            }
            targetTemperature = myCode.getTemp();
            // Position i in this split list is the same position used by reGetIrcode and by the
            // irCodeCurrectIndex value.
            strArr = myAirConfig.getIrCodeIndex().split(",");
            for (int i = 0; i < strArr.length; i++) {
                strArr[i] = String.valueOf(i) + "/" + String.valueOf(strArr.length) + " , " + strArr[i];
            }
            // Drawing comes first so the screen shows the stored state; getStatus then starts the
            // heartbeat chain that ends in a temperature query.
            UpdataUI();
            getStatus();
        } else {
            // 临时设备
            e = application.getEquipment(ssid);
        }
        tvInfo.setVisibility(application.isXWH()?View.VISIBLE:View.INVISIBLE);
    }


    @Override
    public void onClick(View v) {
        if (m == null) {
            return; // a temporary device has no code or config to work on
        }
        switch (v.getId()) {
            //电源
            case R.id.imageViewOnOFF:
                changePower();
                break;
            //模式
            case R.id.imageViewMode:
                // Cycles auto, cool, dehumidify, fan, heat and back to auto, starting from
                // runMode, which UpdataUI copies from myCode only when a reply arrives. Without a
                // reply a second press sends the same next mode again, and with runMode 0 no case
                // matches and the unchanged mode is resent.
                switch (runMode) {
                    case 1:
                        myCode.setMode(2);
                        break;
                    case 2:
                        myCode.setMode(3);
                        break;
                    case 3:
                        myCode.setMode(4);
                        break;
                    case 4:
                        myCode.setMode(5);
                        break;
                    case 5:
                        myCode.setMode(1);
                        break;
                }
                changeMode();
                break;
            //风速
            case R.id.imageViewFan:
                switch (windModel) {
                    case 1:
                        myCode.setFan(2);
                        break;
                    case 2:
                        myCode.setFan(3);
                        break;
                    case 3:
                        myCode.setFan(4);
                        break;
                    case 4:
                        myCode.setFan(1);
                        break;
                }
                changeFan();
                break;
            //加温度
            case R.id.imageViewAdd:
                // Marks the change as a button step so the status reply to it is not spoken.
                isDM = true;
                changeTemp(1);
                break;
            //减温度
            case R.id.imageViewSub:
                isDM = true;
                changeTemp(-1);
                break;
            // Offers command management for this device or a picker of all code indexes; picking
            // one requests that code as in pairing.
            case R.id.btnFun:
                String[] selItems = {"命令管理", "红外对码"};
                AlertDialog.Builder builder = new AlertDialog.Builder(IrAirPanel.this);
                builder.setTitle("功能选择");
                builder.setItems(selItems, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(IrAirPanel.this, CommandPanel.class);
                            intent.putExtra("id", ed.getId());
                            startActivity(intent);
                        }
                        if (which == 1) {
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(IrAirPanel.this);
                            builder2.setTitle("请选择代码序列,总数量:" + strArr.length);
                            builder2.setItems(strArr, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    reGetIrcode(which);
                                }
                            });
                            builder2.show();
                        }
                    }
                });
                builder.show();
                break;
        }
        // Checked stores irControl "0" and unchecked "1"; UpdataUI hides the main controls and the
        // temperature for any value other than "1". The entry is edited in place or appended, then
        // the whole list is saved on ed and uploaded.
        if (v == cbMode) {
            List<EquipmentConfigJson> tmpList = EquipmentConfigJson.fromJson(ed.getConfigJson());
            boolean isFind = false;
            for (EquipmentConfigJson tmp : tmpList) {
                if (tmp.getKey().equals("irControl")) {
                    tmp.setValue(cbMode.isChecked() ? "0" : "1");
                    isFind = true;
                }
            }
            if (!isFind) {
                EquipmentConfigJson json = new EquipmentConfigJson("乒乓模式", "irControl", "1", cbMode.isChecked() ? "0" : "1", "input", "0,1");
                tmpList.add(json);
                irControl = json;
            }
            irControl.setValue(cbMode.isChecked() ? "0" : "1");
            ed.setConfigJson(EquipmentConfigJson.toJsonArray(tmpList));
            String config = xwhBase64.encode(EquipmentConfigJson.toJsonArray(tmpList).getBytes());
            Map<String, Object> map = new HashMap<>();
            map.put("id", ed.getId());
            map.put("config", config);
            // The reply comes back as message 11, which rebuilds the config entries and the code.
            xwhApi.PostJson("http://www.airpanel-cloud.example/app/ed/updateDeviceConfigJson.do", map, null, 11, handle);
        }
        if (v == bm_auto) {
            myCode.setMode(1);
            changeMode();
        }
        if (v == bm_cool) {
            myCode.setMode(2);
            changeMode();
        }
        if (v == bm_hum) {
            myCode.setMode(3);
            changeMode();
        }
        if (v == bm_fan) {
            myCode.setMode(4);
            changeMode();
        }
        if (v == bm_hot) {
            myCode.setMode(5);
            changeMode();
        }
        if (v == bFauto) {
            myCode.setFan(1);
            changeFan();
        }
        if (v == bFlow) {
            myCode.setFan(2);
            changeFan();
        }
        if (v == bFmid) {
            myCode.setFan(3);
            changeFan();
        }
        if (v == bFhigh) {
            myCode.setFan(4);
            changeFan();
        }

        // Steps one position back in the code list, stopping automatic pairing first; position 0
        // stays at 0 instead of going to -1.
        if (v == dm2) {
            autoTest = false;
            handle.sendEmptyMessage(100);
            int tmpIndex = Integer.valueOf(EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCodeCurrectIndex").getValue()) - 1;
            reGetIrcode(tmpIndex < 0 ? 0 : tmpIndex);
        }
        if (v == dm3) {
            changeAuto();
        }
        // Steps one position forward; the last position is kept, for example position 9 of 10 asks
        // for 9 again.
        if (v == dm4) {
            autoTest = false;
            handle.sendEmptyMessage(100);
            int tmpIndex = Integer.valueOf(EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCodeCurrectIndex").getValue()) + 1;
            reGetIrcode(tmpIndex >= strArr.length ? strArr.length - 1 : tmpIndex);
        }
    }

    /**
     * Toggles automatic pairing; each toggle posts message 100 so the pairing button label follows
     * the flag.
     */
    private void changeAuto() {
        if (autoTest) {
            autoTest = false;
            handle.sendEmptyMessage(100);
        } else {
            autoTest = true;
            handle.sendEmptyMessage(100);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The start position is read once, and the loop then counts on by itself, one
                    // code request every two seconds, however the earlier requests were answered.
                    int index = Integer.valueOf(EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCodeCurrectIndex").getValue());
                    while (autoTest) {
                        index = index + 1;
                        // Past the last position the loop clears the flag and relabels the button,
                        // so the run ends by itself.
                        if (index >= strArr.length) {
                            autoTest = false;
                            handle.sendEmptyMessage(100);
                            break;
                        }
                        reGetIrcode(index);
                        SystemClock.sleep(2000);
                    }
                }
            }).start();
        }
    }

    /**
     * Marks the device offline in the status line and icon and shows a dialog whose only button
     * closes it.
     */
    private void showNetErr() {
        equipment_net_t.setText("设备不在线");
        equipment_net_s.setImageResource(R.drawable.ky_net_off);
        android.support.v7.app.AlertDialog.Builder bd = new android.support.v7.app.AlertDialog.Builder(this);
        bd.setTitle("提示：");
        bd.setMessage("设备不在线！");
        bd.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                return;
            }
        });
        bd.create().show();
    }

    @Override
    public void onMsg(Message msg) {
        switch (msg.what) {
            // A gateway heartbeat that succeeds leads to the local device heartbeat (message 1); a
            // failed one goes straight to the remote heartbeat (message 2).
            case 0:
                if (msg.arg1 == 1) {
                    application.getHB_L(f_ed, handle, 1);
                } else {
                    application.getHB_Y(f_ed, handle, 2);
                }
                break;
            // A valid local heartbeat sets the link state to 1, which lets sendML forward through
            // the gateway. Any failure tries the remote heartbeat before giving up.
            case 1:
                if (msg.arg1 == 1) {
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    DeviceHbData data = DeviceHbData.parse(jsonObject);
                    if (application.setHB(data, 1)) {
                        f_m = application.getEquipmentDetails_byMac(ed.getParentMac());
                        f_ed = f_m.getEquipmentDetails();
                        equipment_net_t.setText("设备连接正常");
                        application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(1);
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);
                        // Command "13" asks for the room temperature; its reply starts with "130"
                        // in message 10.
                        sendML(xwhCommon.makeAes256Command("13", "0", "", true, f_ed.getIndex(), f_ed.getRandom()));
                    } else {
                        application.getHB_Y(f_ed, handle, 2);
                    }
                } else {
                    application.getHB_Y(f_ed, handle, 2);
                }
                break;
            // Last fallback of the heartbeat chain: success sets the link state to 2, and failure
            // shows the offline dialog.
            case 2:
                if (msg.arg1 == 1) {
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    DeviceHbData data = DeviceHbData.parse(jsonObject);
                    if (application.setHB(data, 2)) {
                        f_m = application.getEquipmentDetails_byMac(ed.getParentMac());
                        f_ed = f_m.getEquipmentDetails();
                        equipment_net_t.setText("设备连接正常");
                        application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(2);
                        equipment_net_s.setImageResource(R.drawable.ky_net_on);
                        sendML(xwhCommon.makeAes256Command("13", "0", "", true, f_ed.getIndex(), f_ed.getRandom()));
                    } else {
                        showNetErr();
                    }
                } else {
                    showNetErr();
                }
                break;
            // Replies to commands sent by sendML are resolved with the parent's index and random
            // and appended after the sent command text that sendML wrote.
            case 10:
                if (msg.arg1 == 1) {
                    String revLine = xwhCommon.resolveAes256Command((String) msg.obj, f_ed.getIndex(), f_ed.getRandom());
                    System.out.println("返回" + revLine);
                    tvInfo.append("返回" + revLine);
                    if (revLine.startsWith("130")) {
                        // 温度获取
                        String tmp = "室内温度:" + revLine.substring(3);
                        // Reply "13026.5" gives the text "室内温度:26.5" and then a superscript ℃.
                        Double t = Double.valueOf(revLine.substring(3));
                        SpannableString msp1 = new SpannableString(tmp + "℃");
                        // The span covers just the one ℃ character added after tmp.
                        msp1.setSpan(new SuperscriptSpan(), tmp.length(), tmp.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvTemp.setText(msp1);
                        // The status timer is made only once; onStop cancels it and sets it to
                        // null, so the next temperature reply after a restart makes a new one.
                        if (timer == null) {
                            timer = new Timer();
                            timer.schedule(new StatusTask(), 5000, 5000);
                        }
                    } else if (revLine.startsWith("341")) {
                        // 状态获取
                        String s = "";
                        // The spoken summary is built from myCode, the state that was just sent,
                        // and not from fields of the reply.
                        if (myCode.getOnOff() == 0) {
                            s = "电源关";
                        } else {
                            s = "电源开";
                            if (myCode.getMode() == 1) {
                                s += ",模式自动";
                            }
                            if (myCode.getMode() == 2) {
                                s += ",模式制冷";
                            }
                            if (myCode.getMode() == 3) {
                                s += ",模式抽湿";
                            }
                            if (myCode.getMode() == 4) {
                                s += ",模式送风";
                            }
                            if (myCode.getMode() == 5) {
                                s += ",模式制热";
                            }
                            if (myCode.getFan() == 1) {
                                s += ",风速自动";
                            }
                            if (myCode.getFan() == 2) {
                                s += ",风速低";
                            }
                            if (myCode.getFan() == 3) {
                                s += ",风速中";
                            }
                            if (myCode.getFan() == 4) {
                                s += ",风速高";
                            }
                            s += "温度" + String.valueOf(myCode.getTemp()) + "度";
                        }
                        if (!isDM) {
                            application.speak(s);
                        }
                        isDM=false;
                    }
                    UpdataUI();
                    // Saving under the same key onCreate reads keeps the last answered state
                    // across restarts.
                    application.saveObject(myCode, "ircode_" + String.valueOf(m.getId()));
                } else {
                    System.out.println("返回 null");
                    tvInfo.append("无返回");
                }
                break;
            // Rebuilds the eight config entries from the current field values, saves the list
            // locally and reloads myAirConfig. The code is then reset to the configured index and
            // code with the same fixed starting arguments onCreate uses.
            case 11:
                if (msg.arg1 == 1) {
                    List<EquipmentConfigJson> equipmentJson = new ArrayList<>();
                    EquipmentConfigJson e6 = new EquipmentConfigJson("次数", "irCon", "1", irCon.getValue(), "input", "");
                    // The interval is always written as "3", whatever the earlier config held.
                    EquipmentConfigJson e7 = new EquipmentConfigJson("间隔", "irInterval", "1", "3", "input", "");
                    EquipmentConfigJson e8 = new EquipmentConfigJson("品牌序号", "irModel", "1", irModel.getValue(), "input", "");
                    EquipmentConfigJson e9 = new EquipmentConfigJson("代码序号", "irIndex", "1", irIndex.getValue(), "input", "");
                    EquipmentConfigJson e10 = new EquipmentConfigJson("代码", "irCode", "1", irCode.getValue(), "input", "");
                    EquipmentConfigJson e11 = new EquipmentConfigJson("序号数组", "irCodeIndex", "1", irCodeIndex.getValue(), "input", "");
                    EquipmentConfigJson e12 = new EquipmentConfigJson("当前序号", "irCodeCurrectIndex", "1", irCodeCurrectIndex.getValue(), "input", "");
                    EquipmentConfigJson e13 = irControl = new EquipmentConfigJson("遥控样式", "irControl", "1", irControl.getValue(), "input", "");

                    // The list order is irCon, irInterval, irCode, irModel, irIndex, irCodeIndex,
                    // irCodeCurrectIndex, irControl, and message 4 writes the same order.
                    equipmentJson.add(e6);
                    equipmentJson.add(e7);
                    equipmentJson.add(e10);
                    equipmentJson.add(e8);
                    equipmentJson.add(e9);
                    equipmentJson.add(e11);
                    equipmentJson.add(e12);
                    equipmentJson.add(e13);
                    EquipmentConfigJson.fromJson(EquipmentConfigJson.toJsonArray(equipmentJson));
                    ed.setConfigJson(EquipmentConfigJson.toJsonArray(equipmentJson));
                    application.saveMemberEquipmentDetailsList();

                    myAirConfig.setIrCon(Integer.valueOf(irCon != null ? irCon.getValue() : "1"));
                    myAirConfig.setIrInterval(Integer.valueOf(irInterval != null ? irInterval.getValue() : "3"));
                    myAirConfig.setIrModel(Integer.valueOf(irModel != null ? irModel.getValue() : "404"));
                    myAirConfig.setIrIndex(Integer.valueOf(irIndex != null ? irIndex.getValue() : "90"));
                    myAirConfig.setIrCode(irCode != null ? irCode.getValue() : "0A,00,18,01,27,04,04,07,80,09,B8");
                    myAirConfig.setIrCodeIndex(irCodeIndex != null ? irCodeIndex.getValue() : "");
                    myAirConfig.setIrCodeCurrectIndex(Integer.valueOf(irCodeCurrectIndex != null ? irCodeCurrectIndex.getValue() : "4"));
                    myAirConfig.setIrControl(Integer.valueOf(irControl != null ? irControl.getValue() : "1"));
                    myCode.setCommand(myAirConfig.getIrIndex(), 25, 1, 2, 1, 0, 1, 1, myAirConfig.getIrCode());
                    UpdataUI();
                    // After pairing, the new code is tried by switching the air conditioner.
                    if (pairing) {
                        pairing = false;
                        isDM = true;
                        changePower();
                    }
                }
                break;
            // A downloaded code carries "index" and "code". The index is looked up in the code
            // list to get the current position, which stays 0 when the index is not found. The
            // rebuilt config is uploaded with pairing set, so message 11 then tests the code.
            case 4:
                if (msg.arg1 == 1) {
                    try {
                        JSONObject js = (JSONObject) msg.obj;
                        JSONObject js2 = js.getJSONObject("Code");
                        String index = "";
                        List<EquipmentConfigJson> equipmentJson = new ArrayList<>();
                        EquipmentConfigJson e6 = new EquipmentConfigJson("次数", "irCon", "1", String.valueOf(myAirConfig.getIrCon()), "input", "");
                        EquipmentConfigJson e7 = new EquipmentConfigJson("间隔", "irInterval", "1", "3", "input", "");
                        EquipmentConfigJson e8 = new EquipmentConfigJson("品牌序号", "irModel", "1", String.valueOf(myAirConfig.getIrModel()), "input", "");
                        index = js2.getString("index");
                        irIndex.setValue(index);
                        EquipmentConfigJson e9 = new EquipmentConfigJson("代码序号", "irIndex", "1", index, "input", "");
                        EquipmentConfigJson e10 = new EquipmentConfigJson("代码", "irCode", "1", js2.getString("code"), "input", "");
                        irCode.setValue(js2.getString("code"));
                        EquipmentConfigJson e11 = new EquipmentConfigJson("序号数组", "irCodeIndex", "1", myAirConfig.getIrCodeIndex(), "input", "");
                        // For example, the list "5,9,12" with index "9" stores position 1.
                        String[] testArr = myAirConfig.getIrCodeIndex().split(",");
                        int currentIndex = 0;
                        for (int i = 0; i < testArr.length; i++) {
                            if (testArr[i].equals(index)) {
                                irCodeCurrectIndex.setValue(String.valueOf(i));
                                currentIndex = i;
                                break;
                            }
                        }
                        EquipmentConfigJson e12 = new EquipmentConfigJson("当前序号", "irCodeCurrectIndex", "1", String.valueOf(currentIndex), "input", "");
                        EquipmentConfigJson e13 = irControl = new EquipmentConfigJson("遥控样式", "irControl", "1", String.valueOf(myAirConfig.getIrControl()), "input", "");

                        equipmentJson.add(e6);
                        equipmentJson.add(e7);
                        equipmentJson.add(e10);
                        equipmentJson.add(e8);
                        equipmentJson.add(e9);
                        equipmentJson.add(e11);
                        equipmentJson.add(e12);
                        equipmentJson.add(e13);
                        String config = EquipmentConfigJson.toJsonArray(equipmentJson);
                        ed.setConfigJson(config);
                        String s = xwhBase64.encode(config.getBytes());
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", ed.getId());
                        map.put("config", s);
                        // Set before the upload so the message 11 that answers it sends a power
                        // toggle with the new code.
                        pairing = true;
                        xwhApi.PostJson("http://www.airpanel-cloud.example/app/ed/updateDeviceConfigJson.do", map, null, 11, handle);
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
                break;
            // Keeps the pairing button label in step with autoTest; background threads and click
            // handlers post this message and do not set the label themselves.
            case 100:
                if (!autoTest) {
                    dm3.setText("对码");
                } else {
                    dm3.setText("对码中...");
                }
        }
    }

    /**
     * Finds the IR type whose name equals the equipment name (the last match wins, 0 when none
     * matches) and requests the code at the given position of the irCodeIndex list; the answer
     * arrives as message 4.
     */
    private void reGetIrcode(int index) {
        int identify = 0;
        for (IrType irType : application.irTypeList.getIrTypeList()) {
            if (irType.getName().equals(ed.getEquipment().getName())) {
                identify = irType.getIdentify();
            }
        }
        getIrCode(identify, Integer.valueOf(irCodeIndex.getValue().split(",")[index]), handle, 4);
    }

    /**
     * Sends identifyType and codeIndex as query parameters of a GET; the JSON reply is posted to
     * handle with requestCode.
     */
    private void getIrCode(final int Identify, final int code_index, Handler handle, int requestCode) {
        Map<String, Object> map = new HashMap<String, Object>() {
            {
                put("identifyType", Identify);
                put("codeIndex", code_index);
            }
        };
        xwhApi.GetJson(StringUtils.makeURL("http://www.airpanel-cloud.example/app/ir/getCode.do", map), requestCode, handle);
    }

    /**
     * Runs on the Timer thread every five seconds after a first five-second delay, starting a new
     * heartbeat chain each time.
     */
    private class StatusTask extends TimerTask {
        @Override
        public void run() {
            getStatus();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (m != null) {
            getStatus(); // onStop stopped the polling; a new heartbeat starts it again
        }
    }

    /**
     * Stops the periodic status polling while the screen is not visible; setting timer to null
     * lets the next temperature reply create a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Copies power, mode and fan from myCode into the fields that the cycling buttons and
     * changePower read, then redraws the labels, icons and target temperature. The current
     * position comes from the config entry when present, else from myAirConfig.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void UpdataUI() {

        // without a current index entry the index onCreate defaulted to is shown
        EquipmentConfigJson current = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCodeCurrectIndex");
        String index = current != null ? current.getValue() : String.valueOf(myAirConfig.getIrCodeCurrectIndex());
        equipmentTV.setText(m.getName() + "(" + index + ")");
        dm1.setText("序号 " + index + "/" + String.valueOf(strArr.length));

        // A missing irControl entry counts as "1", so a device without that key shows the full
        // controls.
        if (EquipmentConfigJson.getConfig(ed.getConfigJson(), "irControl") == null || EquipmentConfigJson.getConfig(ed.getConfigJson(), "irControl").getValue().equals("1")) {
            l1.setVisibility(View.VISIBLE);
            targetTemperatureTV.setVisibility(View.VISIBLE);
            cbMode.setChecked(false);
        } else {
            l1.setVisibility(View.INVISIBLE);
            targetTemperatureTV.setVisibility(View.INVISIBLE);
            cbMode.setChecked(true);

        }

        Drawable Bmauto, BmCool, BmHum, BmFan, BmHot;
        Drawable Bf_auto, Bf_low, Bf_mid, Bf_high;

        //开关机图标
        power = myCode.getOnOff();
        // power drives changePower's toggle, so it must follow myCode before the next press.
        bOnOFF.setImageResource(power == 1 ? R.drawable.bb_power_on : R.drawable.bb_power_off);
        //主界面模式文字
        runMode = myCode.getMode();
        // An icon shows its active image only when its mode matches and the power is on.
        Bmauto = runMode == 1 && power == 1 ? getResources().getDrawable(R.drawable.bm_auto) : getResources().getDrawable(R.drawable.bm_auto_0);
        BmCool = runMode == 2 && power == 1 ? getResources().getDrawable(R.drawable.bm_cool) : getResources().getDrawable(R.drawable.bm_cool_0);
        BmHum = runMode == 3 ? getResources().getDrawable(R.drawable.bm_hum) : getResources().getDrawable(R.drawable.bm_hum_0);
        BmFan = runMode == 4 && power == 1 ? getResources().getDrawable(R.drawable.bm_fan) : getResources().getDrawable(R.drawable.bm_fan_0);
        BmHot = runMode == 5 && power == 1 ? getResources().getDrawable(R.drawable.bm_hot) : getResources().getDrawable(R.drawable.bm_hot_0);

        // setCompoundDrawables draws each drawable at its own bounds, so without these 80x80
        // bounds the icons would have no size.
        Bmauto.setBounds(0, 0, 80, 80);
        BmCool.setBounds(0, 0, 80, 80);
        BmHum.setBounds(0, 0, 80, 80);
        BmFan.setBounds(0, 0, 80, 80);
        BmHot.setBounds(0, 0, 80, 80);

        bm_auto.setCompoundDrawables(null, Bmauto, null, null);
        bm_cool.setCompoundDrawables(null, BmCool, null, null);
        bm_hum.setCompoundDrawables(null, BmHum, null, null);
        bm_fan.setCompoundDrawables(null, BmFan, null, null);
        bm_hot.setCompoundDrawables(null, BmHot, null, null);

        //主界面风速文字
        windModel = myCode.getFan();
        Bf_auto = windModel == 1 && power == 1 ? getResources().getDrawable(R.drawable.bm_auto) : getResources().getDrawable(R.drawable.bm_auto_0);
        Bf_low = windModel == 2 && power == 1 ? getResources().getDrawable(R.drawable.bf_low) : getResources().getDrawable(R.drawable.bf_low_0);
        Bf_mid = windModel == 3 && power == 1 ? getResources().getDrawable(R.drawable.bf_mid) : getResources().getDrawable(R.drawable.bf_mid_0);
        Bf_high = windModel == 4 && power == 1 ? getResources().getDrawable(R.drawable.bf_high) : getResources().getDrawable(R.drawable.bf_high_0);

        Bf_auto.setBounds(0, 0, 80, 80);
        Bf_low.setBounds(0, 0, 80, 80);
        Bf_mid.setBounds(0, 0, 80, 80);
        Bf_high.setBounds(0, 0, 80, 80);

        bFauto.setCompoundDrawables(null, Bf_auto, null, null);
        bFlow.setCompoundDrawables(null, Bf_low, null, null);
        bFmid.setCompoundDrawables(null, Bf_mid, null, null);
        bFhigh.setCompoundDrawables(null, Bf_high, null, null);
        //目标温度
        if (power != 1) {
            // While off, a notice in small text replaces the number, and the degree label is
            // hidden.
            targetTemperatureTV.setText("空调未开启");
            targetTemperatureTV.setTextSize(20);
            tvC.setVisibility(View.INVISIBLE);
        } else {
            targetTemperatureTV.setText(String.valueOf(myCode.getTemp()));
            targetTemperatureTV.setTextSize(48);
            tvC.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Darkens the touched view's background on press and restores it on release; other actions
     * leave it as it is.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.getBackground().setColorFilter(new ColorMatrixColorFilter(BUTTON_PRESSED));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.getBackground().setColorFilter(new ColorMatrixColorFilter(BUTTON_RELEASED));
        }
        // Returning false leaves the event unconsumed, so the view's click handling still runs.
        return false;
    }


    /**
     * Toggles against the power last shown by UpdataUI, sets key 1 and sends the whole code.
     */
    private void changePower() {
        if (power == 0) {
            myCode.setOnOff(1);
        } else {
            myCode.setOnOff(0);
        }
        myCode.setKeyName(1);
        myCode.setCommand();
        // The payload is irCon, then irInterval, then the code, for example irCon 1 and irInterval
        // 3 give "13" followed by the command, sent as command "34" so the reply starts with
        // "341".
        sendML(xwhCommon.makeAes256Command("34", "1", String.valueOf(myAirConfig.getIrCon()) + String.valueOf(myAirConfig.getIrInterval()) + myCode.getCommand(), true, f_ed.getIndex(), f_ed.getRandom()));
    }

    /**
     * Moves targetTemperature by dm within 16 to 32 and sends it with key 6 for up and 7 for down.
     * For example 32 plus 1 gives 33, which is cut back to 32, and 16 minus 1 is raised back to
     * 16. A temperature step also forces the power on.
     */
    private void changeTemp(int dm) {
        myCode.setOnOff(1);
        targetTemperature = targetTemperature + dm;
        if (targetTemperature >= 32) {
            targetTemperature = 32;
        }
        if (targetTemperature <= 16) {
            targetTemperature = 16;
        }
        if (dm == 1) {
            myCode.setKeyName(6);
        } else {
            myCode.setKeyName(7);
        }
        myCode.setTemp(targetTemperature);
        myCode.setOnOff(1);
        myCode.setCommand();
        sendML(xwhCommon.makeAes256Command("34", "1", String.valueOf(myAirConfig.getIrCon()) + String.valueOf(myAirConfig.getIrInterval()) + myCode.getCommand(), true, f_ed.getIndex(), f_ed.getRandom()));
    }

    /**
     * Sends the fan speed already set in myCode with key 3, forcing power on.
     */
    private void changeFan() {
        myCode.setOnOff(1);
        myCode.setKeyName(3);
        myCode.setCommand();
        sendML(xwhCommon.makeAes256Command("34", "1", String.valueOf(myAirConfig.getIrCon()) + String.valueOf(myAirConfig.getIrInterval()) + myCode.getCommand(), true, f_ed.getIndex(), f_ed.getRandom()));
    }

    /**
     * Sends the mode already set in myCode with key 2, forcing power on.
     */
    private void changeMode() {
        myCode.setOnOff(1);
        myCode.setKeyName(2);
        myCode.setCommand();
        sendML(xwhCommon.makeAes256Command("34", "1", String.valueOf(myAirConfig.getIrCon()) + String.valueOf(myAirConfig.getIrInterval()) + myCode.getCommand(), true, f_ed.getIndex(), f_ed.getRandom()));
    }

    /**
     * Shows the resolved command, then picks a route. When the phone's Wi-Fi BSSID equals the
     * device's bind address it sends directly to the device on port 50007. With link state 1 and a
     * gateway it forwards through the gateway to the parent's local IP. With any other link state
     * above 0 it forwards through the cloud IP to the parent's remote IP. With link state 0 and no
     * BSSID match nothing is sent. Replies come back as message 10.
     */
    private void sendML(String cmd) {
        tvInfo.setText(String.format("发送命令 %s", xwhCommon.resolveAes256Command(cmd, f_ed.getIndex(), f_ed.getRandom())));

        String curMac = null;
        if (application.isWifiConnected()) {
            WifiInfo wifiInfo = new xwhWifiManage(this).wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                curMac = wifiInfo.getBSSID();
            }
        }
        // A direct send also needs a link state above 0, so an unlinked device on the same network
        // is not sent anything.
        if (curMac != null && curMac.equals(ed.getBindAddress()) && ed.isLinked() > 0) {
            xwhApi.UDPSend(ed.getIp(), 50007, cmd, 10, handle);
        } else if (ed.isLinked() == 1 && xwhApplication.getPgateway() != null) {
            // The gateway forward text is "forward&", the parent's local IP, "&", the parent's
            // remote port, "&", then the command.
            xwhApi.UDPSend(xwhApplication.getPgateway().getEquipmentDetails().getIp(), 8888, "forward&" + f_ed.getIp() + "&" + f_ed.getRemotePort() + "&" + cmd, 10, handle);
        } else if (ed.isLinked() > 0) {
            xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + f_ed.getRemoteIP() + "&" + f_ed.getRemotePort() + "&" + cmd, 10, handle);
        }
    }

    /**
     * A long press on the temperature shows or hides the pairing panel from its tag. Either way
     * automatic pairing stops and the label is refreshed. It returns false so the press is not
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (m == null) {
            return false; // a temporary device has no code or config to work on
        }
        if (v == targetTemperatureTV && (Integer)lll.getTag() ==1) {
            lll.setVisibility(View.INVISIBLE);
            lll.setTag(0);
            autoTest=false;
            handle.sendEmptyMessage(100);
        }
        else if (v == targetTemperatureTV ) {
            lll.setVisibility(View.VISIBLE);
            lll.setTag(1);
            autoTest=false;
            handle.sendEmptyMessage(100);
        }
     return false;
    }

    /**
     * Starts a heartbeat chain whose replies go through onMsg and end in a temperature query.
     */
    private void getStatus() {
        // The gateway route is tried only when a gateway exists and the device was last linked
        // through it (state 1); otherwise the remote heartbeat (message 2) is asked directly.
        if (xwhApplication.getPgateway() != null && ed.isLinked() == 1) {
            application.getGatewayHB(handle, 0);
        } else {
            application.getHB_Y(f_ed, handle, 2);
        }
    }
}
