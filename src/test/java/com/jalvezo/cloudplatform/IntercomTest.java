/*
 * Checks the intercom against the cloud and a push service reached over HTTP: registering a phone
 * to a family, reading and producing family QR codes, and calls between two phones. Each test
 * starts logged in with XG chosen, and with channelId1 holding the identifier this phone registers
 * under. A second phone is a fresh token that xg registers with the push service. nextPush polls
 * that token's messages, and for calls they are rebroadcast into this app, so one process plays
 * both ends. Results between screens are handed back by hand, because Robolectric doesn't deliver
 * them.
 */
package com.jalvezo.cloudplatform;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvezo.cloudplatform.ui.Main;
import com.jalvezo.cloudplatform.ui.MyFamilyQrcode;
import com.jalvezo.cloudplatform.ui.TalkRegister;
import com.jalvezo.cloudplatform.ui.Talk_Dial;
import com.jalvezo.cloudplatform.ui.Talk_in;
import com.jalvezo.cloudplatform.ui.Talk_out;
import com.jalvezo.cloudplatform.ui.xwhActivity3;
import com.karics.library.zxing.android.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intercom: the tab, registering to a family, my QR code, calls out and in. */
@RunWith(RobolectricTestRunner.class)
public class IntercomTest {
    /** Families of the cloud stand-in's community (src/main/sql/community.sql): verification code and password. */
    static final String[] CENTRE = {"QSY00000000000000000000000000000000000", "0000"}, ROOM_101 = {"QSY01010101000000000000000000000000000", "1010"},
            ROOM_102 = {"QSY01010102000000000000000000000000000", "1020"};
    /**
     * Set in setUp; tab() and the call tests reach their screens through it.
     */
    private Main main;

    @Before
    public void setUp() throws Exception {
        main = AppRun.loginToMain(ACCOUNTS[0]);
        // Every sound gets a 1000 ms duration and no preparation delay, so the call screens can
        // play it.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // XG is chosen so that channelId1 holds the identifier register sends as this phone's
        // noticeIdentifier.
        HistoryPushTest.choose(main, R.id.rb1);
        AppRun.until("the push identifier", () -> !app().getConfig().channelId1.isEmpty());
    }

    private xwhActivity3 tab() {
        return AppRun.page(main, R.id.main_footbar_config);
    }

    /** Registers a phone's push identifier to a family, as TalkRegister does. */
    static JSONObject register(String identifier, String[] family) {
        // family[0] is the verification code and family[1] the password; the other fields describe
        // an Android phone on XG with equipment type 2.
        Map<String, Object> req = new HashMap<>();
        req.put("verificationCode", family[0]);
        req.put("verificationPassWord", family[1]);
        req.put("os", "android");
        req.put("equipmentType", 2);
        req.put("pushServiceType", "xg");
        req.put("noticeIdentifier", identifier);
        // Returns the cloud's JSON reply as it is; callers check statusCode where it matters.
        return xwhApi.json_post("http://www.cloudplatform.example/app/communitycommunicate/register.do", req, null);
    }

    /** Another phone: its own push identifier, whose messages the test reads from the push stand-in. */
    static String otherPhone(String[] family) throws Exception {
        // nanoTime makes each token distinct, so its message queue starts empty.
        String token = "phone" + System.nanoTime();
        // The token is made known to the push service first, so pushes sent to it can be polled.
        xg("register.do?token=" + token);
        assertEquals(200, register(token, family).getInt("statusCode"));
        return token;
    }

    static String xg(String path) throws Exception {
        // Reads the whole reply as UTF-8; try-with-resources closes the stream even when reading
        // fails.
        try (InputStream in = new URL("http://xg.push.example/xg/" + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private TalkRegister registerScreen(xwhActivity3 tab) {
        // The add button must be visible before it is clicked; the click starts TalkRegister,
        // which follow returns.
        assertEquals(android.view.View.VISIBLE, tab.findViewById(R.id.main_add).getVisibility());
        tab.findViewById(R.id.main_add).performClick();
        return AppRun.follow(tab, TalkRegister.class);
    }

    @Test
    public void registeringByCodeShowsTheFamilyOnTheTab() throws Exception {
        // The phone starts registered to the centre; the tab must end up showing room 101, the
        // family of the later registration.
        register(app().getConfig().channelId1, CENTRE);
        xwhActivity3 tab = tab();
        TalkRegister reg = registerScreen(tab);
        ((EditText) reg.findViewById(R.id.ed_user)).setText(ROOM_101[0]);
        ((EditText) reg.findViewById(R.id.ed_pass)).setText("9999");
        // Password 9999 is refused, and the button's own text reports the outcome.
        reg.findViewById(R.id.btn_Reg).performClick();
        AppRun.until("the refusal", () -> ((TextView) reg.findViewById(R.id.btn_Reg)).getText().toString().equals("注册失败"));
        ((EditText) reg.findViewById(R.id.ed_pass)).setText(ROOM_101[1]);
        reg.findViewById(R.id.btn_Reg).performClick();
        AppRun.until("the registration", () -> ((TextView) reg.findViewById(R.id.btn_Reg)).getText().toString().equals("注册成功"));
        // A successful registration sets RESULT_OK on the register screen.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // Hands the result to the tab by hand, with the register screen's own intent as the
        // request.
        shadowOf(tab).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), null);
        // The tab shows the room name, the community and the number of the new family.
        AppRun.until("the family on the tab", () -> ((TextView) tab.findViewById(R.id.talk_room)).getText().toString().equals("101室"));
        assertEquals("青松苑", ((TextView) tab.findViewById(R.id.talk_cell)).getText().toString());
        assertEquals("101", ((TextView) tab.findViewById(R.id.talk_no)).getText().toString());
    }

    static Bitmap qr(String text) throws Exception {
        // Encodes the text into a 300 by 300 matrix and paints each pixel black for a set module
        // and white otherwise, so ZXing can read it back.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        return b;
    }

    static String decode(Bitmap b) throws Exception {
        // Flattens the pixels row by row for ZXing's luminance source; decode throws if no code is
        // found.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    @Test
    public void scanningTheAdminQrCodeFillsCodeAndPasswordAndMyQrCodeGivesTheCodeBack() throws Exception {
        xwhActivity3 tab = tab();
        app().family = null; // none known yet: a long press on the logo asks the cloud again
        tab.findViewById(R.id.img_ico).performLongClick();
        AppRun.until("the answer", () -> app().family != null);
        TalkRegister reg = registerScreen(tab);
        // The scanned text is the code followed directly by the password; the assertions below
        // need the screen to split it into the two fields.
        CaptureActivity.setPicture(qr(ROOM_102[0] + ROOM_102[1]));
        reg.findViewById(R.id.btn_scan).performClick();
        CaptureActivity scanner = AppRun.follow(reg, CaptureActivity.class);
        // Passes the scanner's result code and intent back to the register screen by hand.
        shadowOf(reg).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(ROOM_102[0], ((EditText) reg.findViewById(R.id.ed_user)).getText().toString());
        assertEquals(ROOM_102[1], ((EditText) reg.findViewById(R.id.ed_pass)).getText().toString());
        reg.findViewById(R.id.btn_Reg).performClick();
        // Done when the app's family carries room 102's code; the null check lets the wait run
        // while the answer is still pending.
        AppRun.until("the registration", () -> ROOM_102[0].equals(app().family == null ? null : app().family.getVerificationCode()));

        // With a family now known, the same long press opens MyFamilyQrcode.
        tab.findViewById(R.id.img_ico).performLongClick();
        MyFamilyQrcode mine = AppRun.follow(tab, MyFamilyQrcode.class);
        Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
        // My QR code holds only the verification code, without the password that the scanned one
        // carried.
        assertEquals(ROOM_102[0], decode(code));
    }

    @Test
    public void registeringWithPushService2Or3SendsThatServicesIdentifier() throws Exception {
        // XG is turned off so only the service under test is on.
        app().getConfig().server1 = false;
        for (int service = 2; service <= 3; service++) {
            String id = "phone" + System.nanoTime();
            // Pass 2 turns server2 on and server3 off; pass 3 does the reverse.
            app().getConfig().server2 = service == 2;
            app().getConfig().server3 = service == 3;
            // Both channel ids get this pass's fresh id, so findfamily can only find a family
            // registered under it in this pass.
            app().getConfig().channelId2 = app().getConfig().channelId3 = id;
            // Built directly, without going through the tab.
            TalkRegister reg = Robolectric.buildActivity(TalkRegister.class).setup().get();
            ((EditText) reg.findViewById(R.id.ed_user)).setText(ROOM_101[0]);
            ((EditText) reg.findViewById(R.id.ed_pass)).setText(ROOM_101[1]);
            reg.findViewById(R.id.btn_Reg).performClick();
            AppRun.until("the registration", () -> ((TextView) reg.findViewById(R.id.btn_Reg)).getText().toString().equals("注册成功"));
            Map<String, Object> find = new HashMap<>();
            find.put("noticeIdentifier", id);
            // findfamily answers 200 for an identifier that a family holds.
            assertEquals(200, xwhApi.json_post("http://www.cloudplatform.example/app/communitycommunicate/findfamily.do", find, null).getInt("statusCode"));
        }
    }

    /** The next push the other phone gets, as its push SDK hands it to the app. */
    static JSONObject nextPush(String token) throws Exception {
        // Polls for up to 15000 ms and returns the oldest waiting message; if none arrives, the
        // test fails with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            JSONArray messages = new JSONObject(xg("poll.do?token=" + token)).getJSONArray("messages");
            if (messages.length() > 0) return messages.getJSONObject(0);
        }
        throw new AssertionError("no push for " + token);
    }

    @Test
    public void dialledRoomRingsOnItsPhoneAndAnsweringJoinsBothEnds() throws Exception {
        register(app().getConfig().channelId1, ROOM_101);
        String other = otherPhone(ROOM_102);
        xwhActivity3 tab = tab();
        // The call tests need the app to know this phone's family, room 101.
        AppRun.until("the family", () -> app().family != null && app().family.getFamilyCode() == 101);
        tab.findViewById(R.id.talk_call).performClick();
        Talk_Dial dial = AppRun.follow(tab, Talk_Dial.class);
        ((EditText) dial.findViewById(R.id.talk_tv_num)).setText("12345678901"); // too long for a room number
        // With an 11-digit number, neither the call button nor the phone-call button leaves the
        // dial screen.
        dial.findViewById(R.id.talk_call).performClick();
        dial.findViewById(R.id.talk_call_phone).performClick();
        assertFalse(dial.isFinishing());
        ((EditText) dial.findViewById(R.id.talk_tv_num)).setText("102");
        dial.findViewById(R.id.talk_call).performClick();
        Talk_out out = AppRun.follow(dial, Talk_out.class);
        TextView title = out.findViewById(R.id.talk_title);
        // 等待接听 on the caller's title means the call has been placed.
        AppRun.until("the call to be placed", () -> title.getText().toString().equals("等待接听"));

        // the called phone's push SDK hands the message to its receiver, which opens the incoming call
        JSONObject push = nextPush(other);
        // Rebuilt from the polled push's title, content and customContent fields.
        app().sendBroadcast(new Intent(com.tencent.android.tpush.XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app().getPackageName())
                .putExtra("title", push.getString("title")).putExtra("content", push.getString("content")).putExtra("customContent", push.getString("customContent")));
        Intent ring = HistoryPushTest.nextScreen(Talk_in.class);
        // Built from the intent the receiver started, so the incoming screen runs in this test.
        ActivityController<Talk_in> controller = Robolectric.buildActivity(Talk_in.class, ring).setup();
        Talk_in in = controller.get();
        AppRun.until("the caller's name", () -> ((TextView) in.findViewById(R.id.tv_name)).getText().toString().equals("101室"));
        // The caller reaches 对讲中... before answer is pressed, so both ends join the room while the
        // call is still ringing.
        AppRun.until("both ends in the room", () -> title.getText().toString().equals("对讲中..."));
        in.findViewById(R.id.talk_b_answer).performClick();
        // After answering, the incoming screen's name line shows 对讲中.
        assertTrue(((TextView) in.findViewById(R.id.tv_name)).getText().toString().contains("对讲中"));

        in.findViewById(R.id.talk_b_hung).performClick();
        assertTrue(in.isFinishing());
        // Destroying the incoming screen ends its side; the caller must then finish by itself.
        controller.pause().stop().destroy();
        AppRun.until("the caller to hang up too", out::isFinishing);
    }

    @Test
    public void callCentreButtonCallsTheCentreNotTheFirstUnit() throws Exception {
        register(app().getConfig().channelId1, ROOM_101);
        // The other phone is registered to the centre, so its token receives the centre's pushes.
        String centre = otherPhone(CENTRE);
        xwhActivity3 tab = tab();
        AppRun.until("the family", () -> app().family != null && app().family.getFamilyCode() == 101);
        tab.findViewById(R.id.callCenter).performClick();
        Talk_out out = AppRun.follow(tab, Talk_out.class);
        AppRun.until("the call to be placed", () -> ((TextView) out.findViewById(R.id.talk_title)).getText().toString().equals("等待接听"));
        // The centre's push must name this phone's identifier, which shows the call went to the
        // centre and not to a unit.
        assertTrue(nextPush(centre).getString("content").contains(app().getConfig().channelId1));
    }

    @Test
    public void incomingCallEndsAtTheTimeoutOrAtOnceWithoutCallData() throws Exception {
        // Content "{}" has no custom_content, so the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(Talk_in.class, new Intent(app(), Talk_in.class).putExtra("content", "{}")).setup().get().isFinishing());
        String call = new JSONObject().put("custom_content", new JSONObject().put("ip", "127.0.0.1").put("port", 8906)
                .put("msgSrc", "nobody").put("roomId", 1).put("talkId", 0)).toString();
        Talk_in in = Robolectric.buildActivity(Talk_in.class, new Intent(app(), Talk_in.class).putExtra("content", call)).setup().get();
        ProgressBar p = in.findViewById(R.id.p);
        // One step short of the maximum, so only the last step of the progress has to pass before
        // the screen closes.
        p.setProgress(p.getMax() - 1);
        AppRun.until("the time-out", in::isFinishing);
    }
}
