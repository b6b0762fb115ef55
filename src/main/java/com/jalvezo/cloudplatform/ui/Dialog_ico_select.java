/*
 * Provides a blocking dialog for choosing an icon from a grid built from `list`. Tapping a cell
 * highlights it and stores the first column of that row in `btnico`. The select button ends the
 * dialog, and `showDialog` returns `btnico`; Back or a tap outside returns null instead.
 * `setDialogResult` must come before the first show, because `onCreate` builds the adapter from
 * `list` and the preset icon.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.IcoAdapter;
import com.jalvezo.cloudplatform.bean.Fun_ico;

public class Dialog_ico_select extends Dialog implements View.OnClickListener {
    private Context context;
    private Button ico_select;
    private String btnico;
    private String[][] list;
    private LineGridView sl;
    private Handler mHandler;
    public Dialog_ico_select(@NonNull Context context) {
        super(context);
        this.context=context;
        // Default icon table, used unless `setDialogResult` replaces it before the dialog is
        // shown.
        this.list= Fun_ico.ico_fun;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_select_ico);
        setTitle("选择情景键图标");
       ico_select =(Button) this.findViewById(R.id.btn_select);
       ico_select.setOnClickListener(this);
       sl =(LineGridView) this.findViewById(R.id.sl_list);
       // The adapter is built once with the current list and preset icon, so later
       // `setDialogResult` calls do not reach it.
       IcoAdapter adapter=new IcoAdapter(context,list,btnico);
        sl.setAdapter(adapter);
        sl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Turns the tapped view green and clears the background of every other non-null
                // child.
                int count=adapterView.getCount();
                for (int j=0;j<count;j++) {
                    View child=adapterView.getChildAt(j);
                    if(i==j) {
                        view.setBackgroundResource(R.color.green);
                        // The returned icon is the first entry of the tapped row.
                        btnico=list[j][0];
                    }else {
                        if(child!=null){
                            child.setBackgroundResource(R.color.transparent);
                        }
                    }
                }
            }
        });
    }

    public void setDialogResult(String ico,String [][]list) {
        this.btnico = ico;
        this.list=list;
    }
    public String showDialog(){

        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }
        };

        super.show();

        try { Looper.getMainLooper(); Looper.loop(); } catch (RuntimeException e2) {

        }

        // Holds null after cancel. If nothing was tapped, it holds the preset icon.
        return this.btnico;
    }
    /**
     * What `showDialog` returns is `btnico`, not `index`.
     */
    public void endDialog(int index){

        //隐藏键盘
        InputMethodManager inputMethodManager = (InputMethodManager)  getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive() && getCurrentFocus() != null) {   //判断软键盘是否弹出
            // 获取当前界面可视的View
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0); // 隐藏键盘
        }
        dismiss();

        Message m = mHandler.obtainMessage();
        mHandler.sendMessage(m);
    }
    /**
     * Back or a tap outside closes with no icon chosen.
     */
    @Override
    public void cancel() {
        btnico = null;
        endDialog(0);
    }

    @Override
    public void onClick(View view) {
        // The select button is the only view this listener is attached to.
        endDialog(1);
    }
}
