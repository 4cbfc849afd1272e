/*
 * Robolectric tests of the sign-up screen. Each test opens SignupActivity and waits for the image
 * code picture to load. signUp then fills the four fields and taps the button. Results are checked
 * through toasts and whether the screen finishes. Success is confirmed by logging in to the server
 * directly, and sending nothing is confirmed by the server's stored image code staying the same.
 */
package com.priretra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priretra.vpn.utils.Common;
import com.priretra.vpn.utils.MD5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends Host {

    private SignupActivity signup;
    private ImageView image;

    @Before
    public void openSignup() {
        // The image code arrives asynchronously, and tests compare against it, so setup waits
        // until a drawable is shown.
        signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        image = signup.findViewById(R.id.img_imgcode);
        Host.until(() -> image.getDrawable() != null);
    }

    /**
     * Fills email, both passwords and the image code, in that order, then taps sign up. Any local
     * check failure shows its toast immediately.
     */
    private void signUp(String email, String password, String password2, String code) {
        ((EditText) signup.findViewById(R.id.edit_signup_email)).setText(email);
        ((EditText) signup.findViewById(R.id.edit_signup_passwd)).setText(password);
        ((EditText) signup.findViewById(R.id.edit_signup_passwd2)).setText(password2);
        ((EditText) signup.findViewById(R.id.edit_imgcode)).setText(code);
        signup.findViewById(R.id.btn_signup_signup).performClick();
    }

    /**
     * Posts straight to the server with the password as an MD5 digest, the form the server
     * compares against. It checks the raw reply for "errcode":"0", which relies on Gson's compact
     * output having no spaces.
     */
    private static boolean canLogIn(String email, String password) throws Exception {
        return Host.post("/v1/clientLogin", "email", email, "password", MD5Util.digest(password), "nonce", "n").contains("\"errcode\":\"0\"");
    }

    @Test
    public void rightInputCreatesAccountThatCanLogIn() throws Exception {
        // The device id must be the one the app sends, so the code read here is the one the server
        // expects for this screen.
        signUp("new@example.com", "secret1", "secret1", server.imageCode(Common.getUniquePseudoID()));

        // The screen finishes only after the server accepts the account.
        Host.until(() -> signup.isFinishing());
        assertEquals("Sign up succeeded, please log in", ShadowToast.getTextOfLatestToast());
        assertTrue(canLogIn("new@example.com", "secret1"));
    }

    @Test
    public void tapLoadsNewImageCode() {
        Drawable first = image.getDrawable();
        // The current code exists before the tap. A new image must replace the drawable object
        // itself.
        String code = server.imageCode(Common.getUniquePseudoID());
        assertNotNull(code);

        image.performClick();

        Host.until(() -> image.getDrawable() != first);
        assertNotEquals(first, image.getDrawable());
    }

    @Test
    public void badPasswordsGiveToastsAndSendNothing() throws Exception {
        String code = server.imageCode(Common.getUniquePseudoID());
        // The mismatch is checked first. Length is checked next: 5 characters is below the minimum
        // of 6.
        signUp("bad@example.com", "secret1", "secret2", code);
        assertEquals("Confirm password error", ShadowToast.getTextOfLatestToast());
        signUp("bad@example.com", "12345", "12345", code);
        assertEquals("Password must not be less than 6 characters", ShadowToast.getTextOfLatestToast());

        // The button label coming back to "Sign Up" means the screen can be used again.
        Host.until(() -> "Sign Up".equals(((TextView) signup.findViewById(R.id.text_signup_signup)).getText().toString()));
        assertFalse(signup.isFinishing());
        assertFalse(canLogIn("bad@example.com", "12345"));
        // An unchanged code shows that no new image was fetched and no sign-up used it up.
        assertEquals(code, server.imageCode(Common.getUniquePseudoID()));
    }

    @Test
    public void emptyReplyShowsRequestFailAndAllowsRetry() throws Exception {
        String server = Common.API_SERVER;
        Common.API_SERVER = Host.answering("");
        try {
            // "0000" never matters here, because every reply in this block is empty.
            signUp("empty@example.com", "secret1", "secret1", "0000");
            Host.until(() -> ShadowToast.getLatestToast() != null);
        } finally {
            Common.API_SERVER = server;
        }
        // An empty reply is reported with the "invalid reply" error text.
        assertEquals("Request fail,Error:invalid reply", ShadowToast.getTextOfLatestToast());
        Host.until(() -> "Sign Up".equals(((TextView) signup.findViewById(R.id.text_signup_signup)).getText().toString()));
        assertFalse(signup.isFinishing());
    }

    @Test
    public void takenEmailShowsServerMessage() throws Exception {
        Host.account("taken@example.com", "secret1");

        signUp("taken@example.com", "secret1", "secret1", server.imageCode(Common.getUniquePseudoID()));

        Host.until(() -> ShadowToast.getLatestToast() != null);
        // The server's own message is shown as given.
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(signup.isFinishing());
    }

    @Test
    public void backArrowCloses() {
        signup.findViewById(R.id.btn_signup_back).performClick();
        assertTrue(signup.isFinishing());
    }
}
