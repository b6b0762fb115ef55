/*
 * Base activity for the screens. onCreate fetches the application singleton and creates an
 * xwhHandle with this activity as its xwhCallOnMsg target, through which subclasses receive
 * messages in onMsg. Subclasses must call super.onCreate before using handle or application. The
 * back key goes to goBack, which sets result 1 and finishes. onStop drops every message and
 * callback still queued on handle.
 */
package com.jalvezo.cloudplatform.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.jalvezo.cloudplatform.common.xwhCallOnMsg;
import com.jalvezo.cloudplatform.xwhApplication;

public class xwhActivity extends AppCompatActivity implements xwhCallOnMsg  ,View.OnClickListener {

	protected xwhHandle handle;

	public String TAG = this.getClass().getName();
	public xwhApplication application;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = xwhApplication.getInstant();
		handle = new xwhHandle(this);
		
	}

	@Override
	public void onMsg(Message msg) {
	}


	public void goBack(View v) {
		xwhActivity.this.setResult(1);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				goBack(null);
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 弹出系统Toast
	 * @param mContext
	 * @param msg
	 */
	public void showToast(xwhActivity mContext,String msg){
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 弹出系统Toast
	 * @param resId
	 */
	public void showToast(int resId){
		Toast.makeText(this, this.getResources().getString(resId), Toast.LENGTH_LONG).show();
	}
	@Override
	protected void onStop() {
		super.onStop();
		handle.removeCallbacksAndMessages(null);
	}
	@Override
	public void onClick(View v) { 
		
	}
}
