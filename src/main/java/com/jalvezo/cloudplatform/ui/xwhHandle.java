/*
 * Passes messages to the owning xwhActivity's onMsg while holding it only weakly, so queued
 * messages do not keep a finished activity alive; once it is collected, messages are dropped. The
 * static helpers send messages with arg1 set to 1, the success flag the activities check.
 */
package com.jalvezo.cloudplatform.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class xwhHandle extends Handler {
	private final WeakReference<xwhActivity> mActivity;

	public xwhHandle(xwhActivity activity) {

		this.mActivity = new WeakReference<xwhActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (mActivity.get() != null) {
			mActivity.get().onMsg(msg);
		}
	}

	public static void sendEmpty(int what, Handler handle) {
		Message m = new Message();
		m.what = what;
		m.obj = null;
		m.arg1 = 1;
		if (handle != null)
			handle.sendMessage(m);
	}
	public static void sendString(int what, String obj, Handler handle) {
		Message m = new Message();
		m.what = what;
		m.obj = obj;
		m.arg1 = 1;
		if (handle != null)
			handle.sendMessage(m);
	}
}
