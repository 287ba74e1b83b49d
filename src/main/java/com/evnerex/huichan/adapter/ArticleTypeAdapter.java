/*
 * Binds a category entry to a row showing its picture, type name and a subtype count, with the
 * history label hidden, plus a strip of subtype tiles. Tapping a tile opens TabHomeSubSellActivity
 * with the parent category name as title and the subtype's typeId as typeid.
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
import com.evnerex.huichan.model.ArticleTypeInfo;
import com.evnerex.huichan.ui.home.TabHomeSubSellActivity;
import com.evnerex.huichan.util.Common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleTypeAdapter extends CommonAdapter<ArticleTypeInfo> {
    
    private Context context;   
    private Map<Integer , Boolean> isCheckMap = new HashMap<Integer , Boolean>();
    
    public ArticleTypeAdapter(Context context, List<ArticleTypeInfo> datas,
            int layoutId) {
        super(context, datas, layoutId);
        this.context = context;
    }

    @Override
    public void convert(ViewHolder holder, final ArticleTypeInfo item) {
        holder.setImageResource(R.id.icon, appHost+item.picUrl);
        // The row layout carries a history label that categories never use, so it is set to GONE
        // on every bind.
        holder.getView(R.id.tv_item_history).setVisibility(View.GONE);
        holder.setText(R.id.tv_item_name, item.typeName);
        // The count comes from subTypes, so 4 subtypes give "4 种类型". subTypes must be non-null
        // here and in the loop below.
        holder.setText(R.id.tv_item_type, item.subTypes.size()+" 种类型");
        Log.i("convert", item.subTypes.size()+"");
        LinearLayout scrollImageView = holder.getView(R.id.scrollImageView);
        // Clearing first keeps a recycled row from showing the previous category's tiles.
        scrollImageView.removeAllViews();
        for (final ArticleTypeInfo.Goods good : item.subTypes) {
            View home_item = LayoutInflater.from(context).inflate(
                    R.layout.home_item, null);
            ImageView icon = (ImageView) home_item.findViewById(R.id.coupon_ad_iv);
            TextView name = (TextView) home_item.findViewById(R.id.coupon_ad_tv);
            Common.showImgePicasso(appHost, good.picUrl, context, icon);
            name.setText(good.typeName);
            
            home_item.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    Bundle b = new Bundle();
                    // The title is the parent category's name, while typeid identifies the tapped
                    // subtype.
                    b.putString("title", item.typeName);
                    b.putString("typeid", good.typeId);
                    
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
