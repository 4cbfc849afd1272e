/*
 * Expandable list adapter for choosing a server node. Group i in mGroup heads the node list
 * mItemList.get(i), so both lists must be the same length and in the same order. A child row shows
 * the node's two names, a signal dot read from MyApp.nodeMapGet and an optional base64 PNG icon.
 * Tapping a node inside NodeActivity does one of three things: it opens payment, it shows a toast
 * with the node's message when the user's level is too low, or it returns the node's id, host,
 * port1 and name as the activity result.
 */
package com.priretra.vpn.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priretra.vpn.MyApp;
import com.priretra.vpn.NodeActivity;
import com.priretra.vpn.R;
import com.priretra.vpn.bean.NodeBean;

import java.util.ArrayList;
import java.util.List;

public class NodeAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Group titles. Index i labels the node list at mItemList.get(i).
     */
    private ArrayList<String> mGroup;
    private ArrayList<List<NodeBean.DataBean.LineBean>> mItemList;

    private final LayoutInflater mInflater;

    public NodeAdapter(Context context, ArrayList<String> group, ArrayList<List<NodeBean.DataBean.LineBean>> itemList) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mGroup = group;
        this.mItemList = itemList;
    }

    @Override
    public int getGroupCount() {
        return mGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws IndexOutOfBoundsException if mItemList is shorter than mGroup.
        return mItemList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroup.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mItemList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids count only within their group, so the same id appears in every group. Because
        // hasStableIds is false, the list does not rely on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null){
            // A row is inflated only when no recycled view is offered. Otherwise the recycled row
            // is given the new title.
            view = mInflater.inflate(R.layout.partent_item,parent,false);
        }
        String group = mGroup.get(groupPosition);
        TextView name = view.findViewById(R.id.tv_group);
        name.setText(group);
        return view;
    }


    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        NodeBean.DataBean.LineBean lineBean = mItemList.get(groupPosition).get(childPosition);
        View view = convertView;
        if (view == null){
            view = mInflater.inflate(R.layout.child_item,parent,false);
        }
        TextView nameTV = view.findViewById(R.id.tv_name);
        ImageView signalView = view.findViewById(R.id.tv_signal);
        // Negative shows grey and positive shows green. Zero shows no dot, also on a recycled row.
        int signalValue = MyApp.nodeMapGet(false, lineBean.getNodeid());
        if (signalValue==0)
            signalView.setImageDrawable(null);
        if (signalValue<0)
            signalView.setImageResource(R.drawable.circle_grey);
        if (signalValue>0)
            signalView.setImageResource(R.drawable.circle_green);

        // The two names are joined with a space. For example, Tokyo and 01 show as "Tokyo 01", and
        // a null name2 shows as "null".
        nameTV.setText(lineBean.getName()+" "+lineBean.getName2());

        // A new listener is set on every bind, replacing the recycled row's listener, so a click
        // always uses this row's lineBean.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing when the context is not a NodeActivity.
                if (NodeActivity.class.isInstance(mContext)) {
                    NodeActivity nodeActivity = (NodeActivity) mContext;

                    // Remaining seconds below 1, that is zero or negative, go to payment before
                    // the level is checked.
                    if(MyApp.getInstance().getRemainSec() < 1){
                        nodeActivity.showPayment();
                    }else {

                        // For example, a level-1 user tapping a level-2 node sees a toast with the
                        // node's msg and stays on the list.
                        if (MyApp.getInstance().getUserLevel() < lineBean.getLevel()) {
                            Toast.makeText(mContext, lineBean.getMsg(), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent();
                            // Values are passed as stored, with port1 as a String, to the screen
                            // that started NodeActivity for a result. The name extra is the same
                            // joined text as the row.
                            intent.putExtra("nodeid", lineBean.getNodeid());
                            intent.putExtra("host", lineBean.getHost());
                            intent.putExtra("port1", lineBean.getPort1());
                            intent.putExtra("name", lineBean.getName()+" "+lineBean.getName2());
                            // The result must be set before finish() for the calling activity to
                            // receive it.
                            nodeActivity.setResult(Activity.RESULT_OK, intent);
                            nodeActivity.finish();
                        }
                    }
                }
            }
        });

        ImageView iconView = view.findViewById(R.id.tv_image);
        String ico= lineBean.getIcobase64();
        // Only PNG data URIs are decoded, using the text after the first comma. Any other value
        // shows no icon, also on a recycled row.
        if (ico.contains("data:image/png;base64,")) {
            // split(",")[1] takes the text after the first comma. Base64 has no commas, so this is
            // the whole payload. Base64.decode throws IllegalArgumentException on malformed text.
            byte[] decodedBytes = Base64.decode(ico.split(",")[1], Base64.DEFAULT);

            // decodeByteArray returns null for bytes that are not an image, which leaves the icon
            // empty.
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            iconView.setImageBitmap(bitmap);
        } else {
            iconView.setImageDrawable(null);
        }



        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports itself selectable, so taps reach the row.
        return true;
    }
}
