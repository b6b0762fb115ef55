/*
 * End-to-end Robolectric tests of the automation screens. Each test logs into Main with the second
 * account and drives the real activities to create, edit, reorder, run and delete scenes,
 * linkages, timed tasks, groups and templates, and to run the batch gateway setup. Results are
 * checked on screen, on the cloud through xwhApi and on the device through its state port and log.
 * Static helpers build linkageoperate requests and look items up by name, find and press list
 * rows, and queue answers to dialogs before the click that opens them. Names come from unique() so
 * items left by earlier runs on the same cloud do not collide.
 */
package com.jalvezo.cloudplatform;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommand;
import com.jalvezo.cloudplatform.bean.zaEquipmentScene;
import com.jalvezo.cloudplatform.mb.Templet_Load;
import com.jalvezo.cloudplatform.ui.A_Mass;
import com.jalvezo.cloudplatform.ui.AddLinkage_1;
import com.jalvezo.cloudplatform.ui.AddOntimeTask;
import com.jalvezo.cloudplatform.ui.AddScene;
import com.jalvezo.cloudplatform.ui.GroupActivity;
import com.jalvezo.cloudplatform.ui.KyDevice;
import com.jalvezo.cloudplatform.ui.KyPanel;
import com.jalvezo.cloudplatform.ui.LinkageActivity;
import com.jalvezo.cloudplatform.ui.Main;
import com.jalvezo.cloudplatform.ui.xwhActivity1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Scenes, linkages, timed tasks, groups, templates and the batch gateway setup, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {
    /**
     * Set again before every test by setUp, so tests share no screen.
     */
    private Main main;
    /**
     * The switch with SWITCH_MAC, looked up through PanelsTest.device in setUp. Command and
     * trigger lookups filter on its equipment-details id.
     */
    private MemberEquipmentDetails hall;

    @Before
    public void setUp() throws Exception {
        // ACCOUNTS[1] is used, so everything here works on the second account's data.
        main = AppRun.loginToMain(ACCOUNTS[1]);
        hall = PanelsTest.device(AppRun.SWITCH_MAC, "门厅");
    }

    /**
     * op is the endpoint name without ".do", for example "listScene". Any statusCode other than
     * 200 fails, with the reply as the message.
     */
    static JSONObject cloud(String op, Map<String, Object> params) {
        JSONObject reply = xwhApi.json_post("http://www.smarthome.example/app/linkageoperate/" + op + ".do", params, null);
        assertEquals(String.valueOf(reply), 200, reply.optInt("statusCode"));
        return reply;
    }

    /**
     * Arguments alternate key and value. params("id", 5, "endTime", 72000) gives {id=5,
     * endTime=72000}. An odd count throws on the last key, and a key that is not a String throws
     * ClassCastException.
     */
    static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The cloud's item of that list with that name, or null. */
    static JSONObject named(String op, String name) {
        // The list endpoint is called with no parameters. A reply without a list gives null, as
        // does no match; the first item whose name matches wins.
        JSONArray list = cloud(op, null).optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (name.equals(list.optJSONObject(i).optString("name"))) return list.optJSONObject(i);
        }
        return null;
    }

    /** The id of the hall switch's command with that value. */
    long command(String value) {
        return command(hall, value);
    }

    /** The id of the device's command with that value. */
    static long command(MemberEquipmentDetails device, String value) {
        // Searches all of the member's commands for one on the device's equipment details whose
        // commandValue is exactly the value, and returns its commandId. No match fails the test.
        JSONArray list = cloud("listCommandByMember", null).optJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            if (c.optLong("equipmentDetailsId") == device.getEquipmentDetails().getId() && value.equals(c.optString("commandValue"))) return c.optLong("commandId");
        }
        throw new AssertionError("no command " + value);
    }

    static String unique(String name) {
        // Appends the nanosecond clock modulo 100000, a number from 0 to 99999; unique("x") might
        // give "x4821".
        return name + System.nanoTime() % 100000;
    }

    private xwhActivity1 scenesTab() {
        xwhActivity1 tab = AppRun.page(main, R.id.main_footbar_scene);
        // The list's adapter is awaited as the sign that the scene list has loaded.
        AppRun.until("the scene list", () -> ((ListView) tab.findViewById(R.id.lvList)).getAdapter() != null);
        return tab;
    }

    /** Back on Main after another screen: the tab is resumed, as ActivityGroup does. */
    private void backToMain() {
        // Pausing and then resuming the current page runs its onPause and onResume, as returning
        // from another activity would. Tests then wait for the tab's list to show the change.
        main.getLocalActivityManager().dispatchPause(false);
        main.getLocalActivityManager().dispatchResume();
    }

    static int row(AdapterView<?> list, String text) {
        // Each row is rendered with getView and a null convertView and matched on its visible
        // texts, so rows off screen are found too. -1 means no row has the text, including when no
        // adapter is set yet.
        ListAdapter a = (ListAdapter) list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (AppRun.texts(a.getView(i, null, list)).contains(text)) return i;
        }
        return -1;
    }

    static void longPress(ListView list, int row) {
        // Calls the long-click listener directly, with a null view and the adapter's id, bypassing
        // touch handling.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getAdapter().getItemId(row));
    }

    /** Ticks the row's checkbox as the user does. */
    static void tick(ListView list, int row) {
        // The view comes fresh from getView, not from the screen. The click reaches whatever
        // listener the adapter attached to R.id.scene_select.
        list.getAdapter().getView(row, null, list).findViewById(R.id.scene_select).performClick();
    }

    private static String slot1() throws Exception {
        // The first two characters of the switch's slots string, read over the state port.
        return AppRun.deviceState(AppRun.SWITCH_MAC).getString("slots").substring(0, 2);
    }

    @Test
    public void sceneCreatedOnTheScenesTabIsListedAndRunsOnTheDevice() throws Exception {
        xwhActivity1 tab = scenesTab();
        tab.findViewById(R.id.main_add).performClick();
        AddScene add = AppRun.follow(tab, AddScene.class);
        ListView commands = add.findViewById(R.id.lvList);
        AppRun.until("the commands", () -> commands.getAdapter() != null);
        // Chooses the command opposite to the current slot. If slot1 is "01", value is 1010100,
        // whose substring(5) is "00"; otherwise it is 1010101 with "01". The last assertion
        // compares that substring with the slot.
        String value = slot1().equals("01") ? "1010100" : "1010101";
        // Ticks every row of the hall switch's equipment details whose value is exactly the chosen
        // one.
        for (int i = 0; i < commands.getAdapter().getCount(); i++) {
            zaEquipmentCommand c = (zaEquipmentCommand) commands.getAdapter().getItem(i);
            if (c.getEquipmentDetailsId() == hall.getEquipmentDetails().getId() && c.getCommandValue().equals(value)) tick(commands, i);
        }
        // The first OK has no name and must be refused with the name toast before anything is
        // saved.
        add.findViewById(R.id.bYES).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请输入场景名称"));
        String name = unique("回家");
        ((EditText) add.findViewById(R.id.edName)).setText(name);
        add.findViewById(R.id.bYES).performClick();
        // The screen finishing is taken as the sign that the save went through.
        AppRun.until("the scene to be saved", add::isFinishing);
        backToMain();
        ListView list = tab.findViewById(R.id.lvList);
        // row is recomputed each round, so the wait ends as soon as the reloaded list shows the
        // name.
        AppRun.until("the new scene", () -> row(list, name) >= 0);

        longPress(list, row(list, name));
        // Item 2 of the long-press menu runs the scene. The other tests use item 0 to edit and
        // item 1 to delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // String.valueOf covers the case of no toast yet. Only the exact success text ends the
        // wait.
        AppRun.until("the run", () -> "场景执行成功.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The device's first slot must now hold what the command set.
        assertEquals(value.substring(5), slot1());
    }

    @Test
    public void editedSceneKeepsItsCommandsAndNewIconAndDeletingRemovesIt() throws Exception {
        String name = unique("离家");
        // Seeded on the cloud with two of the switch's command ids joined by ", ", so the edit
        // screen must show exactly two ticked rows.
        cloud("createscene", params("name", name, "ico", "act_00", "equipmentCommandIds", command("1010100") + ", " + command("1010300")));
        xwhActivity1 tab = scenesTab();
        backToMain();
        ListView list = tab.findViewById(R.id.lvList);
        AppRun.until("the scene", () -> row(list, name) >= 0);
        longPress(list, row(list, name));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddScene edit = AppRun.follow(tab, AddScene.class);
        ListView commands = edit.findViewById(R.id.lvList);
        AppRun.until("the commands", () -> commands.getAdapter() != null);
        int checked = 0;
        for (int i = 0; i < commands.getAdapter().getCount(); i++) if (((zaEquipmentCommand) commands.getAdapter().getItem(i)).isChecked()) checked++;
        assertEquals(2, checked);

        // a new icon is chosen; opened again and closed with OK it stays, and back leaves it as it is
        answer(d -> {
            AdapterView<?> icons = d.findViewById(R.id.sl_list);
            icons.performItemClick(icons.getAdapter().getView(3, null, icons), 3, 3);
            d.findViewById(R.id.btn_select).performClick();
        });
        edit.findViewById(R.id.img_icon).performClick();
        answer(d -> d.findViewById(R.id.btn_select).performClick());
        edit.findViewById(R.id.img_icon).performClick();
        answer(Dialog::onBackPressed);
        edit.findViewById(R.id.img_icon).performClick();
        String renamed = unique("外出");
        ((EditText) edit.findViewById(R.id.edName)).setText(renamed);
        edit.findViewById(R.id.bYES).performClick();
        AppRun.until("the edit", edit::isFinishing);
        // Read back on the cloud by the new name: it must have the row-3 icon and still two
        // commands.
        JSONObject scene = named("listScene", renamed);
        assertNotNull(scene);
        assertEquals(com.jalvezo.cloudplatform.bean.Fun_ico.ico_scene[3][0], scene.getString("ico"));
        assertEquals(2, scene.getJSONArray("equipmentCommand").length());

        backToMain();
        AppRun.until("the renamed scene", () -> row(list, renamed) >= 0);
        longPress(list, row(list, renamed));
        // Item 1 deletes. The row must leave the list, and the name must leave the cloud.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRun.until("the scene to go", () -> row(list, renamed) < 0);
        assertEquals(null, named("listScene", renamed));
    }

    @Test
    public void draggingASceneByItsRightEdgeMovesItDownAndACancelledDragEndsIt() throws Exception {
        // All existing scenes are deleted first, so the two new ones are the only rows and their
        // cloud order shows only what the drag did.
        JSONArray old = cloud("listScene", null).getJSONArray("list");
        for (int i = 0; i < old.length(); i++) cloud("deletescene", params("id", old.getJSONObject(i).getLong("id")));
        String first = unique("甲"), second = unique("乙");
        cloud("createscene", params("name", first, "ico", "act_00", "equipmentCommandIds", String.valueOf(command("1010101"))));
        cloud("createscene", params("name", second, "ico", "act_00", "equipmentCommandIds", String.valueOf(command("1010100"))));
        xwhActivity1 tab = scenesTab();
        backToMain();
        ListView list = tab.findViewById(R.id.lvList);
        // Waits until both rows are laid out as children, because the drag uses their positions.
        // Child index equals row index only because the list starts unscrolled.
        AppRun.until("the scenes on screen", () -> row(list, second) >= 0 && list.getChildCount() > row(list, second));
        View from = list.getChildAt(row(list, first)), to = list.getChildAt(row(list, second));
        // Ten pixels in from the right edge; every event uses the same x.
        float x = list.getWidth() - 10;
        // Down on the middle of the first row, move to the middle of the second, and up there. The
        // event times of 0, 50 and 100 ms only need to increase.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, from.getTop() + from.getHeight() / 2f, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_MOVE, x, to.getTop() + to.getHeight() / 2f, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, x, to.getTop() + to.getHeight() / 2f, 0));
        // Ends once the first scene comes after the second in the cloud's list. A name that is
        // missing leaves its index at -1, so the wait keeps going.
        AppRun.until("the new order on the cloud", () -> {
            JSONArray scenes = cloud("listScene", null).optJSONArray("list");
            int a = -1, b = -1;
            for (int i = 0; i < scenes.length(); i++) {
                if (first.equals(scenes.optJSONObject(i).optString("name"))) a = i;
                if (second.equals(scenes.optJSONObject(i).optString("name"))) b = i;
            }
            return a > b;
        });
        View row = list.getChildAt(row(list, first));
        // A second drag on the first row, cancelled instead of released.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 200, android.view.MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 250, android.view.MotionEvent.ACTION_CANCEL, x, row.getTop() + row.getHeight() / 2f, 0));
        assertTrue("a cancelled drag gives the pull to refresh back", tab.findViewById(R.id.lay1_ls).isEnabled());
    }

    @Test
    public void delayAndLevelPickersClosedWithBackSendNothing() throws Exception {
        // KyPanel is started directly with the hall device's id and an ssid extra, not through the
        // UI.
        KyPanel panel = org.robolectric.Robolectric.buildActivity(KyPanel.class, new Intent(app(), KyPanel.class)
                .putExtra("id", hall.getId()).putExtra("ssid", "KYWLC3A0A1451")).setup().get();
        // Key 0 being present and enabled is taken as the panel having loaded.
        AppRun.until("the panel", () -> KyPanelTest.key(panel, 0) != null && KyPanelTest.key(panel, 0).isEnabled());
        // Log counts are taken first, so only lines added during this test can change them.
        int timers = AppRun.deviceLog(AppRun.SWITCH_MAC + " <- 191");
        // Queued before the long press opens its picker, so that picker is closed with back.
        answer(Dialog::onBackPressed);
        KyPanelTest.key(panel, 2).performLongClick();
        panel.findViewById(R.id.btnFun).performClick();
        KyDevice settings = AppRun.follow(panel, KyDevice.class);
        AppRun.until("the settings", () -> settings.findViewById(R.id.rl03).isEnabled());
        int levels = AppRun.deviceLog(AppRun.SWITCH_MAC + " <- 211");
        answer(Dialog::onBackPressed);
        settings.findViewById(R.id.imgLightOff).performClick();
        // Idles for 1.5 s of wall time, so anything that was sent has time to reach the device log
        // before the counts are compared.
        long settle = System.currentTimeMillis() + 1500;
        AppRun.until("anything sent to arrive", () -> System.currentTimeMillis() > settle);
        assertEquals(timers, AppRun.deviceLog(AppRun.SWITCH_MAC + " <- 191"));
        assertEquals(levels, AppRun.deviceLog(AppRun.SWITCH_MAC + " <- 211"));
    }

    /** Sets the first time picker of a Dialog_Select_2Time and presses OK. */
    static void pickTime(Dialog d, int hour, int minute) {
        // Only the first picker is set, through the pre-API-23 setters; any other picker keeps its
        // value.
        TimePicker t = d.findViewById(R.id.timePicker1);
        t.setCurrentHour(hour);
        t.setCurrentMinute(minute);
        d.findViewById(R.id.bOK).performClick();
    }

    private String sceneForLinkage() {
        String scene = unique("联动场景");
        // A scene running only the switch's 1010301 command; linkages and timed tasks below point
        // at it.
        cloud("createscene", params("name", scene, "ico", "act_01", "equipmentCommandIds", String.valueOf(command("1010301"))));
        return scene;
    }

    @Test
    public void linkageIsCreatedEditedAndDeletedFromTheLinkageList() throws Exception {
        String scene = sceneForLinkage();
        // The linkage list is opened from the drawer. Item 0 of its menu adds a linkage, and item
        // 1 adds a timed task in the next test.
        AppRun.drawer(main, "联动设置");
        LinkageActivity linkages = AppRun.follow(main, LinkageActivity.class);
        linkages.findViewById(R.id.btnMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddLinkage_1 add = AppRun.follow(linkages, AddLinkage_1.class);
        ListView scenes = add.findViewById(R.id.ls_command_list);
        // Both the scene adapter and app().triggers must be loaded before the trigger picker has
        // anything to list.
        AppRun.until("the triggers and scenes", () -> scenes.getAdapter() != null && app().triggers != null);
        add.findViewById(R.id.btn_Add).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("必需输入联动名称"));
        String name = unique("开门亮灯");
        ((EditText) add.findViewById(R.id.ed_name_name)).setText(name);
        add.findViewById(R.id.ed_docount_count).performClick();
        // Item 9 of the count picker; the saved count is then expected to be 255.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        // Queued answers for the begin and end pickers: 07:30 is 7.5 × 3600 = 27000 s and 22:00 is
        // 79200 s, the values checked on the cloud.
        answer(d -> pickTime(d, 7, 30));
        add.findViewById(R.id.ed_time_begin).performClick();
        answer(d -> pickTime(d, 22, 0));
        add.findViewById(R.id.ed_time_end).performClick();
        // The picker is clicked at the index of the hall switch's 1010101 condition in
        // app().triggers. The last match wins, and -1 remains if there is none.
        int trigger = -1;
        for (int i = 0; i < app().triggers.getList().size(); i++) {
            com.jalvezo.cloudplatform.bean.zaEquipmentTriggerCondition t = app().triggers.getList().get(i);
            if (t.getEquipmentDetailsId() == hall.getEquipmentDetails().getId() && t.getCommandValue().equals("1010101")) trigger = i;
        }
        add.findViewById(R.id.ed_filter_select).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(trigger);
        ((CheckBox) add.findViewById(R.id.cb_week_7)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.cb_week_1)).setChecked(true);
        tick(scenes, row(scenes, scene));
        // TLS requests to createLinkage are counted before saving, so the save must add exactly
        // one.
        int overTls = AppRun.serverRequestsOverTls("/app/linkageoperate/createLinkage.do");
        add.findViewById(R.id.btn_Add).performClick();
        AppRun.until("the linkage to be saved", add::isFinishing);
        assertEquals(overTls + 1, AppRun.serverRequestsOverTls("/app/linkageoperate/createLinkage.do"));
        JSONObject saved = named("listLinkage", name);
        assertEquals(27000, saved.getInt("beginTime"));
        assertEquals(79200, saved.getInt("endTime"));
        assertEquals(255, saved.getInt("count"));
        // With the boxes for 7 and 1 ticked, they fill the first two places; the timed task below
        // ticks only cb_week1 and gets "0100000".
        assertEquals("1100000", saved.getString("enableWeek"));
        // Brackets and spaces are stripped from the stored ids before comparing them with the
        // single scene id.
        assertEquals(String.valueOf(named("listScene", scene).getLong("id")), saved.getString("equipmentSceneIds").replaceAll("[\\[\\] ]", ""));

        // receiveResult hands LinkageActivity the finished screen's result as if it had returned,
        // with code 1 and no data. The test then waits for the list to show the linkage.
        org.robolectric.Shadows.shadowOf(linkages).receiveResult(add.getIntent(), 1, null);
        ListView list = linkages.findViewById(R.id.lvList);
        AppRun.until("the linkage in the list", () -> row(list, name) >= 0);
        longPress(list, row(list, name));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddLinkage_1 edit = AppRun.follow(linkages, AddLinkage_1.class);
        ListView editScenes = edit.findViewById(R.id.ls_command_list);
        // Waits until the trigger field is filled in, then checks it ends with the label of the
        // 1010101 condition.
        AppRun.until("the linkage's trigger and scenes", () -> editScenes.getAdapter() != null && ((TextView) edit.findViewById(R.id.ed_filter_select)).length() > 0);
        assertTrue(((TextView) edit.findViewById(R.id.ed_filter_select)).getText().toString().endsWith("键1 开"));
        assertTrue(((zaEquipmentScene) editScenes.getAdapter().getItem(row(editScenes, scene))).isChecked());
        String renamed = unique("开门");
        ((EditText) edit.findViewById(R.id.ed_name_name)).setText(renamed);
        edit.findViewById(R.id.btn_Add).performClick();
        AppRun.until("the edit", edit::isFinishing);
        // The same id after renaming shows that the edit changed the linkage instead of adding
        // another.
        assertEquals(saved.getLong("id"), named("listLinkage", renamed).getLong("id"));

        org.robolectric.Shadows.shadowOf(linkages).receiveResult(edit.getIntent(), 1, null);
        AppRun.until("the renamed linkage", () -> row(list, renamed) >= 0);
        longPress(list, row(list, renamed));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRun.until("the linkage to go", () -> row(list, renamed) < 0);
        assertEquals(null, named("listLinkage", renamed));
    }

    @Test
    public void timedTaskIsCreatedEditedWithTheSameWindowAndDeleted() throws Exception {
        String scene = sceneForLinkage();
        AppRun.drawer(main, "联动设置");
        LinkageActivity linkages = AppRun.follow(main, LinkageActivity.class);
        linkages.findViewById(R.id.btnMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AddOntimeTask add = AppRun.follow(linkages, AddOntimeTask.class);
        ListView scenes = add.findViewById(R.id.lvList2);
        AppRun.until("the scenes", () -> scenes.getAdapter() != null);
        TextView time = add.findViewById(R.id.tvTime);
        // Back on the first picker must leave the time at 00:00. The second picker, answered with
        // 08:30, sets it.
        answer(Dialog::onBackPressed);
        time.performClick();
        assertEquals("00:00", time.getText().toString());
        answer(d -> pickTime(d, 8, 30));
        time.performClick();
        assertEquals("08:30", time.getText().toString());
        String name = unique("早起");
        ((EditText) add.findViewById(R.id.edName)).setText(name);
        ((CheckBox) add.findViewById(R.id.cb_week1)).setChecked(true);
        tick(scenes, row(scenes, scene));
        add.findViewById(R.id.bYES).performClick();
        AppRun.until("the task to be saved", add::isFinishing);
        JSONObject saved = named("listOnTimeTask", name);
        // 08:30 is 8.5 × 3600 = 30600 s, and ticking only cb_week1 gives "0100000".
        assertEquals(30600, saved.getInt("beginTime"));
        assertEquals("0100000", saved.getString("enableWeek"));
        cloud("editOnTimeTask", params("id", saved.getLong("id"), "endTime", 72000)); // an end set elsewhere, kept by the app's edit

        org.robolectric.Shadows.shadowOf(linkages).receiveResult(add.getIntent(), 1, null);
        ListView list = linkages.findViewById(R.id.lvList);
        AppRun.until("the task in the list", () -> row(list, name) >= 0);
        longPress(list, row(list, name));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddOntimeTask edit = AppRun.follow(linkages, AddOntimeTask.class);
        AppRun.until("the task's scenes", () -> ((ListView) edit.findViewById(R.id.lvList2)).getAdapter() != null);
        assertEquals(name, ((EditText) edit.findViewById(R.id.edName)).getText().toString());
        String renamed = unique("起床");
        ((EditText) edit.findViewById(R.id.edName)).setText(renamed);
        edit.findViewById(R.id.bYES).performClick();
        AppRun.until("the edit", edit::isFinishing);
        // The app's edit must keep the 72000 end that was set directly on the cloud.
        assertEquals(72000, named("listOnTimeTask", renamed).getInt("endTime"));
        java.util.List<Integer> ends = new java.util.ArrayList<>();
        // Every gateway row for timed tasks must carry a non-zero todayEndSec; the full list is
        // the failure message.
        JSONArray rows = xwhApi.json_post("http://www.smarthome.example/app/linkageoperate/listGatewayByOnTimeTask.do", null, null).getJSONArray("list");
        for (int i = 0; i < rows.length(); i++) ends.add(rows.getJSONObject(i).getInt("todayEndSec"));
        assertFalse(String.valueOf(ends), ends.contains(0));

        org.robolectric.Shadows.shadowOf(linkages).receiveResult(edit.getIntent(), 1, null);
        AppRun.until("the renamed task", () -> row(list, renamed) >= 0);
        longPress(list, row(list, renamed));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRun.until("the task to go", () -> row(list, renamed) < 0);
        assertEquals(null, named("listOnTimeTask", renamed));
    }

    @Test
    public void sceneAndTimedTaskScreensWhoseListsFailToLoadClearAndSaveNothing() {
        app().getConfig().appCookie = ""; // no session: the cloud refuses the lists
        // Built with no intent extras. With the cookie cleared, its lists fail to load.
        AddScene scene = org.robolectric.Robolectric.buildActivity(AddScene.class).setup().get();
        ((EditText) scene.findViewById(R.id.edName)).setText("早");
        // Clear, then OK with a name but nothing selected, must give the at-least-one toast. The
        // timed task screen is checked the same way below.
        scene.findViewById(R.id.bClear).performClick();
        scene.findViewById(R.id.bYES).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请选择最少一项执行动作"));
        AddOntimeTask task = org.robolectric.Robolectric.buildActivity(AddOntimeTask.class).setup().get();
        ((EditText) task.findViewById(R.id.edName)).setText("早");
        task.findViewById(R.id.bClear).performClick();
        task.findViewById(R.id.bYES).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("必须选择最少一项联动执行场景"));
    }

    @Test
    public void groupsAreAddedRenamedGivenDevicesAndDeleted() throws Exception {
        AppRun.drawer(main, "分组管理");
        GroupActivity groups = AppRun.follow(main, GroupActivity.class);
        ListView list = groups.findViewById(R.id.lvList);
        String name = unique("书房");
        groups.findViewById(R.id.btnMenu).performClick();
        // AddDeviceTest.answer is given the name for the dialog that the menu button opens.
        AddDeviceTest.answer(name);
        AppRun.until("the new group", () -> row(list, name) >= 0);
        String renamed = unique("卧室");
        longPress(list, row(list, name));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddDeviceTest.answer(renamed);
        AppRun.until("the renamed group", () -> row(list, renamed) >= 0);
        // The row id is kept, to compare with the device's group id once the device is assigned.
        long id = list.getAdapter().getItemId(row(list, renamed));

        longPress(list, row(list, renamed));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
        // The switch's index in memberEquipmentDetailsList is the item ticked in the device
        // picker.
        int mine = xwhApplication.memberEquipmentDetailsList.getMes().indexOf(app().getEquipmentDetails_byMac(AppRun.SWITCH_MAC));
        shadowOf(devices).clickOnItem(mine);
        // Confirms with the positive button. The wait then rereads the same list entry until its
        // group id equals the row id.
        devices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the device in the group", () -> {
            MemberEquipmentDetails m = xwhApplication.memberEquipmentDetailsList.getMes().get(mine);
            return m.getGroup() != null && m.getGroup().getId() == id;
        });

        longPress(list, row(list, renamed));
        // Item 2 deletes the group.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppRun.until("the group to go", () -> row(list, renamed) < 0);
    }

    /**
     * Works like command, but over the member's trigger conditions, and returns the condition's
     * id.
     */
    long trigger(String value) {
        JSONArray list = cloud("listDeviceConditionByMember", null).optJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            if (c.optLong("equipmentDetailsId") == hall.getEquipmentDetails().getId() && value.equals(c.optString("commandValue"))) return c.optLong("id");
        }
        throw new AssertionError("no condition " + value);
    }

    /** A linkage from the hall switch's key 1 to a scene that switches its key 3 on. */
    private String[] linkageOnTheHallSwitch() {
        String scene = sceneForLinkage(), linkage = unique("联动"), task = unique("定时");
        long sceneId = named("listScene", scene).optLong("id");
        // Created straight on the cloud: a linkage from the 1010101 condition to the scene, active
        // from 0 to 86340 s (23:59) on all seven days. A timed task from 3600 s (01:00) runs the
        // same scene.
        cloud("createLinkage", params("name", linkage, "beginTime", 0, "endTime", 86340, "enableWeek", "1111111", "enable", true,
                "equipmentTriggerConditionId", trigger("1010101"), "equipmentSceneIds", String.valueOf(sceneId), "count", 255, "runInterval", 100));
        cloud("createOnTimeTask", params("name", task, "beginTime", 3600, "endTime", 86340, "enableWeek", "1111111", "enable", true,
                "equipmentSceneIds", String.valueOf(sceneId), "runInterval", 100));
        // Returned in the order scene, linkage, task, which callers index into.
        return new String[]{scene, linkage, task};
    }

    @Test
    public void templateSavedOnTheScenesTabIsAppliedToTheDevicesAndDeleted() throws Exception {
        String[] names = linkageOnTheHallSwitch();
        // The scene's id before the template is applied; applying it must give the scene a new id.
        long oldScene = named("listScene", names[0]).getLong("id");
        xwhActivity1 tab = scenesTab();
        backToMain();
        AppRun.until("the scene", () -> row(tab.findViewById(R.id.lvList), names[0]) >= 0);
        // A long press on the title must show the row of template buttons.
        tab.findViewById(R.id.main_title).performLongClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_btn).getVisibility());
        String template = unique("样板间");
        tab.findViewById(R.id.btn_save).performClick();
        AddDeviceTest.answer(template);
        // templates() lists the names of the templates the app has stored, so the new name must
        // appear there.
        AppRun.until("the template", () -> templates().contains(template));

        tab.findViewById(R.id.btn_load).performClick();
        Templet_Load load = AppRun.follow(tab, Templet_Load.class);
        android.widget.Spinner sp = load.findViewById(R.id.sp);
        int t = templates().indexOf(template);
        // The listener is also called directly with the same position, so the template loads
        // without waiting for a layout pass.
        sp.setSelection(t);
        sp.getOnItemSelectedListener().onItemSelected(sp, null, t, t);
        android.support.v7.widget.RecyclerView devices = load.findViewById(R.id.list);
        // Every item bound as a child means the device list has finished laying out.
        AppRun.until("the template's devices", () -> devices.getAdapter() != null && devices.getChildCount() == devices.getAdapter().getItemCount());
        load.findViewById(R.id.btnSet).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the exact success message ends the wait; String.valueOf covers the case of no
        // message yet.
        AppRun.until("the template to be applied", () -> "应用成功!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        JSONObject scene = named("listScene", names[0]), linkage = named("listLinkage", names[1]), task = named("listOnTimeTask", names[2]);
        // The scene comes back with a new id, the same command and the same trigger. The linkage
        // and the task must both point at the new id.
        assertTrue(scene.getLong("id") != oldScene);
        assertEquals(String.valueOf(command("1010301")), String.valueOf(scene.getJSONArray("equipmentCommand").getJSONObject(0).getLong("commandId")));
        assertEquals(trigger("1010101"), linkage.getLong("equipmentTriggerConditionId"));
        assertEquals(String.valueOf(scene.getLong("id")), linkage.getString("equipmentSceneIds").replaceAll("[\\[\\] ]", ""));
        assertEquals(String.valueOf(scene.getLong("id")), task.getString("equipmentSceneIds").replaceAll("[\\[\\] ]", ""));

        // Deletes the loaded template, confirmed with the positive button.
        load.findViewById(R.id.btnDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the template to go", () -> !templates().contains(template));
    }

    /**
     * Names of the stored templates, in stored order. With no stored list the result is empty, so
     * indexOf gives -1.
     */
    private static java.util.List<String> templates() {
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<com.jalvezo.cloudplatform.mb.Templet> list = app().getObjects("templets");
        if (list != null) for (com.jalvezo.cloudplatform.mb.Templet t : list) names.add(t.getName());
        return names;
    }

    @Test
    public void massSetupPutsTheSwitchOnTheLanWithItsLinkageRowsListsThemPairsAndGoesBackToTheCloud() throws Exception {
        linkageOnTheHallSwitch();
        AppRun.drawer(main, "批量修改");
        A_Mass mass = AppRun.follow(main, A_Mass.class);
        // Advances the main looper by one second, so work the batch screen posted with a delay
        // runs.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        android.support.v7.widget.RecyclerView list = mass.findViewById(R.id.list);
        com.jalvezo.cloudplatform.adapter.MassAdapter rows = (com.jalvezo.cloudplatform.adapter.MassAdapter) list.getAdapter();
        // The switch's row index, used for its mode text and for its row view.
        int me = rows.getList().indexOf(app().getEquipmentDetails_byMac(AppRun.SWITCH_MAC));
        AppRun.until("the modes", () -> mass.findViewById(R.id.btn_jyw).isEnabled());
        assertEquals("云网关", rows.getMode(me));

        // btn_jyw being enabled again is taken as the end of the work. The same check follows each
        // step below.
        mass.findViewById(R.id.btn_jyw).performClick();
        AppRun.until("the LAN mode", () -> mass.findViewById(R.id.btn_jyw).isEnabled());
        JSONObject state = AppRun.deviceState(AppRun.SWITCH_MAC);
        // The gateway must now start with the broadcast address and port 50006. The stored linkage
        // rows must number as many as the cloud's linkage-content rows whose targetSerialNumber is
        // the switch's sn.
        assertTrue(state.getJSONObject("settings").getString("gateway").startsWith("255.255.255.255&50006&"));
        JSONArray stored = state.getJSONObject("tables").getJSONObject("linkage").getJSONArray("rows");
        int expected = 0;
        JSONArray content = cloud("listGatewayByLinkageContent", null).getJSONArray("list");
        for (int i = 0; i < content.length(); i++) if (content.getJSONObject(i).getString("targetSerialNumber").equals(hall.getEquipmentDetails().getSn())) expected++;
        assertTrue(expected > 0);
        assertEquals(expected, stored.length());

        list.findViewHolderForAdapterPosition(me).itemView.performClick();
        Dialog rowsDialog = ShadowDialog.getLatestDialog();
        AppRun.until("the stored rows", () -> ((TextView) rowsDialog.findViewById(R.id.list)).getText().toString().contains("操作完成"));
        String listed = ((TextView) rowsDialog.findViewById(R.id.list)).getText().toString();
        // The listing must contain "610" and "620" each followed by a count. With 3 stored rows,
        // that means "6103" and "6202".
        assertTrue(listed, listed.contains("610" + expected));
        assertTrue(listed, listed.contains("620" + (expected - 1)));
        rowsDialog.findViewById(R.id.btnGo).performClick();

        mass.findViewById(R.id.btn_mc).performClick();
        // Pairing counts as done once code 13 in the device's settings is on with a non-zero
        // learned value.
        AppRun.until("the pairing", () -> {
            JSONObject code = AppRun.deviceState(AppRun.SWITCH_MAC).optJSONObject("settings").optJSONObject("codes").optJSONObject("13");
            return code != null && code.optBoolean("on") && code.optLong("learned") != 0;
        });
        AppRun.until("the pairing to finish", () -> mass.findViewById(R.id.btn_jyw).isEnabled());
        // btn_y returns the switch to the cloud, after which its gateway must start with the
        // config's linkageIP and port 50007.
        mass.findViewById(R.id.btn_y).performClick();
        AppRun.until("the cloud mode", () -> mass.findViewById(R.id.btn_jyw).isEnabled());
        assertTrue(AppRun.deviceState(AppRun.SWITCH_MAC).getJSONObject("settings").getString("gateway").startsWith(app().getConfig().linkageIP + "&50007&"));
    }

    /** Answers the next modal picker as the user would, while it waits. */
    static void answer(java.util.function.Consumer<Dialog> user) {
        // Posted rather than run now, so it runs after the caller's click has opened the dialog,
        // when getLatestDialog returns that dialog. It must therefore be called before the action
        // that opens the dialog.
        new Handler(Looper.getMainLooper()).post(() -> user.accept(ShadowDialog.getLatestDialog()));
    }

    /**
     * Gives the ShadowAlertDialog, so clickOnItem and getMessage read as shadowOf(dialog) calls.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d);
    }
}
