/*
 * Shows one list holding the user's linkages followed by their timed tasks, and lets the user add,
 * edit or delete either kind. Both lists live on the shared application object and are first read
 * from a per-user cache, then refreshed from the server. Every server reply comes back through the
 * handle as a numeric code and is handled in onMsg. Code 10 is the linkage list, 11 the timer
 * list, 20 the gateway linkage content, and 1 and 2 are the delete results. Returning from any
 * edit screen reloads both lists.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.LinkageAdapter;
import com.jalvezo.cloudplatform.bean.zaEquipmentLinkageList;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTaskList;
import com.jalvezo.cloudplatform.bean.zaGatewayLinkageContentList;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LinkageActivity extends xwhActivity {
    /**
     * Row positions in this list are shared by two lists: linkages come first, then timers, and
     * the long-press handler relies on that order.
     */
    @BindView(id = R.id.lvList)
    private ListView eList;
    @BindView(id = R.id.linkage_sr)
    private SwipeRefreshLayout linkage_sr;
    @BindView(click = true, id = R.id.btnMenu)
    private Button btnMenu;
    /**
     * A new adapter is built after every list reply rather than updated, so it always wraps
     * whatever linkages and timers the application object holds at that moment.
     */
    LinkageAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkage);
        AnnotateUtil.initBindView(this);
        // Pulling to refresh reloads both lists. The spinner is turned off in onMsg by the first
        // reply of any kind, even while the other request is still pending.
        linkage_sr.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLinkage(true);
                getTimer(true);
            }
        });
        getLinkage(true);
        getTimer(true);

        eList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Option 0 edits the pressed row and option 1 deletes it; the row index i decides
                // whether a linkage or a timer is meant.
                final String[] slist=new String[]{"编辑联动","删除联动"};
                xwhShowAlert.showList(LinkageActivity.this, "联动快捷操作", slist, "取消", new xwhShowAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int which) {
                        // with no linkage list (none cached and its request failed) the rows are timers only
                        int linkageCount = application.linkages == null ? 0 : application.linkages.getList().size();
                        if(which==0) {
                            // Rows below linkageCount are linkages and the rest are timers. For
                            // example, with 3 linkages and 2 timers, row 4 maps to timer index 4 -
                            // 3 = 1.
                            if(i< linkageCount){
                                Intent intent = new Intent(LinkageActivity.this, AddLinkage_1.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("linkage", application.linkages.getList().get(i));
                                intent.putExtras(bundle);
                                // Request code 200 is for linkages and 300 for timers, but
                                // onActivityResult reloads both lists whatever code or result
                                // comes back.
                                startActivityForResult(intent, 200);
                            }else{
                                Intent intent = new Intent(LinkageActivity.this, AddOntimeTask.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ontimetasks", application.ontimetasks.getList().get(i - linkageCount));
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 300);
                            }
                        }
                        if(which==1){
                            Map<String, Object> map = new HashMap<String, Object>();
                            if(i< linkageCount){
                                map.put("id", application.linkages.getList().get(i).getId());
                                // The linkage delete reply comes back as code 1 and the timer
                                // delete as code 2, so onMsg reloads only the list that changed,
                                // and only when arg1 is 1.
                                xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/deleteLinkage.do", map, null, 1, handle);
                            }else{
                                map.put("id", application.ontimetasks.getList().get(i-linkageCount).getId());
                                xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/deleteOnTimeTask.do", map, null, 2, handle);
                            }
                        }
                    }
                },null);
                return true;
            }
        });
    }

    private void getLinkage(boolean force){
        // The cached linkage list is stored under "linkages" plus the user id, so each account
        // keeps its own copy. The cached value replaces the in-memory list every time, even before
        // a forced request.
        application.linkages=(zaEquipmentLinkageList)application.readObject("linkages"+String.valueOf(xwhApplication.getInstant().getConfig().user.getId()));
        if(force||application.linkages==null) {
            // Reply code 10 makes onMsg parse the answer, save it and rebuild the adapter.
            xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/listLinkage.do", null, null, 10, handle);
        }else{
            // Without a request, code 10 is still posted to the handle, so onMsg rebuilds the list
            // from the cached linkages alone.
            xwhHandle.sendEmpty(10,handle);
        }
        // The gateway content list is only checked in memory and not reloaded from the cache here;
        // reply code 20 stores and saves it.
        if(force||application.linkageContentList==null) {
            xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/listGatewayByLinkageContent.do", null, null, 20, handle);
        }

    }

    private void getTimer(boolean force){
        // Same pattern as getLinkage, but for timers: the cache key is "ontimetasks" plus the user
        // id, and the reply code is 11.
        application.ontimetasks=(zaEquipmentOnTimeTaskList)application.readObject("ontimetasks"+String.valueOf(xwhApplication.getInstant().getConfig().user.getId()));
        if(force||application.ontimetasks==null) {
            xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/listOnTimeTask.do", null, null, 11, handle);
        }else{
            xwhHandle.sendEmpty(11,handle);
        }
    }

    @Override
    public void onMsg(Message msg) {
        // Every reply stops the refresh spinner, including replies to delete and content requests.
        linkage_sr.setRefreshing(false);
        switch (msg.what) {
            case 1:
                if (msg.arg1 == 1) {
                    getLinkage(true);
                }
                break;
            case 2:
                if (msg.arg1 == 1) {
                    getTimer(true);
                }
                break;
            case 10:
                // The adapter is rebuilt even when the request failed, so the list then shows
                // whatever linkages were already held, such as the cached ones.
                if (msg.arg1 == 1 && msg.obj != null) {
                    application.linkages = zaEquipmentLinkageList.parse((JSONObject) msg.obj);
                    application.saveLinkage();
                }
                adapter = new LinkageAdapter(this, application.linkages, application.ontimetasks,
                        R.layout.listitem_list_linkage);
                eList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                break;
            case 11:
                // Unlike code 10, a timer reply that did not succeed leaves the current adapter in
                // place.
                if (msg.arg1 == 1) {
                    if (msg.obj != null) {
                        application.ontimetasks = zaEquipmentOnTimeTaskList.parse((JSONObject) msg.obj);
                        application.saveOntimeTask();
                    }
                    adapter = new LinkageAdapter(this, application.linkages, application.ontimetasks,
                            R.layout.listitem_list_linkage);
                    eList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 20:
                if (msg.arg1 == 1 && msg.obj != null) {
                    application.linkageContentList = zaGatewayLinkageContentList.parse((JSONObject) msg.obj);
                    // The content list is saved under its own per-user key, next to the linkage
                    // and timer caches.
                    application.saveObject(application.linkageContentList, "zaGatewayLinkageContentList"+String.valueOf(xwhApplication.getInstant().getConfig().user.getId()));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnMenu) {
            // Option 0 opens the linkage editor with no extras and option 1 the timer editor. The
            // request codes match the ones used for editing.
            xwhShowAlert.showList(this, "联动操作", new String[]{"添加联动", "添加定时任务"}, "取消", new xwhShowAlert.OnAlertSelectId() {
                @Override
                public void onClick(int which) {
                    if (which == 0) {
                        Intent intent = new Intent(LinkageActivity.this, AddLinkage_1.class);
                        startActivityForResult(intent, 200);
                    }
                    if (which == 1) {
                        Intent intent = new Intent(LinkageActivity.this, AddOntimeTask.class);
                        startActivityForResult(intent, 300);
                    }
                }
            }, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both lists are forced to reload after any returning screen, even when it was cancelled,
        // so additions, edits and deletions all show up.
        getLinkage(true);
        getTimer(true);

    }
}
