/*
 * Robolectric tests that drive the Login screen through registration, password recovery, the
 * saved-login menu and the preset account picker. They use AppRun to start the app, follow each
 * started activity and wait for background work. For screens opened for a result, the test takes
 * the result intent and hands it back to Login with receiveResult, as Android would. The outcome
 * is then read from the application's config and its local user list.
 */
package com.jalvezo.cloudplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalvezo.cloudplatform.ui.FindPassword;
import com.jalvezo.cloudplatform.ui.Login;
import com.jalvezo.cloudplatform.ui.Main;
import com.jalvezo.cloudplatform.ui.xwhRegister;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;

import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, find password and saved logins, from Login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Login login;

    @Before
    public void setUp() {
        // Local settings go in before launch, and every test follows the launch screen on to
        // Login.
        AppRun.localSettings();
        login = AppRun.follow(AppRun.launch(), Login.class);
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Null when the field shows no error.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private static String newPhone() {
        // A random 11-digit number starting with 139; for example, nextInt 4217 gives
        // "13900004217", so runs seldom reuse a phone.
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** Runs the code and password steps shared by register and find password; returns the screen's result. */
    private Intent smsAndPassword(Activity screen, String phone, String pass, boolean bySms) throws Exception {
        // Once the validate button is visible the code has been sent. The SMS is then read back
        // for that phone and either delivered as an incoming message or typed in.
        type(screen, R.id.ed_phone, phone);
        screen.findViewById(R.id.btn_GetSms).performClick();
        AppRun.until("the code to be sent", () -> screen.findViewById(R.id.btnValidate).getVisibility() == View.VISIBLE);
        String sms = AppRun.lastSms(phone);
        assertTrue(sms, sms.startsWith("【示例平台】"));
        if (bySms) {
            AppRun.receiveSms("10690000", sms);
        } else {
            // Keeps every digit of the message, so the code must be the message's only number.
            type(screen, R.id.ed_sms, sms.replaceAll("[^0-9]", ""));
            screen.findViewById(R.id.btnValidate).performClick();
        }
        // The reset area appearing marks the code as accepted; the screen reports RESULT_OK after
        // the password is set.
        AppRun.until("the code to be accepted", () -> screen.findViewById(R.id.rl_reset).getVisibility() == View.VISIBLE);
        type(screen, R.id.ed_Pass1, pass);
        type(screen, R.id.ed_Pass2, pass);
        screen.findViewById(R.id.btn_SetPwd).performClick();
        AppRun.until("the result", () -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void registerByTextMessageThenLoginLogsTheNewAccountIn() throws Exception {
        login.findViewById(R.id.btnReg).performClick();
        // The request is peeked before following, so its intent can be paired with the result
        // later.
        Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
        xwhRegister register = AppRun.follow(login, xwhRegister.class);
        String phone = newPhone();
        Intent result = smsAndPassword(register, phone, "newpass1", true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("注册成功"));
        // Registration keeps the screen open and closes it after three seconds of main looper
        // time.
        assertTrue(!register.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(register.isFinishing());
        // Given the result, Login logs the new account in and moves on to Main.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, result);
        AppRun.follow(login, Main.class);
        assertEquals(phone, app().getConfig().user.getUsername());
    }

    @Test
    public void registerRefusesBadPhoneAndPasswords() throws Exception {
        login.findViewById(R.id.btnReg).performClick();
        xwhRegister register = AppRun.follow(login, xwhRegister.class);
        // Bad inputs are checked in order: a five-digit phone, a three-letter password, two
        // different passwords, then an already registered phone, which the server refuses with a
        // toast.
        type(register, R.id.ed_phone, "12345");
        register.findViewById(R.id.btn_GetSms).performClick();
        assertEquals("请输入有效的手机号码!", error(register, R.id.ed_phone));
        type(register, R.id.ed_Pass1, "abc");
        register.findViewById(R.id.btn_SetPwd).performClick();
        assertEquals("无效密码!", error(register, R.id.ed_Pass1));
        type(register, R.id.ed_Pass1, "abcdef1");
        type(register, R.id.ed_Pass2, "abcdef2");
        register.findViewById(R.id.btn_SetPwd).performClick();
        assertEquals("2次输入密码不同!", error(register, R.id.ed_Pass2));
        type(register, R.id.ed_phone, AppRun.ACCOUNTS[0][0]);
        register.findViewById(R.id.btn_GetSms).performClick();
        AppRun.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码发送失败: 该手机号已注册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findPasswordSetsANewOneThatLoginUses() throws Exception {
        String[] account = AppRun.ACCOUNTS[3];
        login.findViewById(R.id.btnPassFind).performClick();
        Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
        FindPassword find = AppRun.follow(login, FindPassword.class);
        // The password is new on each run, so the check can't pass on a value left by an earlier
        // run.
        String pass = "reset" + new Random().nextInt(100000);
        Intent result = smsAndPassword(find, account[0], pass, false);
        // Unlike registration, password recovery closes at once.
        assertTrue(find.isFinishing());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals(account[0], ((EditText) login.findViewById(R.id.edtUser)).getText().toString());
        AppRun.follow(login, Main.class);
        assertEquals(pass, app().getConfig().user.getPassword());
    }

    @Test
    public void savedLoginsAreListedFilledDeletedAndCleared() {
        type(login, R.id.edtUser, "13800000009");
        type(login, R.id.edtPass, "savedpass");
        // A long click on the logo opens a menu. Item 0 saves the typed login under a nickname
        // asked for in a dialog, and item 2 clears every saved login.
        login.findViewById(R.id.imgLogo).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(input).getView()).setText("家里");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the nickname dialog to close", () -> !input.isShowing());
        assertEquals("家里", app().getLocalUserList().getLocalUserList().get(0).getNicename());

        type(login, R.id.edtUser, "");
        type(login, R.id.edtPass, "");
        // A plain click lists the saved logins by nickname; choosing one fills both fields.
        login.findViewById(R.id.imgLogo).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("家里", shadowOf(list).getItems()[0]);
        shadowOf(list).clickOnItem(0);
        assertEquals("13800000009", ((EditText) login.findViewById(R.id.edtUser)).getText().toString());
        assertEquals("savedpass", ((EditText) login.findViewById(R.id.edtPass)).getText().toString());

        login.findViewById(R.id.imgLogo).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(0, app().getLocalUserList().getLocalUserList().size());
    }

    @Test
    public void presetPickerOfXwhBuildsFillsLoginAndIsRemembered() {
        // AppRun.xwhBuild runs before this Login is built, so the screen is created under it.
        AppRun.xwhBuild();
        Login xwh = org.robolectric.Robolectric.buildActivity(Login.class).setup().get();
        xwh.findViewById(R.id.imageView11).performLongClick();
        Intent request = shadowOf(xwh).peekNextStartedActivityForResult().intent;
        com.jalvezo.cloudplatform.YDS.selectYds picker = AppRun.follow(xwh, com.jalvezo.cloudplatform.YDS.selectYds.class);
        assertEquals("yds01010101", ((android.widget.TextView) picker.findViewById(R.id.tv_zh)).getText().toString());
        android.view.ViewGroup rooms = (android.view.ViewGroup) picker.findViewById(R.id.xz3);
        rooms.findViewById(R.id.tv_option).performClick();
        // Choosing room item 1 makes the picker store 1 under "fj" in "ld" and return the second
        // preset account, with the password from KY_YDS.yds[1][5].
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        picker.findViewById(R.id.b_go).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(1, picker.getSharedPreferences("ld", 0).getInt("fj", 0));
        shadowOf(xwh).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("yds01010102", ((EditText) xwh.findViewById(R.id.edtUser)).getText().toString());
        assertEquals(com.jalvezo.cloudplatform.YDS.KY_YDS.yds[1][5], ((EditText) xwh.findViewById(R.id.edtPass)).getText().toString());
    }
}
