/*
 * Runs the main VPN screen: it restores the signed-in user, chosen node and protocol from stored
 * preferences into the MyApp singleton, then checks for an app update, refreshes the node's server
 * address and starts a five-minute heartbeat, all as Volley POST requests. The connect button goes
 * through prepareVpn, which reads the MainService state and either asks for VPN permission, starts
 * the service with protocol, user, token and host:port extras, or stops it. Service state changes
 * arrive as local broadcasts while the screen is resumed and drive the status text and the button
 * drawable. Node choice comes back through onActivityResult. A 1004 heartbeat reply or logout
 * stops the service, clears the token and hands over to the login screen.
 */
package com.priretra.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.azhon.appupdate.listener.OnDownloadListenerAdapter;
import com.azhon.appupdate.manager.DownloadManager;
import com.priretra.vpn.bean.HeartbeatBean;
import com.priretra.vpn.bean.NodeUserBean;
import com.priretra.vpn.bean.VersionBean;
import com.priretra.vpn.service.MainService;
import com.priretra.vpn.utils.Common;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
    /**
     * Used as the Volley tag on every request this screen queues, so they share one tag.
     */
    private String TAG =getClass().getName();
    private TextView mTextStatus, mTextNodename, mTextEmail, mTextVersion, mTextExpiretime;
    private DrawerLayout drawerLayout;
    private ImageButton mBtnConnect;
    private RadioGroup mRadioGroupMode;
    private RadioButton mRadioWSS, mRadioTCP;

    /**
     * Values stored under the preference key "wss" to remember the protocol radio choice; anything
     * other than VPN_MODE_TCP is read back as WSS.
     */
    static final String VPN_MODE_WSS = "Mode1";
    static final String VPN_MODE_TCP = "Mode2";
    /**
     * Bundle keys written in onSaveInstanceState for the service state code and the status text.
     */
    static final String STATE_VPN_CODE = "state_vpn_code";
    static final String STATE_VPN_TEXT = "state_vpn_TEXT";

    private DownloadManager manager = null;//更新
    private RequestQueue mVolleyQueue;
    /**
     * Set only when the version reply says "2"; once true, tun2socksStart refuses to connect for
     * the life of this activity.
     */
    private boolean isRequireUpdate = false;//是否强制更新

    /**
     * Single MainService object shared by all MainActivity instances, used only to read the
     * connection state through getState; starting and stopping go through startService intents
     * instead.
     */
    private static final MainService mService =new MainService();
    /**
     * Owned by this activity and cancelled in onDestroy so heartbeats stop with the screen.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mVolleyQueue = MyApp.getInstance().getVolleyQueue();
        mTextStatus = findViewById(R.id.textStatus);
        mTextNodename = findViewById(R.id.text_nodename);
        mTextEmail = findViewById(R.id.textEmail);
        mTextVersion = findViewById(R.id.textVersion);
        mTextExpiretime = findViewById(R.id.textExpiretime);
        drawerLayout = findViewById(R.id.drawerLayout);

        mBtnConnect = findViewById(R.id.btn_connect);
        mRadioGroupMode = findViewById(R.id.radiogroupMode);
        mRadioWSS = findViewById(R.id.radioWSS);
        mRadioTCP = findViewById(R.id.radioTCP);

        //initiate
        initSet();
        // initSet must run before getNodeUser, because getNodeUser returns early unless the node
        // id restored from preferences is already in MyApp.
        versionCheck();

        getNodeUser();

        //heartbeat
        timer = new Timer();
        // TimerTask runs on the Timer's own thread; heartbeat only builds and queues a Volley
        // request there, and Volley calls the listeners back separately.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                heartbeat();
            }
        };
        // First heartbeat after 1000 ms, then every 1000 * 60 * 5 = 300000 ms.
        timer.schedule(task, 1000, 1000 * 60 * 5);// five-minute
    }

    /***
     * 心跳
     */
    private void heartbeat() {
        // Posts platform, version, token and language; a reply whose errcode is "1004" sends the
        // user to login, while other replies and network errors are ignored and the next tick
        // simply tries again.
        StringRequest strReq = new StringRequest(Request.Method.POST,Common.API_SERVER + "/v1/heartbeat", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                HeartbeatBean heartbeatBean = Common.parseReply(response, HeartbeatBean.class);
                if(heartbeatBean != null && heartbeatBean.getErrcode().equals("1004")){
                    //jump to login page
                    jumpToLogin();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("platform", "android");
                // The version string is a literal here and must be kept in step with the same
                // literal in initSet and versionCheck.
                params.put("version", "1.1.6");
                params.put("token",MyApp.getInstance().getToken());
                params.put("lang", MyApp.getInstance().getLangCode());
                return params;
            }
        };
        strReq.setTag(TAG);
        mVolleyQueue.add(strReq);
    }

    /***
     * 界面初始化
     */
    private void initSet() {
        // Show on main page
        mTextEmail.setText(String.format("Email:%s", MyApp.getInstance().getEmail()));
        // Email and expiry are shown from MyApp before the stored preferences are copied into it
        // below.
        mTextExpiretime.setText(String.format("%s:%s", getString(R.string.expire_time), MyApp.getInstance().getExpiretime()));
        mTextVersion.setText(String.format("%s:%s", getString(R.string.version), "1.1.6"));

        //Local storage user information
        String userid = MyApp.getInstance().getSPUtil().get("userid", "").trim();
        String email = MyApp.getInstance().getSPUtil().get("email", "").trim();
        String token = MyApp.getInstance().getSPUtil().get("token", "").trim();
        // A stored value is copied into MyApp only when it is longer than one character after
        // trimming, so empty and one-character values leave MyApp as it was.
        if (userid.length() > 1) MyApp.getInstance().setUserid(userid);
        if (email.length() > 1) MyApp.getInstance().setEmail(email);
        if (token.length() > 1) MyApp.getInstance().setToken(token);

        //Protocol selection
        String vpnmode = MyApp.getInstance().getSPUtil().get("wss", "").trim();
        // The stored mode is applied before the change listener is attached, so restoring the
        // saved choice does not write it back.
        if (vpnmode.equals(VPN_MODE_TCP)) {
            mRadioTCP.setChecked(true);
        } else {
            mRadioWSS.setChecked(true);
        }
        mRadioGroupMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the TCP button rather than checkedId; any state where TCP is not checked
                // is saved as WSS.
                if (mRadioTCP.isChecked()) {
                    MyApp.getInstance().getSPUtil().put("wss", VPN_MODE_TCP);
                }else{
                    MyApp.getInstance().getSPUtil().put("wss", VPN_MODE_WSS);
                }
            }
        });

        //TV focus
        mTextNodename.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    // Enlarges the focused view by 15 percent so the item selected with a remote
                    // or D-pad is visible; losing focus returns it to scale 1.
                    ViewCompat.animate(view).scaleX(1.15f).scaleY(1.15f).translationZ(1).start();
                } else {
                    ViewCompat.animate(view).scaleX(1f).scaleY(1f).translationZ(1).start();
                }
            }
        });
        //Connect button focus
        mBtnConnect.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    ViewCompat.animate(view).scaleX(1.05f).scaleY(1.05f).translationZ(1).start();
                } else {
                    ViewCompat.animate(view).scaleX(1f).scaleY(1f).translationZ(1).start();
                }
            }
        });

        // current status
        String nodeid = MyApp.getInstance().getSPUtil().get("nodeid", "").trim();
        String nodehost = MyApp.getInstance().getSPUtil().get("nodehost", "").trim();
        // Port falls back to "9041" when none is stored, while the other node fields fall back to
        // empty.
        String nodeport = MyApp.getInstance().getSPUtil().get("nodeport", "9041").trim();
        String nodename = MyApp.getInstance().getSPUtil().get("nodename", "").trim();
        // The saved node is used only when both its name and host have more than one character;
        // otherwise the prompt to pick a node is shown and MyApp's node fields are left unset.
        if (nodename.length() > 1 && nodehost.length() > 1) {
            mTextNodename.setText(nodename);
            MyApp.getInstance().setVpnnodeid(nodeid);
            MyApp.getInstance().setVpnname(nodename);
            MyApp.getInstance().setVpnhost(nodehost);
            MyApp.getInstance().setVpnport(nodeport);
            mTextNodename.setText(MyApp.getInstance().getVpnname());
        } else {
            mTextNodename.setText(getString(R.string.select_node));
        }
    }

    @Override
    protected void onDestroy() {
        // A finished screen sends no more heartbeats.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The receiver only gets "connectionState" broadcasts while the screen is resumed;
        // showVpnState then reads the current state directly so changes made while paused are not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver), new IntentFilter("connectionState"));
        showVpnState();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregisters the same receiver object registered in onResume, keeping registration paired
        // with each resume and pause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    /***
     * 状态监听
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without a "state" extra gives -1, which setVpnStatus leaves without
                // a button change; exceptions from handling the message are caught here.
                final int iState = intent.getIntExtra("state", -1);
                final String strMsg = intent.getStringExtra("msg");
                setVpnStatus(iState, strMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /***
     * 保持屏幕状态
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current service state and status text in the bundle under the two STATE_VPN
        // keys.
        outState.putInt(STATE_VPN_CODE, tun2socksState());
        outState.putString(STATE_VPN_TEXT, mTextStatus.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /***
     * 页面返回回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Node picker, payment screen and VPN permission request all use request code 1, so the
        // presence of result data decides the branch: with data, node extras are read; without
        // data, an OK result is taken as VPN permission granted.
        if (data != null) {
            if (requestCode == 1) {
                // Missing extras become empty strings, which are then saved over the previous node
                // in both preferences and MyApp.
                String nodeid = data.getExtras().getString("nodeid", "");
                String hostname = data.getExtras().getString("host", "");
                String port1 = data.getExtras().getString("port1", "");
                String name = data.getExtras().getString("name", "");

                //当前选择 用于 界面显示 和 通信节点
                MyApp.getInstance().getSPUtil().put("nodeid", nodeid);
                MyApp.getInstance().getSPUtil().put("nodehost", hostname);
                MyApp.getInstance().getSPUtil().put("nodeport", port1);
                MyApp.getInstance().getSPUtil().put("nodename", name);

                MyApp.getInstance().setVpnnodeid(nodeid);
                MyApp.getInstance().setVpnhost(hostname);
                MyApp.getInstance().setVpnport(port1);
                MyApp.getInstance().setVpnname(name);

                mTextNodename.setText(name);
            }
        } else {
            // VPN 授权已确认
            if (resultCode == Activity.RESULT_OK) {
                // Re-enters prepareVpn; the service state is checked again there before starting.
                prepareVpn();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen instead of finishing this activity, so the
        // heartbeat timer and screen stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /***
     * 接收 BroadcastReceiver 更改状态
     * @param iState
     * @param strMsg
     */
    private void setVpnStatus(final int iState, final String strMsg) {
        // The message replaces the status text only when it is non-empty; the button drawable is
        // still updated from the code.
        if(strMsg.length()>0){
            mTextStatus.setText(String.format("%s%s", getString(R.string.status_prefix), strMsg));
        }
        // Code 0 picks the first circle drawable, 1 the second and 2 or 3 the third; any other
        // code leaves the button unchanged.
        if (0 == iState) {
            mBtnConnect.setBackground(getResources().getDrawable(R.drawable.btn_circle));
        }
        if (1 == iState) {
            mBtnConnect.setBackground(getResources().getDrawable(R.drawable.btn_cricle_2));
        }
        if (2 == iState || 3 == iState) {
            mBtnConnect.setBackground(getResources().getDrawable(R.drawable.btn_cricle_3));
        }
    }

    private void nodeRTT(final String strNodeid, final String strHost) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
            }
        };
        thread.start();
    }

    /***
     * 5 秒后执行退出登录动作
     */
    private void delayLogoutTask() {
        // Handler is created on the calling thread's looper, so this must be called from a thread
        // with a looper; jumpToLogin runs 5000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                jumpToLogin();
            }
        }, 5000);
    }

    /**
     * Starts this screen from any context, passing the given string as the "param1" extra.
     */
    public static void actionStart(Context context, String data) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("param1", data);
        context.startActivity(intent);
    }

    /***
     * 选择节点
     * @param view
     */
    public void clickSelectNode(View view) {
        Intent intent = new Intent(this, NodeActivity.class);
        // Request code 1 routes the picked node's extras back to onActivityResult.
        startActivityForResult(intent, 1);
    }

    /***
     * 连接，断开
     * @param view
     */
    public void clickConnect(View view) {
        String vpnhost = MyApp.getInstance().getVpnhost();
        // Without a host from the saved node or the node picker, connecting is refused with a
        // toast.
        if (vpnhost.length() < 1) {
            Toast.makeText(this, "Please select a vpn server", Toast.LENGTH_SHORT).show();
            return;
        }

        // The same button both connects and disconnects; prepareVpn decides from the service
        // state.
        prepareVpn();
    }

    /***
     * 续费按钮
     * @param view
     */
    public void clickRenew(View view) {
        // Opens the renewal page in whatever app handles the view intent.
        Uri uri = Uri.parse("https://vpn.example/member/index");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /***
     * 关于按钮
     * @param view
     */
    public void clickAbout(View view) {
        Uri uri = Uri.parse("https://vpn.example/main/contact");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void clickTelegram(View view) {
        // Opens a fixed chat link through the system view intent, like the other link buttons.
        Uri uri = Uri.parse("https://t.me/examplechannel");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void clickWhatsapp(View view) {
        Uri uri = Uri.parse("https://wa.me/15550100000");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    //自动更新
    private void versionCheck() {
        StringRequest strReq = new StringRequest(Request.Method.POST,Common.API_SERVER + "/v1/version", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                VersionBean versionBean = Common.parseReply(response, VersionBean.class);
                // Only an errcode of "0" is acted on; result "1" offers an optional update and "2"
                // also marks the update as forced before showing the same dialog.
                if (versionBean != null && versionBean.getErrcode().equals("0")) {
                    String result = versionBean.getData().getResult();
                    String url = versionBean.getData().getUrl();
                    // The downloaded package is always saved under this fixed file name.
                    String apkName = "thankvpn.apk";
                    //1:选择更新，2：强制更新
                    if (result.equals("1") || result.equals("2")) {
                        if(result.equals("2")) isRequireUpdate=true;

                        startUpdate(versionBean.getData().getContent(), url, apkName);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("platform", "android");
                params.put("version", "1.1.6");
                params.put("type", "apk");
                params.put("lang", MyApp.getInstance().getLangCode());
                return params;
            }
        };
        strReq.setTag(TAG);
        mVolleyQueue.add(strReq);
    }

    /***
     * 节点用户
     */
    private void getNodeUser() {
        final String nodeid = MyApp.getInstance().getVpnnodeid();
        // Without a selected node no request is sent.
        if(nodeid.equals("")) return; //没有选择节点

        StringRequest strReq = new StringRequest(Request.Method.POST,Common.API_SERVER + "/v1/getNodeUser", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                NodeUserBean nodeUserBean = Common.parseReply(response, NodeUserBean.class);
                if (nodeUserBean != null && nodeUserBean.getErrcode().equals("0")) {
                    String server = nodeUserBean.getData().getServer();

                    // Splits the server string at its first colon: "a.b:443" gives index 3, host
                    // "a.b" and port "443"; ":443" (index 0) and "a.b:" (colon last) are rejected,
                    // and a string with no colon gives -1 and is also skipped.
                    int index = server.indexOf(':');
                    if(index>0 && index != (server.length()-1)){
                        String hostname = server.substring(0,index);
                        String port1 = server.substring(index+1);

                        if(hostname.length()>0 && port1.length()>0){
                            //更新
                            MyApp.getInstance().getSPUtil().put("nodehost", hostname);
                            MyApp.getInstance().getSPUtil().put("nodeport", port1);
                            MyApp.getInstance().setVpnhost(hostname);
                            MyApp.getInstance().setVpnport(port1);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", MyApp.getInstance().getToken());
                params.put("nodeid",MyApp.getInstance().getVpnnodeid());
                // Always asks for protocol "1", whichever protocol radio button is checked.
                params.put("protocol","1");
                params.put("lang", MyApp.getInstance().getLangCode());
                return params;
            }
        };
        strReq.setTag(TAG);
        mVolleyQueue.add(strReq);
    }

    /***
     * 更多的
     * @param view
     */
    public void clickMenu(View view) {
        // Toggles the left drawer: closes it when open, otherwise opens it.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {   //判断左侧是否打开，如果打开就关闭
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT); //否则就是打开
        }
    }
    public void clickPayment(View view) {
        // 启动套餐支付页面
        Intent intent = new Intent(this, BuyActivity.class);
        // Shares request code 1 with the node picker, so a payment result that carries data goes
        // through the node branch of onActivityResult.
        startActivityForResult(intent,1);
    }
    public void clickLogout(View view) {
        jumpToLogin();
    }

    /***
     * 登出跳转，Token 本地更新为空
     */
    private void jumpToLogin() {
        //停止服务
        tun2socksStop();

        // Token is cleared in both preferences and MyApp so neither a restart nor the running app
        // reuses it; finishing then triggers onDestroy, which cancels the heartbeat timer.
        MyApp.getInstance().getSPUtil().put("token", "");
        MyApp.getInstance().setToken("");
        LoginActivity.actionStart(MainActivity.this, "");

        finish();
    }

    /**
     * 启动vpn连接
     */
    private void prepareVpn() {
        // State 0 leads to starting, 1 or 2 to stopping; any other state does nothing.
        final int vpnStatus = tun2socksState();

        //启动vpn服务
        if (vpnStatus == 0) {
            // A null intent means VPN permission is already held, so the service starts at once;
            // otherwise the system consent screen is shown and its result comes back through
            // onActivityResult.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 1);
            } else {
                //OK
                tun2socksStart();
            }
        }
        //断开vpn服务
        if (1 == vpnStatus || 2 == vpnStatus) {
            tun2socksStop();
        }
    }

    /**
     * 开始vpn连接
     */
    private void tun2socksStart() {
        // A forced update blocks every connection attempt until the app is updated.
        if(isRequireUpdate){
            Toast.makeText(this,getString(R.string.update_force),Toast.LENGTH_SHORT).show();
            return ;
        }
        // 是否过期
        if (MyApp.getInstance().getRemainSec() < 1) {
            // With less than one remaining second the status shows the expiry time, the button
            // gets the disconnected drawable and the payment screen opens instead of connecting.
            setVpnStatus(0, "Your subscription expired at " + MyApp.getInstance().getExpiretime());
            Intent intent = new Intent(this, BuyActivity.class);
            startActivityForResult(intent,1);
            return;
        }

        //请求数据
        getNodeUser();

        boolean isWSS = true;
        if (mRadioTCP.isChecked()) {
            isWSS = false;
        }
        Intent intent = new Intent(this,MainService.class);
        //string wss,string userid,string token,string hostport
        intent.putExtra("protocol", isWSS ? "wss" : "tcp");
        intent.putExtra("userid", MyApp.getInstance().getUserid());
        intent.putExtra("token", MyApp.getInstance().getToken());
        // Sent as "host:port", for example host "a.b" with the default port gives "a.b:9041".
        intent.putExtra("hostport",MyApp.getInstance().getVpnhost()+":"+MyApp.getInstance().getVpnport());
        //启动服务
        startService(intent.setAction(MainService.ACTION_START));
    }

    /**
     * 获取Service 当前状态
     * @return  0:断开，1:成功
     */
    public int tun2socksState() {
        // Reads the state from the static MainService object; the caller treats 0 as disconnected
        // and 1 as connected.
        return mService.getState();
    }

    /**
     * 停止vpn服务
     */
    public void tun2socksStop() {
        Intent intent=new Intent(this, MainService.class);
        // Stopping is a startService call with the stop action rather than stopService, so the
        // service itself handles the shutdown.
        startService(intent.setAction(MainService.ACTION_STOP));
    }

    public void showVpnState(){
        final int state = mService.getState();
        String msg = "";
        // Only states 0 and 1 get a message; for any other state msg stays empty, so setVpnStatus
        // keeps the old status text and only updates the button.
        if(1==state){
            msg = getString(R.string.connected);
        }
        if(0==state ){
            msg = getString(R.string.disconnected);
        }
        setVpnStatus(state,msg);
    }

    /**
     * 检查版本更新
     * @param content 更新提示
     * @param downUrl 更新地址
     * @param apkName 下载完成的apk 名称
     */
    private void startUpdate(String content, final String downUrl, final String apkName) {
        // "No" only dismisses the dialog; for a forced update the flag set in versionCheck still
        // blocks connecting.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.update_tips))
                .setMessage(content)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadUpdate(downUrl, apkName);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
               .create().show();
    }

    /**
     * Receives download progress from the update library; the progress callback does nothing.
     */
    private OnDownloadListenerAdapter listenerAdapter = new OnDownloadListenerAdapter() {
        @Override
        public void downloading(int max, int progress) {
        }
    };

    /**
     * 更新新版本
     * @param apkUrl 下载地址
     * @param apkName 下载完成的apk 名称
     */
    private void downloadUpdate(final String apkUrl, final String apkName) {
        // Builds the update library's DownloadManager with the url, file name, notification icon
        // and listener, logging off, and keeps it in the field before starting the download.
        manager = new DownloadManager.Builder(this).
                apkUrl(apkUrl).
                apkName(apkName).
                smallIcon(R.drawable.ic_notification).
                onDownloadListener(listenerAdapter).
                enableLog(false)
                .build();
        manager.download();
    }

}
