/*
 * Shows one camera's id, label, user and password from the launching intent and keeps a P2P
 * session to it while the screen is in the foreground. onCreate starts BridgeService and the
 * native layer. onResume registers for callbacks and connects on a worker thread, and onPause
 * stops the session. Status values reach PPPPMsgHandler through BSMsgNotifyData; the handler sets
 * tag and, on status 2, enables btnPlay, btnSetting and btnLocation. onClick reads tag to decide
 * whether to reconnect or open the settings screen, and onDestroy frees the native layer and stops
 * the service.
 */
package vstc2.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.ui.xwhActivity;

import vstc2.nativecaller.NativeCaller;

public class VstcShowActivity extends xwhActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, BridgeService.IpcamClientInterface {

	private @BindView(click = true, id = R.id.btnLink)   Button btnLink;
	private @BindView(click = true, id = R.id.btnPlay) Button btnPlay;
	private @BindView(click = true, id = R.id.btnSetting)   Button btnSetting;
	private @BindView(click = true, id = R.id.btnLocation)   Button btnLocation;

	private @BindView(click = true, id = R.id.button6)   Button btnBack;
	private @BindView(id = R.id.editDID)   EditText editDID;
	private @BindView(id = R.id.editName) EditText editName;
	private @BindView(id = R.id.editPwd)EditText editPwd;
	private @BindView(id = R.id.editUser) EditText editUser;
	private @BindView(id = R.id.login_textView1)TextView textView_top_show;
	private @BindView(id = R.id.main_model_progressBar1)ProgressBar progressBar;

	/**
	 * The extras map differently from VstcLinkActivity: "Name" goes to deviceUser, the login user,
	 * and "NNN" goes to deviceName, the label.
	 */
	private String deviceName;
	private String deviceId;
	private String devicePass;
	private String deviceUser;

	private static final String STR_DID = "did";
	private static final String STR_MSG_PARAM = "msgparam";


	/**
	 * 0 means no session or the last one failed, 1 means online (status 2), and 2 means connecting
	 * (status 0 or 1); onClick uses it for btnLink and btnSetting.
	 */
	private int tag = 0;

	/**
	 * Runs on a StartPPPPThread worker, after that thread's 100 ms sleep plus another 100 ms here.
	 */
	private void startCameraPPPP(){
		try{Thread.sleep(100);}catch(Exception e){}
		int nPPPPStatus = 0;
		// Ids that start with vsta in any case use StartPPPPExt with an extra string argument; for
		// example, "VSTA123456" lowers to "vsta123456" and takes this branch, while all other ids
		// use StartPPPP. A null deviceId makes toLowerCase throw, StartPPPPThread.run swallows the
		// exception, and no attempt is made.
		if( deviceId.toLowerCase().startsWith("vsta")){
			NativeCaller.StartPPPPExt(deviceId,deviceUser,devicePass,1,"",
					"EFGFFBBOKAIEGHJAEDHJFEEOHMNGDCNJCDFKAKHLEBJHKEKMCAFCDLLLHAOCJPPMBHMNOMCJKGJEBGGHJHIOMFBDNPKNFEGCEGCBGCALMFOHBCGMFK"
			);
		}else{
			NativeCaller.StartPPPP(deviceId,deviceUser,devicePass ,1,"");
		}
		Log.i("ip", "result:"+nPPPPStatus);
	}

	private void stopCameraPPPP()
	{
		NativeCaller.StopPPPP(deviceId);
	}
	/**
	 * Keeps the sleeps and the blocking start off the main thread. Exceptions are dropped, so a
	 * failed start produces no status and tag stays as it was.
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


	/**
	 * Built on the main thread during construction, so it is bound to the main Looper and applies
	 * the statuses there in arrival order.
	 */
	private Handler PPPPMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			int msgParam = bd.getInt(STR_MSG_PARAM);
			int msgType = msg.what;
			Log.i("aaa","===="+msgType+"--msgParam:"+msgParam);
			String did = bd.getString(STR_DID);
			// 0: P2P connection status message
			if (msgType == 0){
				String strInfo = "";
				// Same status table as the strings show: 2 (online) enables the buttons, 0 and 1
				// mean connecting, and 3 to 8 are failures or disconnects that reset tag. An
				// unknown value changes only the text.
				switch (msgParam) {
					case 1:
						strInfo = "已经连接,正在初始化......";
						progressBar.setVisibility(View.VISIBLE);

						tag = 2;
						break;
					case 2:
						strInfo = "在线";
						progressBar.setVisibility(View.GONE);

						tag = 1;
						// The buttons stay enabled once set, even after later failures, so
						// btnSetting still checks tag.
						btnPlay.setEnabled(true);
						btnSetting.setEnabled(true);
						btnLocation.setEnabled(true);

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
				textView_top_show.setText(strInfo);
				if(msgParam == 2){
					NativeCaller.PPPPGetSystemParams(did, 4);
				}
				// Only 3, 5, 6, 7 and 8 stop the session here; status 4 resets tag and leaves the
				// stop to onPause.
				if(msgParam == 5 || msgParam == 3 || msgParam == 6
						|| msgParam == 7 || msgParam == 8){
					NativeCaller.StopPPPP(did);
				}
			}
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_vstc);
		AnnotateUtil.initBindView(this);

		Intent intent = getIntent();
		deviceUser = intent.getStringExtra("Name");
		deviceName = intent.getStringExtra("NNN");
		deviceId = intent.getStringExtra("UID");
		devicePass = intent.getStringExtra("Pass");

		editDID.setText(deviceId);
	    editName.setText(deviceName);
		editUser.setText(deviceUser);
		editPwd.setText(devicePass);

		// Disabled until the first status 2 of this activity's lifetime.
		btnPlay.setEnabled(false);
		btnSetting.setEnabled(false);
		btnLocation.setEnabled(false);
		/** 启动后台服务 **/
		Intent startServiceIntent = new Intent();
		startServiceIntent.setClass(this, BridgeService.class);
		startService(startServiceIntent);
		NativeCaller.PPPPInitialOther("ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL");
		NativeCaller.Init();

		// onCreate does not connect; onResume, which always follows, repeats this registration and
		// starts the first attempt.
		BridgeService.setIpcamClientInterface(this);
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause stops the session, so every resume, including the return from the play,
		// settings or local-files screens, takes the callbacks back and starts a fresh connect attempt.
		BridgeService.setIpcamClientInterface(this);
		new Thread(new StartPPPPThread()).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every pause ends the session, including when another screen of this app opens; that is
		// why onResume reconnects.
		stopCameraPPPP();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No StopPPPP here, because onPause has already stopped the session before destruction.
		NativeCaller.Free();
		Intent stopIntent = new Intent();
		stopIntent.setClass(VstcShowActivity.this, BridgeService.class);
		stopService(stopIntent);
		tag = 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnLink:
				// tag 2 means an attempt is still running, so no second thread is started; only
				// tag 0 starts one.
				if (tag == 1) {
					Toast.makeText(VstcShowActivity.this, "设备已经是在线状态了", Toast.LENGTH_SHORT).show();
				} else if (tag == 2) {
					Toast.makeText(VstcShowActivity.this, "设备不在线", Toast.LENGTH_SHORT).show();

				} else {
					new Thread(new StartPPPPThread()).start();

				}
				break;
			case R.id.btnPlay:
				// Not gated by tag; btnPlay is only enabled after status 2.
				Intent i = new Intent(VstcShowActivity.this, com.jalvezo.cloudplatform.ui.IP_Bell.class);
				i.putExtra("NNN", getIntent().getStringExtra("NNN"));
				i.putExtra("UID", deviceId);
				i.putExtra("Name", deviceUser);
				i.putExtra("Pass", devicePass);
				startActivity(i);

				break;
			case R.id.btnSetting:
				if (tag == 1) {
					Intent intent = new Intent(VstcShowActivity.this, VstcLinkCameraSettingActivity.class);
					intent.putExtra("cameraid", deviceId);
					intent.putExtra("camera_name", deviceUser);
					intent.putExtra("camera_pwd", devicePass);

					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Toast.makeText(VstcShowActivity.this, "摄像机不在线,无法进行设置!", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btnLocation:
				// Checks only that an id came with the intent, not the connection state.
				if (deviceId != null) {
					Intent intents = new Intent(VstcShowActivity.this, LocalPictureAndVideoActivity.class);
					intents.putExtra("cameraid", deviceId);
					intents.putExtra("camera_name", deviceUser);
					intents.putExtra("camera_pwd", devicePass);
					startActivity(intents);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Toast.makeText(VstcShowActivity.this, "请确认是否选择设备", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.button6:
				this.finish();
				break;
		}
	}

	/**
	 * 返回键关闭页面，其余按键不处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getRepeatCount() == 0 makes only the first event of a held BACK key finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			return false;
		} else
			return false;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the text field changes; deviceId, which every connect and launch uses, keeps the
		// value from the launching intent.
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String scanResult = extras.getString("result");
			editDID.setText(scanResult);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void CameraStatus(String did, final int status) {

	}

	/**
	 * Copies did, type and param into a message for PPPPMsgHandler, so tag and the views change
	 * only on the main thread.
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

		Log.i("ip","BSSnapshotNotify---len"+len);

	}

	@Override
	public void callBackUserParams(String did, String strUserName,
								   String strPassword, String strUserName2, String strPassword2,
								   String strUserName3, String strPassword3) {

	}

}
