/*
 * Checks where each splash screen leads and what the app's server check leaves behind. The class
 * does not extend Host, so no test waits for the server check first; startServer only starts the
 * StubServer and sets the api.server property. Each test builds a splash screen and reads, through
 * Host.nextActivity, the screen it starts: LoginActivity when no session is stored, MainActivity
 * when one is.
 */
package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.priretra.vpn.utils.Common;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Host.server("stubs/server/data.json");
    }

    @Test
    public void bothSplashScreensEndOnLoginWithNothingStored() {
        for (Class<? extends Activity> splash : java.util.Arrays.asList(SplashActivity.class, Splash2Activity.class)) {
            Robolectric.buildActivity(splash).setup();
            Intent next = Host.nextActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
        assertTrue(MyApp.getInstance().getServerConnected());
        String uuid = MyApp.getInstance().getMyuuid();
        assertEquals(uuid, MyApp.getInstance().getSPUtil().get("uuid", ""));
        assertTrue(uuid.length() > 0);
    }

    @Test
    public void serverAnsweringNeitherNumberNorJsonIsNotTakenAndSplashGoesOn() throws Exception {
        // The test first waits for the check against the working server, so the failed check below
        // is the last one to set the flag.
        Host.until(() -> MyApp.getInstance().getServerConnected());
        String server = Common.API_SERVER;
        String broken = Host.answering("abcde");
        MyApp.getInstance().setServerConnected(false);
        MyApp.getInstance().getSPUtil().put("token", "t1");
        MyApp.getInstance().getSPUtil().put("userid", "1");
        System.setProperty("api.server", broken);
        // Both the property and the static are moved here, and both are restored in finally, so
        // later tests in the run find the working server again.
        Common.API_SERVER = broken;
        try {
            MyApp.getInstance().checkServerAll();
            Robolectric.buildActivity(SplashActivity.class).setup();
            // No server passes the check, yet a stored token and userid must still send the splash
            // to MainActivity.
            assertEquals(MainActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        } finally {
            System.setProperty("api.server", server);
            Common.API_SERVER = server;
        }
        assertFalse(MyApp.getInstance().getServerConnected());
    }

    @Test
    public void storedSessionRefreshesUserInfoAndEndsOnMain() throws Exception {
        Host.logIn("launch@example.com", "secret1");
        Host.server.grantPaidTime("launch@example.com", 3600, 2);
        // With the in-memory token emptied, the splash must refresh from the stored session and
        // fetch level 2 and the hour of paid time granted above.
        MyApp.getInstance().setToken("");

        Robolectric.buildActivity(SplashActivity.class).setup();

        Intent next = Host.nextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, MyApp.getInstance().getUserLevel());
        assertTrue(MyApp.getInstance().getRemainSec() > 3500);
        assertTrue(MyApp.getInstance().getExpiretime().length() > 0);
    }
}
