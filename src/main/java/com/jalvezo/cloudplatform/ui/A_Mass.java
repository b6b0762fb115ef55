/*
 * Shows the gateways held by the adapter and runs one batch operation on every one of them in a
 * background task, showing a status line on each row as it goes. Each button picks a request code.
 * doTask starts a getTask, which walks the adapter's list and sends encrypted commands to each
 * device through sendMM. It then reports the row index and a status text through publishProgress.
 * GET_GATEWAY saves a mode string per row with setMode, and SET_UPDATE later reads it back, so a
 * refresh has to run before an update. The linkage rows are shared through
 * application.linkageContentList, which is cached in memory and saved per user id.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.MassAdapter;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.zaGatewayLinkageContent;
import com.jalvezo.cloudplatform.bean.zaGatewayLinkageContentList;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.databinding.AMassBinding;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class A_Mass extends xwhActivity implements View.OnLongClickListener {
    /**
     * Request codes passed as the single AsyncTask argument; each value selects one branch of the
     * per-device loop in doInBackground.
     */
    private static final int GET_GATEWAY = 1, SET_Y = 2, SET_ZJ = 3, SET_JYW = 4, SET_UPDATE = 5, SET_MC = 6, SET_SJ = 7, SET_WIFI = 8;
    private AMassBinding binding;
    /**
     * Set by doTask, cleared by onPostExecute, and cancelled and cleared in onStop; it only holds
     * the most recently started task.
     */
    private getTask task;
    private MassAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.a_mass);
        // The four main buttons stay disabled until the first task finishes; onPostExecute enables
        // them, and enables btnZj only when a Pgateway exists.
        binding.btnY.setEnabled(false);
        binding.btnZj.setEnabled(false);
        binding.btnJyw.setEnabled(false);
        binding.btnGx.setEnabled(false);
        binding.list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        binding.list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new MassAdapter();
        adapter.setOnItemClicked(new MassAdapter.onItemClicked() {
            @Override
            public void onClicked(final int position) {
                System.out.println("click " + position);
                // Only devices with firmware above 1812 open the linkage list dialog; clicks on
                // other rows are just printed.
                if (adapter.getItem(position).getEquipmentDetails().getFirmwareVersion() > 1812)
                    new D_LinkageContentList(A_Mass.this, "联动数据列表", adapter.getItem(position)).show();
            }
        });
        binding.list.setAdapter(adapter);
        binding.rf.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reruns the mode query for every row.
                doTask(GET_GATEWAY);
            }
        });
        if (application.linkageContentList == null) {
            // Loads the stored list under the same per-user key that linkageContent saves to, so
            // rows fetched in an earlier session are reused; the title then shows how many rows
            // there are.
            application.linkageContentList = (zaGatewayLinkageContentList) application.readObject("zaGatewayLinkageContentList" + xwhApplication.getInstant().getConfig().user.getId());
        }
        if (application.linkageContentList != null)
            binding.tvName.setText("批量设置 (" + application.linkageContentList.getList().size() + ")");
        // Only in this branch are the WiFi section and its long-press shown, with the WiFi name
        // and password preset from the logged-in user's username and password.
        if (application.isXWH()) {
            wifi_name = xwhApplication.getInstant().getConfig().user.getUsername();
            wifi_pass = xwhApplication.getInstant().getConfig().user.getPassword();
            binding.layA.setVisibility(View.VISIBLE);
            binding.btnWifi.setOnLongClickListener(this);
        } else
            binding.layA.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // super.onClick runs first, then the clicked view is matched by identity, so at most one
        // request code is started per click.
        if (view == binding.btnY) doTask(SET_Y);
        if (view == binding.btnZj) doTask(SET_ZJ);
        if (view == binding.btnJyw) doTask(SET_JYW);
        if (view == binding.btnGx) doTask(SET_UPDATE);
        if (view == binding.btnMc) doTask(SET_MC);
        if (view == binding.btnCs) doTask(SET_SJ);
        if (view == binding.btnWifi) doTask(SET_WIFI);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (task != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the reference
            // is cleared here because the task will not clear it itself.
            task.cancel(true);
            task = null;
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first scan is posted 1000 ms after creation rather than run directly in onCreate.
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                doTask(GET_GATEWAY);
            }
        }, 1000);
    }

    private void doTask(int type) {
        // A new task is made on every call because an AsyncTask can be executed only once; with
        // the default executor, tasks run one after another rather than in parallel.
        task = new getTask(this);
        task.execute(type);
    }

    private static class getTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * A weak reference, so a task that is still running does not keep a closed activity alive;
         * the UI callbacks check it for null before touching views.
         */
        private final WeakReference<A_Mass> mActivity;

        getTask(A_Mass activity) {
            mActivity = new WeakReference<A_Mass>(activity);
        }

        @Override
        protected Boolean doInBackground(Integer... values) {
            // This local is used only by the WiFi branch; the other branches call mActivity.get()
            // again.
            A_Mass activity = mActivity.get();
            for (final MemberEquipmentDetails me : mActivity.get().adapter.getList()) {
                // The row position comes from indexOf, which returns the first equal element, and
                // is sent as a decimal string so onProgressUpdate can parse it back.
                int p = mActivity.get().adapter.getList().indexOf(me);
                final String P = String.valueOf(p);
                // Marks the row as in progress before any command is sent.
                publishProgress(P, "...");
                if (values[0] == GET_GATEWAY) {
                    // Devices below firmware 1540 are not queried; they are labelled as cloud
                    // gateways and told they cannot be changed.
                    if (me.getEquipmentDetails().getFirmwareVersion() < 1540) {
                        mActivity.get().adapter.setMode(p, "云网关");
                        publishProgress(P, "云网关，不支持修改！");
                    } else {
                        String res = sendMM(me.getEquipmentDetails(), "080");
                        if (TextUtils.isEmpty(res)) {
                            mActivity.get().adapter.setMode(p, "未响应！");
                            publishProgress(P, "未响应！");
                        } else {
                            String[] aa = res.substring(3).split("&");
                            if (aa[0].equals(xwhApplication.getInstant().getConfig().linkageIP)) {
                                mActivity.get().adapter.setMode(p, "云网关");
                                publishProgress(P, "云网关");
                            } else if (xwhApplication.getPgateway() != null && aa[0].equals(xwhApplication.getPgateway().getEquipmentDetails().getIp())) {
                                mActivity.get().adapter.setMode(p, "智能主机");
                                publishProgress(P, "智能主机");
                            } else if (aa[0].equals("255.255.255.255")) {
                                mActivity.get().adapter.setMode(p, "局域网模式");
                                publishProgress(P, "局域网模式");
                            } else {
                                mActivity.get().adapter.setMode(p, "？？？");
                                publishProgress(P, "？？？");
                            }
                        }
                    }
                }
                // Firmware must be strictly above 1540, so a device at exactly 1540 is skipped
                // here even though GET_GATEWAY queries it.
                if (values[0] == SET_Y && me.getEquipmentDetails().getFirmwareVersion() > 1540) {
                    String s = "";
                    // Devices above 1812 first get "601" and then "611", each followed by a 200 ms
                    // pause, and the outcome of each is added to the status text before the
                    // address command is sent.
                    if (me.getEquipmentDetails().getFirmwareVersion() > 1812) {
                        String res = sendMM(me.getEquipmentDetails(), "601");
                        s += TextUtils.isEmpty(res) ? "清除失败，" : "清除成功，";
                        SystemClock.sleep(200);
                        res = sendMM(me.getEquipmentDetails(), "611");
                        s += TextUtils.isEmpty(res) ? "保存失败，" : "保存成功，";
                        SystemClock.sleep(200);
                    }
                    // The address command joins the linkage IP, the broadcast address, the cloud
                    // IP and fixed ports with "&"; an empty decrypted reply counts as a failure.
                    s += TextUtils.isEmpty(sendMM(me.getEquipmentDetails(), "081" + xwhApplication.getInstant().getConfig().linkageIP + "&50007&255.255.255.255&50007&" + xwhApplication.getInstant().getConfig().cloud_IP + "&8888")) ? "设置云网关失败！" : "设置云网关成功！";
                    publishProgress(P, s);
                }
                if (values[0] == SET_ZJ && me.getEquipmentDetails().getFirmwareVersion() > 1540) {
                    String s = "";
                    if (me.getEquipmentDetails().getFirmwareVersion() > 1812) {
                        String res = sendMM(me.getEquipmentDetails(), "601");
                        s += TextUtils.isEmpty(res) ? "清除失败，" : "清除成功，";
                        SystemClock.sleep(200);
                        res = sendMM(me.getEquipmentDetails(), "611");
                        s += TextUtils.isEmpty(res) ? "保存失败，" : "保存成功，";
                        SystemClock.sleep(200);
                    }
                    // getPgateway() is read without a null check; this branch relies on btnZj
                    // being enabled only when a Pgateway exists.
                    s += TextUtils.isEmpty(sendMM(me.getEquipmentDetails(), "081" + xwhApplication.getPgateway().getEquipmentDetails().getIp() + "&50009&" + xwhApplication.getPgateway().getEquipmentDetails().getIp() + "&50007&" + xwhApplication.getInstant().getConfig().cloud_IP + "&8888")) ? "设置主机网关失败！" : "设置主机网关成功！";
                    publishProgress(P, s);
                }
                if (values[0] == SET_JYW) {
                    // If no linkage list can be loaded, the whole task returns false right away,
                    // so the devices after this one are not processed either.
                    if (linkageContent() == null)
                        return false;
                    // Devices at 1812 or below get nothing beyond the "..." marker in this mode.
                    if (me.getEquipmentDetails().getFirmwareVersion() > 1812) {
                        String command = "081255.255.255.255&50006&255.255.255.255&50007&" + xwhApplication.getInstant().getConfig().cloud_IP + "&8888";
                        // If the broadcast address command gets no reply, no linkage rows are
                        // written to that device.
                        if (TextUtils.isEmpty(sendMM(me.getEquipmentDetails(), command))) {
                            publishProgress(P, "设置局域网模式失败！");
                        } else {
                            String s = "";
                            String res = sendMM(me.getEquipmentDetails(), "601");
                            s += TextUtils.isEmpty(res) ? "清除失败；" : "清除成功；";
                            SystemClock.sleep(200);
                            // k numbers only the rows whose target serial equals this device's sn,
                            // starting at 0. For example, rows targeting A, B, A give device A
                            // groups 0 and 1.
                            int k = 0;
                            for (zaGatewayLinkageContent m : mActivity.get().application.linkageContentList.getList()) {
                                if (m.getTargetSerialNumber().equals(me.getEquipmentDetails().getSn())) {
                                    String s2 = "";
                                    /*
                                     * 组序号
                                     * 触发序列号
                                     * 目标序列号
                                     * 触发条件
                                     * 发送指令
                                     * 校验指令
                                     * 工作日使能
                                     * 当天开始时间秒数
                                     * 当天结束时间秒数
                                     * 当天执行次数
                                     * */
                                    s2 += String.valueOf(k) + "&";
                                    // The fields are joined with "&" in the order listed in the
                                    // comment above, and the count field has no trailing
                                    // separator.
                                    s2 += m.getSerialNumber() + "&";
                                    s2 += m.getTargetSerialNumber() + "&";
                                    s2 += m.getFilterCondition() + "&";
                                    s2 += m.getSendCommand() + "&";
                                    s2 += m.getCheckCommand() + "&";
                                    s2 += m.getWeekEnable() + "&";
                                    s2 += m.getTodayStartSec() + "&";
                                    s2 += m.getTodayEndSec() + "&";
                                    s2 += m.getTodayLinkageCount();
                                    xwhApi.xwhMsg(s2);
                                    // Each row is sent as "621" followed by the joined fields, and
                                    // a tick or cross is added to the status after each send.
                                    res = sendMM(me.getEquipmentDetails(), "621" + s2);
                                    s += (TextUtils.isEmpty(res) ? "✘" : "✔");
                                    k++;
                                    publishProgress(P, s);
                                }
                            }
                            // A single "611" is sent after all rows, whether or not each row
                            // succeeded.
                            res = sendMM(me.getEquipmentDetails(), "611");
                            publishProgress(P, s + (TextUtils.isEmpty(res) ? "保存失败!" : "保存成功!"));
                        }
                    }
                }
                if (values[0] == SET_UPDATE) {
                    if (me.getEquipmentDetails().getFirmwareVersion() < 1540) {
                        publishProgress(P, "---");
                    } else {
                        // Reads the mode text that the last GET_GATEWAY run stored for this row,
                        // so the branches below depend on that refresh having run first.
                        final String s = mActivity.get().adapter.getMode(p);
                        String tip = "";
                        if (s.equals("云网关")) {
                            if (me.getEquipmentDetails().getFirmwareVersion() > 1812) {
                                String res = sendMM(me.getEquipmentDetails(), "601");
                                tip += TextUtils.isEmpty(res) ? "清除失败，" : "清除成功，";
                                SystemClock.sleep(200);
                                res = sendMM(me.getEquipmentDetails(), "611");
                                tip += TextUtils.isEmpty(res) ? "保存失败，" : "保存成功，";
                                SystemClock.sleep(200);
                            } else
                                publishProgress(P, "---");
                        }
                        // For cloud gateway and smart host modes, only the "601" and "611" pair is
                        // resent; the address command is not sent again.
                        if (s.equals("智能主机")) {
                            if (me.getEquipmentDetails().getFirmwareVersion() > 1812) {
                                String res = sendMM(me.getEquipmentDetails(), "601");
                                tip += TextUtils.isEmpty(res) ? "清除失败，" : "清除成功，";
                                SystemClock.sleep(200);
                                res = sendMM(me.getEquipmentDetails(), "611");
                                tip += TextUtils.isEmpty(res) ? "保存失败，" : "保存成功，";
                                SystemClock.sleep(200);
                            } else
                                publishProgress(P, "---");
                        }
                        if (s.equals("局域网模式")) {
                            // The same early return as SET_JYW applies: with no linkage list, the
                            // remaining devices are skipped.
                            if (linkageContent() == null)
                                return false;
                            // LAN mode rewrites the device's linkage rows as SET_JYW does, but
                            // without first resending the broadcast address command; here the
                            // "621" prefix is built into s2.
                            if (me.getEquipmentDetails().getFirmwareVersion() > 1812) {
                                String res = sendMM(me.getEquipmentDetails(), "601");
                                tip += TextUtils.isEmpty(res) ? "清除失败；" : "清除成功；";
                                SystemClock.sleep(200);
                                int k = 0;
                                for (zaGatewayLinkageContent m : mActivity.get().application.linkageContentList.getList()) {
                                    if (m.getTargetSerialNumber().equals(me.getEquipmentDetails().getSn())) {
                                        String s2 = "621";
                                        s2 += String.valueOf(k) + "&";
                                        s2 += m.getSerialNumber() + "&";
                                        s2 += m.getTargetSerialNumber() + "&";
                                        s2 += m.getFilterCondition() + "&";
                                        s2 += m.getSendCommand() + "&";
                                        s2 += m.getCheckCommand() + "&";
                                        s2 += m.getWeekEnable() + "&";
                                        s2 += m.getTodayStartSec() + "&";
                                        s2 += m.getTodayEndSec() + "&";
                                        s2 += m.getTodayLinkageCount();
                                        res = sendMM(me.getEquipmentDetails(), s2);
                                        tip += (TextUtils.isEmpty(res) ? "✘" : "✔");
                                        k++;
                                        publishProgress(P, tip);
                                    }
                                }
                                res = sendMM(me.getEquipmentDetails(), "611");
                                publishProgress(P, tip + (TextUtils.isEmpty(res) ? "保存失败!" : "保存成功!"));
                            } else
                                publishProgress(P, "---");
                        }
                    }
                }
                if (values[0] == SET_MC) {
                    // Only the device whose SSID equals this exact string is handled; every other
                    // row shows "---".
                    if (me.getEquipmentDetails().getEquipment().getSsid().equals("KYWLC3A0A1451")) {
                        String s = "", sc = "", c = "";
                        String sm = sendMM(me.getEquipmentDetails(), "1511" + "301");
                        sc = "1511301";
                        // Success is judged by the decrypted reply echoing the exact command that
                        // was sent.
                        s = "使能" + (sm.equals(sc) ? "✔" : "✘");
                        publishProgress(P, s);
                        s += " 对码";
                        c = "24113";
                        sm = sendMM(me.getEquipmentDetails(), c);
                        s += (sm.equals(c) ? "✔" : "✘");
                        publishProgress(P, s);
                    } else
                        publishProgress(P, "---");
                }
                if (values[0] == SET_SJ) {
                    // Again, only one exact SSID is handled. Enable is followed by three settings
                    // and a final pairing command, and each result label is appended to the same
                    // status text.
                    if (me.getEquipmentDetails().getEquipment().getSsid().equals("KYWLC3A0A1113")) {
                        String s = "", sc = "", c = "";
                        String sm = sendMM(me.getEquipmentDetails(), "1511" + "301");
                        sc = "1511301";
                        s = "使能" + (sm.equals(sc) ? "✔" : "✘");
                        publishProgress(P, s);
                        s += "延时使能";
                        c = "451507904&710&01";
                        sm = sendMM(me.getEquipmentDetails(), c);
                        s += (sm.equals(c) ? "✔" : "✘");
                        publishProgress(P, s);
                        s += "延时通道";
                        // Sent as a literal; its reply is compared with the full string, just like
                        // the shorter commands.
                        c = "451507904&714&" + "040000000000040000000000000004000000040000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                        sm = sendMM(me.getEquipmentDetails(), c);
                        s += (sm.equals(c) ? "✔" : "✘");
                        publishProgress(P, s);
                        s += "延时时间";
                        c = "451507904&696&5802";
                        sm = sendMM(me.getEquipmentDetails(), c);
                        s += (sm.equals(c) ? "✔" : "✘");
                        publishProgress(P, s);
                        c = "24113";
                        s += " 对码";
                        sm = sendMM(me.getEquipmentDetails(), c);
                        s += (sm.equals(c) ? "✔" : "✘");
                        publishProgress(P, s);
                    } else
                        publishProgress(P, "---");
                }
                if (values[0] == SET_WIFI) {
                    // Uses the activity's current wifi_name and wifi_pass, so a long-press edit
                    // made before starting the task decides what is sent; every device gets it,
                    // whatever its firmware.
                    String command = "121" + activity.wifi_name + "&" + activity.wifi_pass;
                    String result = sendMM(me.getEquipmentDetails(), command);
                    publishProgress(P, "设置WIFI " + (result.equals(command) ? "✔" : "✘"));
                }
            }
            // Returns true even when individual sends failed; per-device results are shown only
            // through the progress text.
            return true;
        }

        /** The rows the gateways store, fetched from the cloud and kept when not loaded yet; null if it gives none. */
        private zaGatewayLinkageContentList linkageContent() {
            A_Mass a = mActivity.get();
            // The cloud is queried only when nothing is cached yet, so a list loaded from storage
            // in onCreate is never refreshed here.
            if (a.application.linkageContentList == null) {
                JSONObject jo = xwhApi.json_post("https://www.cloud-vendor.example/app/linkageoperate/listGatewayByLinkageContent.do", null, null);
                if (jo != null) {
                    // On a null response the field stays null, and the callers stop the task.
                    a.application.linkageContentList = zaGatewayLinkageContentList.parse(jo);
                    // Saved under the same user-specific key that onCreate reads, so the next
                    // session starts with this list.
                    a.application.saveObject(a.application.linkageContentList, "zaGatewayLinkageContentList" + xwhApplication.getInstant().getConfig().user.getId());
                }
            }
            return a.application.linkageContentList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mActivity.get() != null) {
                A_Mass activity = mActivity.get();
                // Only the four main buttons are disabled and the refresh spinner is shown; the
                // other buttons are left unchanged.
                activity.binding.btnY.setEnabled(false);
                activity.binding.btnZj.setEnabled(false);
                activity.binding.btnJyw.setEnabled(false);
                activity.binding.btnGx.setEnabled(false);
                activity.binding.rf.setRefreshing(true);
            }
        }

        @Override
        protected void onPostExecute(Boolean values) {
            super.onPostExecute(values);
            if (mActivity.get() != null) {
                A_Mass activity = mActivity.get();
                activity.binding.rf.setRefreshing(false);
                activity.binding.btnY.setEnabled(true);
                // btnZj is enabled only when a Pgateway exists, because the SET_ZJ branch reads
                // its IP without a null check.
                activity.binding.btnZj.setEnabled(xwhApplication.getPgateway() != null);
                activity.binding.btnJyw.setEnabled(true);
                activity.binding.btnGx.setEnabled(true);
                // A full refresh redraws the mode labels set through setMode, which the per-row
                // notifyItemChanged calls do not cover on their own.
                activity.adapter.notifyDataSetChanged();
                // Clears the reference so onStop has nothing left to cancel.
                activity.task = null;
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);
            if (mActivity.get() != null) {
                A_Mass activity = mActivity.get();
                // strings[0] is the row index published by doInBackground; the list scrolls to
                // that row, and its info text is replaced by strings[1].
                int p = Integer.valueOf(strings[0]);
                activity.binding.list.smoothScrollToPosition(p);
                activity.adapter.setInfo(p, strings[1]);
                activity.adapter.notifyItemChanged(p);
            }
        }


        // Encrypts the command and sends it directly to a linked device, otherwise forwards it through the cloud server
        private String sendMM(EquipmentDetails equipmentDetails, String command) {
            // The plain command is encrypted with the device's own index and random values; the
            // reply is decrypted with the same pair.
            String mm = xwhCommon.makeAes256Command(command, true, equipmentDetails.getIndex(), equipmentDetails.getRandom());
            String re = "";
            if (equipmentDetails.isLinked() == 1)
                re = xwhApi.UDPSend_call(equipmentDetails.getIp(), 50007, mm);
            else
                re = xwhApi.UDPSend_call(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + equipmentDetails.getRemoteIP() + "&" + equipmentDetails.getRemotePort() + "&" + mm);
            // Callers treat an empty result as no response, and some also compare it with the
            // plain command they sent as an acknowledgment.
            return xwhCommon.resolveAes256Command1(re, equipmentDetails.getIndex(), equipmentDetails.getRandom());
        }

    }

    @Override
    public boolean onLongClick(View view) {
        if (view == binding.btnWifi) {
            // Two dialogs are chained: the password dialog opens only after a non-empty name is
            // confirmed, and both fields start with preset text.
            final EditText nameInput = new EditText(this);
            nameInput.setText("FACTORY_AP");
            final EditText passInput = new EditText(this);
            passInput.setText("<WIFI_PASSWORD>");
            final AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
            inputDialog.setTitle("请输入WIFI名称").setIcon(android.R.drawable.ic_dialog_info).setView(nameInput).setPositiveButton(
                            "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String wifiName = nameInput.getText().toString();
                                    if (!wifiName.isEmpty()) {
                                        final AlertDialog.Builder inputDialog = new AlertDialog.Builder(A_Mass.this);
                                        inputDialog.setTitle("请输入WIFI密码").setIcon(android.R.drawable.ic_dialog_info).setView(passInput).setPositiveButton(
                                                        "确定", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                String pass = passInput.getText().toString();
                                                                if (!pass.isEmpty()) {
                                                                    // Both values are replaced together, and only when
                                                                    // the password is also non-empty; cancelling either
                                                                    // dialog keeps the previous pair for the next
                                                                    // SET_WIFI run.
                                                                    wifi_name = wifiName;
                                                                    wifi_pass = pass;
                                                                }
                                                            }
                                                        }
                                                ).setNegativeButton("取消", null)
                                                .show();
                                    }
                                }
                            }
                    ).setNegativeButton("取消", null)
                    .show();
            return true; // the press is used up, so no click sends the old network
        }
        return false;
    }

    /**
     * In XWH mode these are preset from the user's login in onCreate, changed by the long-press
     * dialogs, and read by the SET_WIFI branch when it sends.
     */
    String wifi_name, wifi_pass;
}
