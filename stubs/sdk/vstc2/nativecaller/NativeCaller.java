// Stand-in for the camera P2P native layer (the JNI library behind vstc2.nativecaller.NativeCaller; not served here).
// It plays the cameras and door bells in this process: one session per UID, run on its own thread, which reports to
// BridgeService (the service hands itself over when it is created) as native code calls back into Java.
// Known devices (UID, users/passwords, video):
//   VSTC-000001-ABCDE  admin/888888                camera     H.264 (decoded YUV420 frames, flagged 1)
//   VSTC-000002-BCDEF  admin/888888, guest/123456  door bell  H.264 (decoded YUV420 frames, flagged 1)
//   VSTC-000003-CDEFG  admin/888888                door bell  JPEG (flagged 0)
// StartPPPP reports status (type 0) 0 connecting, 1 connected and initialising, then 2 online, 5 for an unknown UID
// or 8 for a wrong user or password. An online session answers get_status.cgi (TransferMessage; "result=0", the id and
// the device's time, or "result=-1" when loginuse/loginpas is not one of its users), system parameters 4 (its users)
// and 2 (picture settings), streams 320x240 frames at 10 a second after StartPPPPLivestream, sends a 440 Hz tone as
// 8 kHz 16-bit mono PCM in 20 ms blocks after PPPPStartAudio, and takes talk audio, counting it.
// The encoded P2P server strings are not read. Each call and report is logged under the tag "NativeCaller".
package vstc2.nativecaller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vstc2.utils.BridgeService;

public class NativeCaller {
	private static final String TAG = "NativeCaller";
	/** UID, video, then its users and their passwords. */
	private static final String[][] DEVICES = {
			{"VSTC-000001-ABCDE", "H264", "admin", "888888"},
			{"VSTC-000002-BCDEF", "H264", "admin", "888888", "guest", "123456"},
			{"VSTC-000003-CDEFG", "JPEG", "admin", "888888"},
	};
	private static final int WIDTH = 320, HEIGHT = 240, RATE = 8000;

	private static volatile BridgeService service;
	private static boolean initialised;
	private static final Map<String, Session> sessions = new HashMap<>();

	/** BridgeService hands itself over on create (and null on destroy): the reports go to it. */
	public static void SetCallbackService(BridgeService s) {
		service = s;
	}

	/** The P2P servers to look devices up through; this layer knows its devices itself. */
	public static void PPPPInitialOther(String svr) {
		Log.i(TAG, "PPPPInitialOther");
	}

	public static synchronized void Init() {
		Log.i(TAG, "Init");
		initialised = true;
	}

	public static synchronized void Free() {
		Log.i(TAG, "Free");
		for (Session s : sessions.values()) s.open = false;
		sessions.clear();
		initialised = false;
	}

	/**
	 * lanSearch and account are ignored in this stub, so no LAN search is ever made; only the
	 * three known UIDs can connect.
	 */
	public static synchronized int StartPPPP(String did, String user, String pwd, int lanSearch, String account) {
		Log.i(TAG, "StartPPPP " + did + " " + user);
		if (!initialised || did == null) return -1;
		Session old = sessions.put(did, new Session(did, user, pwd));
		if (old != null) old.open = false;
		sessions.get(did).start();
		return 0;
	}

	public static int StartPPPPExt(String did, String user, String pwd, int lanSearch, String account, String svr) {
		return StartPPPP(did, user, pwd, lanSearch, account);
	}

	public static synchronized void StopPPPP(String did) {
		Log.i(TAG, "StopPPPP " + did);
		Session s = sessions.remove(did);
		if (s != null) s.open = false;
	}

	/** A CGI command "name.cgi?key=value&..." to the device; the answer goes to CallBackGetStatus with the same cmd. */
	public static void TransferMessage(String did, String msg, final int cmd) {
		final Session s = online(did);
		int q = msg.indexOf('?');
		String cgi = q < 0 ? msg : msg.substring(0, q);
		Log.i(TAG, "TransferMessage " + did + " " + cgi);
		if (s == null) return;
		Map<String, String> p = new HashMap<>();
		for (String kv : msg.substring(q + 1).split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) p.put(kv.substring(0, e), kv.substring(e + 1));
		}
		final String result;
		if (!login(s.device, p.get("loginuse"), p.get("loginpas"))) result = "result=-1\n";
		else if (cgi.equals("get_status.cgi")) result = "result=0\nid=" + s.device[0] + "\nnow=" + System.currentTimeMillis() / 1000 + "\n";
		else return;
		Log.i(TAG, cgi + " " + s.did + " " + result.trim().replace('\n', ' '));
		s.post(new Runnable() {
			public void run() {
				BridgeService b = service;
				if (b != null) b.GetStatusResult(s.did, result, cmd);
			}
		});
	}

	/** 4: the device's users and passwords; 2: its picture settings. */
	public static void PPPPGetSystemParams(String did, int type) {
		Log.i(TAG, "PPPPGetSystemParams " + did + " " + type);
		final Session s = online(did);
		if (s == null) return;
		// Types other than 4 and 2 get no answer in this stub.
		if (type == 4) {
			final String[] u = Arrays.copyOf(Arrays.copyOfRange(s.device, 2, s.device.length), 6);
			for (int i = 0; i < u.length; i++) if (u[i] == null) u[i] = "";
			s.post(new Runnable() {
				public void run() {
					BridgeService b = service;
					if (b != null) b.UserParams(s.did, u[0], u[1], u[2], u[3], u[4], u[5]);
				}
			});
		} else if (type == 2) {
			s.post(new Runnable() {
				public void run() {
					BridgeService b = service;
					// resolution 0 (320x240), brightness 128, contrast 128, hue 0, saturation 128, 10 frames a second, mode 0
					if (b != null) b.CameraParams(s.did, 0, 128, 128, 0, 128, 10, 0);
				}
			});
		}
	}

	public static void StartPPPPLivestream(String did, int stream, int substream) {
		// stream and substream are ignored in this stub, so the picture is the same whatever
		// stream is asked for.
		Log.i(TAG, "StartPPPPLivestream " + did + " " + stream + " " + substream);
		Session s = online(did);
		if (s != null) s.live = true;
	}

	public static void StopPPPPLivestream(String did) {
		Log.i(TAG, "StopPPPPLivestream " + did);
		Session s = session(did);
		if (s != null) s.live = false;
	}

	public static void PPPPStartAudio(String did) {
		Log.i(TAG, "PPPPStartAudio " + did);
		Session s = online(did);
		if (s != null) s.audio = true;
	}

	public static void PPPPStopAudio(String did) {
		Log.i(TAG, "PPPPStopAudio " + did);
		Session s = session(did);
		if (s != null) s.audio = false;
	}

	public static void PPPPStartTalk(String did) {
		Log.i(TAG, "PPPPStartTalk " + did);
		Session s = online(did);
		if (s != null) {
			s.talked = 0;
			s.talk = true;
		}
	}

	public static void PPPPTalkAudioData(String did, byte[] pcm, int size) {
		Session s = session(did);
		if (s != null && s.talk) s.talked += size;
	}

	public static void PPPPStopTalk(String did) {
		Session s = session(did);
		if (s != null && s.talk) {
			s.talk = false;
			Log.i(TAG, "PPPPStopTalk " + did + " " + s.talked + " bytes");
		}
	}

	/** Converts a YUV420 planar frame (Y, then U and V at half size) to RGB565, two bytes a pixel, low byte first. */
	public static void YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
		int frame = width * height;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int y = yuv[j * width + i] & 0xff;
				int c = (j / 2) * (width / 2) + i / 2;
				int u = (yuv[frame + c] & 0xff) - 128, v = (yuv[frame + frame / 4 + c] & 0xff) - 128;
				int r = clamp(y + 1.402 * v), g = clamp(y - 0.344 * u - 0.714 * v), b = clamp(y + 1.772 * u);
				int p = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
				rgb[2 * (j * width + i)] = (byte) p;
				rgb[2 * (j * width + i) + 1] = (byte) (p >> 8);
			}
		}
	}

	private static int clamp(double x) {
		return (int) Math.max(0, Math.min(255, x));
	}

	private static synchronized Session session(String did) {
		return sessions.get(did);
	}

	private static Session online(String did) {
		Session s = session(did);
		return s != null && s.online ? s : null;
	}

	private static boolean login(String[] device, String user, String pwd) {
		for (int i = 2; i + 1 < device.length; i += 2) {
			if (device[i].equals(user) && device[i + 1].equals(pwd)) return true;
		}
		return false;
	}

	/** One link to a device: connects, logs in, then answers, streams and plays until it is stopped. */
	private static class Session extends Thread {
		final String did, user, pwd;
		final List<Runnable> jobs = new ArrayList<>();
		volatile boolean open = true, online, live, audio, talk;
		volatile long talked;
		String[] device;
		int frame;
		double phase;

		Session(String did, String user, String pwd) {
			this.did = did;
			this.user = user;
			this.pwd = pwd;
		}

		synchronized void post(Runnable job) {
			jobs.add(job);
		}

		public void run() {
			report(0);
			pause(100);
			for (String[] d : DEVICES) if (d[0].equalsIgnoreCase(did)) device = d;
			if (device == null) {
				report(5);
				return;
			}
			report(1);
			pause(100);
			if (!login(device, user, pwd)) {
				report(8);
				return;
			}
			online = true;
			report(2);
			for (int tick = 0; open; tick++) {
				List<Runnable> now;
				synchronized (this) {
					now = new ArrayList<>(jobs);
					jobs.clear();
				}
				for (Runnable job : now) job.run();
				BridgeService b = service;
				if (b != null && audio) b.AudioData(did, tone(), 2 * RATE / 50);
				if (b != null && live && tick % 5 == 0) video(b);
				pause(20);
			}
		}

		void report(int status) {
			BridgeService b = service;
			Log.i(TAG, did + " status " + status);
			if (open && b != null) b.MsgNotify(did, 0, status);
		}

		void pause(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				open = false;
			}
		}

		/** A white bar moving over a grey ramp (H.264) or a dark picture (JPEG). */
		void video(BridgeService b) {
			int x = frame++ * 8 % WIDTH;
			if (device[1].equals("JPEG")) {
				Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bmp);
				c.drawColor(Color.DKGRAY);
				Paint p = new Paint();
				p.setColor(Color.WHITE);
				c.drawRect(x, 0, x + 16, HEIGHT, p);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
				byte[] jpeg = out.toByteArray();
				b.VideoData(did, jpeg, 0, jpeg.length, WIDTH, HEIGHT);
			} else {
				byte[] yuv = new byte[WIDTH * HEIGHT * 3 / 2];
				for (int i = 0; i < WIDTH * HEIGHT; i++) {
					int col = i % WIDTH;
					yuv[i] = (byte) (col >= x && col < x + 16 ? 235 : 16 + col * 200 / WIDTH);
				}
				Arrays.fill(yuv, WIDTH * HEIGHT, yuv.length, (byte) 128);
				b.VideoData(did, yuv, 1, yuv.length, WIDTH, HEIGHT);
			}
		}

		/** 20 ms of a 440 Hz tone. */
		byte[] tone() {
			byte[] pcm = new byte[2 * RATE / 50];
			for (int i = 0; i < pcm.length / 2; i++) {
				short s = (short) (Math.sin(phase) * 8000);
				phase += 2 * Math.PI * 440 / RATE;
				pcm[2 * i] = (byte) s;
				pcm[2 * i + 1] = (byte) (s >> 8);
			}
			return pcm;
		}
	}
}
