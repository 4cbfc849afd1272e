/*
 * Screen that fetches the VPN node list from the chosen API server and returns the picked node to
 * its caller. onCreate shows a spinner and starts a POST to /v1/getNodeList. The reply fills two
 * parallel lists, group names and line lists, which back an expandable list. A selection listener
 * remembers the selected row id; a D-pad center press decodes that id into group and child
 * indexes, looks the node up in the lists and finishes with RESULT_OK and the node's details as
 * extras. Two separate methods offer a dialog that opens BuyActivity.
 */
package com.priretra.vpn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priretra.vpn.adapter.NodeAdapter;
import com.priretra.vpn.bean.NodeBean;
import com.priretra.vpn.utils.Common;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeActivity extends AppCompatActivity {
    private String TAG = getClass().getName();
    private RequestQueue mVolleyQueue;
    private RotateLoading mRotateLoading;
    private ExpandableListView mExpandableListView;
    /**
     * Group names in reply order. Index i here matches index i of mItemList.
     */
    private ArrayList<String> mGroup;
    private ArrayList<List<NodeBean.DataBean.LineBean>> mItemList;
    /**
     * Updated on each selection. It stays 0 until something is selected, and the key handler
     * treats 0 as nothing chosen.
     */
    private long select_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node);
        mVolleyQueue = MyApp.getInstance().getVolleyQueue();
        mRotateLoading = findViewById(R.id.rotateloading);
        mExpandableListView = findViewById(R.id.expand_lv);
        mExpandableListView.setVisibility(View.INVISIBLE);
        mRotateLoading.start();
        // Called before the lists below exist. This works because Volley delivers the reply on the
        // main thread, which can only happen after onCreate returns.
        getNodeList();
        mGroup = new ArrayList<>();
        mItemList = new ArrayList<>();
        mExpandableListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                select_id = id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mExpandableListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // select_id is decoded as a packed position. getPackedPositionChild gives
                        // -1 when the position is not a child, so a group row returns nothing.
                        int groupPos = ExpandableListView.getPackedPositionGroup(select_id);
                        int childPos = ExpandableListView.getPackedPositionChild(select_id);
                        if (select_id != 0 && groupPos >= 0 && childPos >= 0) {
                            NodeBean.DataBean.LineBean node = mItemList.get(groupPos).get(childPos);
                            Intent intent = new Intent();
                            intent.putExtra("nodeid", node.getNodeid());
                            intent.putExtra("host", node.getHost());
                            intent.putExtra("port1", node.getPort1());
                            // The display name joins name and name2 with one space; for example,
                            // "A" and "B" give "A B".
                            intent.putExtra("name", node.getName() + ' ' + node.getName2());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
                // Returning false passes the key event on to the list's default handling, even
                // after finish.
                return false;
            }
        });
    }

    public void getNodeList() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/v1/getNodeList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // The spinner is hidden and the list shown before parsing, so a refused or
                        // unreadable reply still leaves the screen usable.
                        mExpandableListView.setVisibility(View.VISIBLE);
                        mRotateLoading.stop();
                        mRotateLoading.setVisibility(View.GONE);
                        // Volley already calls back on the main thread, so runOnUiThread runs this
                        // at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NodeBean jsResult = Common.parseReply(response, NodeBean.class);
                                // A reply that can't be read, or a refusal such as an ended
                                // session, which carries no data, lists nothing.
                                if (jsResult == null || !jsResult.getErrcode().equals("0")) {
                                    Toast.makeText(NodeActivity.this, jsResult == null ? Common.INVALID_REPLY : jsResult.getMsg(), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                List<NodeBean.DataBean> groups = jsResult.getData();
                                // Each group name is added beside its line list, so the key
                                // handler can index both lists with the same group position.
                                for (int i = 0; i < groups.size(); ++i) {
                                    mGroup.add(groups.get(i).getName());
                                    mItemList.add(groups.get(i).getLine());
                                }
                                NodeAdapter nodeAdapter = new NodeAdapter(NodeActivity.this, mGroup, mItemList);
                                mExpandableListView.setAdapter(nodeAdapter);
                                // Either branch toggles group 0 twice after the new adapter is
                                // set, which leaves it in the state it was in.
                                if (mExpandableListView.isGroupExpanded(0)) {
                                    mExpandableListView.collapseGroup(0);
                                    mExpandableListView.expandGroup(0);
                                } else {
                                    mExpandableListView.expandGroup(0);
                                    mExpandableListView.collapseGroup(0);
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mExpandableListView.setVisibility(View.VISIBLE);
                mRotateLoading.stop();
                mRotateLoading.setVisibility(View.GONE);
                // The error message is shown after passing through Common.MsgReplace, and the list
                // stays empty.
                Toast.makeText(NodeActivity.this, "Request fail,Error:" + Common.MsgReplace(error.getMessage()), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", MyApp.getInstance().getToken());
                params.put("platform", "android");
                params.put("format", "json");
                params.put("lang",MyApp.getInstance().getLangCode());
                return params;
            }
        };
        // Tagged with the class name so the queue can cancel these requests as a group.
        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }

    public void showPayment() {
        Intent intent = new Intent(this, BuyActivity.class);
        // Opens BuyActivity for a result with request code 1.
        startActivityForResult(intent, 1);
    }

    public void showPaymentDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(NodeActivity.this);
        normalDialog.setTitle("Prompt");
        normalDialog.setMessage("to payment?");
        normalDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showPayment();
            }
        });
        // Close does nothing beyond the dialog dismissing itself.
        normalDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        // 显示
        normalDialog.show();
    }
}
