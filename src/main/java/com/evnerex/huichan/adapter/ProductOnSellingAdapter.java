/*
 * Shows one auction period per row, with company avatar, period name, company name, description
 * and date. The row's container is refilled with one inflated home_item view per goods entry. Each
 * goods view shows its picture. While currentStatus is "0" it shows an orange 拍卖中... (auctioning)
 * label; otherwise it shows the goods name. Tapping a goods view opens TabHomeSubSellActivity with
 * type 2, the goods' position, the period title and id, and the goods object.
 */
package com.evnerex.huichan.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.ProductOnSellingInfo;
import com.evnerex.huichan.ui.home.TabHomeSubSellActivity;
import com.evnerex.huichan.util.Common;

import java.util.List;

/**
 * 
 * 拍卖Adapter
 * 
 */
public class ProductOnSellingAdapter extends CommonAdapter<ProductOnSellingInfo.BigGoods> {
        private Context context;
        private int which;

        public ProductOnSellingAdapter(Context context,
                        List<ProductOnSellingInfo.BigGoods> datas, int layoutId) {
                super(context, datas, layoutId);
                this.context = context;
        }

        @Override
        public void convert(final ViewHolder holder, final ProductOnSellingInfo.BigGoods item) {
                holder.setImageResource(R.id.icon, appHost
                                + item.companyAvatar);
                holder.setText(R.id.tv_item_name, item.periodName);
                holder.setText(R.id.tv_item_unit, item.companyName);
				holder.setText(R.id.tv_item_desc, item.periodDesc);
                holder.setText(R.id.tv_item_open_time, item.periodDate);
                LinearLayout scrollImageView = holder
                                .getView(R.id.selected_image);
                // Row views can be rebound to another period, so old goods views are cleared
                // first. Without this, goods from earlier binds would pile up in the container.
                scrollImageView.removeAllViews();
                // A null goods list leaves the container empty; no placeholder is added.
                if (item.auctionGoodsList!=null){
                for (int i = 0; i < item.auctionGoodsList.size(); i++) {
                        final ProductOnSellingInfo.Goods good = item.auctionGoodsList.get(i);
                        which = i;
                        // Each click listener captures its own final copy of the loop position.
                        // For the third goods this is 2, which is sent as "index".
                        final int index = i;
                        View home_item = LayoutInflater.from(context).inflate(
                                        R.layout.home_item, null);
                        ImageView icon = (ImageView) home_item
                                        .findViewById(R.id.coupon_ad_iv);
                        TextView name = (TextView) home_item
                                        .findViewById(R.id.coupon_ad_tv);
                        // Loads the goods picture through the Picasso helper, using appHost and
                        // the relative headPic.
                        Common.showImgePicasso(appHost, good.headPic,
                                        context, icon);
                        if ("0".equals(good.currentStatus)) {
                                name.setText("拍卖中...");
                                name.setTextColor(context.getResources().getColor(R.color.t_orange));
                        } else {
                                name.setText(good.auctionName);
                        }
                        
                        home_item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                                  Bundle b = new Bundle();
                          		b.putInt("type",2);
                          		b.putInt("index", index);
                                b.putString("title", item.periodName);
                                b.putString("periodId", item.periodId);
                                // putSerializable needs Goods to implement Serializable, because
                                // the whole goods object travels with the intent.
                                b.putSerializable("data", good);
                                Intent intent = new Intent();
                                intent.setClass(mContext, TabHomeSubSellActivity.class);
                                intent.putExtra("bundle", b);
                                mContext.startActivity(intent);
                                }
                        });
                        scrollImageView.addView(home_item);
                }
                }
        }
}
