/*
 * Checks the login screen from a fresh start: setUp resets local settings, launches the app and
 * follows it to Login, and type fills both fields and presses the login button. A good account
 * must reach Main and leave its name, password and session cookie in the config. A wrong password,
 * or a name or password under six characters, must keep the user on Login with the button usable
 * again.
 */
package com.jalvezo.cloudplatform;

import android.widget.EditText;

import com.jalvezo.cloudplatform.ui.Login;
import com.jalvezo.cloudplatform.ui.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Login login;

    @Before
    public void setUp() {
        // Local settings are reset first so that no saved user skips Login at launch.
        AppRun.localSettings();
        login = AppRun.follow(AppRun.launch(), Login.class);
    }

    private void type(String user, String pass) {
        ((EditText) login.findViewById(R.id.edtUser)).setText(user);
        ((EditText) login.findViewById(R.id.edtPass)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void goodPasswordLogsInToMainAndSavesTheUser() {
        type(ACCOUNTS[1][0], ACCOUNTS[1][1]);
        AppRun.follow(login, Main.class);
        assertEquals(ACCOUNTS[1][0], app().getConfig().user.getUsername());
        assertEquals(ACCOUNTS[1][1], app().getConfig().user.getPassword());
        // The saved cookie is the session cookie from the login reply.
        assertTrue(app().getConfig().appCookie.startsWith("JSESSIONID="));
    }

    @Test
    public void wrongPasswordShowsTheFailureCode() {
        type(ACCOUNTS[1][0], "notmypass");
        AppRun.until("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("登录失败 Code=400"));
        // No next activity shows that the failure left the user on Login.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void shortUsernameOrPasswordIsRefusedWithoutAsking() {
        // Five characters are rejected before any request is made, so the toast is already there
        // and no waiting is needed.
        type("12345", ACCOUNTS[1][1]);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("用户名最少6位"));
        type(ACCOUNTS[1][0], "12345");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("密码最少6位"));
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
    }
}
