/*
 * Provides a blocking dialog for choosing one of eleven preset levels. `setValue` sets the
 * starting value, and `onCreate` uses `PWM.toLevel` to label and focus the matching button.
 * Pressing a level button stores `PWM.getValue` for its index. OK returns the stored value, while
 * Cancel, Back or a tap outside returns -1. `showDialog` blocks in a nested `Looper.loop` that
 * `endDialog` ends by posting a message whose handler throws.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.common.PWM;

public class Dialog_SelectValue  extends Dialog implements View.OnClickListener {
    Handler mHandler;


    /**
     * Holds the value `showDialog` returns. If OK is pressed with no level chosen, the value set
     * by `setValue` comes back unchanged.
     */
    private int v=0;
    private Button btn0,btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,btnM;
    private Button btnOK,btnCA;

    @Override
    public void onClick(View v) {
        // Buttons 0 to 9 map to indices 0 to 9, and `btnM` maps to index 10.
        if(v==btn0)
            this.v=PWM.getValue(0);
        if(v==btn1)
            this.v=PWM.getValue(1);
        if(v==btn2)
            this.v=PWM.getValue(2);
        if(v==btn3)
            this.v=PWM.getValue(3);
        if(v==btn4)
            this.v=PWM.getValue(4);
        if(v==btn5)
            this.v=PWM.getValue(5);
        if(v==btn6)
            this.v=PWM.getValue(6);
        if(v==btn7)
            this.v=PWM.getValue(7);
        if(v==btn8)
            this.v=PWM.getValue(8);
        if(v==btn9)
            this.v=PWM.getValue(9);
        if(v==btnM)
            this.v=PWM.getValue(10);

        // OK returns whatever `v` holds at that moment.
        if (v == btnOK) {
            endDialog(this.v);
            return;
        }

        if (v == btnCA) {        //cancel
            this.v=-1;
            endDialog(-1);
            return;
        }
        // Only level buttons reach this point; focusing the pressed button marks it as the current
        // choice.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
    }

    protected Dialog_SelectValue(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_value);

        btn0=(Button)findViewById(R.id.btn0);
        btn1=(Button)findViewById(R.id.btn1);
        btn2=(Button)findViewById(R.id.btn2);
        btn3=(Button)findViewById(R.id.btn3);
        btn4=(Button)findViewById(R.id.btn4);
        btn5=(Button)findViewById(R.id.btn5);
        btn6=(Button)findViewById(R.id.btn6);
        btn7=(Button)findViewById(R.id.btn7);
        btn8=(Button)findViewById(R.id.btn8);
        btn9=(Button)findViewById(R.id.btn9);
        btnM=(Button)findViewById(R.id.btnM);

        btnOK =(Button)findViewById(R.id.btnOK);
        btnCA = (Button) findViewById(R.id.btnCA);

        btn0.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btnM.setOnClickListener(this);

        btnOK.setOnClickListener(this);
        btnCA.setOnClickListener(this);

        // Must run after `setValue`, because `v` is read only here, during the first show.
        Button tt=null;

        // PWM.toLevel maps the preset value to a button index. Any other result leaves no button
        // marked.
        switch (PWM.toLevel(v)){
            case 0:
                tt=btn0;
                break;
            case 1:
                tt=btn1;
                break;
            case 2:
                tt=btn2;
                break;
            case 3:
                tt=btn3;
                break;
            case 4:
                tt=btn4;
                break;
            case 5:
                tt=btn5;
                break;
            case 6:
                tt=btn6;
                break;
            case 7:
                tt=btn7;
                break;
            case 8:
                tt=btn8;
                break;
            case 9:
                tt=btn9;
                break;
            case 10:
                tt=btnM;
                break;
        }
        if(tt!=null){
            tt.setText(tt.getText().toString()+"(当前值)");
            tt.setFocusable(true);
            tt.setFocusableInTouchMode(true);
            tt.requestFocus();
        }

    }



    public void setValue(int v){
        this.v=v;
    }


    /**
     * Must be called on a thread with a Looper; it blocks until `endDialog` posts the message that
     * throws out of the nested loop.
     */
    public int showDialog() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }
        };
        super.show();
        try {
            Looper.loop();
        } catch (RuntimeException e2) {

        }
        // The result comes from `v`, which `onClick` or `cancel` set before the loop ended.
        return this.v;
    }

    /**
     * Back or a tap outside is taken as cancel.
     */
    @Override
    public void cancel() {
        this.v = -1;
        endDialog(-1);
    }

    /**
     * Only dismisses and signals; what `showDialog` returns is whatever `v` already holds.
     */
    public void endDialog(int index) {
        dismiss();
        Message m = mHandler.obtainMessage();
        mHandler.sendMessage(m);
    }
}
