/*
 * Robolectric tests of the update offer on the main screen. Before any test, the stub server's
 * data file and APK are copied to a temporary folder, and the server runs from that copy. offer()
 * rewrites the newest and oldest supported versions in the copy, opens MainActivity and waits for
 * the dialog, whose message must equal the file's notes. Because the server reads the file anew
 * for each request, an edit takes effect on the very next check.
 */
package com.priretra.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Host {

    private static File data;
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        // The copy keeps edits away from the files under stubs/server.
        Files.copy(Paths.get("stubs/server/update.apk"), new File(dir, "update.apk").toPath());
        data = new File(dir, "data.json");
        Files.copy(Paths.get("stubs/server/data.json"), data.toPath());
        Host.server(data.getPath());
    }

    @Before
    public void logIn() throws Exception {
        Host.logIn("update@example.com", "secret1");
    }

    /** Opens the main screen with the server's newest and oldest supported versions, and waits for the update dialog. */
    private AlertDialog offer(String newest, String oldest) throws Exception {
        // Read-modify-write keeps the file's other fields, such as notes and apk, intact.
        JsonObject json = new Gson().fromJson(new String(Files.readAllBytes(data.toPath())), JsonObject.class);
        json.addProperty("newestVersion", newest);
        json.addProperty("oldestSupportedVersion", oldest);
        Files.write(data.toPath(), new Gson().toJson(json).getBytes());
        main = Host.open(MainActivity.class, null);
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(json.get("notes").getAsString(), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void offeredUpdateDownloadsTheServersApk() throws Exception {
        // The dialog appears because the app's version falls between the two. For example, a
        // client at 1.1.0 compares below 1.2.0 but not below 1.0.0, so the server answers result 1
        // (optional update).
        AlertDialog dialog = offer("1.2.0", "1.0.0");

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        byte[] apk = Files.readAllBytes(Paths.get("stubs/server/update.apk"));
        // The download lands in the cache folder under the name the app gives it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thankvpn.apk");
        // The file grows while the download runs, so the test waits for the full length before
        // comparing bytes.
        Host.until(() -> file.length() == apk.length);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void requiredUpdateRefusesToConnect() throws Exception {
        // Paid time, a node host and a null prepare result (no VPN consent needed) remove every
        // other reason for connect to refuse. Only the forced update is left.
        server.grantPaidTime("update@example.com", 3600, 0);
        MyApp.getInstance().updateUserInfo();
        MyApp.getInstance().setVpnhost("free1.node.example");
        ShadowVpnService.setPrepareResult(null);
        // With both versions at 1.2.0, any client below 1.2.0 gets result 2, a required update.
        AlertDialog dialog = offer("1.2.0", "1.2.0");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        main.findViewById(R.id.btn_connect).performClick();

        // Refusing is shown as the update_force toast, and no service is started.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_force), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
