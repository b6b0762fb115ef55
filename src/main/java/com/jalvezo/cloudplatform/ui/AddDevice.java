/*
 * Lists the locally cached devices (application.localEdCache.edList) and lets the user add, clear,
 * discover and upload them to the server. Buttons open the type-specific add screens, and the Get
 * button sends a UDP "GET" on port 50007. Replies come back as message 101, and known KY models
 * are saved into the cache. Upload works as a chain driven by the shared pos field: updateEd(pos)
 * posts one device with reply code 1, or first fetches an IR code with reply code 4. onMsg case 1
 * records the result and calls updateEd for the next index. After the last device, case 1 drops
 * the uploaded entries, saves the cache and reloads the command and trigger lists.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.EquipmentListAdapter;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerConditionList;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommandList;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.IrModel;
import com.jalvezo.cloudplatform.bean.IrType;
import com.jalvezo.cloudplatform.bean.LocalEdCaches.Ed;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.bean.xwhBase64;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vstc2.utils.VstcAddActivity;

/**
 * The screen's result is set to RESULT_OK on creation and again after each upload reply, so the
 * caller gets OK however the screen is left.
 */
public class AddDevice extends xwhActivity {
    /**
     * These fields are filled by AnnotateUtil.initBindView in onCreate, and the ones marked click
     * = true send their clicks to onClick below.
     */
    @BindView(id = R.id.lvList)
    private ListView lvList;
    @BindView(id = R.id.btnKY, click = true)
    private Button btnKY;
    @BindView(id = R.id.btnIPC, click = true)
    private Button btnIPC;
    @BindView(id = R.id.btnBell, click = true)
    private Button btnBell;
    @BindView(id = R.id.btnMusic, click = true)
    private Button btnMusic;
    @BindView(id = R.id.btnGateway, click = true)
    private Button btnGateway;
    @BindView(id = R.id.btnOther, click = true)
    private Button btnOther;
    @BindView(id = R.id.btnGet, click = true)
    private Button btnGet;
    @BindView(id = R.id.btnClear, click = true)
    private Button btnClear;
    @BindView(id = R.id.btnUpdata, click = true)
    private Button btnUpdata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        AnnotateUtil.initBindView(this);
        setResult(RESULT_OK);

        // The discovery button only appears when application.isXWH() is true, so the UDP GET path
        // in onClick is reachable only then.
        if (application.isXWH()) {
            btnGet.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Set by updateEd for an IR device and read by case 4 when its code arrives, so it must stay
     * untouched between the code request and its reply.
     */
    IrModel irModel;

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // Discovery replies come in as message 101 with a String payload and return early, so the
        // JSONObject cast below is never applied to them.
        if (msg.what == 101) {
            // A disabled upload button means an upload chain is running, so discovery replies are
            // ignored then and the cache list is not changed under updateEd.
            if (btnUpdata.isEnabled()) {
                String strData = (String) msg.obj;
                if (TextUtils.isEmpty(strData))
                    return;
                if (strData.startsWith("KY")) {
                    // A reply must split on "&" into exactly five fields; field 0 is the model
                    // code and field 2 is the device MAC, and any other shape is dropped.
                    String[] ss = strData.split("&");
                    if (ss.length == 5) {
                        boolean isFound = false;
                        // Skips a device whose MAC is already in the cache, so repeated GET
                        // replies from the same device add only one entry.
                        for (Ed item : application.localEdCache.edList) {
                            if (item.getDeviceMAC().equals(ss[2])) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            String strMark = "";
                            if (ss[0].equals("KYWLC3A0A1451")) {
                                strMark = "门厅开关";
                            }
                            if (ss[0].equals("KYWLC3A0A1113")) {
                                strMark = "厕所单路";
                            }
                            if (ss[0].equals("KYQKC3A0A1160")) {
                                strMark = "三路开关";
                            }
                            if (ss[0].equals("KYZKC3A0A1110")) {
                                strMark = "厨房单路";
                            }
                            if (ss[0].equals("KYQKC3A0A1150")) {
                                strMark = "两路开关";
                            }
                            // Only the five model codes listed above get a label; any other KY
                            // model leaves strMark empty and is not cached.
                            if (!strMark.isEmpty()) {
                                application.saveEdToLocal(1, strMark, ss[2], ss[0], "", "", "");
                                showList();
                            }
                        }
                    }
                }
            }
            return;
        }
        JSONObject json = (JSONObject) msg.obj;
        Ed ed;
        switch (msg.what) {
            case 10:
                // Cases 10 and 12 store the command and trigger lists only when arg1 is 1, so a
                // failed request keeps the lists already held.
                if (msg.arg1 == 1) application.commandList = zaEquipmentCommandList.parse(json);
                break;
            case 12:
                if (msg.arg1 == 1) application.triggers = zaEquipmentTriggerConditionList.parse(json);
                break;
            case 1: {
                // pos still points at the device whose upload produced this reply, because
                // updateEd set it and nothing moves it until the increment below.
                ed = application.localEdCache.edList.get(pos);//获取要监测的设备信息
                setResult(RESULT_OK);
                ed.setUpOK((msg.arg1 == 1));
                try {
                    // arg1 is 1 on success; any other value shows the server's statusMessage, or
                    // an empty text when no JSON came back, as with a missing IR model.
                    if (msg.arg1 != 1)
                        application.showMsg(AddDevice.this, "提交失败", json == null ? "" : json.getString("statusMessage"), 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pos++;
                MyDialog.setMessage(ed.isUpOK() ? "OK" : "err!");
                // Continues the chain with the next cached device, waiting 100 ms after a success
                // or 1000 ms after a failure before the next upload.
                if (pos < application.localEdCache.edList.size()) {
                    SystemClock.sleep(ed.isUpOK() ? 100 : 1000);
                    updateEd(pos);
                } else {
                    // Walks the list from the end so removing uploaded entries doesn't skip any.
                    // For example, with [A ok, B ok] a forward pass would remove A, shift B to
                    // index 0, and miss it. Failed entries stay in the cache for another try.
                    for (int index = application.localEdCache.edList.size() - 1; index >= 0; index--) {
                        Ed item = application.localEdCache.edList.get(index);
                        if (item.isUpOK())
                            application.localEdCache.edList.remove(item);
                    }
                    application.saveLocalEdCache();
                    showList();


                    // After an upload the command list (reply 10) and the trigger list (reply 12)
                    // are fetched again so they include the new devices.
                    xwhApi.PostJson("https://www.iot-service.example/app/linkageoperate/listCommandByMember.do", null, null, 10, handle);
                    xwhApi.PostJson("https://www.iot-service.example/app/linkageoperate/listDeviceConditionByMember.do", null, null, 12, handle);
                    // Re-enabling the button ends the upload chain, which also lets discovery
                    // replies (message 101) be handled again.
                    btnUpdata.setEnabled(true);
                    if (MyDialog != null) {
                        MyDialog.dismiss();
                    }
                }

            }
            break;
            case 4: {
                // Reply to getIrCode for the IR device at pos. The returned Code object's index
                // and code become config entries alongside fixed defaults, the brand id taken from
                // the cached localIP and irModel's code index string.
                ed = application.localEdCache.edList.get(pos);
                if (msg.arg1 == 1) {
                    try {
                        JSONObject codeJson = json.getJSONObject("Code");

                        ArrayList<EquipmentConfigJson> ecj = new ArrayList<>();

                        EquipmentConfigJson ecjItem = new EquipmentConfigJson("次数", "irCon", "1", "1", "input", "");
                        EquipmentConfigJson ecjItem2 = new EquipmentConfigJson("间隔", "irInterval", "1", "3", "input", "");
                        EquipmentConfigJson ecjItem3 = new EquipmentConfigJson("品牌序号", "irModel", "1", ed.getLocalIP(), "input", "");
                        EquipmentConfigJson ecjItem4 = new EquipmentConfigJson("代码序号", "irIndex", "1", codeJson.getString("index"), "input", "");
                        EquipmentConfigJson ecjItem5 = new EquipmentConfigJson("代码", "irCode", "1", codeJson.getString("code"), "input", "");
                        EquipmentConfigJson ecjItem6 = new EquipmentConfigJson("序号数组", "irCodeIndex", "1", irModel.getCode_index(), "input", "");
                        EquipmentConfigJson ecjItem7 = new EquipmentConfigJson("当前序号", "irCodeCurrectIndex", "1", "0", "input", "");
                        EquipmentConfigJson ecjItem8 = new EquipmentConfigJson("遥控样式", "irControl", "1", "1", "input", "");

                        // The list order is not the construction order: the code entry goes third,
                        // before the brand and code index entries.
                        ecj.add(ecjItem);
                        ecj.add(ecjItem2);
                        ecj.add(ecjItem5);
                        ecj.add(ecjItem3);
                        ecj.add(ecjItem4);
                        ecj.add(ecjItem6);
                        ecj.add(ecjItem7);
                        ecj.add(ecjItem8);

                        ed.setEdJSON(EquipmentConfigJson.toJsonArray(ecj));
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("name", ed.getDeviceName());
                        param.put("equipmentId", application.getEquipment(ed.getSSID()).getId());
                        param.put("edId", ed.getHomeBSSID());

                        // The config is built as a JSON array, base64-encoded and posted with
                        // reply code 1, so case 1 finishes this device just like a non-IR one.
                        param.put("config", xwhBase64.encode(ed.getEdJSON().getBytes()));
                        xwhApi.PostJson("https://www.iot-service.example/app/ed/addChildDeviceJson.do", param, null, 1, handle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing field in the IR code reply is reported as a failed reply 1, so
                        // the chain moves on instead of stalling.
                        handle.obtainMessage(1, 0, 0, json).sendToTarget(); // no code: this device fails, the upload goes on
                    }

                } else {
                    handle.obtainMessage(1, 0, 0, json).sendToTarget(); // no code: this device fails, the upload goes on
                }
            }
            break;
        }
    }

    /**
     * Index into localEdCache.edList of the device being uploaded; updateEd sets it and case 1
     * advances it.
     */
    private int pos;

    @Override
    public void onClick(View view) {
        if (view == btnKY) {
            startActivity(new Intent(AddDevice.this, AddKyDevice.class));
        }

        if (view == btnGateway) {
            startActivity(new Intent(AddDevice.this, AddGateway.class));
        }
        if (view == btnOther) {
            startActivity(new Intent(AddDevice.this, AddOther.class));
        }
        // When isXWH() is true a camera opens AddIPC, otherwise VstcAddActivity; both get the type
        // extra "IPCAM", while the doorbell button always uses VstcAddActivity with "IPBELL".
        if (view == btnIPC) {
            Intent intent;
            if (application.isXWH()) {
                intent = new Intent(AddDevice.this, AddIPC.class);
            } else {
                intent = new Intent(AddDevice.this, VstcAddActivity.class);
            }
            intent.putExtra("type", "IPCAM");
            startActivity(intent);
        }
        if (view == btnBell) {
            Intent intent = new Intent(AddDevice.this, VstcAddActivity.class);
            intent.putExtra("type", "IPBELL");
            startActivity(intent);
        }

        if (view == btnMusic) {
            startActivity(new Intent(AddDevice.this, AddMusic.class));
        }

        // Starts the upload chain at index 0 only when the cache has entries; disabling the button
        // blocks a second chain until case 1 finishes.
        if (view == btnUpdata) {
            if (application.localEdCache.edList.size() > 0) {
                btnUpdata.setEnabled(false);
                application.UDP_Listen(50007, null);
                updateEd(0);
            }
        }

        // Empties the cache, saves it and redraws, so uploaded and pending entries are both
        // discarded.
        if (view == btnClear) {
            application.localEdCache.edList.clear();
            application.saveLocalEdCache();
            showList();
        }

        // Opens the UDP listener with this screen's handler first and waits 200 ms before sending
        // GET to the multicast address, so early replies reach onMsg as message 101.
        if (view == btnGet) {
            application.UDP_Listen(50007, handle);
            SystemClock.sleep(200);
            xwhApi.UDPSend(application.getMulticastSocketIP(), 50007, "GET", 0, null);
        }
    }

    /**
     * Builds a GET URL whose query holds identifyType and codeIndex through StringUtils.makeURL,
     * and sends the JSON reply to handler with the given what code.
     */
    private void getIrCode(final int Identify, final int id_code_index, Handler handler, int what) {
        xwhApi.GetJson(StringUtils.makeURL("http://www.iot-service.example/app/ir/getCode.do", new HashMap<String, Object>() {
            {
                put("identifyType", Identify);
                put("codeIndex", id_code_index);
            }
        }), what, handler);
    }

    /**
     * Sends exactly one request for the device at position and returns. The next device is
     * uploaded only when the reply reaches onMsg, so callers must not loop over the list
     * themselves.
     */
    private void updateEd(int position) {
        pos = position;
        Ed ed = application.localEdCache.edList.get(pos);//获取要监测的设备信息
        // The progress dialog is created once and reused for every device; its maximum is reset
        // each time because the list size can change between uploads.
        if (MyDialog == null) {
            MyDialog = new ProgressDialog(AddDevice.this);
            MyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        MyDialog.setMax(application.localEdCache.edList.size());
        MyDialog.setProgress(pos);
        MyDialog.setMessage((pos + 1) + "/" + application.localEdCache.edList.size() + ed.getDeviceName());
        MyDialog.show();
        Map<String, Object> param = new HashMap<>();
        // Type 3 devices whose SSID starts with "IR" need a code lookup first, while other type 3
        // devices are posted with their stored config directly.
        if (ed.getType() == 3) {
            if (ed.getSSID().startsWith("IR")) {
                String ssid = ed.getSSID();
                Equipment equipment = application.getEquipment(ssid);
                // The cached localIP of an IR device holds the model id as a number, and it must
                // match IrModel.getId() below.
                int irID = Integer.valueOf(ed.getLocalIP());
                int Identify_type = 0;
                // The identify type comes from the IrType whose name equals the equipment name;
                // the last match wins, and it stays 0 if none matches.
                for (IrType type : application.irTypeList.getIrTypeList()) {
                    if (type.getName().equals(equipment.getName())) {
                        Identify_type = type.getIdentify();
                    }

                }
                if (equipment.getName().equals("电扇") || equipment.getName().equals("电风扇")) {
                    Identify_type = 6;
                }
                int id_code_index = 0;
                irModel = null;
                // The first value of the matching model's comma-separated code index is the one
                // requested. For example, "12,13,14" requests code index 12. If several models
                // match, the last one wins.
                for (IrModel model : application.irModelList.getIrModelList()) {
                    if (model.getIdentify_type() == Identify_type && model.getId() == irID) {
                        irModel = model;
                        String[] s = model.getCode_index().split(",");
                        id_code_index = Integer.valueOf(s[0]);
                    }
                }

                // With no matching model there is no code to fetch, so a failed reply 1 with no
                // JSON is sent and the chain goes on.
                if (irModel == null) {
                    handle.obtainMessage(1, 0, 0, null).sendToTarget(); // no such model: this device fails, the upload goes on
                    return;
                }
                getIrCode(Identify_type, id_code_index, handle, 4);
            } else {
                param.put("name", ed.getDeviceName());
                param.put("equipmentId", application.getEquipment(ed.getSSID()).getId());
                param.put("edId", ed.getHomeBSSID());

                param.put("config", xwhBase64.encode(ed.getEdJSON().getBytes()));
                xwhApi.PostJson("https://www.iot-service.example/app/ed/addChildDeviceJson.do", param, null, 1, handle);
            }
        } else if (ed.getType() == 2) {
            EquipmentDetails equipmentDetails = new EquipmentDetails();
            Equipment equipment = application.getEquipment(ed.getSSID());
            equipment.setProperty(null);
            equipmentDetails.setEquipment(equipment);

            equipmentDetails.setMac(ed.getDeviceMAC());

            String extra = ed.getEdJSON();
            equipmentDetails.setConfigJson(extra);
            equipmentDetails.setIp(ed.getLocalIP());
            if (EquipmentConfigJson.getConfig(extra, "sn") != null)
                equipmentDetails.setSn(EquipmentConfigJson.getConfig(extra, "sn").getValue());
            if (EquipmentConfigJson.getConfig(extra, "loginname") != null)
                equipmentDetails.setUsername(EquipmentConfigJson.getConfig(extra, "loginname").getValue());
            if (EquipmentConfigJson.getConfig(extra, "loginpwd") != null)
                equipmentDetails.setPass(EquipmentConfigJson.getConfig(extra, "loginpwd").getValue());
            String edJson = EquipmentDetails.toJson(equipmentDetails);

            // The ",\"id\":0" fragment is cut from the JSON before encoding, so a default id of 0
            // is not sent. For example, {"a":1,"id":0} becomes {"a":1}.
            param.put("edJSON", xwhBase64.encode(edJson.replace(",\"id\":0", "").getBytes()));
            param.put("deviceName", ed.getDeviceName());
            param.put("bindMac", ed.getDeviceMAC());
            xwhApi.PostJson("https://www.iot-service.example/app/me/add_third_party.do", param, null, 1, handle);
        } else if (ed.getType() == 4) {
            EquipmentDetails equipmentDetails = new EquipmentDetails();
            Equipment equipment = application.getEquipment(ed.getSSID());
            equipment.setProperty(null);
            equipmentDetails.setEquipment(equipment);
            equipmentDetails.setSn(ed.getDeviceMAC());
            equipmentDetails.setMac(ed.getDeviceMAC());
            String extra = ed.getEdJSON();
            String edJson = EquipmentDetails.toJson(equipmentDetails);
            EquipmentConfigJson.getConfig(extra, "sn");
            param.put("edJSON", xwhBase64.encode(edJson.replace(",\"id\":0", "").getBytes()));
            param.put("deviceName", ed.getDeviceName());
            param.put("bindMac", ed.getDeviceMAC());
            xwhApi.PostJson("https://www.iot-service.example/app/me/add_third_party.do", param, null, 1, handle);
        } else {
            param.put("bssid", ed.getHomeBSSID());
            param.put("name", ed.getDeviceName());
            param.put("mac", ed.getDeviceMAC());
            param.put("localIP", ed.getLocalIP());
            xwhApi.PostJson("https://www.iot-service.example/app/me/add.do", param, null, 1, handle);
        }
    }

    /**
     * Shared between updateEd, which creates and shows it, and case 1, which updates its message
     * and dismisses it at the end of the chain.
     */
    private ProgressDialog MyDialog;

    /**
     * Builds a new adapter over the whole localEdCache each time, so any change to the cache shows
     * after a call here.
     */
    private void showList() {
        EquipmentListAdapter mAdapter = new EquipmentListAdapter(AddDevice.this, application.localEdCache, R.layout.listitem_add_equipment);
        lvList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showList();
    }
}
