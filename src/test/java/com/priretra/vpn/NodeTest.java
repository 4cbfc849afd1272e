package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.server("stubs/server/data.json");
    }

    @Before
    public void logIn() throws Exception {
        Host.awaitServer();
        Host.logIn(server, "node@example.com", "secret1");
        server.grantPaidTime("node@example.com", 3600, 0);
        MyApp.getInstance().updateUserInfo();
    }

    /** Opens the node list from the main screen, as the app does, and waits for the server's list. */
    private static NodeActivity openList(MainActivity main) {
        main.findViewById(R.id.text_nodename).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        NodeActivity nodes = Robolectric.buildActivity(NodeActivity.class, next).setup().get();
        ExpandableListView list = nodes.findViewById(R.id.expand_lv);
        Host.until(() -> list.getExpandableListAdapter() != null);
        return nodes;
    }

    private static View child(NodeActivity nodes, int group, int child) {
        ExpandableListView list = nodes.findViewById(R.id.expand_lv);
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    @Test
    public void pickedNodeIsShownAndSavedOnMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NodeActivity nodes = openList(main);

        child(nodes, 0, 1).performClick();

        assertTrue(nodes.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(nodes).getResultCode(), shadowOf(nodes).getResultIntent());
        assertEquals("Singapore 01", ((TextView) main.findViewById(R.id.text_nodename)).getText().toString());
        assertEquals("free2.node.example", MyApp.getInstance().getVpnhost());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Singapore 01", ((TextView) again.findViewById(R.id.text_nodename)).getText().toString());
        assertEquals("102", MyApp.getInstance().getVpnnodeid());
    }

    @Test
    public void listShowsServerGroupsAndNodes() {
        NodeActivity nodes = openList(Robolectric.buildActivity(MainActivity.class).setup().get());
        ExpandableListAdapter adapter = ((ExpandableListView) nodes.findViewById(R.id.expand_lv)).getExpandableListAdapter();

        assertEquals(2, adapter.getGroupCount());
        assertEquals("Free", adapter.getGroup(0));
        assertEquals("Premium", adapter.getGroup(1));
        assertEquals("Frankfurt 01", ((TextView) child(nodes, 0, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Tokyo VIP", ((TextView) child(nodes, 1, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, nodes.findViewById(R.id.rotateloading).getVisibility());
    }

    @Test
    public void nodeAboveLevelShowsItsMessageAndStays() {
        NodeActivity nodes = openList(Robolectric.buildActivity(MainActivity.class).setup().get());

        child(nodes, 1, 0).performClick();

        assertEquals("This node needs the Premium package", ShadowToast.getTextOfLatestToast());
        assertFalse(nodes.isFinishing());
    }

    @Test
    public void accountWithoutPaidTimeIsSentToPayment() {
        NodeActivity nodes = openList(Robolectric.buildActivity(MainActivity.class).setup().get());
        MyApp.getInstance().setRemainSec(0);

        child(nodes, 0, 0).performClick();

        assertEquals(BuyActivity.class.getName(), shadowOf(nodes).getNextStartedActivity().getComponent().getClassName());
        assertFalse(nodes.isFinishing());
    }

    @Test
    public void dpadCentrePicksSelectedNode() {
        NodeActivity nodes = openList(Robolectric.buildActivity(MainActivity.class).setup().get());
        ExpandableListView list = nodes.findViewById(R.id.expand_lv);
        list.expandGroup(0);
        list.setSelectedChild(0, 0, true);
        Host.until(() -> list.getSelectedItemPosition() == 1);

        list.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER));

        assertEquals(Activity.RESULT_OK, shadowOf(nodes).getResultCode());
        assertEquals("101", shadowOf(nodes).getResultIntent().getStringExtra("nodeid"));
    }
}
