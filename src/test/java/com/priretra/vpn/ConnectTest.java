/*
 * Drives MainActivity's connect button through the VPN start and stop paths and checks each layer
 * the app touches. A start is checked from the THANK_START intent the app hands to MainService.
 * Host.deliverServiceIntents then delivers it, after which the status must pass from Connecting to
 * Connected, the button must take its connected background, a local port must accept connections
 * and a sock_path file must appear in the data dir. A stop must undo all of these. stopVpn stops
 * the tunnel after each test so that none outlives it.
 */
package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import com.priretra.vpn.service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends Host {

    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        Host.logIn("vpn@example.com", "secret1");
        // A null prepare result means VPN consent is already given, so a tap goes straight to
        // starting the service.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopVpn() {
        if (main != null) {
            main.tun2socksStop();
            Host.deliverServiceIntents();
        }
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.textStatus)).getText().toString();
    }

    private static boolean socksPortHeld() {
        // A socket that connects means something listens on the port; any failure to connect
        // counts as the port being free.
        try (Socket socket = new Socket("127.0.0.1", 9105)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The start the app asked for, delivered to the service, up to the Connected state. */
    private MainService assertConnects(String protocol) {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("THANK_START", start.getAction());
        assertEquals("free1.node.example:9041", start.getStringExtra("hostport"));
        assertEquals(MyApp.getInstance().getToken(), start.getStringExtra("token"));
        assertEquals(MyApp.getInstance().getUserid(), start.getStringExtra("userid"));
        assertEquals(protocol, start.getStringExtra("protocol"));
        MainService service = Host.deliverServiceIntents();
        Host.until(() -> status().equals("Status: Connecting"));
        Host.until(() -> status().equals("Status: Connected"));
        assertEquals(R.drawable.btn_cricle_2, shadowOf(main.findViewById(R.id.btn_connect).getBackground()).getCreatedFromResId());
        assertTrue(socksPortHeld());
        assertTrue(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "sock_path").exists());
        return service;
    }

    private void assertStopped() {
        Host.until(() -> status().equals("Status: Disconnected"));
        Host.until(() -> !new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "sock_path").exists());
        assertFalse(socksPortHeld());
        assertEquals(0, main.tun2socksState());
    }

    @Test
    public void connectThenDisconnectByTapAndByNotification() throws Exception {
        // Paid time granted on the server and refreshed into MyApp lets the tap pass the
        // subscription check that connectIsRefusedWithoutNodeOrPaidTime trips.
        server.grantPaidTime("vpn@example.com", 3600, 0);
        MyApp.getInstance().updateUserInfo();
        main = Host.open(MainActivity.class, null);
        Host.pick(main, Host.openNodeList(main), 0, 0);
        // A non-null prepare result means consent is still needed, so the tap must open that
        // consent activity and start no service.
        ShadowVpnService.setPrepareResult(new Intent("consent"));

        main.findViewById(R.id.btn_connect).performClick();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        ShadowVpnService.setPrepareResult(null);
        // Handing back RESULT_OK is the user agreeing, and only after it may the start intent
        // appear.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        assertConnects("wss");

        main.findViewById(R.id.btn_connect).performClick();
        Host.deliverServiceIntents();
        assertStopped();

        main.findViewById(R.id.radioTCP).performClick();
        main.findViewById(R.id.btn_connect).performClick();
        MainService service = assertConnects("tcp");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Disconnect", notification.actions[0].title.toString());
        // Sending the notification's first action does what a tap on Disconnect in the shade does.
        notification.actions[0].actionIntent.send();
        Host.deliverServiceIntents();
        assertStopped();
    }

    @Test
    public void stopWhileConnectingAndRevokeLeaveNothingRunning() throws Exception {
        Host.logIn("revoke@example.com", "secret1");
        server.grantPaidTime("revoke@example.com", 3600, 0);
        MyApp.getInstance().updateUserInfo();
        main = Host.open(MainActivity.class, null);
        Host.pick(main, Host.openNodeList(main), 0, 0);
        File sock = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "sock_path");

        main.findViewById(R.id.btn_connect).performClick();
        Host.deliverServiceIntents();
        // The status still reads Connecting while sock_path exists, so the stop below lands midway
        // through the start.
        Host.until(sock::exists);
        assertEquals("Status: Connecting", status());
        main.findViewById(R.id.btn_connect).performClick();
        Host.deliverServiceIntents();
        assertStopped();
        // Past the end of the tunnel's hand-over, which the stop came in the middle of.
        Host.idleFor(1500);
        assertEquals("Status: Disconnected", status());
        assertEquals(0, main.tun2socksState());

        main.findViewById(R.id.btn_connect).performClick();
        // onRevoke is the system withdrawing the VPN permission; the service must stop itself,
        // which deliverServiceIntents then sees and destroys it for.
        assertConnects("wss").onRevoke();
        Host.deliverServiceIntents();
        assertStopped();
    }

    @Test
    public void connectIsRefusedWithoutNodeOrPaidTime() {
        main = Host.open(MainActivity.class, null);
        main.findViewById(R.id.btn_connect).performClick();
        assertEquals("Please select a vpn server", ShadowToast.getTextOfLatestToast());

        MyApp.getInstance().updateUserInfo();
        // A node is set but no paid time is granted, so the status must name the expiry,
        // BuyActivity must open, and no service start may be recorded.
        MyApp.getInstance().setVpnhost("free1.node.example");
        main.findViewById(R.id.btn_connect).performClick();

        assertEquals("Status: Your subscription expired at " + MyApp.getInstance().getExpiretime(), status());
        assertEquals(BuyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
