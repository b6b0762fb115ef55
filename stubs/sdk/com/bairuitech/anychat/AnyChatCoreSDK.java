// Stand-in for the AnyChat SDK (not served here). It speaks a plain line protocol over TCP with the voice-server
// stand-in (stubs/CloudServer.java, port 8906): log in, enter a room, see who else is in it and their camera and mic
// states. No audio or video is carried. Events reach the registered listeners on the main thread.
package com.bairuitech.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class AnyChatCoreSDK {
    public static final CameraHelper mCameraHelper = new CameraHelper();
    private static final Map<Integer, Integer> options = new HashMap<>();
    public final SensorHelper mSensorHelper = new SensorHelper();
    public final VideoHelper mVideoHelper = new VideoHelper();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, String> names = new HashMap<>();
    private final Map<Integer, Integer> cameras = new HashMap<>();
    private AnyChatBaseEvent baseEvent;
    private AnyChatStateChgEvent stateEvent;
    private AnyChatRecordEvent recordEvent;
    private Socket socket;
    private PrintWriter out;
    private int selfId = -1;
    private int roomId = -1;

    public static class CameraHelper implements SurfaceHolder.Callback {
        private Context context;
        private int selected;

        public void SetContext(Context context) { this.context = context; }

        public int GetCameraNumber() {
            return android.hardware.Camera.getNumberOfCameras();
        }

        public void SelectVideoCapture(int index) { selected = index; }

        @Override
        public void surfaceCreated(SurfaceHolder holder) { }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) { }
    }

    public static class SensorHelper {
        public void InitSensor(Context context) { }
    }

    public static class VideoHelper {
        private final Map<Integer, SurfaceHolder> holders = new HashMap<>();
        private final Map<Integer, Integer> users = new HashMap<>();

        public int bindVideo(SurfaceHolder holder) {
            holders.put(holders.size(), holder);
            return holders.size() - 1;
        }

        public void SetVideoUser(int index, int userId) { users.put(index, userId); }
    }

    public static AnyChatCoreSDK getInstance(Context context) {
        // Creates a fresh instance on every call, where the SDK hands back one shared instance, so
        // listeners and user state set on one are not seen through another.
        return new AnyChatCoreSDK();
    }

    public static void SetSDKOptionInt(int option, int value) {
        // Options are only stored and read back, 0 when unset; none of them changes what this
        // class does, unlike the SDK where they configure the engine.
        options.put(option, value);
    }

    public static int GetSDKOptionInt(int option) {
        Integer v = options.get(option);
        return v == null ? 0 : v;
    }

    public void SetBaseEvent(AnyChatBaseEvent e) { baseEvent = e; }

    public void SetStateChgEvent(AnyChatStateChgEvent e) { stateEvent = e; }

    /**
     * Private-chat, text-message and transparent-data listeners are dropped, so those events never
     * arrive here, unlike the SDK.
     */
    public void SetPrivateChatEvent(AnyChatPrivateChatEvent e) { }

    public void SetTextMessageEvent(AnyChatTextMsgEvent e) { }

    public void SetTransDataEvent(AnyChatTransDataEvent e) { }

    public void SetRecordSnapShotEvent(AnyChatRecordEvent e) { recordEvent = e; }

    /**
     * Does nothing and reports success, where the SDK initialises its engine.
     */
    public int InitSDK(int osVersion, int flags) { return 0; }

    public String[] EnumVideoCapture() {
        String[] list = new String[mCameraHelper.GetCameraNumber()];
        for (int i = 0; i < list.length; i++) list[i] = i == 1 ? "Front Camera" : "Camera " + i;
        return list;
    }

    public void SelectVideoCapture(String name) { }

    private void post(Runnable r) { main.post(r); }

    public int Connect(final String host, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(host, port), 5000);
                    synchronized (AnyChatCoreSDK.this) {
                        socket = s;
                        out = new PrintWriter(s.getOutputStream(), true);
                    }
                    post(new Runnable() { public void run() { if (baseEvent != null) baseEvent.OnAnyChatConnectMessage(true); } });
                    read(s);
                } catch (IOException e) {
                    post(new Runnable() { public void run() { if (baseEvent != null) baseEvent.OnAnyChatConnectMessage(false); } });
                }
            }
        }).start();
        return 0;
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                final String[] f = line.split(" ", 3);
                final int a = Integer.parseInt(f[1]);
                final String b = f.length > 2 ? f[2] : "";
                synchronized (this) {
                    if (f[0].equals("LOGIN") && b.equals("0")) selfId = a;
                    if (f[0].equals("ENTER") && b.equals("0")) roomId = a;
                    if (f[0].equals("NAME")) names.put(a, b);
                    if (f[0].equals("CAM")) cameras.put(a, Integer.parseInt(b));
                }
                post(new Runnable() {
                    public void run() { dispatch(f[0], a, b); }
                });
            }
        } catch (IOException ignored) {
        }
        boolean lost;
        synchronized (this) {
            lost = socket == s;
            socket = null;
        }
        if (lost) post(new Runnable() { public void run() { if (baseEvent != null) baseEvent.OnAnyChatLinkCloseMessage(0); } });
    }

    private void dispatch(String what, int a, String b) {
        if (baseEvent != null) {
            switch (what) {
                case "LOGIN": baseEvent.OnAnyChatLoginMessage(a, Integer.parseInt(b)); break;
                case "ENTER": baseEvent.OnAnyChatEnterRoomMessage(a, Integer.parseInt(b)); break;
                case "ONLINE": baseEvent.OnAnyChatOnlineUserMessage(a, Integer.parseInt(b)); break;
                case "USER": baseEvent.OnAnyChatUserAtRoomMessage(a, b.equals("1")); break;
            }
        }
        if (stateEvent != null) {
            if (what.equals("CAM")) stateEvent.OnAnyChatCameraStateChgMessage(a, Integer.parseInt(b));
            if (what.equals("MIC")) stateEvent.OnAnyChatMicStateChgMessage(a, b.equals("1"));
        }
    }

    private synchronized void send(String line) {
        if (out != null) out.println(line);
    }

    public int Login(String user, String password) {
        send("LOGIN " + user.replace(' ', '_') + " " + password);
        return 0;
    }

    public int EnterRoom(int room, String password) {
        send("ENTER " + room);
        return 0;
    }

    /** Returns the name a user logged in with, once the server has told it; null for an unknown user. */
    public synchronized String GetUserName(int userId) {
        return userId == -1 ? names.get(selfId) : names.get(userId);
    }

    /** 0: no camera, 1: closed, 2: open. */
    public synchronized int GetCameraState(int userId) {
        Integer state = cameras.get(userId == -1 ? selfId : userId);
        return state == null ? 0 : state;
    }

    /** Opens or closes one's own camera (userId -1) for the room, or asks to watch another's (no media here). */
    public int UserCameraControl(int userId, int open) {
        if (userId == -1 || userId == selfId) send("CAM " + (open == 1 ? 2 : 1));
        return GetCameraState(userId) == 0 && userId != -1 ? 1 : 0;
    }

    public int UserSpeakControl(int userId, int open) {
        if (userId == -1 || userId == selfId) send("MIC " + open);
        return 0;
    }

    /** No video reaches this stand-in, so a snapshot always reports failure. */
    public int SnapShot(final int userId, final int flags, final int param) {
        post(new Runnable() {
            public void run() { if (recordEvent != null) recordEvent.OnAnyChatSnapShotEvent(userId, 1, "", flags, param, ""); }
        });
        return 0;
    }

    public int LeaveRoom(int room) {
        send("LEAVE");
        synchronized (this) { roomId = -1; }
        return 0;
    }

    public int Logout() {
        send("LOGOUT");
        return 0;
    }

    public void Release() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            out = null;
        }
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
