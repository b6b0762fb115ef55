/*
 * Shows a device's numbered music entries and lets the user load more or delete one, using
 * encrypted UDP commands. onCreate resolves the device ed and the optional gateway ed_p from
 * intent ids, and reads the entry count myMAX. onStart requests entries in batches, and each reply
 * (message 2) is decrypted into "index&name". The entry is merged into list by index, copied in
 * index order into list_sort and shown. A delete request arriving as message 4 sends a command
 * whose reply arrives as message 3, and only then is the entry removed locally and the rest
 * renumbered.
 */
package com.jalvezo.cloudplatform.ui;

import com.jalvezo.cloudplatform.xwhApplication;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.MusicAdapter;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.ArrayList;
import java.util.List;

public class Activity_MusicList extends xwhActivity
{

    @BindView(id = R.id.lll)
    private ListView lll;
    @BindView(click = true, id = R.id.addList)
    private Button addList;

    private MusicAdapter adapter;

    private List<String> list = new ArrayList<String>();
    private List<String> list_sort = new ArrayList<String>();

    private MemberEquipmentDetails ed_p;
    private EquipmentDetails ed;
    /**
     * Kept from the delete request (message 4) until its reply (message 3), because the reply
     * handler deletes this index.
     */
    private String del_index;
    /**
     * GetMAX is how many entries one batch requests. myMAX is the number of entries the device
     * holds: it starts from the "num" extra and is reset after a delete.
     */
    private int GetMAX = 10;
    private int myMAX = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_music);
        AnnotateUtil.initBindView(this);

        Intent intent = getIntent();
        // Missing extras default to 0.
        long edId = intent.getLongExtra("ed", 0);
        long gatewayId = intent.getLongExtra("ed_p", 0);

        ed = application.getMemberEquipment(edId).getEquipmentDetails();
        ed_p = application.getMemberEquipment(gatewayId);

        myMAX = intent.getIntExtra("num", 0);

        lll.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // When scrolling stops, this only logs whether the list sits fully at its top or
                // bottom.
                switch (scrollState)
                {
                    case SCROLL_STATE_IDLE:
                        boolean topOfList = false; //判断是否在顶部的初始值
                        boolean endOfList = false; //判断是否在底部的初始值
                        //判断FirstVisibleItem处于第一位，并且top=0
                        if (lll.getFirstVisiblePosition() == 0)
                        {
                            View firstVisibleItemView = lll.getChildAt(0);
                            if (firstVisibleItemView.getTop() == 0)
                            {
                                topOfList = true;
                            }
                        }

                        //判断lastVisibleItem为最后一项，并且数值相符，表记endOfList
                        if (lll.getLastVisiblePosition() == (
                                lll.getCount() - 1))
                        {
                            View lastVisibleItemView = lll.getChildAt(
                                    lll.getLastVisiblePosition() - lll.getFirstVisiblePosition());
                            if (lll.getHeight() >= lastVisibleItemView.getBottom())
                            {
                                endOfList = true;
                            }
                        }

                        //判断表记是否成立
                        if (topOfList)
                        {
                            System.out.println("Top");
                        }
                        if (endOfList)
                        {
                            System.out.println("Bottom");
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount)
            {

            }
        });
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        if (v == addList)
        {
            getList(getMax());
        }
    }

    @Override
    public void onMsg(Message msg)
    {
        super.onMsg(msg);
        switch (msg.what)
        {
            case 2://获取音乐列表返回
                if (msg.arg1 == 1)
                {
                    String s = xwhCommon.resolveAes256Command1((String) msg.obj, ed.getIndex(), ed.getRandom());
                    System.out.println(s);
                    // Only replies that split into exactly two parts, index and name, are used.
                    if (s.split("&").length == 2)
                    {
                        boolean flag = false;
                        // An entry with the same index is replaced, so fetching again does not
                        // duplicate it. For example, "3&b" overwrites "3&a".
                        for(int i = 0; i < list.size(); i++)
                        {
                            if(list.get(i).split("&")[0].equals(s.split("&")[0]))
                            {
                                list.set(i, s);
                                flag = true;
                            }
                        }
                        if(!flag)
                        {
                            list.add(s);
                        }

                        mySort();
                        adapter = new MusicAdapter(this, list_sort, handle);
                        lll.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        // The add button is hidden once every one of the myMAX entries is shown.
                        addList.setVisibility(list_sort.size() == myMAX ? View.GONE : View.VISIBLE);
                        setListViewHeight(lll);
                    }
                }
                break;
            case 5:
                String res = (String) msg.obj;
                System.out.println("60111&" + res);
                // Sent through sendML, so its reply is handled as message 2 like a list entry.
                sendML(xwhCommon.makeAes256Command("60", "1", "11&" + res, true, ed.getIndex(),
                        ed.getRandom()));
                break;
            case 3://删除音乐返回
                if (msg.arg1 == 1)
                {
                    String s = xwhCommon.resolveAes256Command1((String) msg.obj, ed.getIndex(), ed.getRandom());
                    System.out.println(s);

                    // The local list changes only after the device replies. The decrypted reply
                    // text is printed but not checked.
                    delList(del_index);
                }
                break;
            case 4://删除音乐
                del_index = (String) msg.obj;
                System.out.println("60114&" + del_index);
                sendML4(xwhCommon.makeAes256Command("60", "1", "14&" + del_index, true, ed.getIndex(),
                        ed.getRandom()));
                break;
        }
    }

    /**
     * Removes every entry with index s from both lists, walking backwards so removals do not skip
     * items. It then renumbers list_sort from 1 and keeps the names: deleting 2 from "1&a", "2&b",
     * "3&c" leaves "1&a", "2&c". list keeps its old indexes.
     */
    private void delList(String s)
    {
        for(int i = list.size() - 1; i >= 0; i--)
        {
            String[] a = list.get(i).split("&");
            if(a[0].equals(s))
            {
                list.remove(i);
            }
        }

        for(int i = list_sort.size() - 1; i >= 0; i--)
        {
            String[] a = list_sort.get(i).split("&");
            if(a[0].equals(s))
            {
                list_sort.remove(i);
            }
        }

        for(int i = 0; i < list_sort.size(); i++)
        {
            String[] a = list_sort.get(i).split("&");
            String s2 = String.valueOf(i + 1) + "&" + a[1];
            list_sort.set(i, s2);
        }

        // The device count now equals the remaining entries, which caps later mySort and getList
        // calls.
        myMAX = list_sort.size();

        adapter = new MusicAdapter(this, list_sort, handle);
        lll.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sums the measured height of each row's llll layout, plus one divider between each pair of
     * rows, and sets this as the list's fixed height. For example, 3 rows of 100 px with 2 px
     * dividers give 304.
     */
    private void setListViewHeight(ListView listView)
    {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++)
        {// listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem != null)
            {// 计算子项View 的宽高
                LinearLayout llll = (LinearLayout) listItem.findViewById(R.id.llll);
                llll.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += llll.getMeasuredHeight();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter
                .getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * For each index from 1 to myMAX, copies the first entry in list with that index into
     * list_sort. Missing indexes are skipped, and indexes above myMAX are dropped.
     */
    private void mySort()
    {
        list_sort.clear();
        for(int i = 1; i <= myMAX; i++)
        {
            for (String string: list)
            {
                if(Integer.valueOf(string.split("&")[0]) == i)
                {
                    list_sort.add(string);
                    break;
                }
            }
        }
    }

    /**
     * Returns the lowest index from 1 to myMAX that list_sort lacks, or 0 when none is missing. If
     * entries 1–10 of 25 are shown it returns 11, and the add button then requests 11–20.
     */
    private int getMax()
    {
        for(int i = 1; i <= myMAX; i++)
        {
            boolean found = false;
            for (String string: list_sort)
            {
                if(Integer.valueOf(string.split("&")[0]) == i)
                {
                    found = true;
                    break;
                }
            }
            if(!found)
            {
                return i;
            }
        }

        return 0;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs each time the screen starts, so the list is fetched again from the first entry.
        getList(1);
    }

    private void getList(int from)
    {
        // A load from the start clears merged entries. Later batches keep the earlier ones.
        if(from <= 1)
        {
            list.clear();
        }

        // Sends one request per index from `from` to from + GetMAX - 1, stopping at myMAX. With
        // from = 11 and myMAX = 15 it requests 11 to 15.
        for (int i = from; i < GetMAX + from; i++)
        {
            if(i <= myMAX)
            {
                System.out.println("6002&" + String.valueOf(i));
                sendML(xwhCommon.makeAes256Command("60", "0", "2&" + String.valueOf(i), true, ed.getIndex(),
                        ed.getRandom()));
            }
        }
    }

    /**
     * Picks the route from isLinked. When it is 1 and a gateway is known, the command goes to the
     * gateway on port 8888 with the device's local IP. When it is 2, or 1 with no gateway, it goes
     * through the cloud host with the device's remote IP. Any other value sends nothing. The 2
     * passed here matches the message code onMsg handles for list replies.
     */
    private void sendML(String s)
    {
        if (ed.isLinked() == 1 && ed_p != null)//局域网连接，只需UDP对照关系转发
        {
            xwhApi.UDPSend(ed_p.getEquipmentDetails().getIp(), 8888, "forward&" + ed.getIp()
                    + "&" + ed.getRemotePort() + "&" + s, 2, handle);
        }
        if (ed.isLinked() == 2 || ed.isLinked() == 1 && ed_p == null)//广域网连接，经过转发(或局域网内没有网关)
        {
            xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + ed.getRemoteIP() + "&" +
                    ed.getRemotePort() + "&" + s, 2, handle);
        }
    }

    /**
     * Same routes as sendML, but it passes 3, the code onMsg handles for delete replies.
     */
    private void sendML4(String s)
    {
        if (ed.isLinked() == 1 && ed_p != null)//局域网连接，只需UDP对照关系转发
        {
            xwhApi.UDPSend(ed_p.getEquipmentDetails().getIp(), 8888, "forward&" + ed.getIp()
                    + "&" + ed.getRemotePort() + "&" + s, 3, handle);
        }
        if (ed.isLinked() == 2 || ed.isLinked() == 1 && ed_p == null)//广域网连接，经过转发(或局域网内没有网关)
        {
            xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + ed.getRemoteIP() + "&" +
                    ed.getRemotePort() + "&" + s, 3, handle);
        }
    }
}
