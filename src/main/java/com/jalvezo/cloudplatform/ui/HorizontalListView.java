/*
 * Lays out adapter items side by side and scrolls them with horizontal drags. A GestureDetector
 * sees every touch first: scrolls move scrollX within the content width found by the last layout,
 * and taps become item clicks. Each scroll requests a layout that places every item shifted left
 * by scrollX. Adapter changes drop all children, so the next layout builds them again.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向排列、可左右滑动的列表
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int scrollX;
	private int contentWidth;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};
	private final GestureDetector gesture;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Dragging left gives a positive dx and raises scrollX. With content 800 wide in a
				// 300-wide view the range is 0 to 500, and content narrower than the view pins
				// scrollX at 0.
				scrollX = Math.max(0, Math.min(scrollX + (int) dx, Math.max(0, contentWidth - getWidth())));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// Child i is at adapter position i because onLayout adds each child at its
						// own position.
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	private void reset() {
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistering first stops the old adapter's changes from resetting this view.
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		scrollX = 0;
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) return;
		int x = 0;
		int height = bottom - top;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Existing children are reused by index, and new ones get no convertView, so after a
			// reset every item is built again.
			View child = i < getChildCount() ? getChildAt(i) : null;
			if (child == null) {
				child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				addViewInLayout(child, i, params, true);
			}
			child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// Widths 100 and 150 with scrollX 50 place the items at -50..50 and 50..200, and
			// contentWidth becomes 250.
			child.layout(x - scrollX, 0, x - scrollX + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		contentWidth = x;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return gesture.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
}
