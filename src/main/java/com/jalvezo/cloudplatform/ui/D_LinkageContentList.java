/*
 * Shows a full-width dialog that reads a list of entries from the equipment in `me` and appends
 * each reply as a line in a scrolling text view. `init` builds the view and starts `task` at once.
 * `task` hides the close button, sends "610" to get a count, then sends one "620" command per
 * index. Each command goes through `sendMM`, which encrypts it, sends it over UDP either straight
 * to the equipment or through the cloud server, and decrypts the reply. Replies reach the text
 * view through `publishProgress`, and the close button comes back when the task finishes.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.Dialog;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.xwhApplication;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.databinding.DLinkagecontentlistBinding;
import com.jalvezo.cloudplatform.xwhApi;

public class D_LinkageContentList extends Dialog {
    private Context context;
    private String title;
    private DLinkagecontentlistBinding binding;
    private MemberEquipmentDetails me;

    public D_LinkageContentList(@NonNull Context context, String title, MemberEquipmentDetails me) {
        super(context);
        this.context=context;
        this.title=title;
        this.me=me;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, and `init` sets the content
        // only after this.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//除去标题栏
        // Neither Back nor a tap outside closes the dialog, so `btnGo` is the only way out, and it
        // stays hidden while the task runs.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        //设置窗口大小
        Window win = this.getWindow();
        WindowManager.LayoutParams p = win.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;  //宽度
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(p);

        init();
    }

    private void init() {
        binding= DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.d_linkagecontentlist,null,false);
        binding.getRoot().setBackground(null);
        binding.getRoot().setMinimumWidth(10000);
        setContentView(binding.getRoot());
        binding.tvTitle.setText(title);

        binding.btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                D_LinkageContentList.this.dismiss();
            }
        });
        // The task ignores the argument passed here and reads `dialog.me` instead.
        new task(this).execute(me);
    }


    private static class task extends AsyncTask<MemberEquipmentDetails, String, Boolean> {
        D_LinkageContentList dialog;
        public task(D_LinkageContentList dialog) {
            this.dialog=dialog;
        }
        @Override
        protected void onPreExecute() {
            // Disabling and hiding the only close control keeps the dialog open until
            // `onPostExecute` brings it back.
            dialog.binding.btnGo.setEnabled(false);
            dialog.binding.btnGo.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(MemberEquipmentDetails... mems) {
            publishProgress("读取数目");
            // An empty reply, or one that does not start with "610", skips the per-entry loop and
            // ends the task.
            String s = sendMM(dialog.me.getEquipmentDetails(), "610");
            publishProgress(s);
            // Waits 150 ms between commands; this runs on the background thread, so the UI keeps
            // updating.
            SystemClock.sleep(150);

            if(!TextUtils.isEmpty(s)&&s.startsWith("610")){
                publishProgress("读取具体内容");
                // The digits after the "610" prefix are the entry count; for example, "6103" gives
                // 3 and the commands "6200", "6201" and "6202".
                int size=Integer.valueOf(s.substring(3));

                for (int i=0;i<size;i++){
                    // The index is appended in decimal with no padding, so index 10 gives "62010".
                    String sendCMD="620"+String.valueOf(i);
                    s = sendMM(dialog.me.getEquipmentDetails(), sendCMD);
                    publishProgress(s);
                    SystemClock.sleep(150);
                }
            }
            // The result is never used; `onPostExecute` only restores the button and the log.
            return null;
        }
        /**
         * Encrypts `cmd` with the equipment's index and random value. If `isLinked()` is 1 it
         * sends to the equipment's IP on port 50007; otherwise it wraps the command as
         * "forward&remoteIP&remotePort&code" and sends it to the configured cloud IP on port 8888.
         * It returns the decrypted reply.
         */
        private  String sendMM(EquipmentDetails ed, String cmd) {
            String code = xwhCommon.makeAes256Command(cmd, true, ed.getIndex(), ed.getRandom());
            String re;
            if (ed.isLinked() == 1) {
                re = xwhApi.UDPSend_call(ed.getIp(), 50007, code);
            } else {
                code = "forward&" + ed.getRemoteIP() + "&" + ed.getRemotePort() + "&" + code;
                re = xwhApi.UDPSend_call(xwhApplication.getInstant().getConfig().cloud_IP, 8888, code);
            }
            return xwhCommon.resolveAes256Command1(re, ed.getIndex(), ed.getRandom());
        }
        @Override
        protected void onPostExecute(Boolean boo) {
            super.onPostExecute(boo);
            dialog.binding.btnGo.setEnabled(true);
            dialog.binding.btnGo.setVisibility(View.VISIBLE);
            dialog.binding.scr.fullScroll(ScrollView.FOCUS_DOWN);
            dialog.binding.list.append("操作完成！");
        }

        @Override
        protected void onProgressUpdate(String... sss) {
            super.onProgressUpdate(sss);
            // Runs on the UI thread; each progress string becomes one line, and the scroll keeps
            // the newest line in view.
            dialog.binding.list.append(sss[0]+"\n");
            dialog.binding.scr.fullScroll(ScrollView.FOCUS_DOWN);
        }

    }
}
