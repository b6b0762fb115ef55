/*
 * Tests each device panel other than the switch panel: dimmer, smart host, music player, IR
 * remotes, RS485 bus devices and a lock. setUp logs in and waits for the equipment catalogue.
 * device and child make sure that a member device, or a sub-device under a parent, exists in the
 * cloud, and they refresh the application's list so panels can find ids. open starts a panel and
 * records its controller, leaveAndReturn takes it through pause and resume, and tearDown destroys
 * every opened panel so its polling stops. Each test acts on the UI and waits with until until the
 * device state read through state shows the effect.
 */
package com.jalvezo.cloudplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetailsList;
import com.jalvezo.cloudplatform.bean.xwhBase64;
import com.jalvezo.cloudplatform.ui.Activity_MusicList;
import com.jalvezo.cloudplatform.ui.CommandPanel;
import com.jalvezo.cloudplatform.ui.HSL_LockPanel;
import com.jalvezo.cloudplatform.ui.IrAirPanel;
import com.jalvezo.cloudplatform.ui.IrPanel;
import com.jalvezo.cloudplatform.ui.KYZDC3I0A1322;
import com.jalvezo.cloudplatform.ui.KYZWC3F000400;
import com.jalvezo.cloudplatform.ui.KyMusic;
import com.jalvezo.cloudplatform.ui.RS485KK01;
import com.jalvezo.cloudplatform.ui.RS485MUSIC_YJY;
import com.jalvezo.cloudplatform.ui.RS485WK01;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device panels other than the switch panel, each against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    /**
     * The MACs of the devices used by these tests; child uses the last two characters of a parent
     * MAC in the parent's name.
     */
    static final String DIMMER3 = "02C0FFEE0004", MUSIC = "02C0FFEE0005", IR = "02C0FFEE0006", BUS = "02C0FFEE0007", LOCKS = "02C0FFEE0008";

    @Before
    public void setUp() throws Exception {
        AppRun.loginToMain(ACCOUNTS[0]);
        // child looks up equipment ids by ssid, and the IR panels use the model and type lists, so
        // all three must be loaded first.
        AppRun.until("the catalogue", () -> app().equipmentListSub != null && app().irModelList != null && app().irTypeList != null);
    }

    /**
     * Fetches the member list from the cloud, makes it the application's list and saves it, so
     * panels started afterwards find new devices; it returns that same list.
     */
    private static MemberEquipmentDetailsList mine() {
        MemberEquipmentDetailsList list = MemberEquipmentDetailsList.parse(xwhApi.json_post("http://www.smarthome.example/app/me/list.do", null, null));
        xwhApplication.memberEquipmentDetailsList = list;
        app().saveMemberEquipmentDetailsList();
        return list;
    }

    /** The account's device as the cloud has it now (the app's own list is left as it is). */
    private static MemberEquipmentDetails find(Predicate<MemberEquipmentDetails> which) {
        for (MemberEquipmentDetails m : MemberEquipmentDetailsList.parse(xwhApi.json_post("http://www.smarthome.example/app/me/list.do", null, null)).getMes()) {
            if (which.test(m)) return m;
        }
        return null;
    }

    /** The account's device with that mac, added first if it is not there. */
    static MemberEquipmentDetails device(String mac, String name) {
        // Adds the device only when it is missing, so repeated runs reuse one device; the refresh
        // after it runs either way, so the returned entry is the application's own.
        if (find(d -> mac.equals(d.getEquipmentDetails().getMac())) == null) AppRun.addDevice(mac, name);
        mine();
        return app().getEquipmentDetails_byMac(mac);
    }

    /** The account's sub-device with that name under a parent, added first as AddDevice uploads one. */
    static MemberEquipmentDetails child(String parentMac, String ssid, String name, String config) {
        // Makes sure the parent exists first; its name gets the MAC's last two characters, so a
        // MAC ending in 06 gives 父设备06.
        MemberEquipmentDetails parent = device(parentMac, "父设备" + parentMac.substring(10));
        // Sub-devices are found by name in the application's list, so names must be unique within
        // the account; an existing one is returned as it is, and its config is not rewritten.
        for (MemberEquipmentDetails m : app().memberEquipmentDetailsList.getMes()) if (name.equals(m.getName())) return m;
        Map<String, Object> p = new HashMap<>();
        p.put("name", name);
        // equipmentId comes from the catalogue entry for the ssid, edId is the parent's details
        // id, and the config is sent Base64-encoded.
        p.put("equipmentId", app().getEquipment(ssid).getId());
        p.put("edId", parent.getEquipmentDetails().getId());
        p.put("config", xwhBase64.encode(config.getBytes()));
        // Any status other than 200 fails the test here instead of later at open.
        assertEquals(200, xwhApi.json_post("http://www.smarthome.example/app/ed/addChildDeviceJson.do", p, null).optInt("statusCode"));
        mine();
        // Returns null if the new child is not in the refreshed list.
        for (MemberEquipmentDetails m : app().memberEquipmentDetailsList.getMes()) if (name.equals(m.getName())) return m;
        return null;
    }

    /**
     * Controllers of every panel started by open, in start order; tearDown and leaveAndReturn walk
     * through this list.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();

    <T extends Activity> T open(Class<T> panel, MemberEquipmentDetails m) {
        // The panel gets both the member id and its equipment's ssid.
        Intent intent = new Intent(app(), panel).putExtra("id", m.getId()).putExtra("ssid", m.getEquipmentDetails().getEquipment().getSsid());
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(panel, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Leaves the panel for another screen and comes back to it, as Android runs it; its polling starts again. */
    private void leaveAndReturn(Activity panel) {
        // Only this panel's controller is cycled; the panel's timer field being set again shows
        // that its polling restarted.
        for (org.robolectric.android.controller.ActivityController<?> c : opened) if (c.get() == panel) c.pause().stop().restart().resume();
        until("polling again", () -> org.robolectric.util.ReflectionHelpers.getField(panel, "timer") != null);
    }

    /** Leaves the panels as a user would, so their timers stop before the next test. */
    @org.junit.After
    public void tearDown() {
        // Pausing, stopping and destroying each panel stops its timers, which would otherwise keep
        // polling into the next test.
        for (org.robolectric.android.controller.ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    static JSONObject state(String mac) {
        return AppRun.deviceState(mac);
    }

    static void until(String what, java.util.concurrent.Callable<Boolean> condition) {
        // Lets conditions throw checked JSON exceptions by turning them into AssertionError, which
        // is unchecked.
        AppRun.until(what, () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void threeChannelDimmerSetsAndShowsEachChannel() throws Exception {
        KYZDC3I0A1322 panel = open(KYZDC3I0A1322.class, device(DIMMER3, "三路调光"));
        until("online", () -> text(panel, R.id.equipment_net_t).equals("设备连接正常"));
        SeekBar third = panel.findViewById(R.id.seekBar3);
        third.setProgress(70);
        // The panel is called as its own listener after the progress is set, as happens when a
        // finger lifts off the bar.
        panel.onStopTrackingTouch(third);
        // The third bar drives channel index 2 of the dimmer.
        until("the device's third channel", () -> state(DIMMER3).getJSONObject("dimmer").getJSONArray("channels").getJSONObject(2).getInt("level") == 70);
        until("the panel to show it", () -> text(panel, R.id.v3).equals("当前亮度:70"));
        // Leaving and coming back checks that the panel's polling restarts.
        leaveAndReturn(panel);
    }

    @Test
    public void smartHostTakesTheMemberDevicesKeysAndCountsThem() throws Exception {
        // The switch is added as a member first, so the host has keys to collect.
        device(AppRun.SWITCH_MAC, "门厅");
        KYZWC3F000400 panel = open(KYZWC3F000400.class, device(AppRun.HOST_MAC, "智能主机"));
        until("online", () -> text(panel, R.id.tvNetinfo).startsWith("设备连接正常"));
        // The steps run in order: get the lists, upload, save, then read the counts; each waits
        // for its line in tvInfo before the next starts.
        panel.findViewById(R.id.bGet).performClick();
        until("the lists", () -> text(panel, R.id.tvInfo).contains("定时数据"));
        panel.findViewById(R.id.bUp).performClick();
        until("the upload", () -> text(panel, R.id.tvInfo).contains("3/3开始上传"));
        panel.findViewById(R.id.bSave).performClick();
        until("the save", () -> text(panel, R.id.tvInfo).contains("保存完毕"));
        panel.findViewById(R.id.bRead).performClick();
        until("the counts", () -> text(panel, R.id.tvInfo).contains("读取完毕"));
        int keys = state(AppRun.HOST_MAC).getJSONObject("tables").getJSONObject("keys").getJSONArray("rows").length();
        // The count the panel shows must equal the rows in the host's key table, and there must be
        // at least two rows.
        assertTrue(text(panel, R.id.tvInfo), text(panel, R.id.tvInfo).contains("AES数量:" + keys) && keys >= 2);
    }

    @Test
    public void musicPlayerPlaysSetsVolumeAndTheListDeletesATrack() throws Exception {
        KyMusic player = open(KyMusic.class, device(MUSIC, "背景音乐"));
        long id = app().getEquipmentDetails_byMac(MUSIC).getId();
        until("online", () -> app().getMemberEquipment(id).getEquipmentDetails().isLinked() > 0);
        player.findViewById(R.id.btnPlay).performClick();
        until("playing", () -> state(MUSIC).getJSONObject("player").getString("state").equals("playing"));
        SeekBar volume = player.findViewById(R.id.seekBar_vol);
        volume.setProgress(42);
        // The volume bar's own listener is called directly, because setProgress does not fire
        // onStopTrackingTouch.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        until("the volume", () -> state(MUSIC).getJSONObject("player").getInt("volume") == 42);
        // The count and the second track's name are read before the delete so they can be compared
        // after it.
        int count = state(MUSIC).getJSONObject("player").getInt("count");
        String second = state(MUSIC).getJSONObject("player").getJSONArray("list").getJSONObject(1).getString("name");
        player.findViewById(R.id.btnMenu).performClick();
        Activity_MusicList list = AppRun.follow(player, Activity_MusicList.class);
        android.widget.ListView tracks = list.findViewById(R.id.lll);
        // Waits for at least ten rows, so row 1 exists and the list is filled.
        until("the list", () -> tracks.getAdapter() != null && tracks.getAdapter().getCount() >= 10);
        // Builds row 1 from the adapter and presses its delete button; the count must then fall by
        // one, and index 1 must hold a different name.
        android.view.View row = tracks.getAdapter().getView(1, null, tracks);
        row.findViewById(R.id.btnDel).performClick();
        until("the delete", () -> state(MUSIC).getJSONObject("player").getInt("count") == count - 1);
        assertTrue(!state(MUSIC).getJSONObject("player").getJSONArray("list").getJSONObject(1).getString("name").equals(second));
        // Opened with only the ssid, the player has no member device, and play and a seek release
        // must pass without error.
        KyMusic notAdded = Robolectric.buildActivity(KyMusic.class, new Intent(app(), KyMusic.class).putExtra("ssid", app().getEquipmentDetails_byMac(MUSIC).getEquipmentDetails().getEquipment().getSsid())).setup().get();
        notAdded.findViewById(R.id.btnPlay).performClick(); // not a member's player: nothing to send to
        SeekBar position = notAdded.findViewById(R.id.seekBar_jd);
        shadowOf(position).getOnSeekBarChangeListener().onStopTrackingTouch(position);
    }

    /**
     * Builds the IR config: irCode is the server's code for the type at index 11, and irModel is
     * type*10+1, so type 2 gives 21. The code indices are 11,12,13 with current index 0, a repeat
     * count of 1 and an interval of 3.
     */
    static String irConfig(int type) {
        return "[" + "{\"name\":\"次数\",\"key\":\"irCon\",\"mode\":\"1\",\"value\":\"1\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"间隔\",\"key\":\"irInterval\",\"mode\":\"1\",\"value\":\"3\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"代码\",\"key\":\"irCode\",\"mode\":\"1\",\"value\":\"" + codeOf(type, 11) + "\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"品牌序号\",\"key\":\"irModel\",\"mode\":\"1\",\"value\":\"" + (type * 10 + 1) + "\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"代码序号\",\"key\":\"irIndex\",\"mode\":\"1\",\"value\":\"11\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"序号数组\",\"key\":\"irCodeIndex\",\"mode\":\"1\",\"value\":\"11,12,13\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"当前序号\",\"key\":\"irCodeCurrectIndex\",\"mode\":\"1\",\"value\":\"0\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"遥控样式\",\"key\":\"irControl\",\"mode\":\"1\",\"value\":\"1\",\"type\":\"input\",\"range\":\"\"}]";
    }

    /**
     * Asks the server for the code of an identify type at a code index, and returns its code text.
     */
    static String codeOf(int type, int index) {
        Map<String, Object> p = new HashMap<>();
        p.put("identifyType", type);
        p.put("codeIndex", index);
        return xwhApi.json_post("http://www.smarthome.example/app/ir/getCode.do", p, null).optJSONObject("Code").optString("code");
    }

    @Test
    public void irRemoteKeySendsThroughItsSenderAndRepairingTakesANewCode() throws Exception {
        MemberEquipmentDetails tv = child(IR, "IRTV", "客厅电视", irConfig(2));
        IrPanel panel = open(IrPanel.class, tv);
        until("online", () -> text(panel, R.id.equipment_net_t).equals("设备连接正常"));
        // The count of sent frames before the press, used to check that exactly one more is sent.
        int sent = state(IR).getJSONObject("ir").getInt("sent");
        // The key is found by its tag 5 and clicked through the panel's own onClick.
        android.view.View power = panel.getWindow().getDecorView().findViewWithTag("5");
        panel.onClick(power);
        until("the frame", () -> state(IR).getJSONObject("ir").getInt("sent") == sent + 1);
        panel.findViewById(R.id.btn_Config).performClick();
        // Item 2 is chosen; the kept irCode must then equal the server's code for type 2 at index
        // 13, the third entry of the index list, and the title must end with (2).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        until("the new code kept", () -> EquipmentConfigJson.getConfig(find(d -> d.getId() == tv.getId()).getEquipmentDetails().getConfigJson(), "irCode").getValue().equals(codeOf(2, 13)));
        assertTrue(text(panel, R.id.equipmentTV), text(panel, R.id.equipmentTV).endsWith("(2)"));
    }

    /**
     * Counts the commands the cloud keeps for the device's details id.
     */
    static int commandCount(MemberEquipmentDetails m) {
        return xwhApi.json_post("http://www.smarthome.example/app/ed/listCommand.do", java.util.Collections.singletonMap("edId", m.getEquipmentDetails().getId()), null).optJSONArray("list").length();
    }

    /** The air conditioner as the IR sender last told it (its code set 11). */
    static JSONObject airState() throws Exception {
        // optJSONObject gives null until the sender has reported an air state for code set 11, so
        // the until conditions check for null first.
        return state(IR).getJSONObject("ir").getJSONObject("air").optJSONObject("11");
    }

    @Test
    public void airConditionerSwitchesOnWarmsUpAndKeepsACommand() throws Exception {
        // Only an ssid and no member: pressing power must not fail even though there is nothing to
        // send to.
        IrAirPanel notAdded = Robolectric.buildActivity(IrAirPanel.class, new Intent(app(), IrAirPanel.class).putExtra("ssid", "IRAIR")).setup().get();
        notAdded.findViewById(R.id.imageViewOnOFF).performClick(); // not a member's remote: nothing to send
        // The regex removes the comma and the whole entry holding irCodeCurrectIndex, so this
        // remote keeps no current index and its title shows the default (4).
        MemberEquipmentDetails bare = child(IR, "IRAIR", "书房空调", irConfig(1).replaceFirst(",\\{[^}]*irCodeCurrectIndex[^}]*}", ""));
        assertTrue(text(open(IrAirPanel.class, bare), R.id.equipmentTV).endsWith("(4)")); // no current index kept: the default
        MemberEquipmentDetails air = child(IR, "IRAIR", "卧室空调", irConfig(1));
        IrAirPanel panel = open(IrAirPanel.class, air);
        until("online", () -> text(panel, R.id.equipment_net_t).equals("设备连接正常"));
        panel.findViewById(R.id.imageViewOnOFF).performClick();
        until("the device on", () -> airState() != null && airState().getString("power").equals("on"));
        // The temperature before the press; the add button must raise it by exactly one.
        int temp = airState().getInt("temperature");
        panel.findViewById(R.id.imageViewAdd).performClick();
        until("one degree up", () -> airState().getInt("temperature") == temp + 1);
        int known = commandCount(air);
        // Item 0 of the function menu opens CommandPanel.
        panel.onClick(panel.findViewById(R.id.btnFun));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        CommandPanel commands = AppRun.follow(panel, CommandPanel.class);
        commands.findViewById(R.id.btnMenu).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // The add dialog's view holds two EditTexts: the command's name first, then its code.
        android.widget.LinearLayout fields = (android.widget.LinearLayout) shadowOf(add).getView();
        ((EditText) fields.getChildAt(0)).setText("制冷26度");
        ((EditText) fields.getChildAt(1)).setText("3413001");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.widget.ListView list = commands.findViewById(R.id.lvList);
        // The new command must be last, shown as name and code joined by two spaces, and the count
        // must rise by exactly one.
        until("the command listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == known + 1
                && list.getAdapter().getItem(list.getAdapter().getCount() - 1).equals("制冷26度  3413001"));
    }

    @Test
    public void thermostatReadsItsRegistersAndTakesANewTemperature() throws Exception {
        // The thermostat is at bus address 02, which the device state lists at index 1.
        String addr = "[{\"name\":\"地址\",\"key\":\"addr\",\"mode\":\"1\",\"value\":\"02\",\"type\":\"input\",\"range\":\"\"}]";
        RS485WK01 panel = open(RS485WK01.class, child(BUS, "RS485WK01", "客厅温控", addr));
        // Only the whole part of the current temperature is looked for, so 23.5 is matched as 23.
        until("the reading", () -> text(panel, R.id.temp_R).contains(String.valueOf((int) state(BUS).getJSONObject("bus").getJSONArray("devices").getJSONObject(1).getDouble("current"))));
        double set = state(BUS).getJSONObject("bus").getJSONArray("devices").getJSONObject(1).getDouble("set");
        panel.findViewById(R.id.bAdd).performClick();
        // One press of add must raise the set temperature by one degree.
        until("the set temperature", () -> state(BUS).getJSONObject("bus").getJSONArray("devices").getJSONObject(1).getDouble("set") == set + 1);
        leaveAndReturn(panel);
    }

    @Test
    public void breakerAndMusicHostAnswerThroughTheBus() throws Exception {
        String kk = "[{\"name\":\"地址\",\"key\":\"addr\",\"mode\":\"1\",\"value\":\"01\",\"type\":\"input\",\"range\":\"\"}]";
        RS485KK01 breaker = open(RS485KK01.class, child(BUS, "RS485KK01", "总闸", kk));
        until("the breaker's registers", () -> text(breaker, R.id.tvInfo).contains("0103"));
        // Leaving and coming back checks that the breaker panel's polling restarts.
        leaveAndReturn(breaker);
        String yjy = "[{\"name\":\"地址\",\"key\":\"addr\",\"mode\":\"1\",\"value\":\"03\",\"type\":\"input\",\"range\":\"\"}]";
        // The music host is at address 03, which is index 2 in the bus device list.
        RS485MUSIC_YJY music = open(RS485MUSIC_YJY.class, child(BUS, "RS485MUSIC_YJY", "音乐主机", yjy));
        until("online", () -> text(music, R.id.equipment_net_t).equals("设备连接正常"));
        // Counts the log lines of that frame before the choice, so a higher count afterwards shows
        // the choice was sent.
        int chosen = AppRun.deviceLog("<- 320FA0371");
        music.onClick(music.findViewById(R.id.img_music));
        // Item 0 of the source dialog selects the USB source.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until("the USB source", () -> AppRun.deviceLog("<- 320FA0371") > chosen);
        music.onClick(music.findViewById(R.id.img_music_play));
        until("playing", () -> state(BUS).getJSONObject("bus").getJSONArray("devices").getJSONObject(2).getString("transport").equals("playing"));
        music.onClick(music.findViewById(R.id.img_music_pause));
        until("paused", () -> state(BUS).getJSONObject("bus").getJSONArray("devices").getJSONObject(2).getString("transport").equals("paused"));
    }

    @Test
    public void lockOpensRecordsItAndKeepsANewPassword() throws Exception {
        // The lock config holds the address 01, the remote password, the network number and the
        // channel.
        String config = "[{\"name\":\"地址\",\"key\":\"addr\",\"mode\":\"1\",\"value\":\"01\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"远程密码\",\"key\":\"pwd\",\"mode\":\"1\",\"value\":\"123456\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"网络号\",\"key\":\"panID\",\"mode\":\"1\",\"value\":\"0001\",\"type\":\"input\",\"range\":\"\"},"
                + "{\"name\":\"信道\",\"key\":\"chn\",\"mode\":\"1\",\"value\":\"11\",\"type\":\"input\",\"range\":\"\"}]";
        MemberEquipmentDetails door = child(LOCKS, "HSLZNMS", "大门锁", config);
        // A preview with only the ssid: pressing unlock must pass with no member to send to.
        HSL_LockPanel preview = Robolectric.buildActivity(HSL_LockPanel.class, new Intent(app(), HSL_LockPanel.class).putExtra("ssid", "HSLZNMS")).setup().get();
        preview.findViewById(R.id.power_tb).performClick(); // not a member's lock: nothing to send to
        HSL_LockPanel panel = open(HSL_LockPanel.class, door);
        until("online", () -> text(panel, R.id.equipment_net_t).equals("设备连接正常"));
        // The first lock's unlock count before the press; there must be exactly one more after it.
        int unlocks = state(LOCKS).getJSONObject("locks").getJSONArray("locks").getJSONObject(0).getInt("unlocks");
        panel.findViewById(R.id.power_tb).performClick();
        until("opened", () -> text(panel, R.id.ps_v).equals("开锁成功!"));
        assertEquals(unlocks + 1, state(LOCKS).getJSONObject("locks").getJSONArray("locks").getJSONObject(0).getInt("unlocks"));
        String old = EquipmentConfigJson.getConfig(door.getEquipmentDetails().getConfigJson(), "pwd").getValue();
        // The new password switches between two values, so each run changes it whichever value the
        // last run left.
        String changed = old.equals("123456") ? "654321" : "123456";
        panel.findViewById(R.id.btnChangePass).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.oldPwd)).setText(old);
        ((EditText) dialog.findViewById(R.id.newPwd1)).setText(changed);
        ((EditText) dialog.findViewById(R.id.newPwd2)).setText(changed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // First the cloud's copy, then the application's own entry must hold the new password.
        until("the cloud keeps it", () -> EquipmentConfigJson.getConfig(find(d -> d.getId() == door.getId()).getEquipmentDetails().getConfigJson(), "pwd").getValue().equals(changed));
        until("kept here too", () -> EquipmentConfigJson.getConfig(app().getMemberEquipment(door.getId()).getEquipmentDetails().getConfigJson(), "pwd").getValue().equals(changed));
    }
}
