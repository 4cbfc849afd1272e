package com.priretra.vpn.utils;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Common {

    /**
     * The API server. The system property "api.server" sets it; otherwise it starts as one of the
     * servers that MyApp.checkServerAll checks, and the first server to pass that check replaces it.
     */
    public static String API_SERVER = System.getProperty("api.server", "https://api.vpn-service.example");

    /**
     * Blocking GET, so callers run it off the main thread. Returns the body, or "" when the request
     * fails.
     */
    public static String HttpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The message shown when parseReply finds no readable reply.
     */
    public static final String INVALID_REPLY = "Request fail,Error:invalid reply";

    /**
     * The server's reply read as the given bean, or null when the body is empty, is not a JSON
     * object or has no errcode, so that callers take it as a failed request.
     */
    public static <T> T parseReply(String body, Class<T> type) {
        Gson gson = new Gson();
        try {
            JsonObject reply = gson.fromJson(body, JsonObject.class);
            return reply != null && reply.get("errcode") instanceof JsonPrimitive ? gson.fromJson(reply, type) : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * An id made from the device's build fields, so it stays the same on one device.
     */
    public static String getUniquePseudoID() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return new UUID(device.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    /**
     * The error text shown to the user: a missing message reads as a network failure, and the
     * server's address is left out.
     */
    public static String MsgReplace(String msg) {
        if (msg == null || msg.isEmpty()) {
            return "network unavailable";
        }
        return msg.replace(API_SERVER, "server");
    }
}
