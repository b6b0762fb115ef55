/*
 * Lets the user pick a saved template, map each of its devices to one of the member's own devices,
 * and then apply it. Applying wipes the account's existing linkages, timed tasks and scenes and
 * rebuilds them from the template. onCreate requests any missing command, trigger, timed-task and
 * linkage lists, and onMsg stores the replies in shared application fields that the background
 * task reads later. The spinner selection decides which template the adapter shows, and the
 * adapter's index mapping turns template device ids into the member's real device ids. loadMB runs
 * the apply off the UI thread in a fixed order: delete, create scenes, reload scenes, create
 * linkages and tasks, then reload the caches.
 */
package com.jalvezo.cloudplatform.mb;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommand;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommandList;
import com.jalvezo.cloudplatform.bean.zaEquipmentLinkage;
import com.jalvezo.cloudplatform.bean.zaEquipmentLinkageList;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTask;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTaskList;
import com.jalvezo.cloudplatform.bean.zaEquipmentScene;
import com.jalvezo.cloudplatform.bean.zaEquipmentSceneList;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerCondition;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerConditionList;
import com.jalvezo.cloudplatform.bean.zaGatewayLinkageContentList;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.databinding.ATempletLoadBinding;
import com.jalvezo.cloudplatform.ui.xwhActivity;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Templet_Load extends xwhActivity {
    private ATempletLoadBinding binding;
    /**
     * Loaded from application storage under the key "templets". Its order matches the spinner
     * entries because setMB builds the names from this list.
     */
    private List<Templet> templets;
    /**
     * Replaced on every spinner selection. Its getItems_new list is the device mapping that loadMB
     * and the apply button read.
     */
    private A_Templte_Equipment templetAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.a_templet_load);

        // Each list is requested only when its application cache is still null. The integer
        // argument 0 to 3 comes back as msg.what in onMsg, which picks the field to fill.
        if (application.commandList == null) {
            xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/listCommandByMember.do", null, null, 0, handle);
        }
        if (application.triggers == null) {
            xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/listDeviceConditionByMember.do", null, null, 1, handle);
        }
        if (application.ontimetasks == null) {
            xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/listOnTimeTask.do", null, null, 2, handle);
        }
        if (application.linkages == null) {
            xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/listLinkage.do", null, null, 3, handle);
        }

        // getObjects can yield null when nothing has been stored. The empty list keeps setMB and
        // the later loops working with zero templates.
        templets = application.getObjects("templets");
        if (templets == null) {
            templets = new ArrayList<>();
        }

        binding.list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        binding.list.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        setMB();
    }

    /**
     * Rebuilds the spinner from the current templets. It is called again after a delete so that
     * the removed name disappears.
     */
    private void setMB() {
        List<String> strings = new ArrayList<>();
        for (Templet templet : templets) {
            strings.add(templet.getName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, strings);
        binding.sp.setAdapter(arrayAdapter);

        binding.sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Templates are found by name, so if two share a name the first one in the list is
                // always shown.
                String s = binding.sp.getSelectedItem().toString();
                for (Templet templet : templets) {
                    if (templet.getName().equals(s)) {
                        templetAdapter = new A_Templte_Equipment(templet);
                        binding.list.setAdapter(templetAdapter);
                        templetAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                templetAdapter = new A_Templte_Equipment(null);
                templetAdapter.notifyDataSetChanged();
            }
        });

        // Preselect a template whose device count matches the member's devices
        for (int i = 0; i < templets.size(); i++) {
            // The loop does not break, so the last match wins. With templates of 4, 5 and 4
            // devices and a member with 4 devices, index 2 is selected. setSelection fires
            // onItemSelected, which creates the adapter.
            if (templets.get(i).getElist().size() == xwhApplication.memberEquipmentDetailsList.getMes().size()) {
                binding.sp.setSelection(i);
            }
        }

        // The device list is hidden when there are no templates to choose from.
        binding.list.setVisibility(arrayAdapter.getCount() <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // The case values mirror the tags passed to PostJson in onCreate. A reply is parsed only
        // when arg1 is 1; otherwise the cache keeps its previous value.
        switch (msg.what) {
            case 0:
                if (msg.arg1 == 1) {
                    application.commandList = zaEquipmentCommandList.parse((JSONObject) msg.obj);
                }
                break;
            case 1:
                if (msg.arg1 == 1) {
                    application.triggers = zaEquipmentTriggerConditionList.parse((JSONObject) msg.obj);
                }
                break;
            case 2:
                if (msg.arg1 == 1) {
                    application.ontimetasks = zaEquipmentOnTimeTaskList.parse((JSONObject) msg.obj);
                    // Timed tasks and linkages are also persisted here, while commands and
                    // triggers stay in memory only.
                    application.saveOntimeTask();
                }
                break;
            case 3:
                if (msg.arg1 == 1) {
                    application.linkages = zaEquipmentLinkageList.parse((JSONObject) msg.obj);
                    application.saveLinkage();
                }
                break;
        }
    }

    /**
     * Static and holding only a WeakReference, so the running task does not keep the activity
     * strongly reachable.
     */
    private static class loadMB extends AsyncTask<String, String, Boolean> {
        WeakReference<Templet_Load> weakReference;
        ProgressDialog progressDialog;

        loadMB(Templet_Load templet_load) {
            weakReference = new WeakReference<>(templet_load);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Templet_Load tl = weakReference.get();
            // Runs on the UI thread before doInBackground, so the dialog is showing before any
            // deletion request is sent.
            progressDialog = new ProgressDialog(tl);
            progressDialog.setMessage("开始应用模板...");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Templet_Load tl = weakReference.get();
            publishProgress("清除联动...");
            // Every cached linkage is deleted by id, one request at a time on this worker thread.
            // The responses of these delete calls are ignored.
            for (zaEquipmentLinkage linkage : tl.application.linkages.getList()) {
                publishProgress("清除联动..." + linkage.getName());
                Map<String, Object> m = new HashMap<>();
                m.put("id", linkage.getId());
                xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/deleteLinkage.do", m, null);
            }
            publishProgress("清除定时...");
            for (zaEquipmentOnTimeTask task : tl.application.ontimetasks.getList()) {
                publishProgress("清除定时..." + task.getName());
                Map<String, Object> m = new HashMap<>();
                m.put("id", task.getId());
                xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/deleteOnTimeTask.do", m, null);
            }
            publishProgress("清除场景...");
            for (zaEquipmentScene scene : tl.application.scenes.getList()) {
                publishProgress("清除场景..." + scene.getName());
                Map<String, Object> m = new HashMap<>();
                m.put("id", scene.getId());
                xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/deletescene.do", m, null);
            }

            // The template is looked up by the name passed to execute, which is the spinner text
            // at the time of the click.
            Templet t = null;
            for (Templet templet : tl.templets) {
                if (templet.getName().equals(strings[0])) {
                    t = templet;
                    break;
                }
            }

            if (t != null) {
                publishProgress("添加场景...");
                for (zaEquipmentScene scene : t.getCjs()) {
                    publishProgress("添加场景..." + scene.getName());
                    Map<String, Object> m = new HashMap<>();
                    m.put("name", scene.getName());
                    m.put("ico", scene.getIco());

                    List<Long> cmdIds = new ArrayList<>();
                    for (zaEquipmentCommand command : scene.getEquipmentCommand()) {
                        // Map the template's device to the device chosen for it
                        long oldeid = command.getEquipmentDetailsId();
                        // Stays 0 when the command's device id is not in the template's device
                        // list.
                        long neweid = 0;
                        // Position i in the template device list is also the index into
                        // getItems_new, which holds an index into the member's device list.
                        // Example: the template device at position 1 has id 57 and
                        // getItems_new().get(1) is 3, so neweid becomes the id of the member's
                        // fourth device.
                        for (int i = 0; i < t.getElist().size(); i++) {
                            EquipmentList e = t.getElist().get(i);
                            if (e.getId() == oldeid) {
                                int new_index = tl.templetAdapter.getItems_new().get(i);
                                neweid = xwhApplication.memberEquipmentDetailsList.getMes().get(new_index).getEquipmentDetails().getId();
                                break;
                            }
                        }

                        System.out.println(neweid+" "+command.getCommandValue());
                        long cmdid = 0;
                        // A real command is chosen by the mapped device id plus an identical
                        // command value. If none matches, cmdid stays 0 and 0 is still added to
                        // the list.
                        for (zaEquipmentCommand newcmd : tl.application.commandList.getList()) {
                            System.out.println(newcmd.getEquipmentDetailsId()+" "+newcmd.getCommandValue());
                            if (newcmd.getEquipmentDetailsId() == neweid && newcmd.getCommandValue().equals(command.getCommandValue())) {
                                cmdid = newcmd.getCommandId();
                                break;
                            }
                        }
                        cmdIds.add(cmdid);
                    }

                    // Arrays.toString turns [12, 15] into "[12, 15]", and stripping the brackets
                    // sends "12, 15" as the id list.
                    m.put("equipmentCommandIds", Arrays.toString(cmdIds.toArray()).replace("[", "").replace("]", ""));
                    xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/createscene.do", m, null);
                }

                // The scenes are reloaded straight after creation so that the new server ids are
                // known when linkages and timed tasks refer to scenes by name.
                tl.application.scenes = zaEquipmentSceneList.parse(xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/listScene.do", null, null));
                tl.application.saveScenes();

                publishProgress("添加联动...");
                for (zaEquipmentLinkage linkage : t.getLds()) {
                    publishProgress("添加联动..." + linkage.getName());
                    long oldtid = linkage.getEquipmentTriggerConditionId();
                    long newtid = 0;
                    for (zaEquipmentTriggerCondition trigger : t.getTriggers()) {
                        if (trigger.getId() == oldtid) {
                            long oldeid = trigger.getEquipmentDetailsId();
                            // The trigger's template device is mapped the same way as scene
                            // commands, with getOldEindex supplying the position used to index
                            // getItems_new.
                            int new_index = tl.templetAdapter.getItems_new().get(tl.templetAdapter.getOldEindex(oldeid));
                            long neweid = xwhApplication.memberEquipmentDetailsList.getMes().get(new_index).getEquipmentDetails().getId();
                            for (zaEquipmentTriggerCondition newtrigger : tl.application.triggers.getList()) {
                                // The first real trigger on the mapped device with the same
                                // command value is used. If there is none, newtid stays 0 and the
                                // linkage is still created with it.
                                if (newtrigger.getEquipmentDetailsId() == neweid && newtrigger.getCommandValue().equals(trigger.getCommandValue())) {
                                    newtid = newtrigger.getId();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Scenes are matched to the newly created ones by name
                    List<Long> scids = new ArrayList<>();
                    // Each template scene id is turned into its template scene name, and then into
                    // the id of the first reloaded scene with that name. Ids with no match in
                    // either step are dropped from scids.
                    for (Long id : linkage.getEquipmentSceneIds()) {
                        for (zaEquipmentScene scene : t.getCjs()) {
                            if (scene.getId() == id) {
                                String name = scene.getName();
                                for (zaEquipmentScene newscene : tl.application.scenes.getList()) {
                                    if (newscene.getName().equals(name)) {
                                        scids.add(newscene.getId());
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }

                    Map<String, Object> m = new HashMap<>();
                    m.put("name", linkage.getName());
                    m.put("beginTime", linkage.getBeginTime());
                    m.put("endTime", linkage.getEndTime());
                    m.put("enableWeek", linkage.getEnableWeek());
                    m.put("enable", linkage.isEnable());
                    m.put("equipmentTriggerConditionId", newtid);
                    m.put("equipmentSceneIds", Arrays.toString(scids.toArray()).replace("[", "").replace("]", ""));
                    m.put("count", linkage.getCount());
                    // The run interval is always sent as 100, whatever the template holds.
                    m.put("runInterval", 100);
                    xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/createLinkage.do", m, null);
                }

                publishProgress("添加定时...");
                // Timed tasks resolve their scene ids with the same name lookup as linkages.
                for (zaEquipmentOnTimeTask task : t.getTasks()) {
                    publishProgress("添加定时..." + task.getName());
                    List<Long> scids = new ArrayList<>();
                    for (Long id : task.getEquipmentSceneIds()) {
                        for (zaEquipmentScene scene : t.getCjs()) {
                            if (scene.getId() == id) {
                                for (zaEquipmentScene newscene : tl.application.scenes.getList()) {
                                    if (newscene.getName().equals(scene.getName())) {
                                        scids.add(newscene.getId());
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }

                    Map<String, Object> m = new HashMap<>();
                    m.put("name", task.getName());
                    m.put("beginTime", task.getBeginTime());
                    m.put("endTime", task.getBeginTime());
                    m.put("enableWeek", task.getEnableWeek());
                    m.put("enable", task.isEnable());
                    m.put("equipmentSceneIds", Arrays.toString(scids.toArray()).replace("[", "").replace("]", ""));
                    m.put("runInterval", 100);
                    xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/createOnTimeTask.do", m, null);
                }

                // Blocks the worker thread for one second before the lists are read back from the
                // server.
                SystemClock.sleep(1000);

                // The caches are refreshed from the server rather than built from the requests
                // sent, so they carry the ids the server assigned.
                tl.application.linkages = zaEquipmentLinkageList.parse(xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/listLinkage.do", null, null));
                tl.application.saveLinkage();

                tl.application.linkageContentList = zaGatewayLinkageContentList.parse(xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/listGatewayByLinkageContent.do", null, null));
                // The storage key ends with the current user's id, so each user's linkage content
                // is stored separately.
                tl.application.saveObject(tl.application.linkageContentList, "zaGatewayLinkageContentList" + xwhApplication.getInstant().getConfig().user.getId());

                tl.application.ontimetasks = zaEquipmentOnTimeTaskList.parse(xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/listOnTimeTask.do", null, null));
                tl.application.saveOntimeTask();
            } else {
                // Reached when no template has the requested name. By then the deletions above
                // have already been sent.
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The dialog message changes only while the activity is still referenced.
            Templet_Load tl = weakReference.get();
            if (tl != null) {
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog is dismissed in every case, but the result alert is shown only if the
            // activity still exists.
            progressDialog.dismiss();
            Templet_Load tl = weakReference.get();
            if (tl != null) {
                xwhShowAlert.showMsg(tl, "应用模板", aBoolean ? "应用成功!" : "应用失败!", "确定", null);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The delete is confirmed by a dialog before anything is removed, and an empty spinner
        // makes the button do nothing.
        if (view == binding.btnDel) {
            if (binding.sp.getSelectedItem() == null) {
                return;
            }
            xwhShowAlert.showYesNo(this, "确定?", "确定要删除当前模板吗?", "确定", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String s = binding.sp.getSelectedItem().toString();
                    for (Templet t : templets) {
                        if (t.getName().equals(s)) {
                            // The break right after remove ends the for-each loop before its
                            // iterator can throw a ConcurrentModificationException.
                            templets.remove(t);
                            // The shortened list is persisted at once, and setMB then rebuilds the
                            // spinner and reruns the device-count preselection.
                            application.saveObjects("templets", templets);
                            templetAdapter = new A_Templte_Equipment(null);
                            templetAdapter.notifyDataSetChanged();
                            setMB();
                            break;
                        }
                    }
                }
            }, null);
        }
        // Applying needs a selected template and a confirmation, because it clears the existing
        // scenes and linkages.
        if (view == binding.btnSet) {
            if (binding.sp.getSelectedItem() == null) {
                return;
            }

            xwhShowAlert.showYesNo(this, "应用模板将会清空原有场景和联动数据!", "确定?", "确定", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Every template device must be assigned to one of the member's devices
                    for (Integer e_index : templetAdapter.getItems_new()) {
                        // -1 in getItems_new marks a template device that has no member device
                        // assigned. A single such entry stops the apply before any request is
                        // sent.
                        if (e_index == -1) {
                            xwhShowAlert.showMsg(Templet_Load.this, "错误!", "有设备未选择对应关系!", "确定", null);
                            return;
                        }
                    }
                    // The selected name reaches doInBackground as strings[0].
                    new loadMB(Templet_Load.this).execute(binding.sp.getSelectedItem().toString());
                }
            }, null);
        }
    }
}
