/*
 * Launch screen that copies the saved user id, email and token into the MyApp singleton, along
 * with a device UUID, then waits on a worker thread for MyApp to report a server connection. After
 * the wait it refreshes user info and routes to the next screen. initSet must run before
 * checkNetThread, because showActivity chooses MainActivity or LoginActivity from the values
 * initSet put in MyApp. The worker posts that last step through the main-looper handler, because
 * starting activities and finish() run on the UI thread.
 */
package com.priretra.vpn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.priretra.vpn.utils.Common;

public class SplashActivity extends BaseActivity {

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag hides the status bar while the splash shows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        initSet();
        checkNetThread();
    }

    public void initSet() {

        // trim makes a stored value of only whitespace count as empty, so it fails the length
        // checks in showActivity.
        String myuserid = MyApp.getInstance().getSPUtil().get("userid", "").trim();
        String myemail = MyApp.getInstance().getSPUtil().get("email", "").trim();
        String mytoken = MyApp.getInstance().getSPUtil().get("token", "").trim();

        String myuuid = MyApp.getInstance().getSPUtil().get("uuid", "").trim();
        // A stored uuid is reused. When none is stored, a new one from Common.getUUID is saved, so
        // later launches keep the same id.
        if (myuuid.length() > 0) {
            MyApp.getInstance().setMyuuid(myuuid);
        } else {
            String uuid = Common.getUUID();
            MyApp.getInstance().setMyuuid(uuid);
            MyApp.getInstance().getSPUtil().put("uuid", uuid);
        }

        MyApp.getInstance().setUserid(myuserid);
        MyApp.getInstance().setEmail(myemail);
        MyApp.getInstance().setToken(mytoken);


    }


    public void showActivity() {
        // Both token and user id must be non-empty to skip login. For example, a stored token with
        // an empty userid still goes to LoginActivity.
        if (MyApp.getInstance().getToken().length() > 0 && MyApp.getInstance().getUserid().length() > 0)
            MainActivity.actionStart(SplashActivity.this, "");
        else
            LoginActivity.actionStart(SplashActivity.this, "");
        // Finishing takes the splash off the back stack, so pressing back on the next screen does
        // not return here.
        finish();
    }

    private void checkNetThread() {
        new Thread(new Runnable() {
            public void run() {
                // wait up to about 5 seconds for the server connection
                int waits = 0;
                // Polls every 100 ms and gives up once waits passes 50, so it waits at most about 50
                // × 100 ms = 5 s. It carries on whether or not the server connected.
                while (!MyApp.getInstance().getServerConnected() ) {
                    waits++;
                    if(waits > 50)
                        break;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Runs on the worker thread after the wait, whether or not the connection came up.
                MyApp.getInstance().updateUserInfo();

                handler.post(() -> {
                    showActivity();
                });
            }
        }).start();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as unhandled without calling super.onKeyDown, so the superclass's back
        // handling does not run on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
