/*
 * Registers a new smart device against the home Wi-Fi in one of three ways, each ending in
 * application.saveEdToLocal with the home network's BSSID. On start it requires a Wi-Fi
 * connection, captures the home WifiInfo, and fills the SSID field and any saved password for it.
 * The hotspot path scans for device access points and lets the user pick one. It then joins it,
 * sends an encrypted setup command carrying the home credentials to its gateway over TCP, and
 * steps through onMsg cases 0 to 3 before rejoining home and closing. The Esptouch path broadcasts
 * the credentials from an AsyncTask and saves the first device reported; the manual path saves a
 * typed MAC.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.common.xwhWifiInfo;
import com.jalvezo.cloudplatform.common.xwhWifiManage;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.ArrayList;
import java.util.List;

public class AddKyDevice extends xwhActivity {
    /**
     * The three buttons are bound and routed to onClick through the annotation;
     * AnnotateUtil.initBindView must run after setContentView for these fields to be set.
     */
    @BindView(id = R.id.btnAdd8266, click=true) private Button btnAdd8266;
    @BindView(id = R.id.btnAddBM09, click=true) private Button btnAddBM09;
    @BindView(id = R.id.btnAddXWH, click=true) private Button btnAddXWH;

    @BindView(id = R.id.editName, click=true) private TextView editName;
    @BindView(id = R.id.editWifiSSID, click=true) private TextView editWifiSSID;
    @BindView(id = R.id.editWifiPASS, click=true) private TextView editWifiPASS;

    /**
     * Wrapper that owns the WifiManager used for every connect, scan, DHCP and network-removal
     * call here.
     */
    private xwhWifiManage myWifiManage;

    /**
     * homeWifiInfo is the network to return to; deviceWifiInfo is captured only after the device
     * hotspot is joined (case 1) and stays null otherwise.
     */
    private WifiInfo homeWifiInfo,deviceWifiInfo;
    /**
     * Created in onMsg case 0 and reused by cases 1 to 3, so those cases assume case 0 has already
     * run in the same flow.
     */
    private ProgressDialog mWifiDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addkydevice);
        AnnotateUtil.initBindView(this);

        myWifiManage=new xwhWifiManage(this);

        // Without Wi-Fi there is nothing to configure, so the activity is closed. finish() does
        // not return early, so the visibility line at the end still runs.
        if(!application.isWifiConnected()){
            application.showMsg(this,"请确认WIFI连接!",
                    "请确认您已经连接上WIFI\n只有在WIFI连接正常的情况下,\n才能添加小屋智能设备.",1);
            finish();
        }else{
            // homeWifiInfo is set only on this branch. Every later step that reads the home network
            // depends on it.
            homeWifiInfo = myWifiManage.wifiManager.getConnectionInfo();
            String ssid;
            ssid = homeWifiInfo.getSSID();
            // getSSID may wrap the name in double quotes, so both ends are stripped: "\"Home\""
            // becomes Home, which is then matched against the saved list.
            while (ssid.startsWith("\"")) {
                ssid = ssid.substring(1);
            }
            while (ssid.endsWith("\"")) {
                ssid = ssid.substring(0, ssid.length() - 1);
            }
            editWifiSSID.setText(ssid);
            List<xwhWifiInfo> list=myWifiManage.Read();
            // Only the first saved entry with an exactly equal SSID fills the password; with no
            // match the field keeps its layout value.
            for(xwhWifiInfo wi :list){
                if(wi.Ssid.equals(ssid)){
                    editWifiPASS.setText(wi.Password);
                    break;
                }
            }
        }
        btnAddXWH.setVisibility(application.isXWH() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        switch (msg.what){
            case 0:
                String ssidAndLabel = (String) msg.obj;
                // The message payload is the "ssid&label" string built in AddWifi, handed over by
                // xwhHandle.sendString.
                mWifiDialog = new ProgressDialog(this, R.style.theme_customer_progress_dialog);
                mWifiDialog.setMessage("正在连接...");
                mWifiDialog.show();
                // The join outcome comes back through handle as case 1, matching the 1 that
                // linkWifi passes to connect.
                linkWifi(ssidAndLabel);
                break;
            case 1: //wifi是否连上了
                if (msg.arg1 == 1) {
                    mWifiDialog.setMessage("正在发送初始化命令...");
                    // Read after the join so it describes the device hotspot; case 2 takes its
                    // SSID and address from it, and case 3 takes its network id.
                    deviceWifiInfo = myWifiManage.wifiManager.getConnectionInfo();
                    // The retry counter is reset here so each successful join starts a fresh round
                    // of command attempts.
                    sendml_tick=0;
                    sendML();
                }else{
                    mWifiDialog.setMessage("连接对方WIFI失败");
                    linkHome();
                }
                break;
            case 2: //发送ML命令是否成功

                // arg1 == 1 is the TCP send's success flag; the reply arrives as case 2 because
                // sendML passes 2 to xwhApi.TCPSend.
                if (msg.arg1 == 1) {
                    String name=editName.getText().toString();
                    String ssid=deviceWifiInfo.getSSID().replaceAll("\"", "");
                    // The joined SSID is "ssid&mac"; one without '&' names no device.
                    String[] parts=ssid.split("&");
                    if(parts.length<2){
                        mWifiDialog.setMessage("无法识别设备");
                        linkHome();
                        break;
                    }
                    // For example "KY01&A1B2C3" splits into ssid "KY01" and mac "A1B2C3"; any text
                    // after a second '&' is dropped.
                    String mac=parts[1];
                    ssid=parts[0];
                    // All three save paths pass the home network's BSSID (homeWifiInfo) in this
                    // position.
                    String homeBssid=homeWifiInfo.getBSSID();
                    // Formatter turns the int from WifiInfo.getIpAddress into dotted form for
                    // storage.
                    String ip= Formatter.formatIpAddress(deviceWifiInfo.getIpAddress());
                    application.saveEdToLocal(1,name,mac,ssid,homeBssid,ip,"");
                    mWifiDialog.setMessage("添加成功,正在返回" + homeWifiInfo.getBSSID()+"...");
                    linkHome();
                }else{
                    // The counter starts at 0 and rises once per failure, so after the first send
                    // there are up to three retries, four sends in all, before the flow gives up
                    // and returns home.
                    if(sendml_tick<3){
                        sendml_tick++;
                        sendML();
                    }else {
                        mWifiDialog.setMessage("发送请求命令失败");
                        linkHome();
                    }
                }
                break;
            case 3:
                // Ends the whole hotspot flow. It is reached after linkHome's connect, whichever
                // way that connect turned out.
                mWifiDialog.dismiss();
                // deviceWifiInfo stays null when the link to the device never succeeded, so there is no
                // network to remove.
                if (deviceWifiInfo != null) {
                    myWifiManage.wifiManager.removeNetwork(deviceWifiInfo.getNetworkId());
                }
                // A new scan refreshes the results that AddWifi reads the next time it is used.
                myWifiManage.wifiManager.startScan();
                AddKyDevice.this.finish();
                break;
            default:
                break;
        }
    }

    //回到家里的WIFI，连上后(case 3)关闭本页
    private void linkHome(){
        // The home SSID is stripped of quotes here as well, and rejoined with whatever password is
        // currently in the field. The outcome comes back as case 3.
        String ssid=homeWifiInfo.getSSID().replaceAll("\"", "");
        myWifiManage.connect(ssid, editWifiPASS.getText().toString(), 3, 3, handle);
    }

    private void linkWifi(String ssidAndLabel) {
        // ms[0] is the hotspot SSID and ms[1] the label from AddWifi, either a stored device name
        // or IRAIR.
        String[] ms = ssidAndLabel.split("&");
        String ssid=ms[0]+"&"+ms[1];
        String pwd="12345678";
        Equipment e=application.getBySsid(ms[0]);
        // For a stored device the join uses "ssid&label" with that device's saved Wi-Fi password;
        // otherwise it joins the bare SSID with the default password.
        if(e!=null){
            pwd=e.getWifiPass();
            myWifiManage.connect(ssid, pwd, 3, 1, handle);
        }else {
            myWifiManage.connect(ms[0], pwd, 3, 1, handle);
        }
    }

    /**
     * Number of resends already made in the current round; it is reset in case 1 and read in case
     * 2.
     */
    int sendml_tick;
    private void sendML() {
        // Blocks the calling thread for one second before each attempt, including each retry.
        SystemClock.sleep(1000);
        // The payload is "homeSSID&password", taken from homeWifiInfo and the password field at
        // the time of sending, not from values captured earlier.
        String cmdml = xwhCommon.makeAes256Command("12", "1",
                homeWifiInfo.getSSID().replaceAll("\"", "") + "&" + editWifiPASS.getText().toString(),
                true, "0000",
                "12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678");
        // The device is addressed through the DHCP gateway of the network currently joined, that
        // is, the device hotspot.
        String host = long2ip(myWifiManage.wifiManager.getDhcpInfo().gateway);
        xwhApi.TCPSend(host, 50007, cmdml, 2, handle);
    }

    /**
     * DhcpInfo stores the address with its first octet in the lowest byte. For example 0x0104A8C0
     * gives 192, 168, 4, 1, that is 192.168.4.1. Masking with 0xff keeps each octet correct even
     * when a negative int was sign-extended to long.
     */
    String long2ip(long ip) {
        StringBuffer sb= new StringBuffer();
        sb.append(String.valueOf((int) ((ip >> 0) & 0xff)))
                .append('.').append(String.valueOf((int) ((ip >> 8) & 0xff)))
                .append('.').append(String.valueOf((int) ((ip >> 16) & 0xff)))
                .append('.').append(String.valueOf((int) ((ip >> 24) & 0xff)));
        return sb.toString();
    }

    ////////////// 8266 WIFI ////////////////

    private class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> {
        /**
         * Guards mEsptouchTask between doInBackground and the cancel listener. A cancel therefore
         * sees either no task yet, or a fully created task it can interrupt.
         */
        private final Object mLock = new Object();
        private ProgressDialog mProgressDialog;
        private IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(AddKyDevice.this, R.style.theme_customer_progress_dialog);
            mProgressDialog.setMessage("配置中, 请等待...");
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    synchronized (mLock) {
                        if (mEsptouchTask != null) {
                            mEsptouchTask.interrupt();
                        }
                    }
                }
            });
            // The empty listener keeps the button as a placeholder; it stays disabled while the
            // task runs and becomes "确认" in onPostExecute.
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "等待...",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            mProgressDialog.show();
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount = -1;
            synchronized (mLock) {
                String ssid = params[0];
                String bssid = params[1];
                String psw_Wifi = params[2];
                String isSsidHiddenStr = params[3];
                String taskResultCountStr = params[4];
                // Parameters are read by position: ssid, bssid, password, hidden flag
                // ("YES"/"NO"), then result count.
                boolean mIsSSIDHiddenCheckBoxChecked = isSsidHiddenStr.equals("YES") ? true : false;
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(ssid, bssid, psw_Wifi, mIsSSIDHiddenCheckBoxChecked, AddKyDevice.this);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            // The blocking call runs outside the lock, so a cancel can interrupt it while it waits
            // for taskResultCount results.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("确认");
            // onClick always asks for one result, so this first entry decides success, failure or
            // cancel.
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled and no results received
            if (!firstResult.isCancelled()) {
                int count = 0;
                // max results to be displayed, if it is more than maxDisplayCount,
                // just show the count of redundant ones
                final int maxDisplayCount = 1;
                // the task received some results including cancelled while
                // executing before receiving enough results
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    for (IEsptouchResult resultInList : result) {
                        sb.append("Esptouch success, bssid = "
                                + resultInList.getBssid()
                                + ",InetAddress = "
                                + resultInList.getInetAddress().getHostAddress()
                                + "\n");
                        lvEspData.add(resultInList);
                        count++;
                        // With maxDisplayCount 1 the loop stops after one entry. With a single
                        // result, count 1 equals size 1, so the dialog is dismissed before its
                        // message is set.
                        if (count >= maxDisplayCount) {
                            break;
                        }
                    }
                    if (count < result.size()) {
                        sb.append("\nthere's " + (result.size() - count)
                                + " more result(s) without showing\n");
                    } else {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog.setMessage(sb.toString());
                } else {
                    mProgressDialog.setMessage("自动适配失败");
                }
            }
        }
    }

    /**
     * Filled with successful results in onPostExecute.
     */
    private List<IEsptouchResult> lvEspData = new ArrayList<IEsptouchResult>();
    private IEsptouchListener myListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            // Called by the Esptouch task as each device reports; the work is forwarded to the UI
            // thread.
            onEsptoucResultAddedPerform(result);
        }
    };

    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = result.getBssid() + " is connected to the wifi";
                Toast.makeText(AddKyDevice.this, text,
                        Toast.LENGTH_LONG).show();
                // Saved with the reported BSSID in the MAC position, an empty SSID, the home
                // BSSID, and the device's IP address. The activity then closes on the first device
                // reported.
                application.saveEdToLocal(1, editName.getText().toString(),
                        result.getBssid(), "", homeWifiInfo.getBSSID(),
                        result.getInetAddress().getHostAddress(), "");
                AddKyDevice.this.finish();
            }
        });
    }

    /**
     * Lists hotspots whose SSID starts with "KY" or "SL", labelling each with the stored device
     * name when application.indexOfDevice finds it, otherwise with IRAIR.
     */
    private void AddWifi(){
       final List<String> wifiList = new ArrayList<>();
        List<ScanResult> scanner = myWifiManage.wifiManager.getScanResults(); //扫描到的设备
        // When scan results are null, no dialog or message is shown, but a new scan is still
        // started below.
        if (scanner != null) {
            for (ScanResult result : scanner) {
                if (result.SSID.startsWith("KY") || result.SSID.startsWith("SL")) {
                    int idx = application.indexOfDevice(result.SSID);
                    if(idx!=-1) {
                        Equipment e = application.equipmentList.getEquipmentList().get(idx);
                        wifiList.add(result.SSID + "&" + e.getName());
                    }else{
                        wifiList.add(result.SSID + "&IRAIR");
                    }
                }
            }

            if (wifiList.size() == 0) {
                application.showMsg(AddKyDevice.this, "没有在WIFI列表中找到小屋智能产品", "\n请将设备手动切换到AP状态并刷新WIFI列表",1);
            } else {
                xwhShowAlert.showEdList(AddKyDevice.this, "选择设备",StringUtils.getList(wifiList), "取消", new xwhShowAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichBt) {
                        // Indexes at or beyond the list size are ignored, so only a real entry
                        // starts the join through case 0.
                        if (whichBt < wifiList.size()) {
                            xwhHandle.sendString(0, wifiList.get(whichBt), handle);
                        }
                    }
                }, null);
            }
        }
        myWifiManage.wifiManager.startScan();
    }

    /**
     * Requires a non-empty device name; on failure it marks the field with an error and focuses
     * it. Every add path checks this first.
     */
    private boolean checkAll() {
        if (editName.getText().toString().length() < 1) {
            editName.setError("请输入有效的设备名称");
            editName.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The three checks are independent ifs, but v can equal only one of the buttons.
        if(v==btnAddBM09){
           if(!checkAll()) return;
            AddWifi();
        }

        if(v==btnAdd8266){
            if(!checkAll()) return;
            String apSsid = editWifiSSID.getText().toString();
            String apBssid = homeWifiInfo.getBSSID();
            String apPassword =editWifiPASS.getText().toString();
            // Esptouch parameters are passed as strings in the order doInBackground reads them:
            // the hidden flag becomes "NO", and one result is requested.
            Boolean isSsidHiden = false;
            String taskResultCount = Integer.toString(1);
            String isSsidHidenStr = isSsidHiden ? "YES" : "NO";
            new EsptouchAsyncTask3().execute(apSsid, apBssid, apPassword, isSsidHidenStr, taskResultCount);
        }

        if(v==btnAddXWH){
            if(!checkAll()) return;

            final EditText editText = new EditText(this);
            // The text field starts with a preset MAC that the user can edit.
            editText.setText("5CCF7F3107D3");
            AlertDialog.Builder dialog =
                    new AlertDialog.Builder(this)
                            .setTitle("请输入MAC")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setView(editText)
                            .setPositiveButton(
                                    "确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String mac = editText.getText().toString();
                                            // An empty MAC leaves the dialog closed with nothing
                                            // saved. Any other text is stored as typed, with an
                                            // empty SSID and IP.
                                            if(TextUtils.isEmpty(mac)) return;
                                            application.saveEdToLocal(1, editName.getText().toString(),
                                                    mac, "", homeWifiInfo.getBSSID(),"","");
                                            finish();
                                        }
                                    });
            dialog.setNegativeButton("取消",null).show();

        }

    }
}
