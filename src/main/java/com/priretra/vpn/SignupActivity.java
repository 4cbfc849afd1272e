/*
 * Sign-up screen: it loads an image code from the API server, checks the entered passwords locally
 * and posts the form to /v1/signUp. The image-code request and the sign-up both send the device id
 * from Common.getUniquePseudoID. The mIsRequesting flag allows one sign-up in flight at a time;
 * every exit path of userSignup and of its callbacks clears the flag and resets the button label
 * through setSignupText. All requests carry the class-name tag, so onDestroy can cancel any that
 * are still pending.
 */
package com.priretra.vpn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priretra.vpn.bean.LoginBean;
import com.priretra.vpn.utils.Common;

import java.util.HashMap;
import java.util.Map;

public class SignupActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = getClass().getName();
    private ImageView mBtnTitleBack;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private EditText mEditPassword2;
    private EditText mEditImgcode;
    private LinearLayout mBtnSignup;
    private TextView mTextSignup;
    /**
     * Fixed for the screen's life, so the image-code requests and the sign-up send the same value.
     */
    private String mStrDeviceid;
    private RequestQueue mVolleyQueue;
    private ImageView mImageCode;
    /**
     * True from the start of userSignup until a failed check, a reply or an error clears it.
     */
    private boolean mIsRequesting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        mStrDeviceid = Common.getUniquePseudoID();
        mBtnTitleBack = findViewById(R.id.btn_signup_back);
        mEditEmail = findViewById(R.id.edit_signup_email);
        mEditPassword = findViewById(R.id.edit_signup_passwd);
        mEditPassword2 = findViewById(R.id.edit_signup_passwd2);
        mEditImgcode = findViewById(R.id.edit_imgcode);
        mTextSignup = findViewById(R.id.text_signup_signup);
        mBtnSignup = findViewById(R.id.btn_signup_signup);
        mImageCode = findViewById(R.id.img_imgcode);

        mVolleyQueue = MyApp.getInstance().getVolleyQueue();
        mBtnSignup.setOnClickListener(this);
        mBtnTitleBack.setOnClickListener(this);
        mImageCode.setOnClickListener(this);
        // The label is bold while the button has focus and normal otherwise.
        mBtnSignup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mTextSignup.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else {
                    mTextSignup.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }
        });
        mImageCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The animation that sets translationZ runs only on API 21 (LOLLIPOP) and
                    // above; older versions skip the scaling too. The image grows to 115% on focus
                    // and returns to 100% when focus leaves.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ViewCompat.animate(v).scaleX(1.15f).scaleY(1.15f).translationZ(1).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).translationZ(1).start();
                    }
                }
            }
        });
        // Loads the first image code when the screen opens. Tapping the image loads a new one.
        getImgcode();
    }

    @Override
    public void onDestroy() {
        // Cancelling by tag before super.onDestroy stops Volley from delivering callbacks to this
        // closed screen.
        mVolleyQueue.cancelAll(TAG);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_signup_signup:
                userSignup();
                break;
            case R.id.img_imgcode:
                getImgcode();
                break;
            case R.id.btn_signup_back:
                finish();
                break;
        }
    }

    public void getImgcode() {
        // The current time in milliseconds, so each request sends a different rand value.
        final String randstr = String.valueOf(System.currentTimeMillis());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/v1/imgcode",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only a PNG data URI is shown; any other body leaves the old image in
                        // place. For "data:image/png;base64,<payload>", splitting on commas makes
                        // parts[1] the payload, which is decoded into a bitmap.
                        if (response.contains("data:image/png;base64,")) {
                            String[] parts = response.split(",");
                            byte[] imgbyte = Base64.decode(parts[1], Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
                            mImageCode.setImageBitmap(bitmap);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The current image stays, and the user can tap it to try again.
                Toast.makeText(SignupActivity.this, "Fail,Please make sure that your device has network connectivity", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("deviceid", mStrDeviceid);
                params.put("rand", randstr);
                return params;
            }
        };
        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }

    private void userSignup() {
        // A tap while a sign-up is pending is ignored.
        if (mIsRequesting) {
            return;
        }
        mIsRequesting = true;
        // The label changes to "Sign Up ..." before the checks, so each early return below must
        // reset it along with the flag.
        setSignupText(true);
        final String strEmail = mEditEmail.getText().toString();
        final String strPassword = mEditPassword.getText().toString();
        final String strPassword2 = mEditPassword2.getText().toString();
        final String strImgCode = mEditImgcode.getText().toString();
        // Checked before length, so a mismatch is reported even when both entries are short.
        if (!strPassword.equals(strPassword2)) {
            Toast.makeText(SignupActivity.this, "Confirm password error", Toast.LENGTH_SHORT).show();
            mIsRequesting = false;
            setSignupText(false);
            return;
        }
        // Six characters is the minimum: "abcde" fails here and "abcdef" passes. Email and image
        // code are not checked locally; the server judges them.
        if (strPassword.length() < 6) {
            Toast.makeText(SignupActivity.this, "Password must not be less than 6 characters", Toast.LENGTH_SHORT).show();
            mIsRequesting = false;
            setSignupText(false);
            return;
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/v1/signUp",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LoginBean jsResult = Common.parseReply(response, LoginBean.class);
                        // On errcode "0" the email is stored as the userid and the screen closes.
                        // Any other code shows the server's msg and stays open, and a reply that
                        // can't be read shows as a failed request.
                        if (jsResult == null) {
                            Toast.makeText(SignupActivity.this, Common.INVALID_REPLY, Toast.LENGTH_SHORT).show();
                        } else if (jsResult.getErrcode().equals("0")) {
                            // The entered email, not an id from the reply, is stored as the
                            // userid.
                            MyApp.getInstance().setUserid(strEmail);
                            Toast.makeText(SignupActivity.this, jsResult.getMsg(), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(SignupActivity.this, jsResult.getMsg(), Toast.LENGTH_LONG).show();
                        }
                        // Runs after every reply, whether it parsed or not, so the button works
                        // again afterwards.
                        mIsRequesting = false;
                        setSignupText(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 无网络等情况下没有 HTTP 响应
                String errorcode = error.networkResponse != null
                        ? String.valueOf(error.networkResponse.statusCode) : "unknown";
                Toast.makeText(SignupActivity.this, "Request fail,Error code:" + errorcode, Toast.LENGTH_SHORT).show();
                // Clearing the flag here too lets the user retry after a failed request.
                mIsRequesting = false;
                setSignupText(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", strEmail);
                params.put("password", strPassword);
                params.put("authnum", strImgCode);
                params.put("deviceid", mStrDeviceid);
                params.put("platform", "android");
                // Every sign-up sends the same fixed version string.
                params.put("version", "1.1.6");
                params.put("lang",MyApp.getInstance().getLangCode());
                return params;
            }
        };
        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }

    /**
     * Called from the click handler and from Volley callbacks, which already run on the main
     * thread, so runOnUiThread runs it at once.
     */
    private void setSignupText(final boolean checking) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String strSignup;
                if (checking) {
                    strSignup = "Sign Up ...";
                } else {
                    strSignup = "Sign Up";
                }
                mTextSignup.setText(strSignup);
            }
        });
    }

}
