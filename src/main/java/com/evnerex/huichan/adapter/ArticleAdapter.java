/*
 * Binds each company entry to a list row showing its avatar, company name and latest period name,
 * plus a horizontal strip of goods tiles built from auctionGoodsList. Tapping the name or a tile
 * opens TabHomeSubSellActivity with a "bundle" extra carrying title and periodId, and tiles also
 * add typeid. Tapping the history label opens HistoryGoodsActivity with the whole item under
 * "data". Rows are recycled, so convert clears and rebuilds the strip on every bind.
 */
package com.evnerex.huichan.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.ArticleInfo;
import com.evnerex.huichan.ui.home.HistoryGoodsActivity;
import com.evnerex.huichan.ui.home.TabHomeSubSellActivity;
import com.evnerex.huichan.util.Common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleAdapter extends CommonAdapter<ArticleInfo> {
    
    /**
     * Used only to inflate goods tiles; starting activities and image loading go through the
     * inherited mContext.
     */
    private Context context;   
    private Map<Integer , Boolean> isCheckMap = new HashMap<Integer , Boolean>();
    
    public ArticleAdapter(Context context, List<ArticleInfo> datas,
            int layoutId) {
        super(context, datas, layoutId);
        this.context = context;
    }

    @Override
    public void convert(ViewHolder holder, final ArticleInfo item) {
        // avatar is a relative path joined directly to the inherited appHost prefix, with no
        // separator added.
        holder.setImageResource(R.id.icon, appHost+item.avatar);
        holder.setText(R.id.tv_item_name, item.companyName);
        // Listeners are set again on every bind, so a recycled row always launches for the item it
        // currently shows.
        holder.getView(R.id.tv_item_name).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                Bundle b = new Bundle();
                b.putString("title", item.companyName);
                b.putString("periodId", item.lastPeriodId);
                
                Intent intent = new Intent();
                intent.setClass(mContext, TabHomeSubSellActivity.class);
                intent.putExtra("bundle", b);
                mContext.startActivity(intent);
            }
        });
        holder.setText(R.id.tv_item_type, item.lastPeriodName);
        holder.setText(R.id.tv_item_history,"历史交易");
        holder.getView(R.id.tv_item_history).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // putSerializable requires ArticleInfo to be Serializable; the receiver gets the
                // whole entry, not just its ids.
                b.putSerializable("data", item);
                
                Intent intent = new Intent();
                intent.setClass(mContext, HistoryGoodsActivity.class);
                intent.putExtra("bundle", b);
                mContext.startActivity(intent);
            }
        });
        // auctionGoodsList must be non-null, since both this size() call and the loop below
        // dereference it.
        Log.i("convert", item.auctionGoodsList.size()+"");
        LinearLayout scrollImageView = holder.getView(R.id.scrollImageView);
        // Without this, a recycled row would keep the previous item's tiles and append the new
        // ones after them.
        scrollImageView.removeAllViews();
        for (final ArticleInfo.Goods good : item.auctionGoodsList) {
            // Each tile is inflated without a parent and attached to the strip by addView at the
            // end of the loop.
            View home_item = LayoutInflater.from(context).inflate(
                    R.layout.home_item, null);
            ImageView icon = (ImageView) home_item.findViewById(R.id.coupon_ad_iv);
            TextView name = (TextView) home_item.findViewById(R.id.coupon_ad_tv);
            Common.showImgePicasso(appHost, good.auctionUrl, mContext, icon);
            name.setText(good.auctionTypeName);
            
            home_item.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    Bundle b = new Bundle();
                    // The title combines period and goods type, for example period "Spring" with
                    // type "Jade" gives "Spring(Jade)".
                    b.putString("title", item.lastPeriodName+"("+good.auctionTypeName +")");
                    b.putString("periodId", item.lastPeriodId);
                    b.putString("typeid", good.auctionTypeId);
                    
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
