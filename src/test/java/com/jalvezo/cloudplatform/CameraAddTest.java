/*
 * Drives the LeCheng camera add flow under Robolectric: it logs in with the third account, walks
 * from the device page through AddDevice and AddIPC to LeChengAddActivity, binds a fresh phone
 * number by SMS code and checks the entry that gets queued. setUp must run first, because
 * addScreen and addScreenClicking click on the A_Equipment page it stores. code() turns the last
 * SMS sent to a number into its digits for the wait conditions.
 */
package com.jalvezo.cloudplatform;

import android.view.View;
import android.widget.EditText;

import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.LocalEdCaches;
import com.jalvezo.cloudplatform.ui.A_Equipment;
import com.jalvezo.cloudplatform.ui.AddDevice;
import com.jalvezo.cloudplatform.ui.AddIPC;
import com.jalvezo.cloudplatform.ui.Main;
import com.lorreno.ui.LeChengAddActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Adding LeCheng cameras after binding the phone (cameras by UID and password: CameraTest). */
@RunWith(RobolectricTestRunner.class)
public class CameraAddTest {
    private A_Equipment page;

    @Before
    public void setUp() throws Exception {
        Main main = AppRun.loginToMain(ACCOUNTS[2]);
        // Main hosts its tabs in a LocalActivityManager; the cast assumes the current tab after
        // login is A_Equipment and throws ClassCastException otherwise.
        page = (A_Equipment) main.getLocalActivityManager().getCurrentActivity();
        // Clicks on main_add are only made once equipmentList is non-null, so the add screens open
        // on a loaded catalogue.
        AppRun.until("the catalogue", () -> app().equipmentList != null);
    }

    private AddDevice addScreen() {
        page.findViewById(R.id.main_add).performClick();
        return AppRun.follow(page, AddDevice.class);
    }

    private AddDevice addScreenClicking(int button) {
        AddDevice add = addScreen();
        add.findViewById(button).performClick();
        return add;
    }

    @Test
    public void leChengPhoneIsBoundWithItsSmsCodeThenTheCameraIsQueuedWithItsToken() throws Exception {
        AppRun.xwhBuild();
        AddIPC vendors = AppRun.follow(addScreenClicking(R.id.btnIPC), AddIPC.class);
        vendors.findViewById(R.id.btnDH).performClick();
        LeChengAddActivity lc = AppRun.follow(vendors, LeChengAddActivity.class);
        // 139 plus the last eight digits of nanoTime, zero-padded, makes an 11-digit number; for
        // example ...912345678 gives 13912345678. A new number each run keeps lastSms from
        // returning an earlier run's code.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000);
        ((EditText) lc.findViewById(R.id.ed_phone)).setText(phone.substring(1));
        // With its first digit dropped the number has 10 digits, and no SMS may reach the full
        // number.
        lc.findViewById(R.id.btn_GetSms).performClick();
        assertEquals(null, AppRun.lastSms(phone));
        ((EditText) lc.findViewById(R.id.ed_phone)).setText(phone);
        lc.findViewById(R.id.btn_GetSms).performClick();
        AppRun.until("the SMS code field", () -> lc.findViewById(R.id.ed_sms).getVisibility() == View.VISIBLE);
        AppRun.until("the SMS", () -> !code(phone).isEmpty());

        String first = code(phone);
        ((EditText) lc.findViewById(R.id.ed_sms)).setText("000000".equals(first) ? "111111" : "000000");
        // The code typed is 000000, or 111111 if 000000 was the one sent, so it never matches and
        // the bind must fail with a 绑定失败 toast.
        lc.findViewById(R.id.btnValidate).performClick();
        AppRun.until("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("绑定失败"));
        lc.findViewById(R.id.btn_GetSms).performClick();
        // Waits for a code different from first, so the successful bind below uses the newly
        // requested one.
        AppRun.until("a new SMS", () -> !code(phone).equals(first));
        ((EditText) lc.findViewById(R.id.ed_sms)).setText(code(phone));
        lc.findViewById(R.id.btnValidate).performClick();
        // lay_a, the camera fields, only becomes visible once binding succeeds.
        AppRun.until("the camera fields", () -> lc.findViewById(R.id.lay_a).getVisibility() == View.VISIBLE);

        ((EditText) lc.findViewById(R.id.editDID)).setText("LC" + phone);
        lc.findViewById(R.id.btnAdd).performClick();
        // Adding finishes the screen and queues the camera as the first Ed, under SSID IPCAM, with
        // the bound phone as loginname and a non-empty loginpwd.
        assertTrue(lc.isFinishing());
        LocalEdCaches.Ed ed = app().localEdCache.edList.get(0);
        assertEquals("IPCAM", ed.getSSID());
        assertEquals(phone, EquipmentConfigJson.getConfig(ed.getEdJSON(), "loginname").getValue());
        assertTrue(EquipmentConfigJson.getConfig(ed.getEdJSON(), "loginpwd").getValue().length() > 0);
    }

    /**
     * Returns "" when nothing was sent, otherwise only the digits; for example "code 482913" gives
     * "482913". IOException becomes AssertionError, so the until lambdas can call it without a
     * checked exception.
     */
    private static String code(String phone) {
        try {
            String sms = AppRun.lastSms(phone);
            return sms == null ? "" : sms.replaceAll("\\D", "");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
