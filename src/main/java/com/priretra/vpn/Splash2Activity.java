/*
 * Full-screen launch screen that loads the saved session, waits for a server and then opens the
 * next screen. initSet copies userid, email and token from preferences into MyApp, and creates and
 * saves a uuid the first time. checkNetThread polls MyApp's serverConnected flag on a worker
 * thread, refreshes the user info, then posts showActivity to the main thread.
 */
package com.priretra.vpn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.priretra.vpn.utils.Common;

public class Splash2Activity extends BaseActivity {
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash2);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        initSet();
        checkNetThread();
    }

    public void initSet() {
        // Values are trimmed, so a stored value made only of whitespace counts as empty in
        // showActivity's checks.
        String myuserid = MyApp.getInstance().getSPUtil().get("userid", "").trim();
        String myemail = MyApp.getInstance().getSPUtil().get("email", "").trim();
        String mytoken = MyApp.getInstance().getSPUtil().get("token", "").trim();
        String myuuid = MyApp.getInstance().getSPUtil().get("uuid", "").trim();
        if (myuuid.length() > 0) {
            MyApp.getInstance().setMyuuid(myuuid);
        } else {
            // A uuid is generated only when none is stored, then saved for later launches.
            String uuid = Common.getUUID();
            MyApp.getInstance().setMyuuid(uuid);
            MyApp.getInstance().getSPUtil().put("uuid", uuid);
        }
        MyApp.getInstance().setUserid(myuserid);
        MyApp.getInstance().setEmail(myemail);
        MyApp.getInstance().setToken(mytoken);
    }

    public void showActivity() {
        // MainActivity opens only when both a token and a userid are present; otherwise
        // LoginActivity opens. finish then removes the splash screen.
        if (MyApp.getInstance().getToken().length() > 0 && MyApp.getInstance().getUserid().length() > 0) {
            MainActivity.actionStart(this, "");
        } else {
            LoginActivity.actionStart(this, "");
        }
        finish();
    }

    private void checkNetThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int waits = 0;
                // There are at most 50 sleeps of 100 ms: once waits reaches 51 the loop breaks,
                // after about 5 seconds. A server that passes earlier ends the wait sooner.
                while (!MyApp.getInstance().getServerConnected()) {
                    waits += 1;
                    if (waits > 50) {
                        break;
                    }
                    try {
                        Thread.sleep(100);/* 暂停当前线程 */
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on this worker thread after the wait, whether or not a server passed.
                MyApp.getInstance().updateUserInfo();
                handler.post(() -> showActivity());// 返回主线程,更新UI。
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back key press is returned as unhandled and never reaches super.onKeyDown; every
            // other key gets the default handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
