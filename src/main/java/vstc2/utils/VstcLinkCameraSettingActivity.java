/*
 * Connects to one camera using the id, login name and password from its intent extras, then shows
 * the camera's user list and picture parameters in one text view. When the camera comes online,
 * BSMsgNotifyData sends the same two parameter requests as btn_getsensor. The user callback and
 * the camera-parameter callback each rewrite their own buffer and call show, which redraws both on
 * the UI thread. A wrong-password or unknown-camera status replaces the user part with a message,
 * and onDestroy stops the session.
 */
package vstc2.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

import vstc2.nativecaller.NativeCaller;

/**
 * 摄像机设置: 用打开它的画面传来的cameraid、camera_name(登录名)、camera_pwd登录摄像机，读出并显示它的参数
 * (PPPPGetSystemParams: 用户和画面参数)。btn_getsensor重新读取。
 */
public class VstcLinkCameraSettingActivity extends Activity implements View.OnClickListener, BridgeService.IpcamClientInterface, BridgeService.PlayInterface {
	private Button btn_open,btn_close,btn_getsensor;
	private String did,pwd;
	private TextView tv_params;
	/**
	 * Each buffer is cleared and refilled as a whole by its own callback, so show always prints
	 * the latest users and picture together; either one may still be empty.
	 */
	private final StringBuilder users = new StringBuilder(), picture = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);
        did = getIntent().getStringExtra("cameraid");
        pwd = getIntent().getStringExtra("camera_pwd");
        tv_params = (TextView) findViewById(R.id.tv_params);
        ((TextView) findViewById(R.id.tvTitle)).setText("摄像机设置: " + did);
        btn_getsensor = (Button) findViewById(R.id.btn_getsensor);
        btn_getsensor.setOnClickListener(this);
        BridgeService.setIpcamClientInterface(this);
        BridgeService.setPlayInterface(this);
        tv_params.setText("连接中...");
        // The registrations above come first, so this session's statuses reach this activity and
        // not the screen that opened it; that screen registers itself again when it comes back.
        NativeCaller.StartPPPP(did, getIntent().getStringExtra("camera_name"), pwd, 1, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NativeCaller.StopPPPP(did);
    }

	@Override
	public void onClick(View view) {
		if (view == btn_getsensor) {
			NativeCaller.PPPPGetSystemParams(did, 4);
			NativeCaller.PPPPGetSystemParams(did, 2);
		}
	}

	private void show() {
		// runOnUiThread runs the update at once when already on the UI thread and posts it
		// otherwise, so callbacks can call show from whichever thread delivers them.
		runOnUiThread(new Runnable() {
			public void run() {
				tv_params.setText(users + "\n" + picture);
			}
		});
	}

	@Override
	public void BSMsgNotifyData(String did, int type, int param) {
		// 状态2为在线，这时读参数；5为UID不存在，8为密码错误
		if (type != 0) return;
		// Reuses the button's click path, so an online status triggers exactly the same requests
		// as a manual refresh.
		if (param == 2) onClick(btn_getsensor);
		if (param == 5 || param == 8) {
			users.setLength(0);
			users.append(param == 8 ? "密码错误" : "摄像机不存在");
			show();
		}
	}

	@Override
	public void BSSnapshotNotify(String did, byte[] bImage, int len) {
	}

	@Override
	public void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3, String pwd3) {
		users.setLength(0);
		// Only non-empty names are listed; for example, user1 "admin", an empty user2 and a null
		// user3 give a single line. Passwords are never shown.
		for (String u : new String[]{user1, user2, user3}) if (u != null && u.length() > 0) users.append("用户: ").append(u).append('\n');
		show();
	}

	@Override
	public void CameraStatus(String did, int status) {
	}

	@Override
	public void callBackCameraParamNotify(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flow, int mode) {
		picture.setLength(0);
		picture.append("分辨率: ").append(resolution).append("\n亮度: ").append(brightness).append("\n对比度: ").append(contrast)
				.append("\n色度: ").append(hue).append("\n饱和度: ").append(saturation).append("\n帧率: ").append(flow).append("\n模式: ").append(mode);
		show();
	}

	@Override
	public void callBackVideoData(byte[] videobuf, int h264Data, int len, int width, int height) {
	}

	@Override
	public void callBackMessageNotify(String did, int msgType, int param) {
	}

	@Override
	public void callBackAudioData(byte[] pcm, int size) {
	}

	@Override
	public void callBackH264Data(byte[] h264, int type, int size) {
	}
}
