/*
 * Fills one search-result row from a GoodsInfo, with the price label, status text, colors,
 * background and badge all chosen by currentStatus. The shared fields (name, type, phase,
 * description) are written first. Status "1" shows a starting-price label and the sale date in
 * black. "0" shows the current price and an in-progress message in orange on a dark gray row. "2"
 * shows the deal price and an ended message in red. Any other status leaves those views as they
 * were, then the badge is dimmed and the icon loaded.
 */
package com.evnerex.huichan.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.DateUtils;

import java.util.List;

/**
 * HONEYCOMB is API 11, the level that View.setAlpha, used on the badge below, needs.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GoodsInfoSearchAdapter extends CommonAdapter<GoodsInfo>
{

	private Context	context;

	public GoodsInfoSearchAdapter(Context context, List<GoodsInfo> datas, int layoutId)
	{
		super(context, datas, layoutId);
		this.context = context;
	}

	@Override
	public void convert(ViewHolder holder, GoodsInfo item)
	{
		holder.setText(R.id.goods_item_title, item.nameShow);
		holder.setText(R.id.goods_item_type, item.auctionTypeName);
		holder.setText(R.id.goods_item_pingx, Common.productPhase(item.productPhase));
		holder.setText(R.id.goods_item_desc, "所属：");
		holder.setText(R.id.goods_item_desc, item.desp);
		if ("1".equals(item.currentStatus))
		{
			holder.setText(R.id.goods_item_price_name, "起拍价：");
			// saleDate goes through DateUtils and becomes the state text, so a pending auction
			// shows its date rather than a message.
			holder.setText(R.id.goods_item_state, DateUtils.parseDateByFormatDefault(item.saleDate));
			holder.setTextColor(R.id.goods_item_state, context.getResources().getColor(R.color.t_black));

			holder.setText(R.id.goods_item_price, item.price);
			// Resource 0 clears the row background, undoing the dark gray an in-progress item may
			// have left on a reused row.
			holder.getView(R.id.root_view_bg).setBackgroundResource(0);

			holder.setBackgroundRes(R.id.goods_show_state, R.drawable.sell_will);
		}
		else if ("0".equals(item.currentStatus))
		{
			holder.setText(R.id.goods_item_price_name, "当前价：");
			holder.setText(R.id.goods_item_state, "正在拍卖中");
			holder.setTextColor(R.id.goods_item_state, context.getResources().getColor(R.color.t_orange));
			holder.setText(R.id.goods_item_price, item.price);

			holder.getView(R.id.root_view_bg).setBackgroundColor(context.getResources().getColor(R.color.gray_dark));
			holder.setBackgroundRes(R.id.goods_show_state, R.drawable.sell_ing);
		}
		else if ("2".equals(item.currentStatus))
		{
			holder.setText(R.id.goods_item_price_name, "成交价：");
			holder.setText(R.id.goods_item_state, "已结束");
			holder.setTextColor(R.id.goods_item_state, context.getResources().getColor(R.color.t_red));
			holder.setText(R.id.goods_item_price, item.price);
			holder.getView(R.id.root_view_bg).setBackgroundResource(0);
			holder.setBackgroundRes(R.id.goods_show_state, R.drawable.sell_end);
		}
		// Applied for every status, so the badge is drawn at 30% opacity whichever drawable it
		// shows.
		holder.getView(R.id.goods_show_state).setAlpha(0.3f);
		holder.setImageResource(R.id.icon, appHost + item.headPic);

	}

}
