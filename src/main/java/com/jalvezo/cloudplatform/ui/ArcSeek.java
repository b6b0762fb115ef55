/*
 * Draws a 270-degree arc slider and maps touches on it to a progress of 0 to 100. Touch and
 * setProgress both go through update, which clamps the value, drops unchanged values, notifies the
 * listener and redraws. onDraw then turns progress into the swept angle of the coloured arc drawn
 * over a grey track.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 圆弧形拖动条(0-100)，从左下到右下共270度
 */
public class ArcSeek extends View {
	public interface OnSeekArcChangeListener {
		void onProgressChanged(ArcSeek arcSeek, int progress, boolean isTouch);

		void onStartTrackingTouch(ArcSeek arcSeek);

		void onStopTrackingTouch(ArcSeek arcSeek);
	}

	/**
	 * Angles follow Canvas: degrees clockwise from the 3 o'clock direction. So 135 is lower left,
	 * and the arc passes over the top to 45, lower right.
	 */
	private static final float START = 135, SWEEP = 270;
	private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int[] colors = {Color.GRAY, Color.YELLOW};
	private int progress;
	private OnSeekArcChangeListener listener;

	public ArcSeek(Context context, AttributeSet attrs) {
		super(context, attrs);
		track.setStyle(Paint.Style.STROKE);
		track.setStrokeWidth(16);
		track.setColor(Color.LTGRAY);
		arc.setStyle(Paint.Style.STROKE);
		arc.setStrokeWidth(16);
		arc.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
		listener = l;
	}

	/**
	 * 圆弧的渐变颜色
	 */
	public void setColors(int[] colors) {
		// The SweepGradient built in onDraw needs at least two colors. With null positions it
		// spreads them evenly around the whole circle, starting at 3 o'clock.
		this.colors = colors;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		update(progress, false);
	}

	private void update(int p, boolean isTouch) {
		p = Math.max(0, Math.min(100, p));
		if (p == progress) return;
		progress = p;
		if (listener != null) listener.onProgressChanged(this, progress, isTouch);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The 12-pixel pad keeps the 16-pixel stroke, which extends 8 pixels either side of the
		// oval, inside the view.
		float pad = 12, size = Math.min(getWidth(), getHeight()) - 2 * pad;
		oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		canvas.drawArc(oval, START, SWEEP, false, track);
		arc.setShader(new SweepGradient(oval.centerX(), oval.centerY(), colors, null));
		canvas.drawArc(oval, START, SWEEP * progress / 100, false, arc);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) listener.onStartTrackingTouch(this);
			// ACTION_DOWN has no break, so a press also sets progress at the touched point.
			case MotionEvent.ACTION_MOVE:
				double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
				// Touching straight up gives an angle of -90, so fromStart = 135 and progress =
				// 50. A touch at the bottom gives 315, which is past SWEEP, so it is ignored.
				double fromStart = (angle - START + 720) % 360;
				if (fromStart <= SWEEP) update((int) Math.round(fromStart * 100 / SWEEP), true);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) listener.onStopTrackingTouch(this);
				return true;
		}
		return super.onTouchEvent(event);
	}
}
