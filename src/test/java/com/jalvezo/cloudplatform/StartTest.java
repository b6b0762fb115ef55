/*
 * Each test launches the app through AppRun and checks where the start sequence leads. It leads to
 * Login without a saved user, after a wrong saved password, or after the offered update is
 * dismissed. It leads to Main, with each of its four footbar pages, when the saved user is good.
 * setUp applies AppRun.localSettings before every test, and the update test removes the update it
 * offers in finally.
 */
package com.jalvezo.cloudplatform;

import com.jalvezo.cloudplatform.ui.AppStart;
import com.jalvezo.cloudplatform.ui.Login;
import com.jalvezo.cloudplatform.ui.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppRun.localSettings();
    }

    @Test
    public void startWithoutSavedUserLandsOnLoginWithTheKeyFetchedOverTls() {
        // The TLS requests for the key are counted before launching, so the assertion below
        // expects exactly one more, whatever earlier tests in the same run fetched.
        int overTls = AppRun.serverRequestsOverTls("/app/commons/public_key.do");
        AppStart start = AppRun.launch();
        AppRun.follow(start, Login.class);
        assertNotNull(app().publicKey);
        assertEquals(overTls + 1, AppRun.serverRequestsOverTls("/app/commons/public_key.do"));
    }

    @Test
    public void startWithSavedUserLogsInToMain() throws Exception {
        AppRun.saveUser(ACCOUNTS[0][0], ACCOUNTS[0][1]);
        Main main = AppRun.follow(AppRun.launch(), Main.class);
        assertEquals(ACCOUNTS[0][0], app().getConfig().user.getUsername());
        // Each page is an embedded activity whose window sits in main_vp.
        android.widget.LinearLayout pages = main.findViewById(R.id.main_vp);
        // The first page Main shows holds list_me, the same view that the last footbar button
        // brings back.
        assertNotNull(pages.getChildAt(0).findViewById(R.id.list_me));
        int[] footbar = {R.id.main_footbar_scene, R.id.main_footbar_linkage, R.id.main_footbar_config, R.id.main_footbar_me};
        int[] page = {R.id.lay1_ls, R.id.msg_list, R.id.talk_call, R.id.list_me};
        for (int i = 0; i < footbar.length; i++) {
            main.findViewById(footbar[i]).performClick();
            AppRun.until("page " + i, () -> true);
            // Switching pages must replace the embedded window rather than add one, so main_vp has
            // to hold a single child after every click.
            assertEquals(1, pages.getChildCount());
            assertNotNull(pages.getChildAt(0).findViewById(page[i]));
        }
    }

    @Test
    public void startWithSavedUserWhosePasswordChangedLandsOnLogin() throws Exception {
        AppRun.saveUser(ACCOUNTS[0][0], "wrongpass");
        AppRun.follow(AppRun.launch(), Login.class);
    }

    @Test
    public void offeredUpdateIsShownAndCancelGoesOnToLogin() {
        // The offered update has version name 2.0 and the notes 修复问题, which the assertions below
        // expect to see in the dialog's title and message.
        com.pgyersdk.update.PgyUpdateManager.setAvailableUpdate(new com.pgyersdk.update.javabean.AppBean("2", "2.0", "修复问题", "http://www.smarthome.example/app/update.apk"));
        try {
            AppStart start = AppRun.launch();
            AppRun.until("the update dialog", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新的版本:2.0", org.robolectric.Shadows.shadowOf(dialog).getTitle());
            assertEquals("修复问题", org.robolectric.Shadows.shadowOf(dialog).getMessage());
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.follow(start, Login.class);
        } finally {
            // The update is cleared in finally, so a failed assertion does not leave an update
            // offered to the tests that run after this one.
            com.pgyersdk.update.PgyUpdateManager.setAvailableUpdate(null);
        }
    }
}
