/*
 * Application class that holds the process-wide session: a Volley queue, a preferences helper, the
 * logged-in user's fields, the chosen VPN node and a static Hashtable of node counters. onCreate
 * publishes the instance and context in static fields, then calls checkServerAll, which sends
 * status probes to several servers at once. The first reply that passes sets Common.API_SERVER and
 * the serverConnected flag. Screens read that flag to wait for a server, then call updateUserInfo,
 * which uses the stored token to refresh the user fields from the chosen server. Every getter
 * returns the last value set, or the field's initial value.
 */
package com.priretra.vpn;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.priretra.vpn.bean.LoginBean;
import com.priretra.vpn.utils.Common;
import com.priretra.vpn.utils.SPUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class MyApp extends Application {

    /**
     * Set once in onCreate. getContext and getAppContext both return it, and both return null if
     * called before then.
     */
    private static Context context;
    private static MyApp myApp;
    private RequestQueue mVolleyQueue;
    private SPUtil mSPUtil;
    /**
     * Static, so every caller shares one table. Hashtable methods are synchronized, so any thread
     * may read or write it.
     */
    private static Hashtable<String, Integer> nodeMap = new Hashtable<>();

    private String lang = "en";
    private String email = "";
    private String userid = "";
    private int userLevel = 0;
    private String token = "";
    private String myuuid = "";
    private String expiretime = "";
    /**
     * Starts at 1 and changes only through setRemainSec, which updateUserInfo calls with the
     * server's value.
     */
    private long remainSec = 1;

    private String vpnnodeid = "";
    private String vpnhost = "";
    /**
     * Default port, kept as text, until setVpnport is called.
     */
    private String vpnport = "9041";
    private String vpnname = "";
    /**
     * Written by the status callback on the main thread and read by the Splash2Activity wait loop
     * on a worker thread. Once it is true, later passing probes leave API_SERVER alone.
     */
    private boolean serverConnected = false;

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // These statics are set first because checkServer's callback reaches the app through
        // getInstance.
        myApp = this;
        context = getApplicationContext();
        mSPUtil = new SPUtil(this, "ThankVPN");
        mVolleyQueue = Volley.newRequestQueue(getApplicationContext());
        // Called only after the queue exists, because checkServer adds its requests to
        // mVolleyQueue.
        checkServerAll();
    }

    public static MyApp getInstance() {
        return myApp;
    }

    public static Context getContext() {
        return context;
    }

    public RequestQueue getVolleyQueue() {
        return mVolleyQueue;
    }

    public SPUtil getSPUtil() {
        return mSPUtil;
    }

    /**
     * Returns the text of the address getByName finds, or an empty string when the lookup fails. A
     * lookup can do network I/O, so domainCheckServer calls this off the main thread.
     */
    public static String resolveDomainToIP(String domain) {
        try {
            InetAddress inetAddress = InetAddress.getByName(domain);
            return inetAddress.getHostAddress(); // 获取IP地址
        } catch (UnknownHostException e) {
            return ""; // 解析失败
        }
    }

    /**
     * All probes are queued together rather than one after another. The winner is whichever
     * passing reply arrives first, not the first server listed.
     */
    public void checkServerAll() {
        // The system property "api.server" names the one server to check, in place of the list.
        String server = System.getProperty("api.server");
        if (server != null) {
            checkServer(server);
            return;
        }
        domainCheckServer("https://203.0.113.10", "ipapi.vpn-service.example");
        checkServer("https://api.backup-service.example");
        checkServer("https://api.vpn-service.example");
    }

    /**
     * Resolves the domain on a new thread, since Android forbids network I/O on the main thread,
     * then posts to the main looper to issue the probe.
     */
    private void domainCheckServer(String server, String domain) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取域名解析后的IP地址
                String ipAddress = resolveDomainToIP(domain);

                // 返回主线程发起检测
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result means resolution failed, so the fixed server is checked
                        // instead. Either way exactly one check is issued. An IPv6 address goes in
                        // brackets, as a URL needs.
                        if (!ipAddress.isEmpty()) {
                            checkServer("https://" + (ipAddress.contains(":") ? "[" + ipAddress + "]" : ipAddress));
                        } else {
                            // 解析失败的处理
                            checkServer(server);
                        }
                    }
                });
            }
        }).start();
    }


    // 首个通过状态检测的服务器作为 API 服务器
    private void checkServer(String server) {
        String api_url = server + "/v1/status";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, api_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A passing body is exactly five digits that parse to more than 10000, so
                        // only 10001 to 99999 can pass; any other body fails the check.
                        if (response.matches("[0-9]{5}")) {
                            if (Integer.parseInt(response) > 10000) {
                                // Volley delivers every response on the main thread, so these
                                // callbacks run one at a time and only the first passing one sets
                                // API_SERVER.
                                if (!MyApp.getInstance().getServerConnected()) {
                                    Common.API_SERVER = server;
                                    MyApp.getInstance().setServerConnected(true);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            // A failed probe is dropped silently. If no probe passes, serverConnected stays false
            // and API_SERVER keeps its previous value.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        mVolleyQueue.add(stringRequest);
    }

    public void updateUserInfo() {
        String token = getInstance().getToken();
        // With no stored token there is no session to refresh, so no request is sent.
        if (token.length() < 1) {
            return;
        }
        // The URL is built from Common.API_SERVER, so it uses the server checkServer chose, or the
        // earlier value if no probe passed. Splash2Activity calls this from a worker thread.
        String result = Common.HttpGet(Common.API_SERVER + "/v1/getUserInfo?token=" + token + "&lang=" + getInstance().getLangCode());
        // A reply of zero or one character counts as no reply and changes nothing.
        if (result.length() > 1) {
            LoginBean jsResult = Common.parseReply(result, LoginBean.class);
            // The session fields are updated only when errcode is "0". Otherwise, or when the
            // reply can't be read, they keep their old values.
            if (jsResult != null && jsResult.getErrcode().equals("0")) {
                getInstance().setUserid(jsResult.getData().getUserid());
                getInstance().setUserLevel(jsResult.getData().getLevel());
                getInstance().setExpiretime(jsResult.getData().getExpiretime());
                getInstance().setRemainSec(jsResult.getData().getRemainsec());
            }
        }
    }

    public Hashtable<String, Integer> getNodeMap() {
        return nodeMap;
    }

    /**
     * Returns the previous value for the key, or null if there was none. Hashtable throws
     * NullPointerException for a null key or value.
     */
    public static Integer nodeMapPut(String key, Integer value) {
        return nodeMap.put(key, value);
    }

    /**
     * A missing key returns 0, which looks the same as a stored 0. When remove is true the entry is
     * removed after it is read.
     */
    public static Integer nodeMapGet(boolean remove, String key) {
        if (!nodeMap.containsKey(key)) {
            return 0;
        }
        if (remove) {
            return nodeMap.remove(key);
        } else {
            return nodeMap.get(key);
        }
    }

    public static Context getAppContext() {
        return MyApp.context;
    }

    public String getLangCode() {
        return lang;
    }

    public void setLangCode(String lang) {
        this.lang = lang;
    }


    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserid() {
        return this.userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getUserLevel() {
        return this.userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMyuuid() {
        return this.myuuid;
    }

    public void setMyuuid(String myuuid) {
        this.myuuid = myuuid;
    }

    public String getExpiretime() {
        return this.expiretime;
    }

    public void setExpiretime(String expiretime) {
        this.expiretime = expiretime;
    }

    public long getRemainSec() {
        return this.remainSec;
    }

    public void setRemainSec(long remainSec) {
        this.remainSec = remainSec;
    }

    public String getVpnnodeid() {
        return this.vpnnodeid;
    }

    public void setVpnnodeid(String vpnnodeid) {
        this.vpnnodeid = vpnnodeid;
    }

    public String getVpnhost() {
        return this.vpnhost;
    }

    public void setVpnhost(String vpnhost) {
        this.vpnhost = vpnhost;
    }

    public String getVpnport() {
        return this.vpnport;
    }

    public void setVpnport(String vpnport) {
        this.vpnport = vpnport;
    }

    public String getVpnname() {
        return this.vpnname;
    }

    public void setVpnname(String vpnname) {
        this.vpnname = vpnname;
    }

    /**
     * Returns the primitive flag boxed as a Boolean.
     */
    public Boolean getServerConnected() {
        return this.serverConnected;
    }

    /**
     * The argument must not be null, because it is unboxed into the primitive field.
     */
    public void setServerConnected(Boolean connected) {
        this.serverConnected = connected;
    }
}
