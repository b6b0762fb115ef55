/*
 * Shows the user's devices filtered by the chosen group, next to a group list, and keeps both
 * current from three network requests. onCreate wires the list clicks, pull-to-refresh, the add
 * button and a receiver for "UPDATE_ME" and "UPDATE_SCENE", then shows the cached device list at
 * once. onStart, a refresh gesture and the receiver each start the group, device and scene
 * fetches. Each fetch raises its own busy flag and tags its request with code 1, 2 or 3. onMsg
 * parses the reply into shared application state, merges old connection data into new devices, and
 * stops the spinner once all three flags are clear.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.GroupListAdapter;
import com.jalvezo.cloudplatform.adapter.MemberEquipmentDetailsListAdapter;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.GroupList;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetailsList;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.bean.zaEquipmentSceneList;
import com.jalvezo.cloudplatform.databinding.AEquipmentBinding;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class A_Equipment extends xwhActivity {
    //界面效果和业务分离，根据a_equipment布局自动生成的绑定类。
    AEquipmentBinding binding;
    //计时器
    private Timer timer;
    /**
     * Busy flags, true from the moment a request is sent until its reply reaches onMsg; together
     * they decide whether the refresh spinner keeps running.
     */
    private boolean isGetGroups;
    private boolean isGetEquipments;
    private boolean isGetScenes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化所有控件
        binding = DataBindingUtil.setContentView(this, R.layout.a_equipment);
        //清理缓存等操作后刷新
        IntentFilter filter = new IntentFilter("UPDATE_ME");
        filter.addAction("UPDATE_SCENE");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity instance.
        registerReceiver(updateReceiver, filter);
        //分组
        groupAdapter = new GroupListAdapter(this, R.layout.listitem_list_group);
        binding.hList.setAdapter(groupAdapter);
        binding.hList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id becomes the stored group filter and is saved before the list is
                // rebuilt, so the choice survives a restart.
                application.getConfig().groupID = id;
                application.saveConfig();
                showEquipments();
            }
        });
        //设备，点击打开设备的面板(型号的equipmentAdapter，摄像机、门铃的在vstc2.utils)
        binding.listMe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MemberEquipmentDetails med = (MemberEquipmentDetails) parent.getItemAtPosition(position);
                Equipment e = med.getEquipmentDetails().getEquipment();
                // Devices without equipment data or without an adapter class name cannot be
                // opened, so the click is ignored.
                if (e == null || TextUtils.isEmpty(e.getEquipmentAdapter())) return;
                Intent intent = new Intent();
                // The target activity class is the adapter name behind one of two package
                // prefixes, chosen by ED_isSXJ; e.g. an adapter "X" gives either "vstc2.utils.X"
                // or "com.jalvezo.cloudplatform.ui.X".
                intent.setClassName(A_Equipment.this, (xwhApplication.ED_isSXJ(e) ? "vstc2.utils." : "com.jalvezo.cloudplatform.ui.") + e.getEquipmentAdapter());
                intent.putExtra("id", med.getId());
                intent.putExtra("ssid", e.getSsid());
                if (xwhApplication.ED_isSXJ(e)) {
                    //摄像机、门铃: P2P的UID、登录名、密码和显示的名称
                    String config = med.getEquipmentDetails().getConfigJson();
                    // For this device kind the serial number is passed as "UID", and login name
                    // and password are read from the device's config JSON.
                    intent.putExtra("UID", med.getEquipmentDetails().getSn());
                    intent.putExtra("Name", EquipmentConfigJson.getConfig(config, "loginname").getValue());
                    intent.putExtra("Pass", EquipmentConfigJson.getConfig(config, "loginpwd").getValue());
                    intent.putExtra("NNN", med.getName());
                }
                startActivity(intent);
            }
        });
        binding.srl0.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroups();
                getEquipments();
                getScenes();
            }
        });
        //添加设备
        binding.mainAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(A_Equipment.this, AddDevice.class));
            }
        });
        // Displays the cached device list right away; the network fetches started in onStart
        // replace it when their replies arrive.
        showEquipments();

    }

    @Override
    protected void onStart() {
        super.onStart();
        //访问网络
        getGroups();
        getEquipments();
        getScenes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateReceiver);
    }

    private GroupListAdapter groupAdapter;

    //显示当前分组的设备
    private void showEquipments() {
        // A group id of 0 means no filter: every device is shown. Otherwise only devices whose
        // group is non-null and has that id are kept; e.g. with groupID 3, devices in groups 3, 5
        // and none yield only the first.
        long groupID = application.getConfig().groupID;
        List<MemberEquipmentDetails> list = new ArrayList<>();
        for (MemberEquipmentDetails med : xwhApplication.memberEquipmentDetailsList.getMes()) {
            if (groupID == 0 || (med.getGroup() != null && med.getGroup().getId() == groupID)) list.add(med);
        }
        // A new adapter is built on every call rather than updating the old one, so the visible
        // list always matches the current filter and data.
        binding.listMe.setAdapter(new MemberEquipmentDetailsListAdapter(this, list, R.layout.listitem_member_equipmentdetails, groupID));
        groupAdapter.notifyDataSetChanged();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getGroups();
            getEquipments();
            getScenes();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

    }

    //获取群组
    private void getGroups() {
        // The flag is raised before the request so that onMsg cannot see all three flags clear
        // while this reply is still pending.
        isGetGroups = true;
        //一开始打开的时候会自动刷新。
        binding.srl0.setRefreshing(true);
        //请求网址
        String url = StringUtils.makeURL("http://www.device-cloud.example/app/group/list.do", new HashMap<String, Object>() {
            {
                put("factoryID", 0);
            }
        });
        //请数据
        xwhApi.GetJson(url, 1, handle);
    }

    //获取设备列表
    private void getEquipments() {
        isGetEquipments = true;
        binding.srl0.setRefreshing(true);
        //根据所加入的群组id号
        String url = StringUtils.makeURL("http://www.device-cloud.example/app/me/list.do", new HashMap<String, Object>() {
            {
                put("groupID", 0);
            }
        });
        // Code 2 routes the reply to the device-merge branch in onMsg.
        xwhApi.GetJson(url, 2, handle);
    }

    //获取场景列表
    private void getScenes() {
        isGetScenes = true;
        binding.srl0.setRefreshing(true);
        // Code 3 routes the reply to the scene branch in onMsg.
        xwhApi.PostJson("https://www.device-cloud.example/app/linkageoperate/listScene.do", null, null, 3, handle);
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        JSONObject jo = null;
        //防止报错
        try {
            // If obj is not a JSONObject the cast throws, the exception is swallowed and jo stays
            // null, so the message falls through to the else branch.
            jo = (JSONObject) msg.obj;
        } catch (Exception e) {
        }
        //已经成功请求到数据
        if (jo != null) {
            //Json内容不为空，返回值不同，内容不一样
            switch (msg.what) {
                case 1:
                    //arg1是请求到数据的改变参数
                    isGetGroups = false;
                    if (msg.arg1 == 1) {
                        application.groupList = GroupList.parse(jo);
                        application.saveGroupList();
                        showEquipments();
                    }
                    break;
                case 2:
                    isGetEquipments = false;
                    if (msg.arg1 == 1) {
                        //每执行一次都将更新以前的数据，与新数据结合比较一下。
                        MemberEquipmentDetailsList oldMES = new MemberEquipmentDetailsList();
                        // The old entries are copied into a separate list before the shared list
                        // is cleared and replaced; without the copy the merge below would have
                        // nothing to compare against.
                        oldMES.getMes().addAll(xwhApplication.memberEquipmentDetailsList.getMes());
                        xwhApplication.memberEquipmentDetailsList.getMes().clear();
                        xwhApplication.memberEquipmentDetailsList = MemberEquipmentDetailsList.parse(jo);
                        //新数据与历史数据的比较
                        for (int k = 0; k < xwhApplication.memberEquipmentDetailsList.getMes().size(); k++) {
                            //历史数据
                            for (MemberEquipmentDetails mes : oldMES.getMes()) {
                                //最新获取的数据
                                EquipmentDetails ed0 = xwhApplication.memberEquipmentDetailsList.getMes().get(k).getEquipmentDetails();
                                // New and old entries are paired by equipment-details id.
                                // Connection state (IPs, port, index, link flag, heartbeat and
                                // server dates) is not in the new reply, so it is carried over
                                // from the old entry.
                                if (ed0.getId() == mes.getEquipmentDetails().getId()) {
                                    EquipmentDetails ed1 = mes.getEquipmentDetails();
                                    //将历史数据中的连接信息填入ed0中存起来。
                                    ed0.setIp(ed1.getIp());
                                    ed0.setRemoteIP(ed1.getRemoteIP());
                                    ed0.setRemotePort(ed1.getRemotePort());
                                    ed0.setIndex(ed1.getIndex());
                                    ed0.setIsLinked(ed1.isLinked());
                                    ed0.setLastHBDate(ed1.getLastHBDate());
                                    ed0.setServerDate(ed1.getServerDate());
                                    //将已匹配的历史数据从列表中删除。
                                    oldMES.getMes().remove(mes);
                                    break;
                                }
                            }
                        }
                        application.saveMemberEquipmentDetailsList();
                        showEquipments();
                    }
                    break;
                case 3:
                    isGetScenes = false;
                    if (msg.arg1 == 1) {
                        application.scenes = zaEquipmentSceneList.parse(jo);
                        application.saveScenes();
                    }
                    break;
                default:
                    break;
            }
            //三个请求都不在进行时，延时发送消息0
            if (timer == null && !isGetGroups && !isGetEquipments && !isGetScenes) {
                // Since timer stays non-null after this point, the delayed message is scheduled at
                // most once per activity instance, on the first moment all three requests have
                // finished.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // An empty message has no JSONObject, so it arrives in the else branch
                        // below with what equal to 0.
                        handle.sendEmptyMessage(0);
                    }
                }, 500);
            }
            // The spinner keeps running while any of the three requests is still pending.
            binding.srl0.setRefreshing(isGetGroups || isGetEquipments || isGetScenes);
        } else {
            if (msg.what == 0) {
                System.out.println("0");
                // Reached only for the delayed what-0 message; the text "0" is printed and passed
                // to application.speak.
                application.speak("0");
            }
        }
    }
}
