/*
 * Four Robolectric shadows replace showDialog on the app's picker dialogs. Each one hands its real
 * dialog to waitForAnswer and then reads the answer out of a private field of that dialog through
 * field. waitForAnswer puts a fresh main-looper Handler into the dialog's mHandler, shows the
 * dialog and idles the main looper until the dialog is dismissed. The shadows only return when a
 * test has already queued the task that answers the picker, because nothing else here dismisses
 * it.
 */
package com.jalvezo.cloudplatform;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TimePicker;

import com.jalvezo.cloudplatform.ui.Dialog_Delay_Time;
import com.jalvezo.cloudplatform.ui.Dialog_SelectValue;
import com.jalvezo.cloudplatform.ui.Dialog_Select_2Time;
import com.jalvezo.cloudplatform.ui.Dialog_ico_select;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's modal pickers block their caller in a nested Looper.loop() on the main thread until the user
 * answers, and leave it by an exception from their handler. On a phone that works; Robolectric's main looper
 * cannot run nested and treats that exception as a crash. These shadows wait for the answer the same way,
 * by running the main looper until the picker's endDialog has dismissed it, then return what the picker's
 * own showDialog returns after its loop. The answer is given by a task the test posts first.
 */
public class ShadowModalDialogs {
    /**
     * The field is looked up on the runtime class only, so one inherited from a superclass is not
     * found. Any reflection failure becomes an AssertionError, which fails the test without
     * needing a throws clause.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Shows the picker and runs the main looper until its endDialog has dismissed it, as the nested loop would. */
    static void waitForAnswer(Dialog dialog) {
        // The handler is bound to the main looper so that messages the picker posts to mHandler
        // run during the idle loop below. All of its pending messages are removed at the end, so
        // none can run later.
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            Field f = dialog.getClass().getDeclaredField("mHandler");
            f.setAccessible(true);
            f.set(dialog, handler);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        dialog.show();
        // This is a wall-clock deadline of 20000 ms. If no queued task ever answers the picker,
        // the loop would otherwise idle forever.
        long end = System.currentTimeMillis() + 20000;
        while (dialog.isShowing()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("nobody answered " + dialog.getClass().getSimpleName());
            shadowOf(Looper.getMainLooper()).idle();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Implements(Dialog_Delay_Time.class)
    public static class DelayTime extends ShadowDialog {
        @RealObject Dialog_Delay_Time real;

        @Implementation
        public int showDialog() {
            waitForAnswer(real);
            return (Integer) field(real, "dialogResult");
        }
    }

    @Implements(Dialog_SelectValue.class)
    public static class SelectValue extends ShadowDialog {
        @RealObject Dialog_SelectValue real;

        @Implementation
        public int showDialog() {
            waitForAnswer(real);
            return (Integer) field(real, "v");
        }
    }

    @Implements(Dialog_Select_2Time.class)
    public static class Select2Time extends ShadowDialog {
        @RealObject Dialog_Select_2Time real;

        @Implementation
        protected int showDialog() {
            waitForAnswer(real);
            TimePicker t1 = (TimePicker) field(real, "t1"), t2 = (TimePicker) field(real, "t2");
            // Clearing focus lets a value typed into a picker's text field be committed before the
            // hour and minute are read.
            t1.clearFocus();
            t2.clearFocus();
            // Both times are packed into one int as HHMMhhmm. For example, 07:30 to 22:05 gives
            // 7*1000000 + 30*10000 + 22*100 + 5 = 7302205.
            return t1.getCurrentHour() * 1000000 + t1.getCurrentMinute() * 10000 + t2.getCurrentHour() * 100 + t2.getCurrentMinute();
        }
    }

    @Implements(Dialog_ico_select.class)
    public static class IcoSelect extends ShadowDialog {
        @RealObject Dialog_ico_select real;

        @Implementation
        public String showDialog() {
            waitForAnswer(real);
            return (String) field(real, "btnico");
        }
    }
}
