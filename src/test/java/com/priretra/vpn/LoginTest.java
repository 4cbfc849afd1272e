/*
 * Checks LoginActivity's form against the StubServer with a right password, a wrong one, a server
 * that can't be reached or answers nonsense, and the two links under the button. Before each test,
 * openLogin creates the account through Host.account but stores no session, so the screen starts
 * logged out. submit fills both fields and taps the button. Each test then waits on the next
 * started activity or the latest toast.
 */
package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.priretra.vpn.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Host {

    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        Host.account("login@example.com", "secret1");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(String email, String password) {
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_passwd)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void rightPasswordOpensMainShowingEmailAndExpiry() {
        submit("login@example.com", "secret1");
        Intent next = Host.nextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        MainActivity main = Host.open(MainActivity.class, next);
        assertEquals("Email:login@example.com", ((TextView) main.findViewById(R.id.textEmail)).getText().toString());
        assertEquals("Expire time:" + MyApp.getInstance().getExpiretime(), ((TextView) main.findViewById(R.id.textExpiretime)).getText().toString());
        assertTrue(MyApp.getInstance().getExpiretime().length() > 0);
        // The token must also be saved to preferences, which is where a later splash looks for a
        // stored session.
        assertEquals(MyApp.getInstance().getToken(), MyApp.getInstance().getSPUtil().get("token", ""));
    }

    @Test
    public void linksOpenSignUpAndForgotPasswordPages() {
        // The links are found by position among the button's siblings, children 3 and 4, so
        // reordering the form's layout changes what these taps hit.
        ViewGroup form = (ViewGroup) login.findViewById(R.id.btnLogin).getParent();
        form.getChildAt(3).performClick();
        assertEquals("https://app-portal.example/main/signUp", Host.nextActivity().getDataString());
        form.getChildAt(4).performClick();
        assertEquals("https://app-portal.example/main/forgotPassword", Host.nextActivity().getDataString());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEnablesButton() {
        submit("login@example.com", "wrong-password");

        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        // The button must be enabled again after a failed login, or the user could not try a
        // second time.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void serverDownOrUnreadableReplyShowsRequestFail() throws Exception {
        String server = Common.API_SERVER;
        // The first address has nothing listening and the second answers with a body that is not
        // JSON; both must give a toast starting with Request fail.
        for (String broken : new String[] {"http://127.0.0.1:1", Host.answering("abcde")}) {
            ShadowToast.reset();
            Common.API_SERVER = broken;
            try {
                submit("login@example.com", "secret1");
                Host.until(() -> ShadowToast.getLatestToast() != null);
            } finally {
                // Restoring in finally means a timeout in the wait above leaves no later test
                // pointed at the broken server.
                Common.API_SERVER = server;
            }
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Request fail,Error:"));
            assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        }
    }
}
