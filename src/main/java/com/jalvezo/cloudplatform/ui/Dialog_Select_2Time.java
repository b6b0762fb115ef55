/*
 * Provides a blocking dialog with two 24-hour time pickers for a start and an end time. `setTime`
 * presets both as seconds since midnight, and `initView` turns them into hours and minutes.
 * `setNeedShow(1)` hides the second picker. `showDialog` blocks in a nested `Looper.loop` until OK
 * or cancel posts a message whose handler throws, then packs both pickers into one decimal number.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalvezo.cloudplatform.R;

public class Dialog_Select_2Time extends Dialog{

    private Handler mHandler;
    private TimePicker t1;
    private TimePicker t2;
    private TextView tvS2;
    /**
     * Seconds since midnight; for example, 30600 means 8:30.
     */
    private int beginTime;
    private int endTime;

    private int needShow=2;//1-> 显示1个，2-》 显示2个

    Dialog_Select_2Time(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select2time);
        t1=(TimePicker)findViewById(R.id.timePicker1);
        t2=(TimePicker)findViewById(R.id.timePicker2);

        t1.setIs24HourView(true);
        t2.setIs24HourView(true);

        tvS2=(TextView)findViewById(R.id.textView23);

        initView();

        Button bOK=(Button)findViewById(R.id.bOK);
        bOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDialog();
            }
        });
    }

    private void initView(){
        if(t1!=null){
            t1.setCurrentHour(beginTime/(60*60));
            // For 30600, the hour is 8 and the minute is 30600 % 3600 / 60 = 30; leftover seconds
            // are dropped.
            t1.setCurrentMinute(beginTime%(60*60)/60);
        }
        if(t2!=null){
            t2.setCurrentHour(endTime/(60*60));
            t2.setCurrentMinute(endTime%(60*60)/60);
            // Hiding the second picker does not change the result, which still includes its
            // values.
            if(needShow==1){
                t2.setVisibility(View.GONE);
                tvS2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 显示提示窗
     * @return 返回int， 格式：H1H1M1M1H2H2M2M2
     */
    int showDialog() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }
        };
        super.show();
        try {
            Looper.getMainLooper();
            Looper.loop();
        } catch (RuntimeException e2) {

        }
        // Clearing focus makes a picker apply any text still being edited before it is read.
        t1.clearFocus();
        t2.clearFocus();
        // For example, 8:30 and 17:05 pack to 8000000 + 300000 + 1700 + 5 = 8301705; an hour below
        // 10 loses its leading zero.
        return t1.getCurrentHour()*1000000+t1.getCurrentMinute()*10000+t2.getCurrentHour()*100+t2.getCurrentMinute();
    }


    /**
     * Takes effect only if called before the first show, because `initView` runs only from
     * `onCreate`.
     */
    void setTime(int t1,int t2){
        beginTime=t1;
        endTime=t2;

    }
    void setNeedShow(int a){
        this.needShow=a;
    }

    /**
     * Back or a tap outside leaves the pickers as they were set, so the times come back unchanged.
     */
    @Override
    public void cancel() {
        // Ends the loop without resetting the pickers, so their current values are returned.
        super.cancel();
        mHandler.sendMessage(mHandler.obtainMessage());
    }

    private void endDialog() {
        try {

            InputMethodManager inputMethodManager = (InputMethodManager)  getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any failure while hiding the keyboard, such as having no focused view, is caught, so
            // `finally` still closes the dialog and ends the loop.
            if (inputMethodManager.isActive()) {   //判断软键盘是否弹出
                // 获取当前界面可视的View
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0); // 隐藏键盘
            }
        } catch (Exception e) {
        } finally {
            dismiss();
            Message m = mHandler.obtainMessage();
            mHandler.sendMessage(m);
        }
    }
}
