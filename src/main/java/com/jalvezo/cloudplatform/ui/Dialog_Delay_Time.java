/*
 * Provides a blocking dialog for entering a duration as hours, minutes and seconds. `showDialog`
 * shows the dialog and runs a nested `Looper.loop`. `endDialog` stores the result and posts a
 * message whose handler throws, which unwinds that loop so `showDialog` can return `dialogResult`.
 * The result is seconds on OK, -1 on cancel and -2 on Back or a tap outside. Holding any of the
 * six +/- buttons starts a `Stepper` thread that changes one field repeatedly until the touch
 * ends, speeding up as it goes.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

public class Dialog_Delay_Time extends Dialog implements View.OnClickListener, View.OnTouchListener {
    EditText ed1,ed2,ed3;

    Handler mHandler;
    /**
     * Duration in seconds, 5 until `setDialogResult` changes it; after the dialog closes it holds
     * the value `showDialog` returns.
     */
    int dialogResult=5;
    TextView tvTitle;

    Button btnOK,btnCA;
    Button btnAdd1,btnAdd2,btnAdd3;
    Button btnSub1,btnSub2,btnSub3;

    boolean isOpen=false;

    Context context;
    public Dialog_Delay_Time(Context context) {
        super(context);
        this.context=context;
    }




    /**
     * Runs on the first show. Values passed to `setDialogResult` before that are only stored,
     * because the fields do not exist yet.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.delay_time);

        btnOK = (Button) this.findViewById(R.id.okBtn);
        btnOK.setOnClickListener(this);

        btnCA = (Button) this.findViewById(R.id.cancelBtn);
        btnCA.setOnClickListener(this);

        btnAdd1=(Button)this.findViewById(R.id.btnAdd1);
        btnAdd2=(Button)this.findViewById(R.id.btnAdd2);
        btnAdd3=(Button)this.findViewById(R.id.btnAdd3);

        btnSub1=(Button)this.findViewById(R.id.btnSub1);
        btnSub2=(Button)this.findViewById(R.id.btnSub2);
        btnSub3=(Button)this.findViewById(R.id.btnSub3);

        btnAdd1.setOnTouchListener(this);
        btnAdd2.setOnTouchListener(this);
        btnAdd3.setOnTouchListener(this);
        btnSub1.setOnTouchListener(this);
        btnSub2.setOnTouchListener(this);
        btnSub3.setOnTouchListener(this);

        ed1=(EditText) this.findViewById(R.id.ed1);
        ed2=(EditText) this.findViewById(R.id.ed2);
        ed3=(EditText) this.findViewById(R.id.ed3);

        tvTitle=(TextView) this.findViewById(R.id.tvTitle);
        tvTitle.setText(isOpen?"延时关":"延时开");

        // Copies the preset seconds into the three fields now that they have been found.
        setDialogResult(dialogResult,isOpen);
    }


    @Override
    public void onClick(View v) {
        // No range check is applied to typed values, so hours 0, minutes 90, seconds 0 still gives
        // 5400.
        if (v == btnOK)
            endDialog(getDialogResult());
        if (v == btnCA)
            endDialog(-1);

    }

    /**
     * Stores result, then posts the message whose handler ends the nested loop in showDialog, so
     * showDialog returns result.
     */
    public void endDialog(int result){

        //隐藏键盘
        InputMethodManager inputMethodManager = (InputMethodManager)  getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive() && getCurrentFocus() != null) {   //判断软键盘是否弹出
            // 获取当前界面可视的View
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0); // 隐藏键盘
        }
        // Dismisses before signalling, so the window is gone when `showDialog` resumes.
        dismiss();
        // `showDialog` returns `dialogResult`, so the result must be stored here before the loop
        // is ended.
        setDialogResult(result,isOpen);
        // The handler's `handleMessage` throws, and that exception is what ends the nested loop in
        // `showDialog`.
        Message m = mHandler.obtainMessage();
        mHandler.sendMessage(m);
    }

    /**
     * Back or a tap outside closes with no choice (-2), which callers tell from cancel (-1).
     */
    @Override
    public void cancel() {
        endDialog(-2);
    }

    /**
     * A field's number; a cleared field counts as 0.
     */
    private static int value(EditText e) {
        return e.length() == 0 ? 0 : Integer.valueOf(e.getText().toString());
    }

    /**
     * Converts the three fields to seconds. For example, 1, 2, 3 gives 3723. A cleared field
     * counts as 0.
     */
    public int  getDialogResult() {
        int h=value(ed1);
        int m=value(ed2);
        int s=value(ed3);

        dialogResult=h*3600+m*60+s;
        return dialogResult;
    }



    /**
     * Fields and title are touched only when non-null, so this can be called before the dialog is
     * shown.
     */
    public void setDialogResult(int result,boolean isOpen) {
        dialogResult = result;
        this.isOpen=isOpen;

        // For example, 3723 splits into 1, 2 and 3. Hours are not capped here, so 90000 gives 25.
        int h = dialogResult/60/60;
        int m = dialogResult/60%60;
        int s = dialogResult%60;

        if(ed1!=null)ed1.setText(String.valueOf(h));
        if(ed2!=null)ed2.setText(String.valueOf(m));
        if(ed3!=null)ed3.setText(String.valueOf(s));
        if(tvTitle!=null)tvTitle.setText(this.isOpen?"延时关":"延时开");
    }

    /**
     * Must be called on a thread with a Looper, normally the UI thread. It does not return until
     * `endDialog` runs, while the nested loop keeps dispatching events.
     */
    public int showDialog(){
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Throwing is the only way out of the nested `Looper.loop`.
                throw new RuntimeException();
            }
        };
        super.show();
        // Catching the handler's exception lets control fall through to the return.
        try { Looper.loop(); } catch (RuntimeException e2) {

        }
        return dialogResult;
    }

    /**
     * Written by `onTouch` on the UI thread and polled by every running `Stepper`; each `Stepper`
     * loop runs until this becomes false.
     */
    boolean isLongPress;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Codes 1 to 3 add to hours, minutes and seconds; codes 4 to 6 subtract from them.
        if(event.getAction()==MotionEvent.ACTION_DOWN){//检测到按下
            isLongPress=true;
            if(v==btnAdd1)
                new Stepper(1).start();
            if(v==btnAdd2)
                new Stepper(2).start();
            if(v==btnAdd3)
                new Stepper(3).start();
            if(v==btnSub1)
                new Stepper(4).start();
            if(v==btnSub2)
                new Stepper(5).start();
            if(v==btnSub3)
                new Stepper(6).start();
        }
        // Releasing or cancelling the touch stops every `Stepper` started by the press.
        if(event.getAction()==MotionEvent.ACTION_CANCEL||event.getAction()==MotionEvent.ACTION_UP){
            isLongPress=false;
        }

        // The touch is consumed, so these buttons get no click events.
        return true;
    }

    /**
     * Applies one step right away and then one more per pause while the press lasts, so a quick
     * tap changes the field by 1.
     */
    class Stepper extends Thread{
        int who=1;
        int step=1;
        EditText e=ed1;
        int num;
        /**
         * The pause drops from 300 ms to 200 ms and then stays at 100 ms.
         */
        int delayMS=300;
        Stepper(int which){
            who=which;
        }

        @Override
        public void run() {
            while (isLongPress) {
                try {
                    // Views may only be read and changed on the UI thread, so each step is posted.
                    ed1.post(new Runnable() {
                        @Override
                        public void run() {
                            // Hours stop at 23 going up and at 0 going down. Minutes and seconds
                            // wrap instead: 59 plus 1 gives 0, and 0 minus 1 gives 59.
                            switch (who){
                                case 1:
                                    e=ed1;
                                    num=value(e);
                                    num+=step;
                                    if(num>23)num=23;
                                    break;
                                case 2:
                                    e=ed2;
                                    num=value(e);
                                    num+=step;
                                    if(num>59)num=0;
                                    break;
                                case 3:
                                    e=ed3;
                                    num=value(e);
                                    num+=step;
                                    if(num>59)num=0;
                                    break;
                                case 4:
                                    e=ed1;
                                    num=value(e);
                                    num-=step;
                                    if(num<0)num=0;
                                    break;
                                case 5:
                                    e=ed2;
                                    num=value(e);
                                    num-=step;
                                    if(num<0)num=59;
                                    break;
                                case 6:
                                    e=ed3;
                                    num=value(e);
                                    num-=step;
                                    if(num<0)num=59;
                                    break;
                            }
                            e.setText(String.valueOf(num));
                        }
                    });
                    // Sleeps on the worker thread; only the posted step touches the views.
                    Thread.sleep(delayMS);
                    delayMS-=100;
                    if(delayMS<100)delayMS=100;
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

}
