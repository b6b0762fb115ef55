/*
 * Wraps a ListView with a text header that turns a downward drag from the top into a refresh
 * request, and a clickable text footer that asks for more items. Touch handling decides when the
 * drag has gone far enough. startRefresh and startLoadMore set a busy flag, change the text and
 * call the listener. The owner must later call stopRefresh or stopLoadMore, because while a flag
 * is set every further start is ignored.
 */
package com.jalvezo.cloudplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、点击底部加载更多的ListView
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Raw vertical travel in pixels past which a release starts a refresh; a drag from 300 to 450
	 * travels 150 and triggers it.
	 */
	private static final int PULL_DISTANCE = 120;
	private IXListViewListener listener;
	private final TextView header;
	private final TextView footer;
	private String refreshTime = "";
	/**
	 * Raw Y of the touch-down, or -1 when the gesture did not begin with the first row, the
	 * header, at the top.
	 */
	private float downY = -1;
	private boolean refreshing;
	private boolean loading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = makeText(context);
		footer = makeText(context);
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Gives the header and footer their idle texts.
		stopRefresh();
		stopLoadMore();
	}

	private TextView makeText(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, 20, 0, 20);
		return tv;
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
		if (!refreshing) header.setText("下拉刷新  最后更新: " + refreshTime);
	}

	public void stopRefresh() {
		refreshing = false;
		header.setText("下拉刷新" + (refreshTime.length() > 0 ? "  最后更新: " + refreshTime : ""));
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("点击加载更多");
	}

	public void startRefresh() {
		if (refreshing) return;
		refreshing = true;
		header.setText("正在刷新...");
		if (listener != null) listener.onRefresh();
	}

	public void startLoadMore() {
		if (loading) return;
		loading = true;
		footer.setText("正在加载...");
		if (listener != null) listener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = getFirstVisiblePosition() == 0 ? ev.getRawY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0 && !refreshing) {
					header.setText(ev.getRawY() - downY > PULL_DISTANCE ? "松开刷新" : "下拉刷新");
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release after more than PULL_DISTANCE of travel refreshes. Any other release
				// restores the idle header text, unless a refresh is already running.
				if (downY >= 0 && ev.getRawY() - downY > PULL_DISTANCE) startRefresh();
				else if (!refreshing) stopRefresh();
				downY = -1;
				break;
		}
		// The event always reaches ListView as well, so the list keeps scrolling during the pull.
		return super.onTouchEvent(ev);
	}
}
