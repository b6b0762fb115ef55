/*
 * The app runs under Robolectric with native graphics. AppRun starts the launcher screen, and next
 * follows each started intent into a freshly built activity. An optional login step then moves one
 * screen further before the landing screen is drawn into a bitmap and its texts are written out.
 * The account is typed only when the first screen reached is Login and the property contains a
 * colon.
 */
package com.jalvezo.cloudplatform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.jalvezo.cloudplatform.ui.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (./start): launches the app as Android would, follows it to the screen it lands
 * on, and writes that screen's class and visible texts to target/screen.txt and its picture to target/screen.png.
 * With -Dstart.account=phone:password it types that account on Login, as a user would, and follows on to Main.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun.localSettings();
        Activity screen = next(AppRun.launch());
        String account = System.getProperty("start.account", "");
        if (screen instanceof Login && account.contains(":")) {
            // The limit of 2 keeps a password that contains ':' whole. For example, "user:a:b"
            // gives user "user" and password "a:b".
            String[] a = account.split(":", 2);
            ((EditText) screen.findViewById(R.id.edtUser)).setText(a[0]);
            ((EditText) screen.findViewById(R.id.edtPass)).setText(a[1]);
            screen.findViewById(R.id.btnLogin).performClick();
            screen = next(screen);
        }
        AppRun.until("the screen to settle", () -> true);
        View root = screen.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            out.println("screen: " + screen.getClass().getName());
            out.print(AppRun.texts(root));
            out.println("picture: target/screen.png");
        }
    }

    /** The screen the given one goes on to. */
    private static Activity next(Activity from) throws ClassNotFoundException {
        final Intent[] next = new Intent[1];
        AppRun.until("the next screen", () -> {
            // Started intents that name no component are skipped until one with a component is
            // taken or the queue is empty. The check returns true only once such an intent is
            // found.
            do next[0] = shadowOf(from).getNextStartedActivity(); while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        Class<? extends Activity> c = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        // The next screen is built from its class and the same intent, then taken through setup so
        // it is created, started and resumed as if Android had launched it.
        return Robolectric.buildActivity(c, next[0]).setup().get();
    }
}
