/*
 * Shows one camera's P2P connection status and, once the camera is online, opens the btnPlay
 * activity, the settings screen or the local-files screen for it. onCreate starts BridgeService,
 * initialises the native layer, registers itself for BridgeService callbacks and starts the
 * connect on a worker thread. Each status arrives through BSMsgNotifyData, which forwards it to
 * PPPPMsgHandler. The handler updates the text, the progress bar and tag, enables the buttons on
 * status 2, and stops the session on terminal failures. onRestart registers again and reconnects,
 * and onDestroy stops the session, frees the native layer and stops the service.
 */
package vstc2.utils;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.ui.xwhActivity;

import vstc2.nativecaller.NativeCaller;

public class VstcLinkActivity extends xwhActivity implements BridgeService.IpcamClientInterface  {

    private @BindView(click=true,id = R.id.btnLocal) Button btnLocal;
    private @BindView(click=true,id = R.id.btnConfig) Button btnConfig;
    private @BindView(click=true,id = R.id.btnPlay) Button btnPlay;
    private @BindView(id = R.id.progressBar) ProgressBar progressBar;
    private @BindView(id = R.id.textView)TextView textView;
    private @BindView(id = R.id.equipment_net_s)ImageView imgNet;
    private @BindView(id = R.id.edUID)EditText edUID;
    private @BindView(id = R.id.edName)EditText edName;


    /**
     * Connection state that onClick reads: 0 means no usable session (the initial value, or after
     * any failure or disconnect status), 1 means online after status 2, and 2 means connecting
     * after status 0 or 1.
     */
    private int tag = 0;
    /**
     * Filled from the "Name" extra and used as the login user, both in StartPPPP and in the status
     * request; the label shown in edName comes from the "NNN" extra instead.
     */
    private String deviceName;
    private String deviceId;
    private String devicePass;
    /**
     * Bundle keys shared by BSMsgNotifyData, which packs the device id and the status parameter,
     * and PPPPMsgHandler, which unpacks them.
     */
    private static final String STR_DID = "did";
    private static final String STR_MSG_PARAM = "msgparam";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_vstc);
        AnnotateUtil.initBindView(this);

        Intent startServiceIntent = new Intent();
        startServiceIntent.setClass(this, BridgeService.class);
        startService(startServiceIntent);
        // Runs before Init and before the worker thread's StartPPPP, so the native layer is set up
        // before any session starts; the argument is passed to it unchanged.
        NativeCaller.PPPPInitialOther("ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL");
        NativeCaller.Init();
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("Name");
        deviceId = intent.getStringExtra("UID");
        devicePass = intent.getStringExtra("Pass");
        edUID.setText(deviceId);
        edName.setText(intent.getStringExtra("NNN"));
        // All three buttons stay disabled until PPPPMsgHandler sees status 2.
        btnPlay.setEnabled(false);
        btnConfig.setEnabled(false);
        btnLocal.setEnabled(false);
        // Registers before the connect thread starts, so the status callbacks for this attempt
        // reach BSMsgNotifyData.
        BridgeService.setIpcamClientInterface(this);
        // The connect runs off the main thread; its outcome is reported later through callbacks,
        // not returned here.
        new Thread(new StartPPPPThread()).start();

    }

    /**
     * Created during construction on the main thread, so it is bound to the main Looper and
     * handleMessage can touch views whatever thread BSMsgNotifyData was called on.
     */
    private Handler PPPPMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            int msgParam = bd.getInt(STR_MSG_PARAM);
            int msgType = msg.what;
            String did = bd.getString(STR_DID);
            // 0: P2P connection status message
            if (msgType == 0)
            {
                String strInfo = "";
                // Status values, as the strings show: 0 connecting, 1 connected and initialising,
                // 2 online, 3 failed, 4 disconnected, 5 invalid UID, 6 offline, 7 timeout, 8 wrong
                // password. Any other value shows "unknown" and leaves tag and the progress bar as
                // they were.
                switch (msgParam) {
                    case 1:
                        strInfo = "已经连接,正在初始化......";
                        progressBar.setVisibility(View.VISIBLE);
                        tag = 2;
                        break;
                    case 2:
                        strInfo = "在线";
                        progressBar.setVisibility(View.GONE);
                        // The login user and password go into both pairs of the status request.
                        NativeCaller.TransferMessage(did,
                                "get_status.cgi?loginuse="+deviceName+"&loginpas="+devicePass+"&user="+deviceName+"&pwd="+devicePass,1);
                        tag = 1;

                        // Buttons enabled here are not disabled by later statuses, which is why
                        // onClick still checks tag before starting the btnPlay activity.
                        btnPlay.setEnabled(true);
                        btnConfig.setEnabled(true);
                        btnLocal.setEnabled(true);
                        imgNet.setImageResource(R.drawable.ky_net_on);
                        break;
                    case 5:
                        strInfo = "UID无效";
                        progressBar.setVisibility(View.GONE);
                        tag = 0;
                        break;
                    case 6:
                        strInfo = "不在线";
                        progressBar.setVisibility(View.GONE);
                        tag = 0;
                        break;
                    case 0:
                        strInfo = "正在连接......";
                        progressBar.setVisibility(View.VISIBLE);
                        tag = 2;
                        break;
                    case 7:
                        strInfo = "连接超时";
                        progressBar.setVisibility(View.GONE);
                        tag = 0;
                        break;
                    case 3:
                        strInfo = "连接失败";
                        progressBar.setVisibility(View.GONE);
                        tag = 0;
                        break;
                    case 8:
                        strInfo = "密码错误";
                        progressBar.setVisibility(View.GONE);
                        tag = 0;
                        break;
                    case 4:
                        strInfo = "断线";
                        progressBar.setVisibility(View.GONE);
                        tag = 0;
                        break;
                    default:
                        strInfo = "未知状态";
                }
                textView.setText(strInfo);
                // Status 2 also sends a PPPPGetSystemParams request with type 4 for the did that
                // reported it.
                if(msgParam == 2){
                    NativeCaller.PPPPGetSystemParams(did, 4);
                }
                // Statuses 3, 5, 6, 7 and 8 end the session for this did; 0, 1, 2 and 4 do not, so
                // status 4 resets tag without stopping anything.
                if(msgParam == 5  || msgParam == 3
                        || msgParam == 6
                        || msgParam == 7 || msgParam == 8){
                    NativeCaller.StopPPPP(did);
                }
            }
        }
    };

    /**
     * Called only on a StartPPPPThread worker; it adds another 100 ms wait to the thread's own, so
     * the connect starts about 200 ms after the thread does. The returned code is only logged; the
     * real outcome comes through BSMsgNotifyData.
     */
    private void startCameraPPPP()
    {
        try{Thread.sleep(100);}catch(Exception e){}
        int nPPPPStatus = NativeCaller.StartPPPP(deviceId,deviceName,devicePass ,1,"");
        Log.i("ip", "result:"+nPPPPStatus);
    }

    private void stopCameraPPPP()
    {
        NativeCaller.StopPPPP(deviceId);
    }

    /**
     * Wraps startCameraPPPP so the blocking start never runs on the main thread. Any exception,
     * including an interrupt during the sleep, is dropped, and then no status follows.
     */
    class StartPPPPThread implements Runnable {

        public void run() {
            try {
                Thread.sleep(100);
                startCameraPPPP();
            } catch (Exception e) {

            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v == btnPlay){
            // tag 1 means the last status was 2; for any other value an error dialog is shown
            // instead of navigating.
            if(tag == 1){
                Intent i = new Intent(VstcLinkActivity.this,
                        com.jalvezo.cloudplatform.ui.IP_Bell.class);
                // Passes on the same extras this activity received, so the next activity reads
                // "Name" as the login user and "NNN" as the label.
                i.putExtra("NNN", getIntent().getStringExtra("NNN"));
                i.putExtra("UID", deviceId);
                i.putExtra("Name", deviceName);
                i.putExtra("Pass", devicePass);
                startActivity(i);
            }else{
                application
                        .showMsg(this, "错误", "设备不在线或密码错误!",
                                2);
            }
        }
        // Starts LocalPictureAndVideoActivity without checking tag; the button itself is only
        // enabled after status 2.
        if(v == btnLocal){
            Intent intent = new Intent(VstcLinkActivity.this,
                    LocalPictureAndVideoActivity.class);
            intent.putExtra("cameraid", deviceId);
            intent.putExtra("camera_name", deviceName);
            intent.putExtra("camera_pwd", devicePass);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        // The keys cameraid, camera_name and camera_pwd match what VstcLinkCameraSettingActivity
        // reads. That activity registers itself for BridgeService callbacks, which is why
        // onRestart registers this one again.
        if (v == btnConfig) {
            Intent intent = new Intent(VstcLinkActivity.this, VstcLinkCameraSettingActivity.class);
            intent.putExtra("cameraid", deviceId);
            intent.putExtra("camera_name", deviceName);
            intent.putExtra("camera_pwd", devicePass);

            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    @Override
    public void CameraStatus(String did, int status) {

    }

    /**
     * Copies did, type and param into a message, so PPPPMsgHandler applies the statuses in arrival
     * order on the main thread rather than on the caller's thread.
     */
    @Override
    public void BSMsgNotifyData(String did, int type, int param) {
        Log.d("ip","type:"+type+" param:"+param);

        Bundle bd = new Bundle();
        Message msg = PPPPMsgHandler.obtainMessage();
        msg.what = type;
        bd.putInt(STR_MSG_PARAM, param);
        bd.putString(STR_DID, did);
        msg.setData(bd);
        PPPPMsgHandler.sendMessage(msg);
    }

    @Override
    public void BSSnapshotNotify(String did, byte[] bImage, int len) {
    }

    @Override
    public void callBackUserParams(String did, String strUserName,
                                   String strPassword, String strUserName2, String strPassword2,
                                   String strUserName3, String strPassword3) {


    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from another screen (the live view and the settings take the callbacks): connect again.
        BridgeService.setIpcamClientInterface(this);
        new Thread(new StartPPPPThread()).start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this device's session, then releases the native layer set up by Init in onCreate,
        // then stops the service started there.
        NativeCaller.StopPPPP(deviceId);
        NativeCaller.Free();
        Intent stopIntent = new Intent();
        stopIntent.setClass(VstcLinkActivity.this, BridgeService.class);
        stopService(stopIntent);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK only finishes; onDestroy tears down the session, native layer and service.
        // Returning true consumes the key so the default back handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
