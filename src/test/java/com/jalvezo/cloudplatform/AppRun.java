/*
 * Drives the app end to end under Robolectric. It reaches the application object, runs the main
 * looper until a condition holds, and saves config and a logged-in user so that launch() starts
 * already set up. follow() then brings up each activity a screen starts, checking its class. Other
 * helpers count lines in the logs the cloud and device servers write under target/stubs, ask the
 * device server for state over UDP on loopback, inject an incoming SMS broadcast and flatten a
 * view tree to text for assertions. loginToMain shows the required order: settings and user are
 * saved before launch.
 */
package com.jalvezo.cloudplatform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvezo.cloudplatform.bean.Member;
import com.jalvezo.cloudplatform.bean.MyPublicKey;
import com.jalvezo.cloudplatform.bean.RSA;
import com.jalvezo.cloudplatform.ui.AppStart;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as Android would: the launcher activity first, the user's grant of the
 * permissions it asks for, then each screen it starts. The cloud stand-in must be running (.ci/run starts it).
 */
public class AppRun {
    /** Accounts the cloud stand-in is started with (.ci/run, README). */
    public static final String[][] ACCOUNTS = {{"13800000001", "pass1234"}, {"13800000002", "pass5678"}, {"13800000003", "pass9012"}, {"13800000004", "pass3456"}};

    /**
     * Each helper calls this afresh rather than keeping a reference, so every test works on the
     * application Robolectric made for it.
     */
    public static xwhApplication app() {
        return (xwhApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    public static void until(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, so real background threads keep
        // running during the 20 ms sleeps. The condition is checked again each round until 20000
        // ms have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails with the given description once the deadline has passed and the condition is
            // still false.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs every task posted to the main looper so far, which is where UI callbacks from
            // finished background work arrive.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds, so tasks posted by whatever made it true also
        // run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the settings that name fixed addresses at this machine. */
    public static void localSettings() {
        // All four hosts point at the loopback interface, with broadcasts going to the loopback
        // broadcast address, so the app's traffic reaches the local servers. saveConfig is called
        // once, after all four are set.
        app().getConfig().cloud_IP = "127.0.0.1";
        app().getConfig().linkageIP = "127.0.0.1";
        app().getConfig().broadcastIP = "127.255.255.255";
        app().getConfig().lechengHost = "127.0.0.1";
        app().saveConfig();
    }

    /** Makes this run an installer (XWH) build, as the manifest's meta-data XWH=true would. */
    public static void xwhBuild() {
        // ApplicationInfo.metaData is null when the manifest declares no meta-data, so a Bundle is
        // created before the flag is put in.
        if (app().getApplicationInfo().metaData == null) app().getApplicationInfo().metaData = new android.os.Bundle();
        app().getApplicationInfo().metaData.putBoolean("XWH", true);
    }

    /** Saves a logged-in user the way Login does, so that the next start logs in by itself. */
    public static void saveUser(String username, String password) throws Exception {
        // The public key comes through the same xwhApi call the app uses, so pwd is encrypted with
        // the key the server currently hands out.
        JSONObject key = com.jalvezo.cloudplatform.xwhApi.json_post("http://www.smarthome.example/app/commons/public_key.do", null, null);
        MyPublicKey publicKey = MyPublicKey.parse(key);
        // The Member is parsed from a minimal object holding only id 0 and the username. Both the
        // plain password and its RSA form are then set on it.
        Member member = Member.parse(new JSONObject().put("id", 0).put("username", username));
        member.setUsername(username);
        member.setPassword(password);
        member.setPwd(RSA.encrypt(publicKey, password));
        app().getConfig().user = member;
        app().saveConfig();
    }

    /** Starts the launcher activity and answers its permission request as a user who grants all. */
    public static AppStart launch() {
        // The launcher intent gives the activity the same action and category a device launch
        // would. setup() drives it through create, start, resume and visible.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        AppStart start = Robolectric.buildActivity(AppStart.class, launcher).setup().get();
        // Only the last permission request is answered. If the activity asked for nothing, it
        // carries on untouched.
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        if (request != null) {
            // Permissions are granted on the shadow application first, so permission checks made
            // inside the callback already see them. The callback then gets an all-GRANTED array of
            // matching length.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        return start;
    }

    /** Waits until the screen starts another activity, checks its class and brings it up. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // A one-element array lets the lambda pass the intent out, since a lambda can only capture
        // effectively final locals.
        final Intent[] next = new Intent[1];
        until(from.getClass().getSimpleName() + " to start " + expected.getSimpleName(), () -> {
            // getNextStartedActivity removes each intent from the queue as it returns it. Implicit
            // intents, whose component is null, are drained and skipped until an explicit one
            // appears or none are left.
            next[0] = shadowOf(from).getNextStartedActivity();
            while (next[0] != null && next[0].getComponent() == null) next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null;
        });
        // Class names are compared here, so a start of some other activity fails at this point
        // instead of later.
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // The activity is built from the captured intent, so any extras the starting screen put in
        // reach it.
        T activity = Robolectric.buildActivity(expected, next[0]).setup().get();
        assertNotNull(activity);
        return activity;
    }

    /** Starts the app with a saved user and follows it to Main. */
    public static com.jalvezo.cloudplatform.ui.Main loginToMain(String[] account) throws Exception {
        // Settings and user are saved before launch, so the launcher starts pointed at loopback
        // with a user already stored.
        localSettings();
        saveUser(account[0], account[1]);
        return follow(launch(), com.jalvezo.cloudplatform.ui.Main.class);
    }

    /** Taps a footbar button of Main and gives the page it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T page(com.jalvezo.cloudplatform.ui.Main main, int button) {
        // Main hosts its pages through a LocalActivityManager. After the tap, the current activity
        // is read back and cast unchecked to whatever type the caller assigns it to.
        main.findViewById(button).performClick();
        T page = (T) main.getLocalActivityManager().getCurrentActivity();
        // on a phone LocalActivityManager makes Main the page's parent; Robolectric leaves it unset
        if (page.getParent() == null) shadowOf(page).setParent(main);
        return page;
    }

    /** Taps the item of Main's drawer menu with that label. */
    public static void drawer(com.jalvezo.cloudplatform.ui.Main main, String label) {
        // A row matches when its string ends with a comma followed by the label. Only the first
        // match is clicked.
        android.widget.ListView menu = main.findViewById(R.id.left_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((String) menu.getItemAtPosition(i)).endsWith("," + label)) {
                // getChildAt counts on-screen children, so the view passed is row i only while the
                // list is unscrolled. The position is also passed as the id.
                menu.performItemClick(menu.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no drawer item " + label);
    }

    /** How many requests for that path the cloud stand-in has had (it logs each one). */
    public static int serverRequests(String path) {
        return serverRequests(path, "");
    }

    /** How many requests for that path the cloud stand-in took over TLS. */
    public static int serverRequestsOverTls(String path) {
        return serverRequests(path, " tls");
    }

    /**
     * A line must match whole: GET or POST, the quoted path, a space, then anything, plus " tls"
     * at the end when end is set. For example, "POST /x.do 200 tls" is counted for /x.do by both
     * public methods, so the plain count includes TLS requests.
     */
    private static int serverRequests(String path, String end) {
        try {
            int n = 0;
            // The whole log is read on every call, so counts are totals since the server started.
            // Callers take a count before an action and compare it afterwards.
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/stubs/cloud.log"))) {
                if (line.matches("(GET|POST) " + java.util.regex.Pattern.quote(path) + " .*" + end)) n++;
            }
            return n;
        } catch (java.io.IOException e) {
            // A missing or unreadable log fails the test instead of counting as zero.
            throw new AssertionError(e);
        }
    }

    /** How many lines of the device stand-in's output contain that text. */
    public static int deviceLog(String text) {
        try {
            int n = 0;
            // A plain substring match: every line that contains the text counts once, wherever the
            // text sits in the line.
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/stubs/device.log"))) if (line.contains(text)) n++;
            return n;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The latest text message the cloud stand-in sent to a phone (it writes them to its output). */
    public static String lastSms(String phone) throws java.io.IOException {
        // Every matching line overwrites the previous one, so the last one wins. Null means no
        // message to that phone was logged.
        String last = null;
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/stubs/cloud.log"))) {
            // The prefix includes the trailing space, so a phone number that is a prefix of a
            // longer one does not match that one's lines.
            if (line.startsWith("SMS " + phone + " ")) last = line.substring(("SMS " + phone + " ").length());
        }
        return last;
    }

    /** Delivers a text message to the phone as the radio would: an SMS_RECEIVED broadcast with a GSM DELIVER pdu in UCS-2. */
    public static void receiveSms(String from, String body) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes. An 11-digit number writes 11, followed by
        // six packed bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte, the second in the high nibble, and an odd count is
        // padded with F. Digits 1, 3, 8 give 0x31 and then 0xF8.
        for (int i = 0; i < from.length(); i += 2) {
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write((hi << 4) | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x51, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        // The body is encoded as UTF-16BE, and the length byte is its byte count: two characters
        // give 4.
        byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        // The pdus extra is an Object[] of byte arrays, one per message part; here there is a
        // single part.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()}));
    }

    /** The switch and the smart host the device stand-in plays by default. */
    public static final String SWITCH_MAC = "02C0FFEE0002", HOST_MAC = "02C0FFEE0001";

    /** Adds a device on the LAN to the logged-in account, as AddDevice's upload does (me/add.do). */
    public static void addDevice(String mac, String name) {
        java.util.Map<String, Object> p = new java.util.HashMap<>();
        p.put("bssid", "");
        p.put("name", name);
        p.put("mac", mac);
        p.put("localIP", "");
        // The failure message is the whole reply, so a refusal shows the server's answer.
        org.json.JSONObject reply = xwhApi.json_post("http://www.smarthome.example/app/me/add.do", p, null);
        assertEquals(reply.toString(), 200, reply.optInt("statusCode"));
    }

    /** The device stand-in's state of one device (it answers "STATE mac" on UDP 50099). */
    public static org.json.JSONObject deviceState(String mac) {
        try {
            // statePort returns the raw reply text. A reply that is not a JSON object fails as an
            // AssertionError.
            return new org.json.JSONObject(statePort("STATE " + mac));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The device stand-in's answer to a request on its state port (UDP 50099). */
    public static String statePort(String request) {
        // try-with-resources closes the socket even when receive times out. The 3000 ms timeout
        // turns a silent server into a SocketTimeoutException, which fails the test through the
        // IOException catch.
        try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
            s.setSoTimeout(3000);
            byte[] q = request.getBytes("UTF-8");
            s.send(new java.net.DatagramPacket(q, q.length, java.net.InetAddress.getLoopbackAddress(), 50099));
            // A 65536-byte buffer holds any UDP payload whole, and only getLength() bytes are
            // decoded.
            java.net.DatagramPacket r = new java.net.DatagramPacket(new byte[65536], 65536);
            s.receive(r);
            return new String(r.getData(), 0, r.getLength(), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts of a view tree, in order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    /**
     * The walk is depth-first, parent before children, so texts come out in tree order. A view
     * that is not VISIBLE cuts off its whole subtree.
     */
    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty TextView falls back to its hint, so empty inputs still contribute their
            // prompt. Each text is followed by a newline.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
