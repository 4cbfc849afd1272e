package com.priretra.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.priretra.vpn.bean.LoginBean;
import com.priretra.vpn.service.MainService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What Android does for the app, done by hand under Robolectric: the stand-in server the app is
 * pointed at, running the main looper until something shows, delivering the service intents that
 * Robolectric only records, and laying the native stand-ins where nativeLibraryDir points.
 */
public class Host {

    private static final Map<String, StubServer> servers = new HashMap<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /** The stand-in server of the test class, on the project's data file unless the class says otherwise. */
    protected static StubServer server;
    private static ServiceController<MainService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        server("stubs/server/data.json");
    }

    /** Waits, as the splash does, for the app's server check to pass. */
    @Before
    public void awaitServer() {
        until(() -> MyApp.getInstance().getServerConnected());
    }
    /** Starts (once) the stand-in server on a data file, on a free port, and points the app at it. */
    public static StubServer server(String dataFile) throws IOException {
        server = servers.get(dataFile);
        if (server == null) {
            server = new StubServer(0, new File(dataFile));
            servers.put(dataFile, server);
        }
        System.setProperty("api.server", server.url());
        return server;
    }

    /** Creates and shows a screen, which is closed when the test ends. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        screens.clear();
    }

    /** Runs the main looper, its clock moving on with the real one, until the condition holds (ten seconds at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Runs the main looper for that long. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end);
    }

    /** A server on 127.0.0.1 that answers every request with the same body, as a broken server or proxy would. */
    public static String answering(String body) throws IOException {
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        broken.start();
        return "http://127.0.0.1:" + broken.getAddress().getPort();
    }

    public static Intent nextActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the node list from the main screen, as the app does, and waits for the server's list. */
    public static NodeActivity openNodeList(MainActivity main) {
        main.findViewById(R.id.text_nodename).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        NodeActivity nodes = Robolectric.buildActivity(NodeActivity.class, next).setup().get();
        ExpandableListView list = nodes.findViewById(R.id.expand_lv);
        until(() -> list.getExpandableListAdapter() != null);
        return nodes;
    }

    public static View nodeRow(NodeActivity nodes, int group, int child) {
        ExpandableListView list = nodes.findViewById(R.id.expand_lv);
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** Taps a node in the list and hands the list's result back to the main screen. */
    public static void pick(MainActivity main, NodeActivity nodes, int group, int child) {
        nodeRow(nodes, group, child).performClick();
        shadowOf(main).receiveResult(nodes.getIntent(), shadowOf(nodes).getResultCode(), shadowOf(nodes).getResultIntent());
    }

    /** An account made and logged in through the server's own calls; returns its session. */
    public static LoginBean.Data account(String email, String password) throws IOException {
        String device = "test-" + email;
        post("/v1/imgcode", "deviceid", device, "rand", "1");
        post("/v1/signUp", "email", email, "password", password, "authnum", server.imageCode(device), "deviceid", device);
        String login = post("/v1/clientLogin", "email", email, "password", com.priretra.vpn.utils.MD5Util.digest(password), "nonce", "n");
        return new Gson().fromJson(login, LoginBean.class).getData();
    }

    /** Stores a session as LoginActivity does: the next screens start logged in. */
    public static void logIn(String email, String password) throws IOException {
        LoginBean.Data session = account(email, password);
        MyApp app = MyApp.getInstance();
        app.getSPUtil().put("email", email);
        app.getSPUtil().put("token", session.getToken());
        app.getSPUtil().put("userid", session.getUserid());
        app.setEmail(email);
        app.setToken(session.getToken());
        app.setUserid(session.getUserid());
        app.updateUserInfo();
    }

    public static String post(String path, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Delivers the service intents the app has started so far to MainService, creating it first
     * and destroying it once it stops itself (also without an intent, as on a revoke), as Android would.
     */
    public static MainService deliverServiceIntents() {
        if (service != null && service.get().getApplication() != RuntimeEnvironment.getApplication()) {
            service = null;
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
        while (true) {
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            if (service == null) {
                service = Robolectric.buildService(MainService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        return service == null ? null : service.get();
    }
}
