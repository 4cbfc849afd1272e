/*
 * Signs a user in with email and password and, on success, saves the session and moves to
 * MainActivity. onCreate fills in the last email, shows the version and routes button taps to
 * userLogin. userLogin dims the button, saves the typed email and posts the credentials with the
 * password digested. On errcode "0" it copies the user id, token, level, remaining seconds and
 * expiry time into MyApp, persists the user id and token through SPUtil, then opens MainActivity
 * and finishes. onDestroy cancels requests by tag, so a pending reply never calls back into a
 * destroyed screen.
 */
package com.priretra.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priretra.vpn.bean.LoginBean;
import com.priretra.vpn.utils.Common;
import com.priretra.vpn.utils.MD5Util;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {


    /**
     * Tag on the login request, so that onDestroy can cancel it.
     */
    private String TAG = getClass().getName();
    private EditText mEditEmail;
    private EditText mEditPassword;
    private Button mBtnLogin;
    private RequestQueue mVolleyQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mVolleyQueue = MyApp.getInstance().getVolleyQueue();
        mEditEmail = findViewById(R.id.edit_email);
        mEditPassword = findViewById(R.id.edit_passwd);
        mBtnLogin = findViewById(R.id.btnLogin);
        // Fills in the email that userLogin saved on an earlier attempt.
        mEditEmail.setText(MyApp.getInstance().getEmail());

        TextView ver = findViewById(R.id.tv_version);
        // Shows the version label, a colon and the hard-coded string, e.g. label:1.1.6. The same
        // string is sent in the login parameters.
        ver.setText(String.format("%s:%s", getString(R.string.version), "1.1.6"));
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userLogin();
            }
        });
        mBtnLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy means a late reply will not show toasts or start
        // MainActivity from a closed screen.
        mVolleyQueue.cancelAll(TAG);
        super.onDestroy();
    }

    /**
     * Static entry point for other screens; it passes param1 as the "param1" extra.
     */
    public static void actionStart(Context context, String param1) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("param1", param1);

        context.startActivity(intent);
    }


    /**
     * Sign-up and password recovery happen outside the app, in whatever app handles ACTION_VIEW
     * for the page address.
     */
    public void signUp(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://app-portal.example/main/signUp"));
        startActivity(intent);
    }

    public void forgotPassword(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://app-portal.example/main/forgotPassword"));
        startActivity(intent);
    }


    private void userLogin() {
        // Disabling the button first stops repeated taps from queuing duplicate logins while a
        // reply is pending.
        setLoginButtonEnable(false);
        final String strEmail = mEditEmail.getText().toString();
        final String strPassword = mEditPassword.getText().toString();
        // The email is saved before the request, so it is kept and filled in again even when the
        // login fails.
        MyApp.getInstance().getSPUtil().put("email", strEmail);
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, Common.API_SERVER + "/v1/clientLogin", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LoginBean loginBean = Common.parseReply(response, LoginBean.class);
                if (loginBean == null) {
                    Toast.makeText(LoginActivity.this, Common.INVALID_REPLY, Toast.LENGTH_SHORT).show();
                } else if (loginBean.getErrcode().equals("0")) {
                    MyApp.getInstance().setEmail(strEmail);
                    MyApp.getInstance().setUserid(loginBean.getData().getUserid());
                    MyApp.getInstance().setToken(loginBean.getData().getToken());
                    MyApp.getInstance().setUserLevel(loginBean.getData().getLevel());
                    MyApp.getInstance().setRemainSec(loginBean.getData().getRemainsec());
                    MyApp.getInstance().setExpiretime(loginBean.getData().getExpiretime());
                    MyApp.getInstance().getSPUtil().put("userid", loginBean.getData().getUserid());
                    MyApp.getInstance().getSPUtil().put("token", loginBean.getData().getToken());
                    // Finishing after starting MainActivity removes the login screen, so Back does
                    // not return to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.actionStart(LoginActivity.this, "");
                            finish();
                        }
                    });
                } else {
                    Toast.makeText(LoginActivity.this, loginBean.getMsg(), Toast.LENGTH_LONG).show();
                }
                // The button is enabled again after every parsed outcome, including success just
                // before the screen finishes.
                setLoginButtonEnable(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this, "Request fail,Error:" + Common.MsgReplace(error.getMessage()), Toast.LENGTH_SHORT).show();
                // The error path also enables the button again, so the user can retry after a
                // network failure.
                setLoginButtonEnable(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", strEmail);
                // Only MD5Util.digest of the password is sent. The nonce comes from
                // MyApp.getMyuuid.
                params.put("password", MD5Util.digest(strPassword));
                params.put("platform", "android");
                params.put("version", "1.1.6");
                params.put("nonce", MyApp.getInstance().getMyuuid());
                params.put("lang", MyApp.getInstance().getLangCode());
                return params;
            }
        };
        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }

    /**
     * The enabled state and the opacity always change together: full opacity when enabled, half
     * when disabled.
     */
    private void setLoginButtonEnable(Boolean bEnable) {
        if (bEnable) {
            mBtnLogin.setEnabled(true);
            mBtnLogin.setAlpha(1.0f);
        } else {
            mBtnLogin.setEnabled(false);
            mBtnLogin.setAlpha(0.5f);
        }
    }
}
