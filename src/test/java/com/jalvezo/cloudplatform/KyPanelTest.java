/*
 * Drives the switch panel, its settings screens and the command transport against a device whose
 * state the tests read back through AppRun.deviceState. setUp logs in, makes sure the switch is a
 * member device, and loads the member list into the application so the panel can find the device
 * by its id. open then starts the panel and waits until the panel has read the device. Each test
 * acts on the UI and then polls with AppRun.until until the device state and the panel agree, so
 * every check allows for replies that arrive later.
 */
package com.jalvezo.cloudplatform;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetailsList;
import com.jalvezo.cloudplatform.ui.KyDevice;
import com.jalvezo.cloudplatform.ui.KyDeviceInfo;
import com.jalvezo.cloudplatform.ui.KyPanel;
import com.jalvezo.cloudplatform.widget.xwhApi_new;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The switch panel, device settings and the transport, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KyPanelTest {
    /**
     * The switch's member entry, taken from the cloud in setUp; open passes its id to the panel.
     */
    private MemberEquipmentDetails device;

    @Before
    public void setUp() throws Exception {
        AppRun.loginToMain(ACCOUNTS[2]);
        // Adds the switch only when the cloud does not list it yet, so repeated runs reuse one
        // device.
        if (find() == null) AppRun.addDevice(AppRun.SWITCH_MAC, "门厅开关");
        // The panel finds the id through the application's static list, so that list must be
        // refreshed after a possible add and before any panel opens.
        xwhApplication.memberEquipmentDetailsList = MemberEquipmentDetailsList.parse(xwhApi.json_post("http://www.smarthome.example/app/me/list.do", null, null));
        device = find();
    }

    /**
     * Asks the cloud afresh on every call instead of reading the application's list, and returns
     * the first entry whose MAC is the switch's, or null when there is none.
     */
    private static MemberEquipmentDetails find() {
        for (MemberEquipmentDetails m : MemberEquipmentDetailsList.parse(xwhApi.json_post("http://www.smarthome.example/app/me/list.do", null, null)).getMes()) {
            if (AppRun.SWITCH_MAC.equals(m.getEquipmentDetails().getMac())) return m;
        }
        return null;
    }

    private KyPanel open() {
        Intent intent = new Intent(app(), KyPanel.class).putExtra("id", device.getId()).putExtra("ssid", "KYWLC3A0A1451");
        KyPanel panel = Robolectric.buildActivity(KyPanel.class, intent).setup().get();
        // Slot 0's key exists and is enabled only once the panel has the device, so waiting on it
        // keeps later clicks from reaching a panel that has read nothing.
        AppRun.until("the panel to read the device", () -> key(panel, 0) != null && key(panel, 0).isEnabled());
        return panel;
    }

    /** The key button of a slot (buttons carry their slot as tag). */
    static Button key(KyPanel panel, int slot) {
        ViewGroup keys = panel.findViewById(R.id.panel);
        for (int i = 0; i < keys.getChildCount(); i++) {
            View v = keys.getChildAt(i);
            // Matches the exact Button class, so a view of a Button subclass is never returned
            // even when it carries the tag; returns null when no key carries that slot.
            if (v.getClass() == Button.class && Integer.valueOf(slot).equals(v.getTag())) return (Button) v;
        }
        return null;
    }

    /**
     * Reads the slot from the device itself, not from the panel, so a test can tell that the
     * switch really toggled.
     */
    private static boolean slotOn(int slot) throws Exception {
        return AppRun.deviceState(AppRun.SWITCH_MAC).getJSONArray("slotList").getJSONObject(slot).getBoolean("on");
    }

    @Test
    public void keyPressSwitchesTheDeviceAndThePanelShowsIt() throws Exception {
        KyPanel panel = open();
        boolean was = slotOn(0);
        key(panel, 0).performClick();
        AppRun.until("the device to switch", () -> {
            try {
                return slotOn(0) != was;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        EquipmentDetails ed = app().getMemberEquipment(device.getId()).getEquipmentDetails();
        // After the toggle, the on/off string begins with slot 0's new state: if it was on, the
        // device is now off and the string starts with "00"; otherwise it starts with "01".
        AppRun.until("the panel to show it", () -> ed.getOnOffStr().startsWith(was ? "00" : "01"));
        int shown = shadowOf(key(panel, 0).getBackground()).getCreatedFromResId();
        // The key's background must come from the drawable for the new state, fun_14_0 for off and
        // fun_14_1 for on, compared by resource id.
        assertEquals(panel.getResources().getIdentifier("fun_14" + (was ? "_0" : "_1"), "drawable", panel.getPackageName()), shown);
        // a scene key (slot 2) is a Btn: it always sends "on", and the device answers for that slot
        key(panel, 1).performClick();
        // Checks the two characters at offset 2, the field after slot 0's, for "01".
        AppRun.until("the scene key", () -> ed.getOnOffStr().startsWith("01", 2));
    }

    @Test
    public void delayTimerIsSetOnTheDeviceAndShownOnTheKey() throws Exception {
        KyPanel panel = open();
        // the delay dialog is modal: the user's answer arrives while it waits
        new Handler(Looper.getMainLooper()).post(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.ed2)).setText("2");
            ((EditText) d.findViewById(R.id.ed3)).setText(""); // a cleared field counts as 0
            d.findViewById(R.id.okBtn).performClick();
        });
        key(panel, 2).performLongClick();
        // optJSONArray is used because the device may have no timers list before the first timer
        // is set.
        AppRun.until("the device's timer", () -> AppRun.deviceState(AppRun.SWITCH_MAC).optJSONArray("timers").length() > 0);
        JSONObject timer = AppRun.deviceState(AppRun.SWITCH_MAC).getJSONArray("timers").getJSONObject(0);
        // Slot 2 reaches the device as channel 3.
        assertEquals(3, timer.getInt("channel"));
        // The label's suffix depends on whether the device's first timer turns the slot on or off,
        // so the expected suffix is read from the device rather than fixed.
        AppRun.until("the timer label", () -> timerText(panel).endsWith("后" + (timerOn() ? "开" : "关")));
        // Two minutes and zero seconds give a countdown that begins with 00:0.
        assertTrue(timerText(panel), timerText(panel).startsWith("00:0"));

        // held on a step button, a cleared field steps from 0
        com.jalvezo.cloudplatform.ui.Dialog_Delay_Time steps = new com.jalvezo.cloudplatform.ui.Dialog_Delay_Time(panel);
        steps.show();
        EditText seconds = steps.findViewById(R.id.ed3);
        seconds.setText("");
        View add = steps.findViewById(R.id.btnAdd3);
        // A press with no release yet keeps the step button held, so it keeps stepping; with the
        // field cleared, the first step starts from 0 and the field stops being empty.
        add.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppRun.until("a step", () -> seconds.length() > 0);
        // The release ends the stepping before the dialog is dismissed.
        add.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        steps.dismiss();
    }

    @Test
    public void panelOfADeviceNotYetAddedShowsItsKeysWithoutWaitingForIt() {
        // Only the ssid is passed, with no id: the panel has no member device and must lay out its
        // keys without showing a waiting dialog.
        KyPanel preview = Robolectric.buildActivity(KyPanel.class, new Intent(app(), KyPanel.class).putExtra("ssid", "KYWLC3A0A1451")).setup().get();
        AppRun.until("the first layout", () -> key(preview, 0) != null);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Turns JSON exceptions into AssertionError so an until condition can call it.
     */
    private static boolean timerOn() {
        try {
            return AppRun.deviceState(AppRun.SWITCH_MAC).getJSONArray("timers").getJSONObject(0).getString("action").equals("on");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the text of the last visible TextView tagged 2, or an empty string when none is
     * visible, so it can be polled before the label appears.
     */
    private static String timerText(KyPanel panel) {
        ViewGroup keys = panel.findViewById(R.id.panel);
        String text = "";
        for (int i = 0; i < keys.getChildCount(); i++) {
            View v = keys.getChildAt(i);
            if (v.getClass() == TextView.class && Integer.valueOf(2).equals(v.getTag()) && v.getVisibility() == View.VISIBLE) text = ((TextView) v).getText().toString();
        }
        return text;
    }

    @Test
    public void renamedKeyIsKeptByTheCloudAndShownAgain() throws Exception {
        KyPanel panel = open();
        ViewGroup keys = panel.findViewById(R.id.panel);
        TextView label = null;
        for (int i = 0; i < keys.getChildCount(); i++) {
            View v = keys.getChildAt(i);
            // The first TextView tagged 0 is slot 0's name label; the null check keeps the first
            // match.
            if (label == null && v.getClass() == TextView.class && Integer.valueOf(0).equals(v.getTag())) label = (TextView) v;
        }
        label.performLongClick();
        // The long click opens an AlertDialog whose view is the EditText for the new name.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("吊灯");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the cloud to keep it", () -> {
            MemberEquipmentDetails m = find();
            // Slot 0's name is kept in the device config under btnname_1.
            EquipmentConfigJson name = EquipmentConfigJson.getConfig(m.getEquipmentDetails().getConfigJson(), "btnname_1");
            return name != null && name.getValue().equals("吊灯");
        });
        // Refreshes the application's list so the reopened panel reads the new config, and turns
        // on name display so labels show at all.
        xwhApplication.memberEquipmentDetailsList = MemberEquipmentDetailsList.parse(xwhApi.json_post("http://www.smarthome.example/app/me/list.do", null, null));
        app().getConfig().isShowName = true;
        KyPanel again = open();
        assertTrue(AppRun.texts(again.findViewById(R.id.panel)).contains("吊灯"));
    }

    @Test
    public void deviceSettingsReadAndChangeEnergySaving() throws Exception {
        KyPanel panel = open();
        panel.findViewById(R.id.btnFun).performClick();
        KyDevice settings = AppRun.follow(panel, KyDevice.class);
        // Both rows are enabled only after the settings have been read from the device.
        AppRun.until("the settings to be read", () -> settings.findViewById(R.id.rl02).isEnabled() && settings.findViewById(R.id.rl03).isEnabled());
        String before = AppRun.deviceState(AppRun.SWITCH_MAC).getJSONObject("settings").getString("energySave");
        settings.findViewById(R.id.imgEnergyMode).performClick();
        // Picks the item other than the current one, item 1 when the device reports "01" and item
        // 0 otherwise, so the value always changes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(before.equals("01") ? 1 : 0);
        AppRun.until("the device to change", () -> {
            try {
                return !AppRun.deviceState(AppRun.SWITCH_MAC).getJSONObject("settings").getString("energySave").equals(before);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        settings.findViewById(R.id.imgDeviceInfo).performClick();
        KyDeviceInfo info = AppRun.follow(settings, KyDeviceInfo.class);
        assertTrue(AppRun.texts(info.getWindow().getDecorView()).contains(AppRun.SWITCH_MAC));
    }

    @Test
    public void unlinkedDeviceIsReachedDirectlyOrThroughTheRelay() throws Exception {
        EquipmentDetails ed = device.getEquipmentDetails();
        // The index is copied from the device so that commands are addressed to it.
        ed.setIndex(AppRun.deviceState(AppRun.SWITCH_MAC).getString("index"));
        JSONObject[] reply = new JSONObject[1];
        // Tries the device's own address first, then the second address.
        for (String ip : new String[]{ed.getIp(), "127.0.0.250"}) {
            ed.setIp(ip);
            // Clearing the link flag makes each send choose its route again.
            ed.setIsLinked(0);
            final String[] got = {null};
            xwhApi_new.sendML_new(ed, "100", (ok, str) -> got[0] = ok ? str : "failed");
            AppRun.until("the reply", () -> got[0] != null);
            assertTrue(got[0], got[0].startsWith("100"));
            // The flag records the route that answered: 1 for the device's own address and 2 for
            // the second address.
            assertEquals(ip.equals("127.0.0.250") ? 2 : 1, ed.isLinked());
        }
    }
}
