/*
 * Lets the user manage device groups: it loads the group list into shared application state, and
 * through dialogs renames, deletes and adds groups and moves devices into or out of a group. Every
 * request goes through xwhApi with a numeric code and this activity's handle, and the reply comes
 * back in onMsg, which switches on that code. Successful rename, delete and add replies trigger a
 * fresh group list fetch. A successful group change triggers a device list fetch, whose result is
 * merged with the previous list so that locally held connection fields survive the refresh.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.GroupAdapter;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.Group;
import com.jalvezo.cloudplatform.bean.GroupList;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetailsList;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 备注：分组管理
 */
public class GroupActivity extends xwhActivity {
    /**
     * Notified after case 1 in onMsg replaces the application's group list, so the list view
     * redraws from the new data.
     */
    private GroupAdapter adapter;
    /**
     * BindView fields stay null until AnnotateUtil.initBindView runs in onCreate.
     */
    @BindView(id = R.id.lvList)
    private ListView eList;
    /**
     * With click = true, taps on this button reach onClick below, which opens the add-group
     * dialog.
     */
    @BindView(id = R.id.btnMenu, click = true)
    private Button btnMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        // Binding must come after the layout is set and before eList is used below; otherwise
        // setAdapter would be called on a null field.
        AnnotateUtil.initBindView(this);
        adapter = new GroupAdapter(this, R.layout.listitem_list_group);
        eList.setAdapter(adapter);
        eList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, final long id) {
                // The option index passed to the callback follows this array: 0 renames, 1 selects
                // devices, 2 deletes.
                String[] ss = {"重命名", "设备选择", "删除分组"};
                xwhShowAlert.showList(GroupActivity.this, "分组快捷操作", ss, "取消", new xwhShowAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int which) {
                        if (which == 0) {
                            // The row id given by the list is handed on as the group ID for all
                            // three actions.
                            reName(id);
                        }
                        if (which == 1) {
                            selectDevice(id);
                        }
                        if (which == 2) {
                            delGroup(id);
                        }
                    }
                }, null);
                // Returning true consumes the long press so no ordinary item click follows it.
                return true;
            }
        });
        // The list shows whatever the application already holds until this first reply arrives.
        getGroup();
    }

    private void getGroup() {
        xwhApi.GetJson(StringUtils.makeURL("http://www.cloudplatform.example/app/group/list.do", new HashMap<String, Object>() {
            {
                put("factoryID", 0);
            }
        }), 1, handle);
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // For code 21 msg.obj is never cast, so json stays null; every other code expects a
        // JSONObject or null in obj.
        JSONObject json = msg.what == 21 ? null : (JSONObject) msg.obj;
        // Each case below acts only when arg1 is 1; any other value leaves state unchanged.
        int result = msg.arg1;
        switch (msg.what) {
            case 1://获取分组列表
                if (result == 1) {
                    if (json != null) {
                        application.groupList = GroupList.parse(json);
                        // Saved right after parsing so the stored copy matches what the adapter is
                        // about to show.
                        application.saveGroupList();
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Rename, delete and add fall through to one branch: each success just reloads the
            // whole group list.
            case 2://重命名分组
            case 3://删除分组
            case 4://添加分组
                if (result == 1) {
                    getGroup();
                }
                break;
            // One reply arrives per changed device, so moving three devices leads to three device
            // list reloads.
            case 13://设置分组
                if (result == 1) {
                    xwhApi.GetJson(StringUtils.makeURL("http://www.cloudplatform.example/app/me/list.do", new HashMap<String, Object>() {
                        {
                            put("groupID", 0);
                        }
                    }), 12, handle);
                }
                break;
            case 12://设备列表
                if (result == 1) {
                    if (json != null) {
                        // The entries are copied out before the shared list is cleared, otherwise
                        // the local fields below would be lost.
                        MemberEquipmentDetailsList old = new MemberEquipmentDetailsList();
                        old.getMes().addAll(xwhApplication.memberEquipmentDetailsList.getMes());
                        xwhApplication.memberEquipmentDetailsList.getMes().clear();
                        xwhApplication.memberEquipmentDetailsList = MemberEquipmentDetailsList.parse(json);
                        // For each new entry, scan the old entries for the same equipment id and
                        // copy over IP, remote address, index, link state and heartbeat and server
                        // dates. For example, old ids [5, 7] and new ids [7, 9]: new 7 takes old
                        // 7's fields and old 7 is removed; new 9 finds no match and keeps its
                        // parsed values.
                        for (int i = 0; i < xwhApplication.memberEquipmentDetailsList.getMes().size(); i++) {
                            for (MemberEquipmentDetails item_old : old.getMes()) {
                                EquipmentDetails ed_new = xwhApplication.memberEquipmentDetailsList.getMes().get(i).getEquipmentDetails();
                                if (ed_new.getId() != item_old.getEquipmentDetails().getId()) continue;
                                EquipmentDetails ed_old = item_old.getEquipmentDetails();
                                ed_new.setIp(ed_old.getIp());
                                ed_new.setRemoteIP(ed_old.getRemoteIP());
                                ed_new.setRemotePort(ed_old.getRemotePort());
                                ed_new.setIndex(ed_old.getIndex());
                                ed_new.setIsLinked(ed_old.isLinked());
                                ed_new.setLastHBDate(ed_old.getLastHBDate());
                                ed_new.setServerDate(ed_old.getServerDate());
                                // Removing a matched entry shortens later scans; the break right
                                // after is needed because continuing the for-each over a modified
                                // list would throw ConcurrentModificationException.
                                old.getMes().remove(item_old);
                                break;
                            }
                        }
                        // Saved whether or not any entries matched.
                        application.saveMemberEquipmentDetailsList();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only btnMenu is handled here; other views are left to the superclass.
        if (v == btnMenu) {
            addGroup();
        }
    }

    /**
     * Posts the group id and the typed name with code 2; the list refreshes only after a reply
     * with arg1 of 1.
     */
    private void reName(final long groupID) {
        final EditText tv_name = new EditText(this);

        new AlertDialog.Builder(this)
                .setTitle("修改分组名称")
                .setMessage("请输入分组名称")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(tv_name)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = tv_name.getText().toString();
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", groupID);
                        map.put("name", name);
                        xwhApi.PostJson("http://www.cloudplatform.example/app/group/edit.do", map, null, 2, handle);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Posts right away on the menu pick, with no confirmation step; code 3 reloads groups on
     * success.
     */
    private void delGroup(final long groupID) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", groupID);
        xwhApi.PostJson("http://www.cloudplatform.example/app/group/delete.do", map, null, 3, handle);
    }

    private void addGroup() {
        final EditText tv_name = new EditText(this);

        new AlertDialog.Builder(this)
                .setTitle("增加分组")
                .setMessage("请输入分组名称")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(tv_name)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = tv_name.getText().toString();
                        // An empty name closes the dialog without sending anything.
                        if (TextUtils.isEmpty(name))
                            return;
                        Map<String, Object> map = new HashMap<>();
                        map.put("groupName", name);
                        xwhApi.PostJson("http://www.cloudplatform.example/app/group/add.do", map, null, 4, handle);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Shows every device as a checkbox, pre-checked when the device is already in this group, and
     * on confirm posts only the devices whose check state changed.
     */
    private void selectDevice(final long groupID) {
        Group target = null;
        for (Group item : application.getGroupList().getGroupList()) {
            if (item.getId() == groupID) {
                target = item;
                break;
            }
        }
        // Returns silently when the id matches no group in the application's group list.
        if (target == null)
            return;
        String[] ss = new String[xwhApplication.memberEquipmentDetailsList.getMes().size()];
        final boolean[] bb = new boolean[xwhApplication.memberEquipmentDetailsList.getMes().size()];
        // bb is edited by the dialog while bb_old keeps the starting state, so the two can be
        // compared on confirm.
        final boolean[] bb_old = new boolean[xwhApplication.memberEquipmentDetailsList.getMes().size()];
        for (int i = 0; i < xwhApplication.memberEquipmentDetailsList.getMes().size(); i++) {
            MemberEquipmentDetails med = xwhApplication.memberEquipmentDetailsList.getMes().get(i);
            ss[i] = med.getName();
            bb[i] = med.getGroup() != null && med.getGroup().getId() == groupID;
            bb_old[i] = med.getGroup() != null && med.getGroup().getId() == groupID;
        }
        AlertDialog.Builder multiChoiceDialog =
                new AlertDialog.Builder(this);
        multiChoiceDialog.setTitle("请选择分组(" + target.getName() + ")下的设备");
        multiChoiceDialog.setMultiChoiceItems(ss, bb,
                new DialogInterface.OnMultiChoiceClickListener() {
            @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        bb[which] = isChecked;
                    }
                });
        multiChoiceDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < xwhApplication.memberEquipmentDetailsList.getMes().size(); i++) {
                            if (bb[i] != bb_old[i]) {
                                MemberEquipmentDetails med = xwhApplication.memberEquipmentDetailsList.getMes().get(i);
                                Map<String, Object> map = new HashMap<>();
                                map.put("id", med.getId());
                                // A checked device is sent this group's id; an unchecked one is
                                // sent -1. For example, if device 0 starts checked and is
                                // unchecked while device 2 is newly checked, two posts go out:
                                // device 0 with -1 and device 2 with groupID.
                                map.put("groupID", bb[i] ? groupID : -1L);
                                xwhApi.PostJson("http://www.cloudplatform.example/app/me/change_group.do", map, null, 13, handle);
                            }
                        }
                    }
                });
        // Cancel only closes the dialog; the bb changes are discarded with it, since both arrays
        // are rebuilt on each call.
        multiChoiceDialog.setNeutralButton("取消",
                null);
        multiChoiceDialog.show();
    }
}
