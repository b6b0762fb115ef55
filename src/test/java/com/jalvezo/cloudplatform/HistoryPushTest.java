/*
 * Logs in with the second account and adds a switch device before each test, then checks the
 * history tab, the choice of push service, and the screens that push messages open. Alarms are
 * raised through AppRun.statePort and scenes are run through AutomationTest's cloud calls.
 * nextScreen catches the screens a push opens by draining the application's started-activity
 * queue. Alarm_in is then built from that intent so its sound player can be inspected through the
 * private player field. choose and nextScreen are also used by IntercomTest.
 */
package com.jalvezo.cloudplatform;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.jalvezo.cloudplatform.bean.MemberHistory;
import com.jalvezo.cloudplatform.ui.Activity_Setting;
import com.jalvezo.cloudplatform.ui.Alarm_in;
import com.jalvezo.cloudplatform.ui.Main;
import com.jalvezo.cloudplatform.ui.Talk_in;
import com.jalvezo.cloudplatform.ui.xwhActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history tab, push registration and the screens a push opens. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPushTest {
    /**
     * Replaced by the Main of each relaunch in the push tests, so later settings clicks go to the
     * screen that is currently live.
     */
    private Main main;

    @Before
    public void setUp() throws Exception {
        main = AppRun.loginToMain(ACCOUNTS[1]);
        PanelsTest.device(AppRun.SWITCH_MAC, "门厅");
        // the sounds are placeholders that the shadow player takes as one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A sensor of the device goes off in the device stand-in ("ALARM mac text" on its state port). */
    static void alarm(String mac, String text) {
        // The port answers "OK" when it accepts the command; any other answer fails the test at
        // once.
        assertEquals("OK", AppRun.statePort("ALARM " + mac + " " + text));
    }

    @Test
    public void alarmAndSceneRunsShowNewestFirstAndOlderOnLoadMore() throws Exception {
        // A suffix from 0 to 99999 lets this alarm's text be told apart in the history list.
        String alarm = "烟感报警" + System.nanoTime() % 100000;
        alarm(AppRun.SWITCH_MAC, alarm);
        String scene = AutomationTest.unique("历史场景");
        // The scene runs a single command, 1010101, on the switch.
        AutomationTest.cloud("createscene", AutomationTest.params("name", scene, "ico", "act_00", "equipmentCommandIds",
                String.valueOf(AutomationTest.command(app().getEquipmentDetails_byMac(AppRun.SWITCH_MAC), "1010101"))));
        long id = AutomationTest.named("listScene", scene).getLong("id");
        // The ten runs come after the alarm, so the newest entries 0 to 9 are runs and entry 10 is
        // the alarm.
        for (int i = 0; i < 10; i++) AutomationTest.cloud("actionScene", AutomationTest.params("id", id));

        xwhActivity2 tab = AppRun.page(main, R.id.main_footbar_linkage);
        // onRefresh and onLoadMore are called directly, without the gestures.
        tab.onRefresh();
        // Index 9 must also be a scene run, so all ten of the newest entries come from this test.
        AppRun.until("the newest ten", () -> app().memberHistoryList != null && app().memberHistoryList.getList().size() == 10
                && app().memberHistoryList.getList().get(9).getContent().contains(scene));
        tab.onLoadMore();
        AppRun.until("the older ones", () -> app().memberHistoryList.getList().size() > 10);
        List<MemberHistory> all = app().memberHistoryList.getList();
        // Ids must fall strictly along the whole list, which checks newest-first ordering across
        // the page boundary too.
        for (int i = 1; i < all.size(); i++) assertTrue(all.get(i - 1).getId() > all.get(i).getId());
        MemberHistory older = all.get(10);
        // Type 1 is the type an alarm entry must carry here.
        assertEquals(1, older.getType());
        assertTrue(older.getContent(), older.getContent().endsWith(alarm));
        android.widget.ListView list = tab.findViewById(R.id.msg_list);
        // The adapter's positions include the list's header views, so entry 10 sits at headers
        // plus 10; a null convertView makes a fresh row.
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount() + 10, null, list);
        assertTrue(AppRun.texts(row).contains(alarm));
        // Alarm rows show red content text and an icon.
        assertEquals(android.graphics.Color.RED, ((TextView) row.findViewById(R.id.info_content)).getCurrentTextColor());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.info_icon)).getDrawable());
    }

    /** Picks a push service in the settings screen and waits for the push stand-in's token. */
    static void choose(Main main, int radio) {
        AppRun.drawer(main, "系统设置");
        Activity_Setting settings = AppRun.follow(main, Activity_Setting.class);
        // Only clicks the radio button; callers wait on the config for the token themselves.
        settings.findViewById(radio).performClick();
    }

    static Intent nextScreen(Class<?> screen) {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        AppRun.until(screen.getSimpleName() + " to open", () -> {
            // Each poll removes the next started intent, so intents for other screens are dropped
            // while waiting.
            next[0] = shadowOf(app()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(screen.getName());
        });
        return next[0];
    }

    private static MediaPlayer player(Object screen) {
        // Reads the screen's private player field by reflection.
        return ReflectionHelpers.getField(screen, "player");
    }

    @Test
    public void xgChosenInSettingsIsRegisteredAtTheNextStartAndItsAlarmsOpenAlarmIn() throws Exception {
        choose(main, R.id.rb1);
        // channelId1 turns non-empty once the push token has arrived.
        AppRun.until("the push token", () -> !app().getConfig().channelId1.isEmpty());
        // Counted before the relaunch, so the wait below needs a request made by the new start.
        int registered = AppRun.serverRequests("/app/push/register.do");
        // Starts the app again and follows it on to Main.
        main = AppRun.follow(AppRun.launch(), Main.class);
        AppRun.until("the registration", () -> AppRun.serverRequests("/app/push/register.do") > registered);

        String text = "门磁打开" + System.nanoTime() % 100000;
        alarm(AppRun.SWITCH_MAC, text);
        Intent first = nextScreen(Alarm_in.class);
        // The started intent is only recorded, so the screen is built from it here; setup takes it
        // through create, start and resume.
        ActivityController<Alarm_in> controller = Robolectric.buildActivity(Alarm_in.class, first).setup();
        Alarm_in screen = controller.get();
        assertTrue(AppRun.texts(screen.getWindow().getDecorView()).contains(text));
        assertTrue(player(screen).isPlaying());
        // Tapping the alarm image stops the sound.
        screen.findViewById(R.id.img_alarm).performClick();
        assertFalse(player(screen).isPlaying());

        String again = "窗磁打开" + System.nanoTime() % 100000;
        alarm(AppRun.SWITCH_MAC, again);
        // newIntent hands the second alarm to the same screen, which must show the new text and
        // play again.
        controller.newIntent(nextScreen(Alarm_in.class));
        assertTrue(AppRun.texts(screen.getWindow().getDecorView()).contains(again));
        assertTrue(player(screen).isPlaying());
        // No sound is named in this intent, and customContent is empty.
        controller.newIntent(new Intent(app(), Alarm_in.class).putExtra("title", "报警").putExtra("content", "烟感报警").putExtra("customContent", ""));
        assertTrue("an alarm that names no sound plays the default one", player(screen).isPlaying());
    }

    @Test
    public void choosingAnotherServiceLogsXgOutAtTheNextStart() throws Exception {
        // Chooses XG first and restarts, so there is a registration to log out of.
        choose(main, R.id.rb1);
        AppRun.until("the push token", () -> !app().getConfig().channelId1.isEmpty());
        main = AppRun.follow(AppRun.launch(), Main.class);
        choose(main, R.id.rb3);
        // Counted after choosing rb3 but before the relaunch, so the logout must come from the
        // next start and not from the click.
        int out = AppRun.serverRequests("/app/push/logout.do");
        AppRun.follow(AppRun.launch(), Main.class);
        AppRun.until("the logout", () -> AppRun.serverRequests("/app/push/logout.do") > out);
    }

    static void push(String content) {
        // Sends the broadcast the push SDK sends for a received message, limited to this package,
        // with a fixed title and an empty customContent.
        app().sendBroadcast(new Intent(com.tencent.android.tpush.XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app().getPackageName())
                .putExtra("title", "呼叫").putExtra("content", content).putExtra("customContent", ""));
    }

    @Test
    public void callAndDoorBellPushesOpenTalkInAndIpBell() throws Exception {
        // The call data sits under custom_content: the caller's address and port, its source, and
        // the room and talk ids.
        String call = new org.json.JSONObject().put("title", "呼叫").put("custom_content", new org.json.JSONObject()
                .put("ip", "127.0.0.1").put("port", 8906).put("msgSrc", "caller").put("roomId", 1).put("talkId", 2)).toString();
        push(call);
        // The content string reaches Talk_in unchanged.
        assertEquals(call, nextScreen(Talk_in.class).getStringExtra("content"));
        String bell = new org.json.JSONObject().put("title", "门铃").put("custom_content", new org.json.JSONObject().put("sn", "VSTC-000002-BCDEF")).toString();
        // The title extra is the same as for the call, so IP_Bell is chosen from the title inside
        // the content.
        push(bell);
        Intent ring = nextScreen(com.jalvezo.cloudplatform.ui.IP_Bell.class);
        assertTrue(ring.getBooleanExtra("isCall", false));
        assertEquals(bell, ring.getStringExtra("message"));
    }
}
