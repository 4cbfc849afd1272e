/*
 * Loads the list of packages that can be bought, shows them, and starts an order for the one the
 * user picks. onCreate posts a package-list request through the app-wide Volley queue. The reply
 * string goes to initView, which parses it and binds the package list to the RecyclerView through
 * a BuyAdapter. topay is public and takes a package id. It posts an order request with the stored
 * token and, when it succeeds, opens the returned verify URL in an external app. Both requests
 * carry the same tag.
 */
package com.priretra.vpn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priretra.vpn.adapter.BuyAdapter;
import com.priretra.vpn.bean.BuyBean;
import com.priretra.vpn.bean.OrderBean;
import com.priretra.vpn.utils.Common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyActivity extends BaseActivity {


    /**
     * The class name, used as a tag on both requests this screen adds to the shared queue.
     */
    private String TAG = getClass().getName();
    private RecyclerView recyclerView;
    private RequestQueue mVolleyQueue;
    private BuyAdapter buyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        // The queue must be fetched before initData, which adds its request to it straight away.
        mVolleyQueue = MyApp.getInstance().getVolleyQueue();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void clickBack(View view) {
        finish();
    }


    private void initData() {
        // Volley delivers this listener on the main thread, so initView can create and attach
        // views directly.
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, Common.API_SERVER + "/v1/getPackageList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                initView(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error text is passed through Common.MsgReplace before it is shown.
                Toast.makeText(BuyActivity.this, "Request fail,Error:" + Common.MsgReplace(error.getMessage()), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body and sends these pairs
                // form-encoded; the version string is fixed in code.
                Map<String, String> params = new HashMap<>();
                params.put("format", "json");
                params.put("platform", "android");
                params.put("version", "1.1.6");
                params.put("lang", MyApp.getInstance().getLangCode());
                return params;
            }
        };
        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }


    public void initView(String response) {
        BuyBean buyBean = Common.parseReply(response, BuyBean.class);
        // Only errcode "1" is treated as a failure here; any other value goes on to show the list.
        // A reply that cannot be parsed shows Common.INVALID_REPLY instead.
        if (buyBean == null || buyBean.getErrcode().equals("1")) {
            Toast.makeText(this, buyBean == null ? Common.INVALID_REPLY : buyBean.getMsg(), Toast.LENGTH_SHORT).show();
            return;
        }

        List<BuyBean.DataBean> dataBeans = buyBean.getData();

        // The list is built only after a good reply, so after an error the screen stays empty and
        // nothing retries.
        recyclerView = findViewById(R.id.rv_package);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        buyAdapter = new BuyAdapter(this, dataBeans);
        recyclerView.setAdapter(buyAdapter);

    }

    /**
     * packageid is final because the anonymous getParams below reads it when the request is sent.
     */
    public void topay(final String packageid) {

        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, Common.API_SERVER + "/v1/getOrderNo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                OrderBean orderBean = Common.parseReply(response, OrderBean.class);
                if (orderBean == null) {
                    Toast.makeText(BuyActivity.this, Common.INVALID_REPLY, Toast.LENGTH_SHORT).show();
                } else if (orderBean.getErrcode().equals("0")) {
                    String url = orderBean.getData().getVerifyUrl();
                    // An empty verify URL opens nothing and shows no message.
                    if (!url.equals("")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                } else {
                    Toast.makeText(BuyActivity.this, orderBean.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(BuyActivity.this, "Connect server fail", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token is the one LoginActivity stored in MyApp after a successful login.
                params.put("token", MyApp.getInstance().getToken());
                params.put("packageid", packageid);
                params.put("paytype", "googlepay");
                params.put("platform", "android");
                params.put("lang", MyApp.getInstance().getLangCode());
                return params;
            }
        };
        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }


}
