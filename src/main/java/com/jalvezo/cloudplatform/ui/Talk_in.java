/*
 * Incoming intercom call screen: it parses the pushed JSON message, rings a bell and joins the
 * AnyChat room named in the message to show and hear the caller. SDK callbacks chain in order:
 * Connect, then Login, then EnterRoom, then the caller's video is opened and the caller's family
 * is looked up through getOther. A failure at any step, a closed link or the caller leaving the
 * room finishes the activity. A one-second Timer advances the progress bar through onMsg and
 * closes the screen when the bar is full; answering resets the bar. onDestroy stops the timer and
 * bell, leaves the SDK session and sets xwhApplication.Talk_Status back to 0.
 */
package com.jalvezo.cloudplatform.ui;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatPrivateChatEvent;
import com.bairuitech.anychat.AnyChatRecordEvent;
import com.bairuitech.anychat.AnyChatStateChgEvent;
import com.bairuitech.anychat.AnyChatTextMsgEvent;
import com.bairuitech.anychat.AnyChatTransDataEvent;
import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Push_Msg;
import com.jalvezo.cloudplatform.bean.Talk_Family;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for all six AnyChat event interfaces; most of their callbacks are
 * left empty.
 */
public class Talk_in extends xwhActivity implements AnyChatBaseEvent,AnyChatStateChgEvent,AnyChatPrivateChatEvent,AnyChatTextMsgEvent,AnyChatTransDataEvent,AnyChatRecordEvent {
    @BindView(id = R.id.img_icon)
    private ImageView img_icon;
    @BindView(id = R.id.tv_name)
    private TextView  tv_name;
    @BindView(id = R.id.surfaceview_local)
    private SurfaceView surfaceview_local;
    @BindView(id = R.id.surfaceview_remote)
    private SurfaceView surfaceview_remote;
    @BindView(id = R.id.p)
    private ProgressBar progressBar;
    private Timer timer;
    /**
     * Set to the id returned at login, so that mic and camera state callbacks about this device
     * can be skipped.
     */
    private int dwUserId;

    @BindView(id = R.id.talk_b_answer,click = true)
    private Button talk_b_answer;
    @BindView(id = R.id.talk_b_hung,click = true)
    private Button talk_b_hung;
    @BindView(id = R.id.talk_b_lock,click = true)
    private Button talk_b_lock;
    @BindView(id = R.id.talk_b_capture,click = true)
    private Button talk_b_capture;
    @BindView(id = R.id.talk_b_video,click = true)
    private Button talk_b_video;

    private MediaPlayer player;
    private Push_Msg push_msg;

    private AnyChatCoreSDK anychat = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("进入呼入界面");
        super.onCreate(savedInstanceState);
        // Talk_Status is static and shared; it is 3 while ringing, becomes 2 on answer and 0 in
        // onDestroy.
        xwhApplication.Talk_Status = 3;
        System.out.println("唤醒手机,打开屏幕电源");
        // Lets the ringing screen appear over the lock screen, wake the display and keep it on for
        // the whole call.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_talk_in);
        AnnotateUtil.initBindView(this);
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        String customContent = getIntent().getStringExtra("customContent");
        try {
            // A missing or malformed content string throws and is caught below, so push_msg stays
            // null and the extras are not printed.
            push_msg = Push_Msg.parse(new JSONObject(content));
            if(title!=null)
                System.out.println(title);
            if(content!=null)
                System.out.println(content);
            if(customContent!=null)
                System.out.println(customContent);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Guarantees a non-null push_msg for the callbacks; if its custom content is null, the
        // check before Connect finishes the activity.
        if (push_msg==null)
            push_msg=new Push_Msg();
        // The bell plays from the start until answer or destroy.
        player = MediaPlayer.create(this, R.raw.bell);
        player.start();
        anychat = AnyChatCoreSDK.getInstance(this);
        // All callbacks are routed to this activity before InitSDK, so no early event is missed.
        anychat.SetBaseEvent(this);
        anychat.SetStateChgEvent(this);
        anychat.SetPrivateChatEvent(this);
        anychat.SetTextMessageEvent(this);
        anychat.SetTransDataEvent(this);
        anychat.SetRecordSnapShotEvent(this);
        anychat.InitSDK(Build.VERSION.SDK_INT,0);
        AnyChatCoreSDK.SetSDKOptionInt(98, 1);
        anychat.mSensorHelper.InitSensor(this);
        AnyChatCoreSDK.mCameraHelper.SetContext(this);
        surfaceview_local.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceview_remote.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // If option 95 returns 3, the camera helper picks a camera only when more than one exists.
        // Otherwise the first capture device whose name contains "Front" is chosen, and with a
        // single device the default stays.
        if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
            if (AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1) {
                // 1 selects the front camera
                AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(1);
            }
        } else {
            String[] strVideoCaptures = anychat.EnumVideoCapture();
            if (strVideoCaptures != null && strVideoCaptures.length > 1) {
                for (int i = 0; i < strVideoCaptures.length; i++) {
                    String strVideoCapture = strVideoCaptures[i];
                    if (strVideoCapture.indexOf("Front") >= 0) {
                        anychat.SelectVideoCapture(strVideoCapture);
                        break;
                    }
                }
            }
        }
        // The camera helper receives the local surface's lifecycle, and setZOrderOnTop keeps the
        // local preview drawn above the remote view.
        surfaceview_local.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
        this.surfaceview_local.setZOrderOnTop(true);
        // User id -1 addresses this device; its camera and mic start closed, so nothing is sent
        // before the user answers or turns on video.
        anychat.UserCameraControl(-1, 0);
        anychat.UserSpeakControl(-1, 0);

        // Connect only starts the chain; the outcome arrives in OnAnyChatConnectMessage.
        if (push_msg!=null  && push_msg.getCustom_content()!=null){
            anychat.Connect(push_msg.getCustom_content().getIp(), push_msg.getCustom_content().getPort());
        } else {
            finish(); // the message names no call to answer
        }

        // The timer is scheduled even on the finish path, so the timer.cancel call in onDestroy
        // always has an object.
        timer = new Timer();
        // The first tick comes after one second, then one every second. The task runs on the timer
        // thread, so it posts message 0 and the view update happens in onMsg.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handle.sendEmptyMessage(0);
            }
        },1000,1000);

    }
    /**
     * 连接服务器事件回调
     */
    @Override
    public void OnAnyChatConnectMessage(boolean success) {
        System.out.println("OnAnyChatConnectMessage="+success);
        if(success)
        {
            // Logs in with the message's msgSrc as user name and the configured talk-in password;
            // the result arrives in OnAnyChatLoginMessage.
            anychat.Login(push_msg.getCustom_content().getMsgSrc(), application.getConfig().talkInPassword);
        }
        else
        {
            System.out.println("err : "+"OnAnyChatConnectMessage");
            this.finish();
        }
    }
    /**
     * 登陆返回事件回调
     */
    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
        System.out.println("OnAnyChatLoginMessage dwUserId="+dwUserId +
                " dwErrorCode="+dwErrorCode);
        // Stored before the error check, so it holds the last login reply even on failure.
        this.dwUserId = dwUserId;
        if(dwErrorCode == 0)
        {
            // Joins the room from the message with an empty password; the result arrives in
            // OnAnyChatEnterRoomMessage.
            anychat.EnterRoom(push_msg.getCustom_content().getRoomId(), "");
        }
        else
        {
            System.out.println("err : "+"OnAnyChatLoginMessage");
            this.finish();
        }
    }
    /**
     * 房间进入事件回调
     */
    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
        System.out.println("OnAnyChatEnterRoomMessage dwRoomId="
                +dwRoomId + " dwErrorCode="+dwErrorCode);
        if(dwErrorCode == 0){

            surfaceview_local.setBackgroundColor(Color.TRANSPARENT);
            // Own camera and mic are closed again on entry, so joining the room does not send
            // anything before answer.
            anychat.UserCameraControl(-1, 0);
            anychat.UserSpeakControl(-1, 0);
            // Only when option 83 returns 5 is the remote surface bound through mVideoHelper and
            // tied to the caller's talkId.
            if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
                int iIndex = anychat.mVideoHelper.bindVideo(surfaceview_remote.getHolder());
                anychat.mVideoHelper.SetVideoUser(iIndex, push_msg.getCustom_content().getTalkId());
            }
            int camerastate = anychat.GetCameraState(push_msg.getCustom_content().getTalkId());
            System.out.println("GetCameraState ="+camerastate);
            surfaceview_remote.setBackgroundColor(Color.TRANSPARENT);
            // Subscribes to the caller's video; the camera state and the return value are only
            // logged.
            int ret = anychat.UserCameraControl(push_msg.getCustom_content().getTalkId(), 1);
            System.out.println("getTalkId="+push_msg.getCustom_content().getTalkId());
            System.out.println("GetCameraState="+camerastate);
            System.out.println("UserCameraControl="+ret);

            // The family lookup reply is handled in onMsg under case 1.
            getOther();
        }
        else
        {
            System.out.println("err : "+"OnAnyChatEnterRoomMessage");
            this.finish();
        }
    }
    /**
     * 其他用户进入／退出房间事件回调
     */
    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
        // Only the departure of the caller (talkId) ends the call; other users entering or leaving
        // are ignored.
        if (!bEnter){
            if (dwUserId == push_msg.getCustom_content().getTalkId()){
                System.out.println("err : "+"OnAnyChatUserAtRoomMessage");
                this.finish();
            }
        }
    }
    /**
     * 网络连接断开事件回调
     */
    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
        // Every link close ends the call, whatever the error code.
        System.out.println("err : "+"OnAnyChatLinkCloseMessage");
        this.finish();
    }

    @Override
    protected void onDestroy() {
        System.out.println("onDestroy");
        // After cancel no more tick messages are posted, so a finished screen is not finished
        // again by the progress check.
        timer.cancel();
        if (player!=null){
            if (player.isPlaying())
                player.stop();
        }
        if (anychat!=null){
            // Leaves the room, logs out, then releases the SDK, in that order; Talk_Status is
            // reset only inside this block.
            anychat.LeaveRoom(-1);
            anychat.Logout();
            anychat.Release();
            xwhApplication.Talk_Status = 0;
        }

        super.onDestroy();
    }
    private void getOther() {
        Map<String, Object> map = new HashMap<>();
        map.put("noticeIdentifier", push_msg.getCustom_content().getMsgSrc());
        xwhApi.PostJson("http://www.cloudplatform.example/app/communitycommunicate/findfamily.do", map,null,1,handle);
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // Tick messages carry no object, so jo is null for case 0 and is used only in case 1.
        JSONObject jo = (JSONObject) msg.obj;

        switch (msg.what){
            case 0:
                // Each tick adds 1. With a bar maximum of 30, for example, the screen closes about
                // 30 seconds after the last reset, whether ringing or talking.
                progressBar.setProgress(progressBar.getProgress()+1);
                if (progressBar.getProgress()>=progressBar.getMax()){
                    System.out.println("p.getProgress()>=p.getMax()");
                    finish();
                }
                break;
            case 1:
                // Only arg1 == 1 with a JSON body is parsed; otherwise tv_name keeps its text.
                if (msg.arg1==1){
                    if (jo!=null){
                        try {
                            Talk_Family tf = Talk_Family.parseJ(jo.getJSONObject("object"));
                            // familyCode 0 shows the unit name and the lock button; any other code
                            // shows the family name and hides the lock button.
                            if (tf.getFamilyCode()==0){
                                talk_b_lock.setVisibility(View.VISIBLE);
                                tv_name.setText("" + tf.getUnitName());
                            }else{
                                talk_b_lock.setVisibility(View.INVISIBLE);
                                tv_name.setText("" + tf.getFamilyName());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        System.out.println("onClick view" + v);
        if (v==talk_b_video){
            // A state of 2 is treated as camera open, so the button toggles the own camera and
            // shows or hides the local preview to match.
            int camerastate = anychat.GetCameraState(-1);
            System.out.println("GetCameraState="+camerastate);
            if (camerastate != 2){
                System.out.println("打开本地视频");
                surfaceview_local.setVisibility(View.VISIBLE);
                anychat.UserCameraControl(-1, 1);
            }else{
                System.out.println("关闭本地视频");
                surfaceview_local.setVisibility(View.INVISIBLE);
                anychat.UserCameraControl(-1, 0);
            }
        }
        if (v==talk_b_lock){
            System.out.println("talk_b_lock");
        }
        if (v==talk_b_capture){
            System.out.println("talk_b_capture");
            // The result arrives in OnAnyChatSnapShotEvent, which only logs it.
            anychat.SnapShot(push_msg.getCustom_content().getTalkId(), 1, 1);
        }
        // Answering stops the bell, hides the answer button, marks the status as 2, opens the
        // caller's audio and this device's mic, and resets the bar so the timeout starts again
        // from zero.
        if (v==talk_b_answer){
            if (player!=null){
                if (player.isPlaying())
                    player.stop();
            }
            talk_b_answer.setVisibility(View.INVISIBLE);
            xwhApplication.Talk_Status = 2;

            anychat.UserSpeakControl(push_msg.getCustom_content().getTalkId(), 1);

            img_icon.setVisibility(View.INVISIBLE);
            // Wraps whatever tv_name holds at that moment: the looked-up name if the lookup has
            // replied, else the layout's text.
            tv_name.setText("与"+tv_name.getText()+"对讲中...");
            anychat.UserSpeakControl(-1, 1);
            progressBar.setProgress(0);
        }
        if (v==talk_b_hung){
            finish();
        }
    }

    @Override
    public void OnAnyChatMicStateChgMessage(int dwUserId, boolean bOpenMic) {   // 说话状态
        System.out.println(">>>>>>>>>>OnAnyChatMicStateChgMessage dwUserId="+dwUserId+" dwState="+bOpenMic);
        // Changes about this device's own id are skipped.
        if (this.dwUserId==dwUserId){
            return;
        }
        // Because && binds tighter than ||, each server flag pairs only with its own channel id.
        // Audio follows the user's mic only when that user's name matches an enabled channel.
        if (xwhApplication.getInstant().getConfig().server1&&anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId1)
                || xwhApplication.getInstant().getConfig().server2&&anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId2)
                || xwhApplication.getInstant().getConfig().server3&&anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId3)){
            if (bOpenMic){
                anychat.UserSpeakControl(dwUserId, 1);
            }else{
                anychat.UserSpeakControl(dwUserId, 0);
            }
        }
    }
    @Override
    public void OnAnyChatCameraStateChgMessage(int dwUserId, int dwState) {  // 视频状态
        System.out.println(">>>>>>>>>>OnAnyChatCameraStateChgMessage dwUserId="+dwUserId+" dwState="+dwState);
        if (this.dwUserId==dwUserId){
            return;
        }
        if (xwhApplication.getInstant().getConfig().server1&&anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId1)
                || xwhApplication.getInstant().getConfig().server2&&anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId2)
                || xwhApplication.getInstant().getConfig().server3&&anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId3)){
            // State 2 is taken as camera open: the remote view turns transparent and the video is
            // subscribed; any other state blacks it out and unsubscribes.
            if (dwState == 2){
                surfaceview_remote.setBackgroundColor(Color.TRANSPARENT);
                anychat.UserCameraControl(dwUserId, 1);
            }else{
                surfaceview_remote.setBackgroundColor(Color.BLACK);
                anychat.UserCameraControl(dwUserId, 0);
            }
        }
    }
    /**
     * The empty callbacks exist only to satisfy the implemented interfaces.
     */
    @Override
    public void OnAnyChatActiveStateChgMessage(int dwUserId,int dwState) {

    }
    @Override
    public void OnAnyChatChatModeChgMessage(int dwUserId, boolean bOpenChat) {

    }
    @Override
    public void OnAnyChatOnlineUserMessage(int dwUserCount, int dwRoomId) {

    }
    @Override
    public void OnAnyChatP2PConnectStateMessage(int dwUserId, int dwState) {

    }

    @Override
    public void OnAnyChatPrivateEchoMessage(int dwUserId, int dwState) {

    }

    @Override
    public void OnAnyChatPrivateExitMessage(int dwUserId, int dwState) {

    }

    @Override
    public void OnAnyChatPrivateRequestMessage(int dwUserId, int dwState) {

    }

    @Override
    public void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid, boolean bSecret, String message) {

    }

    @Override
    public void OnAnyChatTransBuffer(int dwUserId, byte[] lpBuf, int dwLen) {

    }

    @Override
    public void OnAnyChatTransBufferEx(int dwUserid, byte[] lpBuf,
                                       int dwLen, int wParam, int lParam, int dwTaskId) {

    }

    @Override
    public void OnAnyChatTransFile(int dwUserid, String FileName,String TempFilePath, int dwFileLength, int wParam, int lParam,int dwTaskId) {

    }
    @Override
    public void OnAnyChatSDKFilterData(byte[] lpBuf, int dwLen) {

    }

    // 截图结果事件
    @Override
    public void OnAnyChatSnapShotEvent(int dwUserId, int dwErrorCode,
                                       String lpFileName, int dwFlags, int dwParam, String lpUserStr) {
        // The snapshot result is only written to standard output; nothing is shown to the user.
        System.out.println("dwUserId="+dwUserId);
        System.out.println("dwErrorCode="+dwErrorCode);
        System.out.println("lpFileName="+lpFileName);
        System.out.println("dwFlags="+dwFlags);
        System.out.println("dwParam="+dwParam);
        System.out.println("lpUserStr="+lpUserStr);
    }

    @Override
    public void OnAnyChatRecordEvent(int dwUserId, int dwErrorCode,
                                     String lpFileName, int dwElapse, int dwFlags, int dwParam, String lpUserStr) {

    }
}
