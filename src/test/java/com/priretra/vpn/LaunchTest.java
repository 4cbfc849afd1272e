package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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
    public void storedSessionRefreshesUserInfoAndEndsOnMain() throws Exception {
        Host.logIn("launch@example.com", "secret1");
        Host.server.grantPaidTime("launch@example.com", 3600, 2);
        MyApp.getInstance().setToken("");

        Robolectric.buildActivity(SplashActivity.class).setup();

        Intent next = Host.nextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, MyApp.getInstance().getUserLevel());
        assertTrue(MyApp.getInstance().getRemainSec() > 3500);
        assertTrue(MyApp.getInstance().getExpiretime().length() > 0);
    }
}
