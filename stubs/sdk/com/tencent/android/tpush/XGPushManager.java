// Stand-in for the Tencent XG push SDK (not served here). Registration asks the push stand-in
// (stubs/CloudServer.java, host xg.push.example) for a device token; while registered it polls that
// server for the messages sent to the token and broadcasts each to the app's XGPushBaseReceiver.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XGPushManager {
    static final String SERVER = "http://xg.push.example/xg/";
    private static String token;
    private static Thread poller;
    /** The app the messages go to: the latest that registered. */
    private static Context receiver;

    static String get(String path, int timeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(timeout);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static void feedback(Context context, String what, int errorCode, String token) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
                .putExtra("feedback", what).putExtra("errorCode", errorCode).putExtra("token", token));
    }

    public static void registerPush(final Context context) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String t;
                synchronized (XGPushManager.class) { // one registration at a time, so a second one keeps the token
                    try {
                        t = new JSONObject(get("register.do" + (token == null ? "" : "?token=" + token), 10000)).getString("token");
                    } catch (Exception e) {
                        feedback(app, "register", 1, null);
                        return;
                    }
                    token = t;
                    receiver = app;
                    if (poller == null) {
                        poller = new Thread(new Runnable() { public void run() { poll(); } });
                        poller.setDaemon(true);
                        poller.start();
                    }
                }
                feedback(app, "register", 0, t);
            }
        }).start();
    }

    public static void unregisterPush(final Context context) {
        final Context app = context.getApplicationContext();
        final String t;
        synchronized (XGPushManager.class) {
            t = token;
            token = null;
            poller = null;
        }
        if (t == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int error = 0;
                try {
                    get("unregister.do?token=" + t, 10000);
                } catch (IOException e) {
                    error = 1;
                }
                feedback(app, "unregister", error, t);
            }
        }).start();
    }

    private static void poll() {
        while (true) {
            String t;
            synchronized (XGPushManager.class) {
                if (poller != Thread.currentThread()) return;
                t = token;
            }
            try {
                JSONArray messages = new JSONObject(get("poll.do?token=" + t, 40000)).getJSONArray("messages");
                Context app;
                synchronized (XGPushManager.class) {
                    app = receiver;
                }
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    // Every message goes out as a pass-through text message, and this stub never
                    // shows a notification, unlike the XG SDK, which displays notification
                    // messages itself.
                    app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                            .putExtra("title", m.optString("title")).putExtra("content", m.optString("content"))
                            .putExtra("customContent", m.optString("customContent")));
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }
}
