/*
 * Robolectric tests of the node list. Before each test, the account is logged in, given an hour of
 * paid time at level 0 on the stub server, and MyApp reloads the user info so it knows about that
 * time. Tests open NodeActivity from the main screen through Host helpers and check what the
 * server's groups and nodes turn into: rows, toasts, the payment screen, and the result handed
 * back to MainActivity.
 */
package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NodeTest extends Host {


    @Before
    public void logIn() throws Exception {
        Host.logIn("node@example.com", "secret1");
        // One hour at level 0 is enough to pick a Free node, but below what the Premium node asks.
        server.grantPaidTime("node@example.com", 3600, 0);
        // Without this refresh, the app would still hold the remaining seconds from login, which
        // were zero.
        MyApp.getInstance().updateUserInfo();
    }

    private static NodeActivity openList(MainActivity main) {
        return Host.openNodeList(main);
    }

    private static View child(NodeActivity nodes, int group, int child) {
        return Host.nodeRow(nodes, group, child);
    }

    @Test
    public void pickedNodeIsShownAndSavedOnMain() {
        MainActivity main = Host.open(MainActivity.class, null);
        NodeActivity nodes = openList(main);

        // Group 0, child 1 is the second Free node: Singapore 01, host free2.node.example, id 102.
        Host.pick(main, nodes, 0, 1);

        assertTrue(nodes.isFinishing());
        assertEquals("Singapore 01", ((TextView) main.findViewById(R.id.text_nodename)).getText().toString());
        assertEquals("free2.node.example", MyApp.getInstance().getVpnhost());
        // A freshly opened screen shows the same node, so the choice is stored, not just held by
        // the first screen.
        MainActivity again = Host.open(MainActivity.class, null);
        assertEquals("Singapore 01", ((TextView) again.findViewById(R.id.text_nodename)).getText().toString());
        assertEquals("102", MyApp.getInstance().getVpnnodeid());
    }

    @Test
    public void listShowsServerGroupsAndNodes() {
        NodeActivity nodes = openList(Host.open(MainActivity.class, null));
        ExpandableListAdapter adapter = ((ExpandableListView) nodes.findViewById(R.id.expand_lv)).getExpandableListAdapter();

        // Two groups, in the order the server lists them.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Free", adapter.getGroup(0));
        assertEquals("Premium", adapter.getGroup(1));
        assertEquals("Frankfurt 01", ((TextView) child(nodes, 0, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Tokyo VIP", ((TextView) child(nodes, 1, 0).findViewById(R.id.tv_name)).getText().toString());
        // The loading ring is hidden once the list has arrived.
        assertEquals(View.GONE, nodes.findViewById(R.id.rotateloading).getVisibility());
    }

    @Test
    public void endedSessionShowsServerMessageAndListsNothing() {
        // A token that matches no account makes the node list call answer errcode 1004 with
        // "Please log in again".
        MyApp.getInstance().setToken("ended");
        NodeActivity nodes = Robolectric.buildActivity(NodeActivity.class).setup().get();

        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please log in again", ShadowToast.getTextOfLatestToast());
        // On that error, no adapter is ever set.
        assertNull(((ExpandableListView) nodes.findViewById(R.id.expand_lv)).getExpandableListAdapter());
    }

    @Test
    public void nodeAboveLevelShowsItsMessageAndStays() {
        NodeActivity nodes = openList(Host.open(MainActivity.class, null));

        // Tokyo VIP is the first node of Premium, above the account's level 0.
        child(nodes, 1, 0).performClick();

        assertEquals("This node needs the Premium package", ShadowToast.getTextOfLatestToast());
        assertFalse(nodes.isFinishing());
    }

    @Test
    public void accountWithoutPaidTimeIsSentToPayment() {
        NodeActivity nodes = openList(Host.open(MainActivity.class, null));
        // Zeroing the remaining time after the list opens overrides the granted hour, so even a
        // Free node sends the user to payment.
        MyApp.getInstance().setRemainSec(0);

        child(nodes, 0, 0).performClick();

        assertEquals(BuyActivity.class.getName(), shadowOf(nodes).getNextStartedActivity().getComponent().getClassName());
        assertFalse(nodes.isFinishing());
    }

    @Test
    public void dpadCentrePicksSelectedNode() {
        NodeActivity nodes = openList(Host.open(MainActivity.class, null));
        ExpandableListView list = nodes.findViewById(R.id.expand_lv);
        // Once group 0 is expanded, its header is flat position 0 and its first node is flat
        // position 1. That is why the wait below looks for 1.
        list.expandGroup(0);
        list.setSelectedChild(0, 0, true);
        Host.until(() -> list.getSelectedItemPosition() == 1);

        // DPAD_CENTER on the selected row picks it like a tap. The result is RESULT_OK with
        // Frankfurt 01's id, "101".
        list.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER));

        assertEquals(Activity.RESULT_OK, shadowOf(nodes).getResultCode());
        assertEquals("101", shadowOf(nodes).getResultIntent().getStringExtra("nodeid"));
    }
}
