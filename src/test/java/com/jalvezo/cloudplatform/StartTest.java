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
    public void startWithoutSavedUserLandsOnLogin() {
        AppStart start = AppRun.launch();
        AppRun.follow(start, Login.class);
        assertNotNull(app().publicKey);
    }

    @Test
    public void startWithSavedUserLogsInToMain() throws Exception {
        AppRun.saveUser(ACCOUNTS[0][0], ACCOUNTS[0][1]);
        Main main = AppRun.follow(AppRun.launch(), Main.class);
        assertEquals(ACCOUNTS[0][0], app().getConfig().user.getUsername());
        assertNotNull(main.findViewById(R.id.main_vp));
    }

    @Test
    public void startWithSavedUserWhosePasswordChangedLandsOnLogin() throws Exception {
        AppRun.saveUser(ACCOUNTS[0][0], "wrongpass");
        AppRun.follow(AppRun.launch(), Login.class);
    }
}
