/*
 * Exercises the account items of Main's drawer: password change, account switch, cache clearing,
 * settings and the service page. Each test logs in with AppRun.loginToMain, opens an item by its
 * label through AppRun.drawer, and then follows the started activity or works with the latest
 * AlertDialog. The password test changes a shared account and changes it back in a finally block,
 * so later tests can still log in with it.
 */
package com.jalvezo.cloudplatform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.jalvezo.cloudplatform.bean.xwhConfig;
import com.jalvezo.cloudplatform.ui.ActivityWebview;
import com.jalvezo.cloudplatform.ui.Activity_Setting;
import com.jalvezo.cloudplatform.ui.AppStart;
import com.jalvezo.cloudplatform.ui.Login;
import com.jalvezo.cloudplatform.ui.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs of Main's drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {
    /**
     * Opens the change-password dialog, fills in the old password and the new one twice, and
     * confirms. It then waits until a different AlertDialog appears, which is the reply whose
     * title callers read.
     */
    private static void changePassword(Main main, String oldPass, String newPass) {
        AppRun.drawer(main, "修改密码");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.oldPwd)).setText(oldPass);
        ((EditText) dialog.findViewById(R.id.newPwd1)).setText(newPass);
        ((EditText) dialog.findViewById(R.id.newPwd2)).setText(newPass);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the reply", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
    }

    @Test
    public void changePasswordIsCheckedBySeverAndNeededForTheNextLogin() throws Exception {
        String[] account = ACCOUNTS[1];
        Main main = AppRun.loginToMain(account);
        changePassword(main, account[1], "changed99");
        assertEquals("修改密码成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("changed99", app().getConfig().user.getPassword());
        // the old password no longer logs in; the new one does
        AppRun.follow(AppRun.launch(), Main.class);
        try {
            // Saving the old password in its place must now end on Login, which shows the server
            // refuses it.
            AppRun.saveUser(account[0], account[1]);
            AppRun.follow(AppRun.launch(), Login.class);
        } finally {
            // Logs in with the new password and changes it back even if an assertion above failed,
            // so other tests using this account still log in.
            changePassword(AppRun.loginToMain(new String[]{account[0], "changed99"}), "changed99", account[1]);
        }
    }

    @Test
    public void switchAccountForgetsTheUserAndRestartsAtLogin() throws Exception {
        Main main = AppRun.loginToMain(ACCOUNTS[0]);
        AppRun.drawer(main, "切换账号");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main finishing shows that the switch has gone through.
        AppRun.until("the dialog", () -> main.isFinishing());
        assertNull(app().getConfig().user);
        assertEquals("", app().getConfig().appCookie);
        // The saved config is checked as well as the one in memory, so a restart would not log the
        // user back in.
        assertNull(((xwhConfig) app().readObject("config")).user);
        AppStart start = AppRun.follow(main, AppStart.class);
        // Answering the permission request with code 101 and empty results lets AppStart go on to
        // Login.
        start.onRequestPermissionsResult(101, new String[0], new int[0]);
        AppRun.follow(start, Login.class);
    }

    @Test
    public void clearCacheEmptiesTheCachesAndRefreshesTheDevicePage() throws Exception {
        Main main = AppRun.loginToMain(ACCOUNTS[0]);
        // A value stored under factoryList must be gone after clearing, while config and publicKey
        // must remain.
        app().saveObject("old", "factoryList");
        // The number of group-list requests before clearing; a higher count later shows the device
        // page asked again.
        int before = AppRun.serverRequests("/app/group/list.do");
        AppRun.drawer(main, "清理缓存");
        assertNull(app().readObject("factoryList"));
        assertNotNull(app().readObject("config"));
        assertNotNull(app().readObject("publicKey"));
        AppRun.until("the device page to ask again", () -> AppRun.serverRequests("/app/group/list.do") > before);
    }

    @Test
    public void settingsAreSavedAndHoldAfterARestart() throws Exception {
        Main main = AppRun.loginToMain(ACCOUNTS[0]);
        AppRun.drawer(main, "系统设置");
        Activity_Setting setting = AppRun.follow(main, Activity_Setting.class);
        ((CheckBox) setting.findViewById(R.id.cb1)).setChecked(false);
        ((CheckBox) setting.findViewById(R.id.cb2)).setChecked(true);
        ((CheckBox) setting.findViewById(R.id.cb_name)).setChecked(true);
        ((RadioButton) setting.findViewById(R.id.rb1)).setChecked(true);
        xwhConfig saved = (xwhConfig) app().readObject("config");
        assertFalse(saved.isVibrator);
        assertTrue(saved.isVoice);
        assertTrue(saved.isShowName);
        assertTrue(saved.server1);
        assertFalse(saved.server3);
        // A new settings screen reads the saved config, which is what a restart would see.
        Activity_Setting again = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cb1)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rb1)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.rb3)).isChecked());
    }

    @Test
    public void servicePageLoadsWithTheSessionAndShowsTheErrorPages() throws Exception {
        Main main = AppRun.loginToMain(ACCOUNTS[0]);
        AppRun.drawer(main, "服务支持");
        ActivityWebview web = AppRun.follow(main, ActivityWebview.class);
        WebView view = web.findViewById(R.id.web);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("http://www.cloudhome.example/app/service.do", shadow.getLastLoadedUrl());
        // the page is HTML: asked for as JSON it is no success, though its status is 200
        assertEquals(0, xwhApi.json_post(shadow.getLastLoadedUrl(), null, null).getInt("statusCode"));
        assertNotNull(shadow.getJavascriptInterface("jsObj"));
        // Starting the page must put the app's session cookie into CookieManager; the cookie found
        // there is a prefix of the app cookie.
        shadow.getWebViewClient().onPageStarted(view, shadow.getLastLoadedUrl(), null);
        String cookie = CookieManager.getInstance().getCookie(shadow.getLastLoadedUrl());
        assertTrue(cookie, app().getConfig().appCookie.startsWith(cookie));
        // Error code -2, a failed host lookup, leads to the 404 page; idling the main looper runs
        // the load it posts.
        shadow.getWebViewClient().onReceivedError(view, -2, "host lookup", shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/404.html", shadow.getLastLoadedUrl());
        // Error code 2 leads to the 500 page.
        shadow.getWebViewClient().onReceivedError(view, 2, "error", shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/500.html", shadow.getLastLoadedUrl());
    }
}
