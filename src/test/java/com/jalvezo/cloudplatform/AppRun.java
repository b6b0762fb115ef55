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
    public static final String[][] ACCOUNTS = {{"13800000001", "pass1234"}, {"13800000002", "pass5678"}, {"13800000003", "pass9012"}};

    public static xwhApplication app() {
        return (xwhApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the settings that name fixed addresses at this machine. */
    public static void localSettings() {
        app().getConfig().cloud_IP = "127.0.0.1";
        app().getConfig().linkageIP = "127.0.0.1";
        app().saveConfig();
    }

    /** Saves a logged-in user the way Login does, so that the next start logs in by itself. */
    public static void saveUser(String username, String password) throws Exception {
        JSONObject key = com.jalvezo.cloudplatform.xwhApi.json_post("http://www.smarthome.example/app/commons/public_key.do", null, null);
        MyPublicKey publicKey = MyPublicKey.parse(key);
        Member member = Member.parse(new JSONObject().put("id", 0).put("username", username));
        member.setUsername(username);
        member.setPassword(password);
        member.setPwd(RSA.encrypt(publicKey, password));
        app().getConfig().user = member;
        app().saveConfig();
    }

    /** Starts the launcher activity and answers its permission request as a user who grants all. */
    public static AppStart launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        AppStart start = Robolectric.buildActivity(AppStart.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        return start;
    }

    /** Waits until the screen starts another activity, checks its class and brings it up. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        final Intent[] next = new Intent[1];
        until(from.getClass().getSimpleName() + " to start " + expected.getSimpleName(), () -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            while (next[0] != null && next[0].getComponent() == null) next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next[0]).setup().get();
        assertNotNull(activity);
        return activity;
    }

    /** The visible texts of a view tree, in order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
