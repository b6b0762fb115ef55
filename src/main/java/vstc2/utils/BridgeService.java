/*
 * Relays camera P2P callbacks. On creation the service registers itself with NativeCaller, which
 * then calls its public methods with connection status, user settings, command replies, video
 * frames and audio. Each method forwards to whichever listener a screen last stored through the
 * static setters, and drops the data when none is set. onBind returns null, so the service has to
 * be started rather than bound; onDestroy unregisters it.
 */
package vstc2.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import vstc2.nativecaller.NativeCaller;

/**
 * 摄像机P2P的回调中转服务: 创建时把自己交给原生层(NativeCaller)，原生层的连接状态、参数、命令回复、视频和声音
 * 经这里转给画面用静态方法登记的接口(在原生层的线程上调用)
 */
public class BridgeService extends Service {
	/**
	 * Static, so screens can register without holding the service; setting null stops delivery.
	 */
	private static IpcamClientInterface ipcamClientInterface;
	private static PlayInterface playInterface;
	private static CallBackMessageInterface callBackMessage;

	public static void setIpcamClientInterface(IpcamClientInterface i) {
		ipcamClientInterface = i;
	}

	public static void setPlayInterface(PlayInterface i) {
		playInterface = i;
	}

	public static void setCallBackMessage(CallBackMessageInterface i) {
		callBackMessage = i;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NativeCaller.SetCallbackService(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NativeCaller.SetCallbackService(null);
	}

	/** 原生层: 消息，type 0为连接状态 */
	public void MsgNotify(String did, int type, int param) {
		// The field is read once into a local, so a listener cleared on another thread between the
		// null check and the call cannot cause a NullPointerException.
		IpcamClientInterface i = ipcamClientInterface;
		if (i != null) i.BSMsgNotifyData(did, type, param);
	}

	/** 原生层: 设备的三组用户名和密码 */
	public void UserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3, String pwd3) {
		IpcamClientInterface i = ipcamClientInterface;
		if (i != null) i.callBackUserParams(did, user1, pwd1, user2, pwd2, user3, pwd3);
	}

	/** 原生层: CGI命令的回复 */
	public void GetStatusResult(String did, String result, int cmd) {
		CallBackMessageInterface i = callBackMessage;
		if (i != null) i.CallBackGetStatus(did, result, cmd);
	}

	/** 原生层: 一帧视频，h264Data为1时是解码后的YUV420，为0时是JPEG */
	public void VideoData(String did, byte[] buf, int h264Data, int len, int width, int height) {
		PlayInterface i = playInterface;
		// The did argument is not passed on, here or in AudioData, so a play listener cannot tell
		// which camera a frame came from.
		if (i != null) i.callBackVideoData(buf, h264Data, len, width, height);
	}

	/** 原生层: 画面参数 */
	public void CameraParams(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flow, int mode) {
		PlayInterface i = playInterface;
		if (i != null) i.callBackCameraParamNotify(did, resolution, brightness, contrast, hue, saturation, flow, mode);
	}

	/** 原生层: 一段PCM声音 */
	public void AudioData(String did, byte[] pcm, int size) {
		PlayInterface i = playInterface;
		if (i != null) i.callBackAudioData(pcm, size);
	}

	/**
	 * These callbacks run on the native layer's thread, so implementations that touch views must
	 * post their work to the UI thread.
	 */
	public interface IpcamClientInterface {
		void BSMsgNotifyData(String did, int type, int param);

		void BSSnapshotNotify(String did, byte[] bImage, int len);

		void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3, String pwd3);

		void CameraStatus(String did, int status);
	}

	public interface PlayInterface {
		void callBackCameraParamNotify(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flow, int mode);

		void callBackVideoData(byte[] videobuf, int h264Data, int len, int width, int height);

		void callBackMessageNotify(String did, int msgType, int param);

		void callBackAudioData(byte[] pcm, int size);

		void callBackH264Data(byte[] h264, int type, int size);
	}

	public interface CallBackMessageInterface {
		void CallBackGetStatus(String did, String resultPbuf, int cmd);
	}
}
