/*
 * Checks BuyActivity's package list against the StubServer's data, and what a tap on a package
 * does. Before each test, Host.logIn creates and stores a fresh session. openList opens the screen
 * and waits until the list shows two rows. The tests then tap a row's buy area and check either
 * the next started activity, which views the server's payment page, or the latest toast, which
 * carries the server's message or the app's invalid-reply text.
 */
package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priretra.vpn.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyTest extends Host {


    @Before
    public void logIn() throws Exception {
        Host.logIn("buy@example.com", "secret1");
    }

    private static RecyclerView openList() {
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        RecyclerView list = buy.findViewById(R.id.rv_package);
        // The tests expect exactly two packages; if the list never holds exactly two rows,
        // Host.until fails the test after ten seconds.
        Host.until(() -> list.getChildCount() == 2);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void tapAsksOrderAndOpensItsPaymentPage() {
        RecyclerView list = openList();

        list.getChildAt(1).findViewById(R.id.layout_buy).performClick();

        Intent page = Host.nextActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().startsWith(server.url() + "/pay?po="));
    }

    @Test
    public void listShowsNamePriceAndDescription() {
        RecyclerView list = openList();

        assertEquals("Monthly", text(list, 0, R.id.package_name));
        assertEquals("$4.99", text(list, 0, R.id.package_price));
        assertEquals("30 days, all free nodes", text(list, 0, R.id.package_description));
        assertEquals("Premium", text(list, 1, R.id.package_name));
    }

    @Test
    public void unreadableReplyToListOrOrderShowsRequestFail() throws Exception {
        RecyclerView list = openList();
        // API_SERVER is a static, so the working address is saved here and put back in finally;
        // otherwise every later test in the run would still point at the broken server.
        String server = Common.API_SERVER;
        Common.API_SERVER = Host.answering("abcde");
        try {
            list.getChildAt(0).findViewById(R.id.layout_buy).performClick();
            Host.until(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Request fail,Error:invalid reply", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            // A new BuyActivity requests the list again, now from the broken server, so this
            // second toast covers the list request as the first covered the order.
            Robolectric.buildActivity(BuyActivity.class).setup();
            Host.until(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Request fail,Error:invalid reply", ShadowToast.getTextOfLatestToast());
        } finally {
            Common.API_SERVER = server;
        }
    }

    @Test
    public void refusedOrderShowsServerMessage() {
        RecyclerView list = openList();
        // With this token the server refuses the order, and the toast must carry the server's
        // message unchanged.
        MyApp.getInstance().setToken("ended");

        list.getChildAt(0).findViewById(R.id.layout_buy).performClick();

        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please log in again", ShadowToast.getTextOfLatestToast());
    }
}
