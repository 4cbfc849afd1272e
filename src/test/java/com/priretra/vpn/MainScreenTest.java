/*
 * Robolectric tests of the main screen. Each test first logs in a fixed account through Host and
 * opens MainActivity. It then drives the screen's views (protocol radio buttons, menu, drawer
 * buttons, back key) and checks saved preferences, the intents started, whether the activity is
 * finishing and whether a dialog or toast appeared. Tests that point Common.API_SERVER elsewhere
 * restore it in a finally block, so a failing assertion cannot leave later tests talking to the
 * wrong server.
 */
package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.drawerlayout.widget.DrawerLayout;

import com.priretra.vpn.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Host {


    @Before
    public void logIn() throws Exception {
        Host.logIn("main@example.com", "secret1");
    }

    private static MainActivity open() {
        return Host.open(MainActivity.class, null);
    }

    /**
     * Clicks every drawer button whose text equals label exactly, then returns the next started
     * intent from Host.nextActivity. A label that matches nothing clicks nothing. Every child is
     * cast to Button, so any other view type in that panel would throw ClassCastException.
     */
    private static Intent click(MainActivity main, String label) {
        // Index 1 relies on the layout order: the main content is the DrawerLayout's first child
        // and the sliding panel is its second.
        ViewGroup drawer = (ViewGroup) ((ViewGroup) main.findViewById(R.id.drawerLayout)).getChildAt(1);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (((Button) drawer.getChildAt(i)).getText().toString().equals(label)) {
                drawer.getChildAt(i).performClick();
            }
        }
        return Host.nextActivity();
    }

    @Test
    public void protocolChoiceIsSavedAndComesBack() {
        MainActivity main = open();
        // WSS is the choice a fresh screen starts with.
        assertTrue(((RadioButton) main.findViewById(R.id.radioWSS)).isChecked());

        main.findViewById(R.id.radioTCP).performClick();
        // Choosing TCP stores the exact value "Mode2" under the preference key "wss".
        assertEquals("Mode2", MyApp.getInstance().getSPUtil().get("wss", ""));

        // A second screen reads that key back, so TCP rather than the default WSS comes up
        // checked.
        MainActivity again = open();
        assertTrue(((RadioButton) again.findViewById(R.id.radioTCP)).isChecked());
    }

    @Test
    public void menuOpensAndClosesDrawer() {
        MainActivity main = open();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);

        // Passing null as the view only works while clickMenu does not read its argument.
        main.clickMenu(null);
        // The drawer slides as frames are drawn, which Robolectric does not do by itself.
        Host.until(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT);
        });
        // The same method toggles the drawer shut. isDrawerVisible stays true while any part of
        // the drawer shows, so this wait lasts until it has slid fully off.
        main.clickMenu(null);
        Host.until(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(Gravity.LEFT);
        });
    }

    @Test
    public void drawerEntriesOpenTheirPages() {
        MainActivity main = open();

        // Each entry that opens a page carries the address as the intent's data string. Renew and
        // About point at the API's site, while Telegram and WhatsApp point at their public links.
        assertEquals("https://vpn.example/member/index", click(main, "Renew").getDataString());
        assertEquals("https://vpn.example/main/contact", click(main, "About").getDataString());
        assertEquals("https://t.me/examplechannel", click(main, "Telegram").getDataString());
        assertEquals("https://wa.me/15550100000", click(main, "WhatsApp").getDataString());
        // Payment names BuyActivity as the component instead of carrying an address.
        assertEquals(BuyActivity.class.getName(), click(main, "Payment").getComponent().getClassName());
        // Renew is clicked a second time only to check that these pages open with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, click(main, "Renew").getAction());
        // The app is up to date with the server's newest version: no update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logoutClearsTokenAndOpensLogin() {
        MainActivity main = open();

        // Logging out must start LoginActivity and clear the token in the stored preferences and
        // in MyApp's in-memory copy. It must also finish the main screen, so Back cannot return to
        // it.
        assertEquals(LoginActivity.class.getName(), click(main, "Log out").getComponent().getClassName());
        assertEquals("", MyApp.getInstance().getSPUtil().get("token", ""));
        assertEquals("", MyApp.getInstance().getToken());
        assertTrue(main.isFinishing());
    }

    @Test
    public void heartbeatAnswered1004LogsOut() throws Exception {
        // According to the test's name, after this call the heartbeat is answered with errcode
        // 1004. The screen must react exactly as it does to a manual log-out.
        Host.account("main@example.com", "secret1");
        MainActivity main = open();

        Intent next = Host.nextActivity();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", MyApp.getInstance().getSPUtil().get("token", ""));
        assertTrue(main.isFinishing());
    }

    @Test
    public void closedScreenSendsNoHeartbeat() throws Exception {
        Host.account("main@example.com", "secret1");
        // The screen is destroyed right after setup, before its heartbeat, which comes a second
        // after opening. Idling 2000 ms covers the moment it would have fired.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();

        Host.idleFor(2000);

        // No started activity means no logout was triggered, even though the session was made
        // stale as in the test above.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unreadableRepliesLeaveTheScreenAsItIs() throws Exception {
        // A node is saved beforehand, so the screen has an address to ask the server for.
        MyApp.getInstance().getSPUtil().put("nodeid", "101");
        MyApp.getInstance().getSPUtil().put("nodehost", "free1.node.example");
        MyApp.getInstance().getSPUtil().put("nodename", "Frankfurt 01");
        String server = Common.API_SERVER;
        // Every API call made before the finally block goes to a server from Host.answering with
        // the reply "abcde", which is not JSON the app can parse.
        Common.API_SERVER = Host.answering("abcde");
        try {
            MainActivity main = open();
            // The update check and the node's address at once, the heartbeat after a second.
            Host.idleFor(2000);
            assertFalse(main.isFinishing());
        } finally {
            Common.API_SERVER = server;
        }
        // The saved host survives because no readable reply replaced it.
        assertEquals("free1.node.example", MyApp.getInstance().getVpnhost());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backGoesHome() {
        MainActivity main = open();
        // A null event is enough because only the key code is being tested.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // Back starts the home screen and leaves this activity running instead of finishing it.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
