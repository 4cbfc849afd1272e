/*
 * RecyclerView adapter that shows purchase packages from a list of BuyBean.DataBean, one
 * package_item row per package, with its name, a $-prefixed price and a description. Tapping a row
 * passes that package's id to BuyActivity.topay, so the adapter must be built with a BuyActivity
 * as its context.
 */
package com.priretra.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.priretra.vpn.BuyActivity;
import com.priretra.vpn.R;
import com.priretra.vpn.bean.BuyBean;

import java.util.List;

public class BuyAdapter extends RecyclerView.Adapter<BuyAdapter.ViewHolder> {
    /**
     * The caller's list is kept as is, and the row count and clicks read it live, so changes to it
     * must be followed by a notify call on this adapter.
     */
    private final List<BuyBean.DataBean> mPackageList;
    private final Context mContext;
    public BuyAdapter(Context context,List<BuyBean.DataBean> packageList) {
        mContext=context;
        mPackageList = packageList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder (LayoutInflater.from(parent.getContext()).inflate(R.layout.package_item,parent,false));
        // The listener is set once per holder, not on every bind. It finds the package at click
        // time through getLayoutPosition, so a recycled holder sends the package it currently
        // shows.
        viewHolder.layout_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BuyActivity)mContext).topay(mPackageList.get(viewHolder.getLayoutPosition()).getPackageid());
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BuyBean.DataBean packageBean = mPackageList.get(position);

        // String.valueOf shows a null name as the text "null". Likewise a money value of 4.99
        // shows as $4.99 and a null one as $null.
        holder.packageName.setText(String.valueOf(packageBean.getPackageName()));
        holder.price.setText("$"+packageBean.getMoney());
        holder.packageDescription.setText(packageBean.getDescription());


    }

    @Override
    public int getItemCount() {
        return mPackageList.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder{
        ConstraintLayout layout_buy;

        TextView packageName;
        TextView packageDescription;
        TextView price;

        public ViewHolder(View view) {
            super(view);
            // Each id must exist in package_item. A missing id leaves its field null, and binding
            // would then throw.
            layout_buy = view.findViewById(R.id.layout_buy);
            packageName = view.findViewById(R.id.package_name);
            price = view.findViewById(R.id.package_price);
            packageDescription= view.findViewById(R.id.package_description);

        }
    }
}
