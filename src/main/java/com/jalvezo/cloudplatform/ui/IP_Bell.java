/*
 * Runs a live audio and video session with a networked doorbell camera, either as an incoming ring
 * (the "isCall" extra is true and a push message is parsed) or as a plain view opened with the
 * device id and login in the intent. onCreate resolves the device id and login, then init_vstc
 * registers this screen as the BridgeService callback, starts that service, calls
 * NativeCaller.Init and connects from a worker thread. Callbacks from the native side are posted
 * to handle as messages whose what codes onMsg dispatches on. Once the device reports param 2, a
 * get_status request is sent, and its reply in CallBackGetStatus starts the live stream. Frames
 * pass one at a time through the shared videodata fields, gated by bDisplayFinished. Touching the
 * mic switches between talking and listening, and the cap button saves the next frame as a JPEG.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.Push_Msg_IPBell;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import vstc2.nativecaller.NativeCaller;
import vstc2.utils.AudioPlayer;
import vstc2.utils.BridgeService;
import vstc2.utils.CustomAudioRecorder;
import vstc2.utils.CustomBuffer;
import vstc2.utils.CustomBufferData;
import vstc2.utils.CustomBufferHead;
import vstc2.utils.MyRender;

public class IP_Bell extends xwhActivity implements BridgeService.CallBackMessageInterface, BridgeService.IpcamClientInterface, BridgeService.PlayInterface, CustomAudioRecorder.AudioRecordResult, View.OnTouchListener {
    /**
     * Device serial. In ring mode it is the push message's sn, otherwise the "UID" extra; it
     * identifies the device in every NativeCaller call and forms part of saved picture names.
     */
    private String UID;
    /**
     * Login for the device. In ring mode it comes from the loginname and loginpwd entries of the
     * matching device's config JSON, otherwise from the Name and Pass extras; the connection start
     * and the get_status query both send it.
     */
    private String UserName;
    private String UserPass;
    /**
     * Size of the last frame: taken from the callback for H.264 frames and from the decoded bitmap
     * for JPEG frames; doH264 draws at this size.
     */
    public int nVideoWidths = 0;
    public int nVideoHeights = 0;
    /**
     * Set once a frame of that kind arrives; nothing in this class clears them.
     */
    public boolean isH264 = false;
    public boolean isJpeg = false;
    private MediaPlayer player;
    /**
     * Chooses ring mode, which enables the ringtone and the countdown and makes onStop end the
     * session and free the native layer.
     */
    private boolean isCall = false;
    private Push_Msg_IPBell push_msg_ipBell;
    private Timer timer;
    private MemberEquipmentDetails me;
    /**
     * Queue between callBackAudioData, which fills it, and audioPlayer, which plays from it; it is
     * cleared every time listening starts or stops.
     */
    private CustomBuffer AudioBuffer = null;
    private AudioPlayer audioPlayer = null;
    private boolean bAudioStart = false;
    /**
     * Starts true so the first frame is accepted. Cleared when a frame is taken, and set again
     * when onMsg handles code 1 or 2, or when a JPEG fails to decode.
     */
    private boolean bDisplayFinished = true;
    /**
     * Last accepted frame buffer and its length. They are written by callBackVideoData and read by
     * doH264 or doJpg when the posted message is handled.
     */
    private byte[] videodata = null;
    private int videoDataLen = 0;
    @BindView(id = R.id.surfaceView)
    private GLSurfaceView playSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays 3 while this screen is open; onStop sets it back to 0.
        xwhApplication.Talk_Status = 3;
        final Window window = getWindow();
        // wake the phone and show the call over the lock screen
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        System.out.println("唤醒手机,打开屏幕电源");

        setContentView(R.layout.activity_ipbell);
        // Fills the @BindView fields from the layout just set; the listener calls below use those
        // fields, so this has to follow setContentView.
        AnnotateUtil.initBindView(this);

        mic.setOnTouchListener(this);
        playSurface.setOnTouchListener(this);

        // Outside isXWH the status line is hidden, although doBaseInfo still updates its text.
        if (!super.application.isXWH()) {
            tv_info.setVisibility(View.INVISIBLE);
        }


        Intent intent = getIntent();
        isCall = intent.getBooleanExtra("isCall", false);
        if (isCall) {
            player = MediaPlayer.create(this, R.raw.bell);
            player.start();
            progressBar.setVisibility(View.VISIBLE);
            // With one tick per second, a max of 30 means an untouched ring ends after 30 seconds.
            progressBar.setMax(30);
            try {
                String json = intent.getStringExtra("message");
                // The sn field of the push's custom content gives the device id. Any exception
                // while parsing or looking up the device is swallowed.
                push_msg_ipBell = Push_Msg_IPBell.parse(new JSONObject(json));
                UID = push_msg_ipBell.getCustom_content().getSn();

                // Finds the registered device with the same sn to read its login and name; the
                // first match wins.
                for (MemberEquipmentDetails mt : xwhApplication.memberEquipmentDetailsList.getMes()) {
                    if (mt.getEquipmentDetails().getSn().equals(UID)) {
                        me = mt;
                        String jsonStr = me.getEquipmentDetails().getConfigJson();
                        UserName = EquipmentConfigJson.getConfig(jsonStr, "loginname").getValue();
                        UserPass = EquipmentConfigJson.getConfig(jsonStr, "loginpwd").getValue();

                        tv_title.setText("有人呼叫:" + me.getName());
                        break;
                    }
                }
            } catch (Exception e) {

            }
            // ticks the ring progress bar once per second; the call ends when it is full
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handle.sendEmptyMessage(100);
                }
            }, 1000, 1000);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            UID = intent.getStringExtra("UID");
            UserName = intent.getStringExtra("Name");
            UserPass = intent.getStringExtra("Pass");

            String name = intent.getStringExtra("NNN");
            tv_title.setText("查看门铃:" + name);
        }
        // Runs in both modes after UID and the login are set, because the start thread reads them.
        init_vstc();

    }

    private void init_vstc() {
        // The player reads from AudioBuffer. The recorder reports mic data to this screen's
        // AudioRecordData.
        AudioBuffer = new CustomBuffer();
        audioPlayer = new AudioPlayer(AudioBuffer);
        customAudioRecorder = new CustomAudioRecorder(this);

        // H.264 frames are drawn through this renderer with writeSample; JPEG frames instead
        // replace the view background.
        myRender = new MyRender(playSurface);
        playSurface.setRenderer(myRender);


        NativeCaller.PPPPInitialOther("ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL");
        // Callbacks are registered before the service starts and the native layer is initialised,
        // so early status reports reach this screen.
        BridgeService.setCallBackMessage(this);
        BridgeService.setIpcamClientInterface(this);
        BridgeService.setPlayInterface(this);
        Intent it = new Intent();
        it.setClass(this, BridgeService.class);
        startService(it);
        NativeCaller.Init();
        // Connects off the UI thread; see StartPPPPThread.
        new Thread(new StartPPPPThread()).start();
    }

    /**
     * Leaving the screen (also by the hang-up button and the ring timeout, which finish it) stops
     * talk, sound and the stream and closes the screen. A ring also ends its session and frees the
     * native layer; the view mode leaves both to the screen that opened it, which connects again
     * on its return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        xwhApplication.Talk_Status = 0;
        StopTalk();
        StopAudio();
        // The live stream is stopped in both modes.
        NativeCaller.StopPPPPLivestream(UID);
        if (isCall) {
            NativeCaller.StopPPPP(UID);
            NativeCaller.Free();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The tick timer keeps posting code 100 until it is cancelled here.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // Codes: 0 is a connection status from BSMsgNotifyData, 1 is an H.264 frame, 2 is a JPEG
        // frame, and 100 is a ring tick.
        if (msg.what == 0) {
            doBaseInfo(msg);
        }
        if (msg.what == 1) {
            doH264(msg);
        }
        if (msg.what == 2) {
            doJpg(msg);
        }
        if (msg.what == 1 || msg.what == 2) {
            bDisplayFinished = true;
        }
        // Counts only while the bar is visible. Any tap or touch hides it, which stops the
        // countdown; the timer runs until the screen is destroyed.
        if (msg.what == 100 && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(progressBar.getProgress() + 1);
            // Example: after 30 ticks the progress is 30, which equals the max of 30, so the
            // screen finishes.
            if (progressBar.getProgress() == progressBar.getMax()) {
                finish(); // onStop then ends the call once
            }
        }
    }

    /**
     * Set from each status: 2 while connecting or initialising, 1 when param is 2, 0 on a failure
     * or disconnect.
     */
    int tag;

    private void doBaseInfo(Message msg) {
        Bundle bd = msg.getData();
        int param = bd.getInt("msgparam");
        String did = bd.getString("did");

        // BSMsgNotifyData never sets arg1, and obtainMessage returns it as 0, so its status
        // messages pass this check.
        if (msg.arg1 == 0) {
            String info = "未知状态";
            switch (param) {
                case 0:
                    info = "正在连接";
                    tag = 2;
                    break;
                case 1:
                    info = "已连接,正在初始化";
                    tag = 2;
                    break;
                case 2:
                    info = "在线";
                    tag = 1;
                    // Only param 2 sends this request. The reply arrives in CallBackGetStatus,
                    // which starts the stream, so video begins only after this state is reached.
                    NativeCaller.TransferMessage(did, "get_status.cgi?loginuse=" + UserName + "&loginpas=" + UserPass + "&user=" + UserName + "&pwd=" + UserPass, 1);
                    break;
                case 3:
                    info = "连接失败";
                    tag = 0;
                    break;
                case 4:
                    info = "断线";
                    tag = 0;
                    break;
                case 5:
                    info = "ID号无效";
                    tag = 0;
                    break;
                case 6:
                    info = "摄像机不在线";
                    tag = 0;
                    break;
                case 7:
                    info = "连接超时";
                    tag = 0;
                    break;
                case 8:
                    info = "密码错误";
                    tag = 0;
                    break;
            }
            // The text for param 0 is never shown. A param outside 0 to 8 shows the default text.
            if (param != 0) {
                tv_info.setText(info);
            }
            if (param == 2) {
                NativeCaller.PPPPGetSystemParams(did, 4);
            }
            // Params 3, 5, 6, 7 and 8 stop the session here; param 4 does not.
            if (param == 5 || param == 3 || param == 6 || param == 7 || param == 8) {
                NativeCaller.StopPPPP(did);
            }
        }
    }

    private void doH264(Message msg) {
        // Draws the shared buffer on the thread that handles messages, using the size stored by
        // callBackVideoData.
        myRender.writeSample(videodata, nVideoWidths, nVideoHeights);
    }

    private MyRender myRender;

    private void doJpg(Message msg) {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();

        // If decoding fails, the gate is released so the next frame is accepted; nothing is drawn.
        mBmp = BitmapFactory.decodeByteArray(videodata, 0, videoDataLen);
        if (mBmp == null) {
            bDisplayFinished = true;
            return;
        }
        // A pending capture is served from this decoded bitmap.
        if (isTakepic) {
            isTakepic = false;
            takePicture(mBmp);
        }
        nVideoWidths = mBmp.getWidth();
        nVideoHeights = mBmp.getHeight();
        // Portrait scales to the display width at a 4:3 ratio (for example 1080 wide becomes
        // 1080×810); landscape fills the display. Any other orientation draws nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            playSurface.setBackground(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(mBmp, width, width * 3 / 4, true)));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playSurface.setBackground(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(mBmp, width, height, true)));
        }
    }

    @Override
    public void callBackCameraParamNotify(String did, int resolution, int brightness,
                                          int contrast, int hue, int saturation, int flow, int mode) {
        System.out.println("callBackCameraParamNotify");
    }

    @Override
    public void callBackVideoData(byte[] videobuf, int h264Data, int len, int width, int height) {
        // drop frames until the previous one has been displayed
        if (bDisplayFinished == false) {
            return;
        }
        bDisplayFinished = false;
        videodata = videobuf;
        videoDataLen = len;
        Message msg = new Message();
        if (h264Data == 1) {
            nVideoWidths = width;
            nVideoHeights = height;
            if (isTakepic) {
                isTakepic = false;
                // When h264Data is 1 the buffer is converted as YUV420 into RGB565 at two bytes
                // per pixel, e.g. 640×480 needs 614400 bytes.
                byte[] data = new byte[width * height * 2];
                NativeCaller.YUV4202RGB565(videobuf, data, width, height);
                ByteBuffer buffer = ByteBuffer.wrap(data);
                mBmp = Bitmap.createBitmap(width, height,
                        Bitmap.Config.RGB_565);
                mBmp.copyPixelsFromBuffer(buffer);
                takePicture(mBmp);
            }
            isH264 = true;
            msg.what = 1;
        } else {
            isJpeg = true;
            msg.what = 2;
        }
        handle.sendMessage(msg);
    }

    @Override
    public void callBackMessageNotify(String did, int msgType, int param) {
        System.out.println("callBackMessageNotify");
    }

    @Override
    public void callBackAudioData(byte[] pcm, int size) {
        // Audio is queued only while the player runs, that is between StartAudio and StopAudio.
        if (audioPlayer.isAudioPlaying() == false)
            return;
        CustomBufferHead head = new CustomBufferHead();
        CustomBufferData data = new CustomBufferData();
        head.length = size;
        head.startcode = 0xFF00FF;
        data.head = head;
        data.data = pcm;
        AudioBuffer.addData(data);
    }

    @Override
    public void callBackH264Data(byte[] h264, int type, int size) {
        System.out.println("callBackH264Data");
    }

    @Override
    public void CallBackGetStatus(String did, String resultPbuf, int cmd) {
        System.out.println("CallBackGetStatus " + resultPbuf);
        System.out.println("连接视频 StartPPPPLivestream " + UID);
        // The stream starts only after the status reply to the request sent from doBaseInfo
        // arrives.
        NativeCaller.StartPPPPLivestream(UID, 10, 1);
        NativeCaller.PPPPGetSystemParams(UID, 0x02);
    }

    @Override
    public void BSMsgNotifyData(String did, int type, int param) {
        System.out.println("BSMsgNotifyData");
        System.out.println("did=" + did);
        System.out.println("type=" + type);
        System.out.println("param=" + param);
        Bundle bd = new Bundle();
        // The callback's type becomes the message code, and the bundle carries the param and did
        // that doBaseInfo reads.
        Message msg = handle.obtainMessage();
        msg.what = type;
        bd.putInt("msgparam", param);
        bd.putString("did", did);
        msg.setData(bd);

        handle.sendMessage(msg);
    }

    @Override
    public void BSSnapshotNotify(String did, byte[] dat, int len) {
        System.out.println("BSSnapshotNotify");

    }

    @Override
    public void callBackUserParams(String did, String user1, String pwd1,
                                   String user2, String pwd2, String user3, String pwd3) {
        System.out.println("callBackUserParams");
    }

    @Override
    public void CameraStatus(String did, int status) {
        System.out.println("CameraStatus");
    }

    @BindView(id = R.id.p)
    private ProgressBar progressBar;
    @BindView(id = R.id.tv_title)
    private TextView tv_title;
    @BindView(id = R.id.tv_info)
    private TextView tv_info;
    @BindView(click = true, id = R.id.cap)
    private ImageView cap;
    @BindView(click = true, id = R.id.hung)
    private ImageView hung;
    @BindView(id = R.id.mic)
    private ImageView mic;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        progressBar.setVisibility(View.INVISIBLE);
        if (v == hung) {
            finish(); // onStop then ends the call once
        }
        if (v == cap) {
            isTakepic = true;
        }
    }

    private CustomAudioRecorder customAudioRecorder;
    private boolean bMic = false;

    @Override
    public void AudioRecordData(byte[] pcm, int size) {
        if (bMic && size > 0) {
            NativeCaller.PPPPTalkAudioData(UID, pcm, size);
        }
    }

    private Bitmap mBmp;

    private boolean existSdcard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isPictSave = false;
    private boolean isTakepic;

    /**
     * Only one save runs at a time. A capture that arrives while isPictSave is set is dropped,
     * because isTakepic has already been cleared.
     */
    private void takePicture(final Bitmap bmp) {
        if (!isPictSave) {
            isPictSave = true;
            Thread save = new Thread() {
                public void run() {
                    savePicToSDcard(bmp);
                }
            };
            save.start();
        }
    }

    /**
     * Writes at quality 100 to a fixed folder under external storage, creating it if needed. The
     * name is the date pattern, then "_", the UID and ".jpg"; the success toast shows only when
     * compress returns true.
     */
    private synchronized void savePicToSDcard(Bitmap bmp) {
        FileOutputStream fileoutputstream = null;
        File f;
        String fileName = getStrDate();
        try {
            f = new File(Environment.getExternalStorageDirectory(), "KYCloud/takepic");
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(f, fileName + "_" + UID + ".jpg");
            fileoutputstream = new FileOutputStream(f);
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputstream)) {
                fileoutputstream.flush();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showToast(R.string.ptz_takepic_ok);
                    }
                });
            }
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showToast(R.string.ptz_takepic_fail);
                }
            });
            e.printStackTrace();
        } finally {
            // Cleared in every case, so a failed save does not block later captures.
            isPictSave = false;
            if (fileoutputstream != null) {
                try {
                    fileoutputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getStrDate() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        return sdf.format(date);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        progressBar.setVisibility(View.INVISIBLE);
        if (v == mic) {
            System.out.println("--------------------");
            System.out.println("Action=" + event.getAction());
            System.out.println("bMic=" + bMic);
            // push to talk: hold to speak, release to listen
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startDJ();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                startJT();
            }
            return true;
        }

        return false;
    }

    /**
     * Recording stops before playback starts, so playback and recording never run at the same
     * time.
     */
    private void startJT() {
        System.out.println("开始监听");
        bMic = false;
        mic.setImageResource(R.drawable.ptz_microphone_off);
        StopTalk();
        StartAudio();

    }

    /**
     * Mirror of startJT: playback stops first, then recording and native talk start.
     */
    private void startDJ() {
        System.out.println("开始对讲");
        bMic = true;
        mic.setImageResource(R.drawable.ptz_microphone_on);
        StopAudio();
        StartTalk();
    }

    private void StartTalk() {
        // customAudioRecorder is only created in init_vstc, hence the null check.
        if (null != customAudioRecorder) {
            customAudioRecorder.StartRecord();
            NativeCaller.PPPPStartTalk(UID);
        }
    }

    private void StopTalk() {
        if (null != customAudioRecorder) {
            customAudioRecorder.StopRecord();
            NativeCaller.PPPPStopTalk(UID);
        }
    }

    private void StartAudio() {
        // Start and stop lock the same monitor. Start clears old audio before playing; stop halts
        // the player before clearing.
        synchronized (this) {
            AudioBuffer.ClearAll();
            audioPlayer.AudioPlayStart();
            NativeCaller.PPPPStartAudio(UID);
        }
    }

    private void StopAudio() {
        synchronized (this) {
            audioPlayer.AudioPlayStop();
            AudioBuffer.ClearAll();
            NativeCaller.PPPPStopAudio(UID);
        }
    }

    /**
     * Waits one second after NativeCaller.Init, then connects. A UID starting with "vsta" in any
     * case uses StartPPPPExt with a fixed extra string; other UIDs use StartPPPP. Exceptions are
     * ignored.
     */
    class StartPPPPThread implements Runnable {
        public void run() {
            try {
                Thread.sleep(1000);
                if (UID.toLowerCase().startsWith("vsta")) {
                    NativeCaller.StartPPPPExt(UID, UserName, UserPass, 1, "", "EFGFFBBOKAIEGHJAEDHJFEEOHMNGDCNJCDFKAKHLEBJHKEKMCAFCDLLLHAOCJPPMBHMNOMCJKGJEBGGHJHIOMFBDNPKNFEGCEGCBGCALMFOHBCGMFK");
                } else {
                    NativeCaller.StartPPPP(UID, UserName, UserPass, 1, "");
                }
            } catch (Exception e) {
            }
        }
    }

}
