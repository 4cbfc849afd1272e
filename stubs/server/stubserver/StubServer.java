/*
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers each /v1 call the app makes from the request and its own state. Accounts, image
 * codes, tokens and orders live in memory; node groups, packages and the newest app version with
 * its APK come from a data file (data.json beside this file), read anew for each request. Payment is a billing service and is
 * not rebuilt: the order page says so, and no order ever becomes paid. Accounts start with no paid
 * time; only a test's own Java call (grantPaidTime) gives some.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.priretra.vpn.utils.MD5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {

    /** 3x5 dot patterns of the digits 0 to 9, row by row, for the image code. */
    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private static class Account {
        String userid;
        String passwordMd5;
        String token = "";
        int level;
        long expiresAt;
    }

    private final HttpServer server;
    private final File dataFile;
    private JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> imageCodes = new HashMap<>();
    private final Map<String, String> orders = new HashMap<>();
    private int nextUserid = 1000;

    public StubServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The test call that gives an account paid time and a level; no request can do this. */
    public synchronized void grantPaidTime(String email, long seconds, int level) {
        Account account = accounts.get(email);
        account.expiresAt = System.currentTimeMillis() + seconds * 1000;
        account.level = level;
    }

    /** The code last given to a device, as a test reads it off the image. */
    public synchronized String imageCode(String deviceid) {
        return imageCodes.get(deviceid);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // The data file is read for each request, so an edit to it shows at once.
        data = gson.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        Map<String, String> p = params(exchange);
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        byte[] body;
        String type = "application/json; charset=utf-8";
        switch (path) {
            case "/v1/status":
                body = String.valueOf(10001 + random.nextInt(89999)).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
                break;
            case "/v1/imgcode":
                body = imageCode(p).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
                break;
            case "/v1/signUp":
                body = json(signUp(p));
                break;
            case "/v1/clientLogin":
                body = json(login(p));
                break;
            case "/v1/getUserInfo":
            case "/v1/heartbeat":
                body = json(userInfo(p));
                break;
            case "/v1/getNodeList":
                body = json(live(p) == null ? reply("1004", "Please log in again", null) : reply("0", "", data.get("groups")));
                break;
            case "/v1/getNodeUser":
                body = json(nodeUser(p));
                break;
            case "/v1/getPackageList":
                body = json(reply("0", "", data.get("packages")));
                break;
            case "/v1/getOrderNo":
                body = json(order(p, base));
                break;
            case "/v1/version":
                body = json(version(p, base));
                break;
            case "/pay":
                body = ("<html><body><h1>Order " + escape(p.get("po")) + "</h1><p>Payment is a billing service that this"
                        + " stand-in server does not rebuild: the order stays unpaid.</p></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
                break;
            default:
                if (path.equals("/download/" + data.get("apk").getAsString())) {
                    body = Files.readAllBytes(new File(dataFile.getParentFile(), data.get("apk").getAsString()).toPath());
                    type = "application/vnd.android.package-archive";
                } else {
                    body = null;
                }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String imageCode(Map<String, String> p) throws IOException {
        String code = String.format("%04d", random.nextInt(10000));
        imageCodes.put(p.getOrDefault("deviceid", ""), code);
        int scale = 6;
        BufferedImage image = new BufferedImage((code.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            String dots = DIGITS[code.charAt(i) - '0'];
            for (int d = 0; d < 15; d++) {
                if (dots.charAt(d) == '1') {
                    for (int x = 0; x < scale; x++) {
                        for (int y = 0; y < scale; y++) {
                            image.setRGB((1 + i * 4 + d % 3) * scale + x, (1 + d / 3) * scale + y, 0x1A237E);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private JsonObject signUp(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String code = imageCodes.get(p.getOrDefault("deviceid", ""));
        if (code == null || !code.equals(p.get("authnum"))) {
            return reply("1002", "The image code is wrong", null);
        }
        if (email.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
            return reply("1001", "Email and password are required", null);
        }
        if (accounts.containsKey(email)) {
            return reply("1003", "This email is already registered", null);
        }
        imageCodes.remove(p.get("deviceid"));
        Account account = new Account();
        account.userid = String.valueOf(nextUserid++);
        account.passwordMd5 = MD5Util.digest(p.get("password"));
        account.expiresAt = System.currentTimeMillis();
        accounts.put(email, account);
        JsonObject user = new JsonObject();
        user.addProperty("userid", account.userid);
        user.addProperty("email", email);
        return reply("0", "Sign up succeeded, please log in", user);
    }

    private JsonObject login(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("email", ""));
        if (account == null || !account.passwordMd5.equals(p.get("password"))) {
            return reply("1001", "Wrong email or password", null);
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        account.token = MD5Util.digest(Base64.getEncoder().encodeToString(token));
        return reply("0", "", session(account));
    }

    private JsonObject userInfo(Map<String, String> p) {
        Account account = live(p);
        return account == null ? reply("1004", "Your account has logged in elsewhere", null) : reply("0", "", session(account));
    }

    private JsonObject nodeUser(Map<String, String> p) {
        if (live(p) == null) {
            return reply("1004", "Please log in again", null);
        }
        for (JsonElement group : data.getAsJsonArray("groups")) {
            for (JsonElement element : group.getAsJsonObject().getAsJsonArray("nodes")) {
                JsonObject node = element.getAsJsonObject();
                if (node.get("nodeid").getAsString().equals(p.get("nodeid"))) {
                    JsonObject server = new JsonObject();
                    String port = "1".equals(p.get("protocol")) ? "port1" : "port2";
                    server.addProperty("server", node.get("host").getAsString() + ":" + node.get(port).getAsString());
                    return reply("0", "", server);
                }
            }
        }
        return reply("1", "No such node", null);
    }

    private JsonObject order(Map<String, String> p, String base) {
        if (live(p) == null) {
            return reply("1004", "Please log in again", null);
        }
        for (JsonElement element : data.getAsJsonArray("packages")) {
            if (element.getAsJsonObject().get("packageid").getAsString().equals(p.get("packageid"))) {
                String po = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", orders.size());
                orders.put(po, p.get("packageid"));
                JsonObject order = new JsonObject();
                order.addProperty("po", po);
                order.addProperty("verifyUrl", base + "/pay?po=" + po);
                return reply("0", "", order);
            }
        }
        return reply("1", "No such package", null);
    }

    private JsonObject version(Map<String, String> p, String base) {
        String client = p.getOrDefault("version", "0");
        String result = "0";
        if (compareVersions(client, data.get("oldestSupportedVersion").getAsString()) < 0) {
            result = "2";
        } else if (compareVersions(client, data.get("newestVersion").getAsString()) < 0) {
            result = "1";
        }
        JsonObject version = new JsonObject();
        version.addProperty("result", result);
        version.addProperty("content", data.get("notes").getAsString());
        version.addProperty("url", base + "/download/" + data.get("apk").getAsString());
        return reply("0", "", version);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private Account live(Map<String, String> p) {
        String token = p.getOrDefault("token", "");
        for (Account account : accounts.values()) {
            if (!token.isEmpty() && account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    private JsonObject session(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("userid", account.userid);
        user.addProperty("token", account.token);
        user.addProperty("level", account.level);
        user.addProperty("remainsec", Math.max(0, (account.expiresAt - System.currentTimeMillis()) / 1000));
        user.addProperty("expiretime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(account.expiresAt)));
        return user;
    }

    private static JsonObject reply(String errcode, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errcode", errcode);
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private byte[] json(JsonObject reply) {
        return gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form;
        try (InputStream in = exchange.getRequestBody()) {
            form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
