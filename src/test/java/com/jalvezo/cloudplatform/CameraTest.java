/*
 * Adds cameras and door bells through the device page, opens the screens they start and checks
 * what those screens do through the P2P calls logged under the NativeCaller tag. add() builds a
 * device the way the user does, open() taps it, and start() brings up a screen together with the
 * BridgeService it starts. p2p() and count() read the log in order, so tests can assert on both
 * counts and sequence. The static helpers play, hangUp,
 * connectsAgainAfterTheLiveViewAndOpensTheSettings and view drive the IP_Bell live view in
 * Android's lifecycle order. setUp logs in first, and tearDown frees the native layer after each
 * test.
 */
package com.jalvezo.cloudplatform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvezo.cloudplatform.ui.A_Equipment;
import com.jalvezo.cloudplatform.ui.AddDevice;
import com.jalvezo.cloudplatform.ui.IP_Bell;
import com.jalvezo.cloudplatform.ui.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vstc2.nativecaller.NativeCaller;
import vstc2.utils.BridgeService;
import vstc2.utils.VstcAddActivity;
import vstc2.utils.LocalPictureAndVideoActivity;
import vstc2.utils.VstcLinkActivity;
import vstc2.utils.VstcLinkCameraSettingActivity;
import vstc2.utils.VstcShowActivity;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cameras and door bells: added on the device page, opened from it, linked through the P2P layer (its stand-in's devices). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    /**
     * The P2P log lines name the device by these UIDs, so count() prefixes are built from them;
     * JPEG_BELL is only opened through view().
     */
    static final String CAMERA = "VSTC-000001-ABCDE", BELL = "VSTC-000002-BCDEF", JPEG_BELL = "VSTC-000003-CDEFG";

    private A_Equipment page;

    @Before
    public void setUp() throws Exception {
        Main main = AppRun.loginToMain(ACCOUNTS[2]);
        page = (A_Equipment) main.getLocalActivityManager().getCurrentActivity();
        AppRun.until("the catalogue", () -> app().equipmentList != null);
    }

    /** The screens that open the live view free the native layer; here for the tests that open it directly. */
    @After
    public void tearDown() {
        // tearDown runs after a test's assertions, so a test's count("Free") only sees the calls
        // made by the screens.
        NativeCaller.Free();
    }

    /** Adds a camera (btnIPC) or door bell (btnBell) as the user does: its add screen queues it, AddDevice uploads it. */
    private String add(int button, String uid, String user, String pwd) {
        // The suffix is nanoTime modulo 100000, so each device gets its own name and can be found
        // in the list by it.
        String name = "门口" + System.nanoTime() % 100000;
        page.findViewById(R.id.main_add).performClick();
        AddDevice add = AppRun.follow(page, AddDevice.class);
        add.findViewById(button).performClick();
        VstcAddActivity screen = AppRun.follow(add, VstcAddActivity.class);
        screen.findViewById(R.id.btnAdd).performClick();
        // The first click has every field empty and must queue nothing.
        assertTrue(app().localEdCache.edList.isEmpty()); // no UID, nothing queued
        ((EditText) screen.findViewById(R.id.editDID)).setText(uid);
        ((EditText) screen.findViewById(R.id.editUser)).setText(user);
        ((EditText) screen.findViewById(R.id.editPwd)).setText(pwd);
        ((EditText) screen.findViewById(R.id.editName)).setText(name);
        screen.findViewById(R.id.btnAdd).performClick();
        // The TLS request count is taken before the upload so that exactly one more can be
        // asserted afterwards.
        int overTls = AppRun.serverRequestsOverTls("/app/me/add_third_party.do");
        add.findViewById(R.id.btnUpdata).performClick();
        // btnUpdata becomes enabled again once the upload has finished.
        AppRun.until("the upload", () -> add.findViewById(R.id.btnUpdata).isEnabled());
        assertEquals("its login goes over TLS", overTls + 1, AppRun.serverRequestsOverTls("/app/me/add_third_party.do"));
        // The broadcast makes the page reload its list; position returns -1 until the new name
        // appears.
        page.sendBroadcast(new Intent("UPDATE_ME"));
        AppRun.until(name + " on the device page", () -> DevicePageTest.position(page.findViewById(R.id.list_me), name) >= 0);
        return name;
    }

    /** Taps the device on the device page, brings up the screen it starts, and the BridgeService that screen starts. */
    private <T extends Activity> ActivityController<T> open(String name, Class<T> screen) {
        AdapterView<?> list = page.findViewById(R.id.list_me);
        int i = DevicePageTest.position(list, name);
        // The tap passes a null view; if the name is missing, the index is -1.
        list.performItemClick(null, i, list.getItemIdAtPosition(i));
        // The page only records the intent it starts, and start() builds the screen from that
        // intent.
        return start(screen, shadowOf(page).getNextStartedActivity());
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // Fails at once if the tap started a different screen than the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully in
        // the foreground.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        Intent service;
        // Robolectric queues started services in order; the loop skips the others until
        // BridgeService. If none is queued, getNextStartedService returns null and the loop throws
        // NullPointerException.
        do service = shadowOf(app()).getNextStartedService();
        while (!BridgeService.class.getName().equals(service.getComponent().getClassName()));
        // Creates the service and delivers one start command with flags 0 and startId 1, as the
        // system would for the first start.
        Robolectric.buildService(BridgeService.class, service).create().startCommand(0, 1);
        return c;
    }

    /** What the P2P layer's stand-in logged, in order. */
    static List<String> p2p() {
        List<String> calls = new ArrayList<>();
        // ShadowLog keeps entries in logging order, so the returned list shows the sequence of
        // calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeCaller")) calls.add(item.msg);
        return calls;
    }

    static long count(String prefix) {
        // For example count(CAMERA + " status 2") counts how often the camera reported online.
        return p2p().stream().filter(m -> m.startsWith(prefix)).count();
    }

    static String text(Activity a, int id) {
        // EditText extends TextView, so the cast also reads the editable fields.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraOpensFromTheDevicePageAndLinksWithItsUserAndPassword() {
        String name = add(R.id.btnIPC, CAMERA, "admin", "888888");
        ActivityController<VstcShowActivity> c = open(name, VstcShowActivity.class);
        VstcShowActivity show = c.get();
        assertEquals(CAMERA, text(show, R.id.editDID));
        assertEquals(name, text(show, R.id.editName));
        assertEquals("admin", text(show, R.id.editUser));
        // 在线 is the online status; only then must play and settings be enabled.
        AppRun.until("online", () -> text(show, R.id.login_textView1).equals("在线"));
        assertTrue(show.findViewById(R.id.btnPlay).isEnabled());
        assertTrue(show.findViewById(R.id.btnSetting).isEnabled());
        c.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheLinkButtonTriesAgain() {
        ActivityController<VstcShowActivity> c = open(add(R.id.btnIPC, CAMERA, "admin", "000000"), VstcShowActivity.class);
        VstcShowActivity show = c.get();
        // The password 000000 is refused with 密码错误, which leaves play disabled and link enabled.
        AppRun.until("the refusal", () -> text(show, R.id.login_textView1).equals("密码错误"));
        assertFalse(show.findViewById(R.id.btnPlay).isEnabled());
        assertTrue(show.findViewById(R.id.btnLink).isEnabled());
        show.findViewById(R.id.btnLink).performClick();
        // The retry produces a second status 8 report, and each failed attempt stops its session,
        // which gives two StopPPPP.
        AppRun.until("the second refusal", () -> count(CAMERA + " status 8") == 2);
        assertEquals(2, count("StopPPPP " + CAMERA));
        c.pause().stop().destroy();
    }

    @Test
    public void leavingTheCameraScreenStopsItsSessionBeforeItConnectsAgain() {
        ActivityController<VstcShowActivity> c = open(add(R.id.btnIPC, CAMERA, "admin", "888888"), VstcShowActivity.class);
        AppRun.until("online", () -> count(CAMERA + " status 2") == 1);
        // Pausing and resuming must reconnect, giving a second status 2.
        c.pause().resume();
        AppRun.until("online again", () -> count(CAMERA + " status 2") == 2);
        List<String> sessions = new ArrayList<>();
        // Only the first word of each session line is kept, so the check is on order alone: the
        // old session must stop before the new one starts.
        for (String m : p2p()) if (m.startsWith("StartPPPP ") || m.startsWith("StopPPPP ")) sessions.add(m.split(" ")[0]);
        assertEquals(List.of("StartPPPP", "StopPPPP", "StartPPPP"), sessions);
        c.pause().stop().destroy();
    }

    @Test
    public void doorBellOpensItsLinkScreenAndAsksTheStatusAsItsOwnUser() {
        String name = add(R.id.btnBell, BELL, "guest", "123456");
        ActivityController<VstcLinkActivity> c = open(name, VstcLinkActivity.class);
        VstcLinkActivity screen = c.get();
        assertEquals(BELL, text(screen, R.id.edUID));
        assertEquals(name, text(screen, R.id.edName));
        AppRun.until("online", () -> text(screen, R.id.textView).equals("在线"));
        assertTrue(screen.findViewById(R.id.btnPlay).isEnabled());
        AppRun.until("the status answer", () -> count("get_status.cgi " + BELL) == 1);
        // The trailing space makes the match exact, so a result such as 01 would not count.
        assertEquals(1, count("get_status.cgi " + BELL + " result=0 "));
        c.pause().stop().destroy();
    }

    @Test
    public void afterTheLiveViewTheLinkScreenConnectsAgainAndBackFreesTheNativeLayerOnce() {
        ActivityController<VstcLinkActivity> c = open(add(R.id.btnBell, BELL, "admin", "888888"), VstcLinkActivity.class);
        AppRun.until("online", () -> text(c.get(), R.id.textView).equals("在线"));
        connectsAgainAfterTheLiveViewAndOpensTheSettings(c, BELL, R.id.textView, R.id.btnConfig);
        assertEquals(3, count("get_status.cgi " + BELL)); // asked on each 在线, before it is shown
        // Back is consumed (returns true) and finishes the screen; after destroy exactly one Free
        // must be logged.
        assertTrue(c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals(1, count("Free"));
    }

    /** Plays the live view from a camera or door-bell screen, in the order Android runs the two screens. */
    static ActivityController<IP_Bell> play(ActivityController<? extends Activity> opener) {
        opener.get().findViewById(R.id.btnPlay).performClick();
        // The opener is paused before the live view is built and stopped only after it is resumed,
        // the order Android uses when one screen starts another.
        ActivityController<IP_Bell> play = start(IP_Bell.class, shadowOf(opener.pause().get()).getNextStartedActivity());
        opener.stop();
        return play;
    }

    /** Hangs up: the live view pauses, the screen that opened it comes back, then the live view stops. */
    static void hangUp(ActivityController<? extends Activity> opener, ActivityController<IP_Bell> play) {
        play.get().findViewById(R.id.hung).performClick();
        play.pause();
        // The opener restarts and resumes before the live view is stopped and destroyed, as when a
        // screen returns to the one below it.
        opener.restart().resume();
        play.stop().destroy();
    }

    /** Plays and hangs up; the screen shows a fresh 在线 (the device's third status 2), and its settings the camera's users and picture settings. */
    static void connectsAgainAfterTheLiveViewAndOpensTheSettings(ActivityController<? extends Activity> c, String uid, int status, int settingsButton) {
        hangUp(c, play(c));
        // Counting status 2 reports, rather than reading the label, ensures the 在线 seen next comes
        // from the new connection and not from the label left from before playing.
        AppRun.until("a fresh status", () -> count(uid + " status 2") == 3);
        AppRun.until("online again", () -> text(c.get(), status).equals("在线"));
        c.get().findViewById(settingsButton).performClick();
        VstcLinkCameraSettingActivity settings = AppRun.follow(c.get(), VstcLinkCameraSettingActivity.class);
        // Both the admin user and brightness 128 (亮度) must appear in tv_params before the settings
        // count as loaded.
        AppRun.until("the parameters", () -> text(settings, R.id.tv_params).contains("用户: admin") && text(settings, R.id.tv_params).contains("亮度: 128"));
    }

    /** The door bell screen in view mode, with the extras the camera screens get from the device page. */
    static ActivityController<IP_Bell> view(String uid) {
        // The NNN extra becomes the title; with 门口 it reads 查看门铃:门口 in the test below.
        return start(IP_Bell.class, new Intent(app(), IP_Bell.class).putExtra("UID", uid).putExtra("Name", "admin").putExtra("Pass", "888888").putExtra("NNN", "门口"));
    }

    @Test
    public void doorBellViewShowsItsJpegFramesAndSavesOneAsItsSnapshot() {
        ActivityController<IP_Bell> c = view(JPEG_BELL);
        IP_Bell bell = c.get();
        assertEquals("查看门铃:门口", text(bell, R.id.tv_title));
        AppRun.until("online", () -> text(bell, R.id.tv_info).equals("在线"));
        AppRun.until("a frame", () -> bell.findViewById(R.id.surfaceView).getBackground() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) bell.findViewById(R.id.surfaceView).getBackground()).getBitmap();
        int width = bell.getWindowManager().getDefaultDisplay().getWidth();
        // The frame is scaled to the display width at 4:3; for example, width 320 gives 320×240.
        assertArrayEquals(new int[]{width, width * 3 / 4}, new int[]{shown.getWidth(), shown.getHeight()});
        bell.findViewById(R.id.cap).performClick();
        AppRun.until("the picture", () -> "拍照成功".equals(ShadowToast.getTextOfLatestToast()));
        File dir = new File(Environment.getExternalStorageDirectory(), "KYCloud/takepic");
        // Exactly one snapshot, named with the _UID.jpg suffix, must be saved in KYCloud/takepic.
        assertEquals(1, dir.listFiles((d, f) -> f.endsWith("_" + JPEG_BELL + ".jpg")).length);
        c.pause().stop().destroy();
    }

    @Test
    public void ringingDoorBellsSnapshotIsSavedAsJpegAndHangingUpEndsTheCallAndItsTimer() throws Exception {
        add(R.id.btnBell, BELL, "admin", "888888");
        // Every media source reports a duration of 1000 ms and no preparation delay, so the ring
        // sound can be prepared and played.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // A push titled 门铃 with this sn must lead to IP_Bell opened for ringing.
        HistoryPushTest.push(new org.json.JSONObject().put("title", "门铃").put("custom_content", new org.json.JSONObject().put("sn", BELL)).toString());
        ActivityController<IP_Bell> c = start(IP_Bell.class, HistoryPushTest.nextScreen(IP_Bell.class));
        IP_Bell bell = c.get();
        // Ringing mode shows 有人呼叫: instead of the 查看门铃: title of view mode.
        assertTrue(text(bell, R.id.tv_title).startsWith("有人呼叫:"));
        AppRun.until("the stream", () -> count("StartPPPPLivestream " + BELL) == 1);
        File dir = new File(Environment.getExternalStorageDirectory(), "KYCloud/takepic");
        bell.findViewById(R.id.cap).performClick();
        AppRun.until("the picture", () -> "拍照成功".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = dir.listFiles((d, f) -> f.endsWith("_" + BELL + ".jpg"));
        assertEquals(1, saved.length);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds, only the header is read, which fills in outMimeType and
        // outWidth without decoding any pixels.
        o.inJustDecodeBounds = true;
        byte[] jpeg = java.nio.file.Files.readAllBytes(saved[0].toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(320, o.outWidth);
        bell.findViewById(R.id.hung).performClick();
        assertTrue(bell.isFinishing());
        c.pause().stop().destroy();
        // Hanging up must stop both the live stream and the session for this bell, free the native
        // layer once and reset Talk_Status to 0.
        assertTrue(p2p().containsAll(List.of("StopPPPPLivestream " + BELL, "StopPPPP " + BELL)));
        assertEquals(1, count("Free"));
        assertEquals(0, xwhApplication.Talk_Status);
        Thread.sleep(1500); // longer than a ring tick, without running the main looper
        // Message 100 on the screen's handle Handler is what the ring timer posts; none may be
        // queued once the screen is gone.
        assertFalse("the ring timer still ticks", ((android.os.Handler) ReflectionHelpers.getField(bell, "handle")).hasMessages(100));
    }

    @Test
    public void playShowsTheLiveViewAndItsSnapshotIsListedInLocalPictures() {
        String name = add(R.id.btnIPC, CAMERA, "admin", "888888");
        ActivityController<VstcShowActivity> c = open(name, VstcShowActivity.class);
        VstcShowActivity show = c.get();
        AppRun.until("online", () -> text(show, R.id.login_textView1).equals("在线"));
        ActivityController<IP_Bell> play = play(c);
        IP_Bell live = play.get();
        assertEquals("查看门铃:" + name, text(live, R.id.tv_title));
        AppRun.until("the stream", () -> count("StartPPPPLivestream " + CAMERA) == 1);
        live.findViewById(R.id.cap).performClick();
        AppRun.until("the picture", () -> "拍照成功".equals(ShadowToast.getTextOfLatestToast()));
        hangUp(c, play);

        show.findViewById(R.id.btnLocation).performClick();
        LocalPictureAndVideoActivity local = AppRun.follow(show, LocalPictureAndVideoActivity.class);
        android.widget.ListView pictures = local.findViewById(R.id.lvList);
        // The one snapshot taken during play must be the only entry, and it must carry the
        // camera's UID.
        assertEquals(1, pictures.getAdapter().getCount());
        assertTrue(String.valueOf(pictures.getAdapter().getItem(0)).endsWith("_" + CAMERA + ".jpg"));
        pictures.performItemClick(null, 0, 0);
        // Tapping the entry loads the picture into img as a bitmap.
        assertTrue(((android.widget.ImageView) local.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
        c.pause().stop().destroy();
    }

    @Test
    public void afterTheLiveViewTheCameraConnectsAgainAndItsSettingsShowItsUsersAndPictureParameters() {
        ActivityController<VstcShowActivity> c = open(add(R.id.btnIPC, CAMERA, "admin", "888888"), VstcShowActivity.class);
        VstcShowActivity show = c.get();
        AppRun.until("online", () -> text(show, R.id.login_textView1).equals("在线"));
        connectsAgainAfterTheLiveViewAndOpensTheSettings(c, CAMERA, R.id.login_textView1, R.id.btnSetting);
        c.pause().stop().destroy();
    }

    @Test
    public void holdingTheMicSendsTalkAudioAndReleasingItListensAgainUntilTheScreenCloses() {
        ActivityController<IP_Bell> c = view(BELL);
        IP_Bell bell = c.get();
        AppRun.until("online", () -> text(bell, R.id.tv_info).equals("在线"));
        android.view.View mic = bell.findViewById(R.id.mic);
        // The StartAudio count before talking is the baseline; releasing the mic must add exactly
        // one, when listening resumes.
        long listening = count("PPPPStartAudio " + BELL);
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        long held = System.currentTimeMillis() + 500;
        // Holds the mic for half a second of wall time, so some talk audio is captured.
        AppRun.until("half a second of talk", () -> System.currentTimeMillis() > held);
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 500, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        // [1-9]\d* only matches a byte count above zero, so the talk must have sent audio.
        AppRun.until("the talk", () -> p2p().stream().anyMatch(m -> m.matches("PPPPStopTalk " + BELL + " [1-9]\\d* bytes")));
        assertEquals(listening + 1, count("PPPPStartAudio " + BELL));
        c.pause().stop().destroy();
        // Destroying the screen must leave its audioPlayer stopped.
        assertFalse(((vstc2.utils.AudioPlayer) ReflectionHelpers.getField(bell, "audioPlayer")).isAudioPlaying());
    }
}
