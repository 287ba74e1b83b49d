/*
 * A plain BaseAdapter list of company entries that caches each row's child views in a static
 * ViewHolder stored as the view's tag. It fills the avatar, name and period name, then rebuilds a
 * strip of 90x90 goods tiles per row. getView calls the onReachBottom hook when the last position
 * is requested, then delegates the binding to getExView. The image host prefix is read once, from
 * R.string.app_host, in the constructor.
 */
package com.evnerex.huichan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.MyViewHolder;
import com.evnerex.huichan.model.ArticleInfo;
import com.evnerex.huichan.util.Common;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ArticleNewAdapter extends BaseAdapter {

    private Context context;

    private int layoutId;

    private String app_host;

    /**
     * The constructor replaces this empty list with the caller's list by reference, so changes to
     * that list show up after notifyDataSetChanged.
     */
    protected List<ArticleInfo> mList = new ArrayList<ArticleInfo>();

    public ArticleNewAdapter(Context context, List<ArticleInfo> mList,
            int layoutId) {
        this.context = context;
        this.mList = mList;
        this.layoutId = layoutId;
        // Image URLs are formed by appending relative paths to this prefix.
        app_host = context.getResources().getString(R.string.app_host);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for positions past the end; for example with 3 items,
        // position 3 gives null, while negative positions still reach List.get.
        return position > mList.size() - 1 ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With 10 items, only the request for position 9 triggers the hook.
        if (position == getCount() - 1) {
            onReachBottom();
        }
        return getExView(position, convertView, parent);
    }

    private View getExView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The first use of a row inflates the layout and stores its four child views in the tag,
        // so recycled rows skip the lookups.
        if (convertView == null) {
            convertView = View.inflate(context, layoutId, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) MyViewHolder.get(convertView, R.id.icon);
            holder.tv_item_name = (TextView) MyViewHolder.get(convertView, R.id.tv_item_name);
            holder.tv_item_type = (TextView) MyViewHolder.get(convertView, R.id.tv_item_type);
            holder.scrollImageView = (LinearLayout) MyViewHolder.get(convertView, R.id.scrollImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ArticleInfo item = mList.get(position);
        // The regex matches a single backslash, so every backslash is removed from the path; for
        // example "img\/a.jpg" becomes "img/a.jpg".
        Common.showImgePicasso(app_host, item.avatar.replaceAll("\\\\", ""), context, holder.icon);
        holder.tv_item_name.setText(item.companyName);
        holder.tv_item_type.setText(item.lastPeriodName);
        fillScrollImage(item.auctionGoodsList , holder.scrollImageView , position);
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView tv_item_name;
        TextView tv_item_type;
        LinearLayout scrollImageView;
    }

    /**
     * 滚动的到底
     */
    private void onReachBottom() {

    }

    /**
     * Clears the strip, then inflates one home_item tile per goods entry, sets its type name and
     * loads its picture.
     */
    private void fillScrollImage( List<ArticleInfo.Goods> auctionGoodsList, LinearLayout scrollImageView , int position){
        scrollImageView.removeAllViews();
        for (ArticleInfo.Goods good : auctionGoodsList) {

            View home_item = LayoutInflater.from(context).inflate(
                    R.layout.home_item, null);
            ImageView icon = (ImageView) home_item.findViewById(R.id.coupon_ad_iv);
            TextView name = (TextView) home_item.findViewById(R.id.coupon_ad_tv);
            name.setText(good.auctionTypeName);

            // resize followed by centerCrop scales the image to fill 90x90 and crops the overflow.
            // The same drawable is shown while loading and on error.
            Picasso.with(context)
            .load(app_host+good.auctionUrl)
            .placeholder(R.drawable.a_image_loding)
            .resize(90, 90)
            .error(R.drawable.a_image_loding)
            .centerCrop()
            .into(icon);

            home_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            scrollImageView.addView(home_item);
        }

    }
}
