/*
 * Places an outgoing intercom call over the AnyChat SDK. onCreate registers this activity for
 * every SDK event, picks a camera, connects and starts a one-second tick. The SDK callbacks then
 * chain connect, login and enter room, and entering the room posts a talk request whose reply
 * reaches onMsg as message 4. A remote user counts only when its SDK user name equals the
 * channelId of an enabled server; that user entering starts video and speech, and leaving closes
 * the screen. Every way of closing ends in onStop, which leaves the room, logs out, releases the
 * SDK and resets Talk_Status.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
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
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拨打出去的界面
 */
public class Talk_out extends xwhActivity implements AnyChatBaseEvent,
		AnyChatStateChgEvent, AnyChatPrivateChatEvent, AnyChatTextMsgEvent,
		AnyChatTransDataEvent,AnyChatRecordEvent {

	/**
	 * The progress bar doubles as the call timeout: it gains one step per second, and reaching its
	 * maximum closes the screen, whose onStop ends the call.
	 */
	@BindView(id = R.id.p)
	private ProgressBar progressBar;
	@BindView(id = R.id.talk_title)
	private TextView talk_title;
	@BindView(click = true, id = R.id.talk_openlock)
	private Button talk_openlock;
	@BindView(click = true, id = R.id.talk_camera)
	private Button talk_camera;
	@BindView(click = true, id = R.id.talk_snapshot)
	private Button talk_snapshot;

	/**
	 * The call target comes from the launching Intent. Each value falls back to 1 when its extra
	 * is absent, and all are sent unchanged in the talk request.
	 */
	private long community;
	private long buildingCode;
	private long unitCode;
	private int familyCode;
	private int equipmentType = 1;

	/* AnyChat */
	private AnyChatCoreSDK anychat;
	
	@BindView(id = R.id.surfaceview_local)
	private SurfaceView surfaceview_local; 
	@BindView(id = R.id.surfaceview_remote)
	private SurfaceView surfaceview_remote; 
	
	/* video */
	private boolean bNeedRelease = false;

	/**
	 * Holds the own id after login and is replaced by the remote user's id once a matching user
	 * enters. The snapshot and the online-user check read whichever value is current.
	 */
	private int dwUserId;
	private int dwRoomId;

	/**
	 * onStop reads this and stops it only if it is non-null and playing.
	 */
	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 初始化
		super.onCreate(savedInstanceState);   
		setContentView(R.layout.activity_talk);
		// Binding comes after setContentView so that the layout behind the @BindView ids is in
		// place before the views are used below.
		AnnotateUtil.initBindView(this);
		// Marks a call as active for the whole application; onStop sets it back to 0.
		xwhApplication.Talk_Status = 1; 
		Intent intent = getIntent();
		community = intent.getLongExtra("community", 1);
		buildingCode = intent.getLongExtra("buildingCode", 1);
		unitCode = intent.getLongExtra("unitCode", 1);
		familyCode = intent.getIntExtra("familyCode", 1);
		this.equipmentType = intent.getIntExtra("equipmentType", 1);
		// 初始化AnyChatSDK核心组件
		initSdk();

		// AnyChatSDK底层参数设置
		// SDK底层的一些参数设置请写在此处
		AnyChatCoreSDK.SetSDKOptionInt(98, 1);

		// 初始化Sensor管理类，定位及Orientation感应器
		anychat.mSensorHelper.InitSensor(this);

		AnyChatCoreSDK.mCameraHelper.SetContext(this);

		surfaceview_local.getHolder().setType(
				SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceview_remote.getHolder().setType(
				SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 根据SDK标记的视频采集方式选择摄像头
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3){
			// When option 95 equals 3, camera index 1 is chosen only if the helper reports more
			// than one camera; otherwise the default camera stays.
			if (AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1) {
				//默认选择 Camera_ID=1
				AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(1);
			}
		}else{//DirectDraw
			// In the other mode the SDK lists capture devices by name. With two or more, the first
			// name containing "Front" is chosen, so ["Back", "Front"] picks "Front"; if no name
			// matches, the default stays. With null or a single entry, the camera button is
			// hidden.
			String[] strVideoCaptures = anychat.EnumVideoCapture();
			if(strVideoCaptures != null && strVideoCaptures.length > 1){
				String strVideoCapture;
				for(int i=0;i< strVideoCaptures.length;i++){
					strVideoCapture = strVideoCaptures[i];
					if(strVideoCapture.indexOf("Front")>=0){//优先选择前置摄像头
						anychat.SelectVideoCapture(strVideoCapture);
						break;
					}
				}
			}else{
				talk_camera.setVisibility(View.GONE);
			}
		}
		surfaceview_local.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
		// Keeps the local preview drawn above the remote surface where the two overlap.
		surfaceview_local.setZOrderOnTop(true);

		// 连接服务器
		anychat.Connect(xwhApplication.getInstant().getConfig().cloud_IP, 8906);

		// Ticks once a second, starting after one second. The task runs on the Timer's own thread
		// and only posts message 0 to handle, so the progress bar is changed in onMsg instead.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				handle.sendEmptyMessage(0);
			}
		}, 1000, 1000);

	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);
		// statusMessage stays empty unless msg.obj is set. Any non-null obj is cast to JSONObject,
		// and a missing key prints a stack trace and leaves it empty.
		String statusMessage = "";
		if (msg.obj!=null) {  
			try {
				statusMessage = ((JSONObject)msg.obj).getString("statusMessage");
			} catch (JSONException e1) { 
				e1.printStackTrace();
			}
		}
		switch (msg.what) {
		case 0:
			// With a maximum of 30, for example, the 30th tick, about 30 seconds after onCreate,
			// finishes the screen unless the call ended earlier.
			progressBar.setProgress(progressBar.getProgress()+1);
			if (progressBar.getProgress()>=progressBar.getMax()) {
				finish();
			}
			break;
		// This is the reply to the talk request posted with id 4. arg1 == 1 is taken as accepted;
		// any other value shows statusMessage through application and again in a dialog whose only
		// button finishes the screen.
		case 4:
			if(msg.arg1==1){
				System.out.println("发对讲请求成功");
				talk_title.setText("等待接听");
			}else{
				application.showMsg(this, "呼叫失败", statusMessage, 1);
				System.out.println("发对讲请求失败"); 
				xwhShowAlert.showMsg(Talk_out.this, "呼叫", statusMessage, "退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						finish();
					}
				});
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v==talk_camera) {

		}else if (v==talk_openlock) {

		}else if (v==talk_snapshot) {
			// Snapshots whatever dwUserId holds: the own id before a remote user enters and the
			// remote id after. The result comes to OnAnyChatSnapShotEvent, which only prints it.
			anychat.SnapShot(dwUserId, 1, 1);
		}
		
	}
	
	Timer timer;

	/**
	 * Timeout, remote exit and link loss finish the screen, so this runs once for them. Any stop,
	 * including going to the background, ends the call.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (player!=null) {
			if (player.isPlaying()) {
				player.stop();
			}
		} 
		// Tears down in order: leave the room, log out, then release the instance obtained in
		// initSdk.
		anychat.LeaveRoom(-1);
		anychat.Logout();
		anychat.Release();
		xwhApplication.Talk_Status = 0;
		// The base onStop, called first, has already removed any tick messages still queued on
		// handle; this stops new ones.
		timer.cancel();
		finish();
	}

	/**
	 * sdk初始化
	 */ 
	private void initSdk() {
		// Runs only while anychat is null. It registers this activity for each event interface
		// before InitSDK, so every callback from connect onward lands here. onCreate calls it
		// before touching mSensorHelper or EnumVideoCapture through anychat.
		if (anychat == null) {
			anychat = AnyChatCoreSDK.getInstance(null);
			anychat.SetBaseEvent(this);
			anychat.SetStateChgEvent(this);
			anychat.SetPrivateChatEvent(this);
			anychat.SetTextMessageEvent(this);
			anychat.SetTransDataEvent(this);
			anychat.SetRecordSnapShotEvent(this);
			anychat.InitSDK(Build.VERSION.SDK_INT, 0);
			bNeedRelease = true;
		}

	}

	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		System.out.println(">>>>>>>>>>OnAnyChatConnectMessage " + bSuccess);
		// On success it logs in with the configured talk account, and the reply goes to
		// OnAnyChatLoginMessage. On failure only the title changes, and the timeout then closes
		// the screen.
		if (bSuccess) { 
			// 连接成功后登录
			anychat.Login(application.getConfig().talkUser, application.getConfig().talkPassword);
		} else {
			talk_title.setText("连接失败!");
		}
	}

	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		System.out.println(">>>>>>>>>>OnAnyChatLoginMessage dwErrorCode="
				+ dwErrorCode);
		if (dwErrorCode == 0) {

			// The own id is stored here and later sent as voiceId. Room 1 is joined next, and the
			// result arrives in OnAnyChatEnterRoomMessage.
			this.dwUserId = dwUserId;
			// 进入默认房间ID（ROOMID=1）
			anychat.EnterRoom(1, "");
		} else {
			talk_title.setText("登录失败!");
		}
	}
 

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
		System.out
				.println(">>>>>>>>>>OnAnyChatEnterRoomMessage dwErrorCode="
						+ dwErrorCode);
		// On success, camera and speech are opened for user id -1 and the talk request built below
		// is posted; its reply comes back to onMsg as message 4. On failure only the title
		// changes.
		if (dwErrorCode == 0) {
			this.dwRoomId = dwRoomId;
			surfaceview_local.setBackgroundColor(Color.TRANSPARENT);
			anychat.UserCameraControl(-1, 1);
			anychat.UserSpeakControl(-1, 1);

			Map<String, Object> param = new HashMap<>();
			param.put("community", community);// 小区
			param.put("buildingCode", buildingCode);// 楼号
			param.put("unitCode", unitCode);// 单元号
			param.put("familyCode", familyCode);// 门号 1-8室
			param.put("messageId", 1);// 消息编号

			// Each enabled server overwrites srcIdentifier in turn, so the last enabled one wins:
			// with server1 and server3 both on, channelId3 is sent.
			if (xwhApplication.getInstant().getConfig().server1) {
				param.put("srcIdentifier", xwhApplication.getInstant().getConfig().channelId1);// 别拨打设备标识(rtsp链接中的一段字符串或视频通道在主机中的位置)
			}
			if (xwhApplication.getInstant().getConfig().server2) {
				param.put("srcIdentifier", xwhApplication.getInstant().getConfig().channelId2);// 别拨打设备标识(rtsp链接中的一段字符串或视频通道在主机中的位置)
			}
			if (xwhApplication.getInstant().getConfig().server3) {
				param.put("srcIdentifier", xwhApplication.getInstant().getConfig().channelId3);// 别拨打设备标识(rtsp链接中的一段字符串或视频通道在主机中的位置)
			}
			param.put("equipmentType", equipmentType); 

			// voiceRoom is the callback parameter. voiceId is the field, which here still holds
			// the own login id unless a matching user has already entered.
			param.put("voiceRoom", dwRoomId); 
			param.put("voiceId", dwUserId); 
			xwhApi.PostJson("http://www.intercom.example/app/communitycommunicate/talkrequest.do", param, null, 4, handle);
		} else {
			talk_title.setText("进入房间失败!");
		}
	}

	/**
	 * 收到当前在线人数
	 */
	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
		System.out
				.println(">>>>>>>>>>OnAnyChatOnlineUserMessage dwUserNum=" + dwUserNum + " , dwRoomId=" + dwRoomId);
		
		// Tests the name of the stored dwUserId, and dwUserNum is only printed. If that name is an
		// enabled server's channelId, that user's camera and speech are turned on.
		if ((xwhApplication.getInstant().getConfig().server1 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId1)) || 
			(xwhApplication.getInstant().getConfig().server2 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId2)) || 
			xwhApplication.getInstant().getConfig().server3 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId3))
		{
			System.out.println(">>>>>>>>>>在线用户信息");
			anychat.UserCameraControl(dwUserId, 1);
			anychat.UserSpeakControl(dwUserId, 1);

		}
	}

	/**
	 * 收到用户进入消息
	 */
	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
		System.out.println(">>>>>>>>>>OnAnyChatUserAtRoomMessage dwUserId="
				+ dwUserId + " , bEnter=" + bEnter);
		
		// The same enabled-server name test as the other callbacks applies: a user whose name
		// matches no enabled server's channelId is ignored, whether entering or leaving.
		if ((xwhApplication.getInstant().getConfig().server1 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId1)) || 
			(xwhApplication.getInstant().getConfig().server2 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId2)) || 
			xwhApplication.getInstant().getConfig().server3 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId3))
		{
			
			if (bEnter) {
				this.dwUserId = dwUserId;
				System.out.println(">>>>>>>>>>用户进入"); 
				talk_title.setText("对讲中...");

				anychat.UserSpeakControl(dwUserId, 1);
				// The remote surface is bound to this user only when option 83 equals 5.
				if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5)
				{
					int index = anychat.mVideoHelper.bindVideo(surfaceview_remote.getHolder());//DirectDraw Driver bindvideo
					anychat.mVideoHelper.SetVideoUser(index, dwUserId);//设置该索引号码对应的是哪个用户的界面
				}
				int state = anychat.GetCameraState(dwUserId);
				surfaceview_remote.setBackgroundColor(Color.TRANSPARENT);
				int result = anychat.UserCameraControl(dwUserId, 1);
				System.out.println("GetCameraState=" + state);
				System.out.println("UserCameraControl=" + result);
			} else {
				System.out.println(">>>>>>>>>>用户退出");
				// The matched user leaving ends the call through finish, which leads to onStop.
				finish();
			}
		}
	}

	/**
	 * 连接断开
	 */
	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
		System.out.println(">>>>>>>>>>OnAnyChatLinkCloseMessage dwErrorCode="
				+ dwErrorCode);
		// Losing the link ends the call the same way.
		finish();

	}

	@Override
	public void OnAnyChatMicStateChgMessage(int dwUserId, boolean bOpenOrClose) {
		System.out
				.println(">>>>>>>>>>OnAnyChatMicStateChgMessage dwUserId="
						+ dwUserId + " dwState=" + bOpenOrClose);
		if ((xwhApplication.getInstant().getConfig().server1 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId1)) || 
			(xwhApplication.getInstant().getConfig().server2 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId2)) || 
			xwhApplication.getInstant().getConfig().server3 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId3))
		{
			// Follows the remote mic: opening it turns speech on for that user, and closing it
			// turns speech off.
			if (bOpenOrClose) {
				anychat.UserSpeakControl(dwUserId, 1);
			} else {
				anychat.UserSpeakControl(dwUserId, 0);
			}
		}
	}

	@Override
	public void OnAnyChatCameraStateChgMessage(int dwUserId, int dwState) {
		System.out.println(">>>>>>>>>>OnAnyChatCameraStateChgMessage dwUserId="
				+ dwUserId + " dwState=" + dwState);
		if ((xwhApplication.getInstant().getConfig().server1 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId1)) || 
		(xwhApplication.getInstant().getConfig().server2 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId2)) || 
		xwhApplication.getInstant().getConfig().server3 && anychat.GetUserName(dwUserId).equals(xwhApplication.getInstant().getConfig().channelId3))
		{
			// Any camera state change from a matched user reopens that user's video, whatever
			// dwState is.
			surfaceview_remote.setBackgroundColor(Color.TRANSPARENT);
			anychat.UserCameraControl(dwUserId, 1);
		}
	}

	/**
	 * This and the following callbacks up to the snapshot event only print their arguments.
	 */
	@Override
	public void OnAnyChatChatModeChgMessage(int dwUserId, boolean bPublicChat) {
		System.out.println(">>>>>>>>>>OnAnyChatChatModeChgMessage dwUserId="
				+ dwUserId + " bPublicChat=" + bPublicChat);
	}

	@Override
	public void OnAnyChatActiveStateChgMessage(int dwUserId, int dwState) {
		System.out
				.println(">>>>>>>>>>OnAnyChatActiveStateChgMessage dwUserId="
						+ dwUserId + " dwState=" + dwState);
	}

	@Override
	public void OnAnyChatP2PConnectStateMessage(int dwUserId, int p2pType) {
		System.out
				.println(">>>>>>>>>>OnAnyChatP2PConnectStateMessage dwUserId="
						+ dwUserId + " dwState=" + p2pType);
	}

	@Override
	public void OnAnyChatTransFile(int dwUserId, String FileName,
			String TempFilePath, int dwFileLength, int wParam, int lParam,
			int dwTaskId) {
		// Prints the field this.dwUserId rather than the parameter.
		System.out
				.println(">>>>>>>>>>OnAnyChatTransFile dwUserId="
						+ this.dwUserId + " FileName=" + FileName);
	}

	@Override
	public void OnAnyChatTransBuffer(int dwUserId, byte[] lpBuf,
			int dwLen) {
		System.out
				.println(">>>>>>>>>>OnAnyChatTransBuffer dwUserId="
						+ dwUserId + " lpBuf=" + lpBuf);
	}

	@Override
	public void OnAnyChatTransBufferEx(int dwUserId, byte[] lpBuf,
			int dwLen, int wParam, int lParam, int dwTaskId) {
		System.out
				.println(">>>>>>>>>>OnAnyChatTransBufferEx dwUserId="
						+ this.dwUserId + " lpBuf=" + lpBuf);
	}

	@Override
	public void OnAnyChatSDKFilterData(byte[] lpBuf, int dwLen) {
		System.out
				.println(">>>>>>>>>>OnAnyChatSDKFilterData dwUserId="
						+ dwUserId + " lpBuf=" + lpBuf);
	}

	@Override
	public void OnAnyChatPrivateRequestMessage(int dwUserId, int dwRequestId) {
		System.out
				.println(">>>>>>>>>>OnAnyChatPrivateRequestMessage dwUserId="
						+ dwUserId + " dwRequestId=" + dwRequestId);
	}

	@Override
	public void OnAnyChatPrivateEchoMessage(int dwUserId, int dwErrorCode) {
		System.out
				.println(">>>>>>>>>>OnAnyChatPrivateEchoMessage dwUserId="
						+ dwUserId + " dwErrorCode=" + dwErrorCode);
	}

	@Override
	public void OnAnyChatPrivateExitMessage(int dwUserId, int dwErrorCode) {
		System.out
		.println(">>>>>>>>>>OnAnyChatPrivateExitMessage dwUserId="
				+ dwUserId + " dwState=" + dwErrorCode);
	}

	@Override
	public void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid,
			boolean bSecret, String message) {
		System.out
		.println(">>>>>>>>>>OnAnyChatTextMessage dwFromUserid="
				+ dwFromUserid + " dwToUserid=" + dwToUserid +" bSecret="+bSecret+" message="+message);
	}

	@Override
	public void OnAnyChatSnapShotEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwFlags, int dwParam, String lpUserStr) {
		// Only prints the snapshot result; the file it names is not used here.
		System.out.println("dwUserId="+dwUserId);
		System.out.println("dwErrorCode="+dwErrorCode);
		System.out.println("lpFileName="+lpFileName);
		System.out.println("dwFlags="+dwFlags);
		System.out.println("dwParam="+dwParam);
		System.out.println("lpUserStr="+lpUserStr);
	}

	@Override
	public void OnAnyChatRecordEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwElapse, int dwFlags,
			int dwParam, String lpUserStr) {
		
	}

}
