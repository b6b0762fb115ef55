/*
 * Shows a paged history list in an XListView backed by application.memberHistoryList, which lives
 * on the application and so outlasts this screen. onCreate wraps the stored list and requests the
 * newest page. Pull-to-refresh repeats that request with reply code 1, and load-more asks for
 * entries older than the smallest id held, with reply code 2. Replies come back through onMsg,
 * which first stops the list's refresh or load indicator and then, when arg1 is 1, replaces or
 * extends the shared list.
 */
package com.jalvezo.cloudplatform.ui;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.AlarmAdapter;
import com.jalvezo.cloudplatform.bean.MemberHistory;
import com.jalvezo.cloudplatform.bean.MemberHistoryList;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.widget.XListView;
import com.jalvezo.cloudplatform.xwhApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class xwhActivity2 extends xwhActivity implements XListView.IXListViewListener {

	@BindView(id = R.id.main_title)
	private TextView main_title;

	@BindView(id = R.id.msg_list)
	private XListView msg_list;
	AlarmAdapter alarmAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay2);
		AnnotateUtil.initBindView(this);
		// The adapter starts on whatever list the application already holds, so earlier data shows
		// before the first reply arrives.
		alarmAdapter = new AlarmAdapter(this, application.memberHistoryList,
				R.layout.listitem_list_alarminfo);
		msg_list.setAdapter(alarmAdapter);
		msg_list.setXListViewListener(this);
		getInfo(false);
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);
		switch (msg.what) {
		case 1:
			msg_list.stopRefresh();
			msg_list.setRefreshTime(getTime());
			// arg1 of 1 marks a successful reply; any other value only stops the indicator and
			// keeps the current list.
			if (msg.arg1 == 1) {
				// A refresh replaces the shared list outright, so pages added through load-more
				// are dropped.
				application.memberHistoryList = MemberHistoryList
						.parse((JSONObject) msg.obj);
				alarmAdapter = new AlarmAdapter(this,
						application.memberHistoryList,
						R.layout.listitem_list_alarminfo);
				msg_list.setAdapter(alarmAdapter);
				alarmAdapter.notifyDataSetChanged();
			}
			break;
		case 2:
			msg_list.stopLoadMore();
			msg_list.setRefreshTime(getTime());
			if (msg.arg1 == 1) {
				// The first visible row is recorded before the adapter is swapped so that
				// setSelection can restore the scroll position afterwards.
				int position = msg_list.getFirstVisiblePosition();
				MemberHistoryList more = MemberHistoryList
						.parse((JSONObject) msg.obj);
				for (MemberHistory h : more.getList()) {
					application.memberHistoryList.getList().add(h);
				}
				alarmAdapter = new AlarmAdapter(this,
						application.memberHistoryList,
						R.layout.listitem_list_alarminfo);
				msg_list.setAdapter(alarmAdapter);
				alarmAdapter.notifyDataSetChanged();
				msg_list.setSelection(position);
			}
			break;
		default:
			break;
		}
	}

	private void getInfo(boolean view) {
		Map<String, Object> map = new HashMap<String, Object>();
		// id 0 with count 10 asks nexthistory for ten entries, the page size load-more also uses.
		map.put("id", 0);
		map.put("count", 10);
		xwhApi.PostJson(
				"http://www.service.example/app/member/nexthistory.do",
				map, null, 1, handle);
	}

	private void getMore(boolean view) {
		// -1 means no entry has been seen yet. For ids 12, 9 and 15 the loop ends at 9, which is
		// sent as the id for prevhistory. With an empty list, -1 itself is sent.
		long minId = -1;
		for (MemberHistory h : application.memberHistoryList.getList()) {
			System.out.println("i=" + minId);
			if (minId == -1)
				minId = h.getId();
			minId = Math.min(minId, h.getId());
		}
		System.out.println("getMore = " + minId);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", minId);
		map.put("count", 10);
		xwhApi.PostJson(
				"http://www.service.example/app/member/prevhistory.do", map,
				null, 2, handle);
	}

	@Override
	public void onRefresh() {
		System.out.println("onRefresh");
		getInfo(true);
	}

	@Override
	public void onLoadMore() {
		System.out.println("onLoadMore");
		getMore(true);
	}

	private String getTime() {
		// Produces the label shown beside the list's refresh time, for example "03-14 09:05".
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
				.format(new Date());
	}
}
