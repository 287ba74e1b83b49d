/*
 * Fills one product-list row from a GoodsInfo, choosing one of three price layouts. convert writes
 * name, auction type, phase text and year into the row's ViewHolder, then picks the price branch.
 * Exhibition status "1" shows a fixed-price label with "not an auction item" and hides the second
 * price. A positive tuanPrice shows original and group-buy prices together, and anything else
 * shows the plain price as the fixed price.
 */
package com.evnerex.huichan.adapter;

import android.content.Context;
import android.view.View;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.util.Common;

import java.util.List;

public class GoodsInfoOnePriceAdapter extends CommonAdapter<GoodsInfo>
{

	private Context	context;

	public GoodsInfoOnePriceAdapter(Context context, List<GoodsInfo> datas, int layoutId)
	{
		super(context, datas, layoutId);
		this.context = context;
	}

	@Override
	public void convert(ViewHolder holder, GoodsInfo item)
	{
		holder.setText(R.id.product_list_item_title, item.nameShow);
		holder.setText(R.id.product_list_item_type, item.auctionTypeName);
		holder.setText(R.id.product_list_item_pinx, Common.productPhase(item.productPhase));
		holder.setText(R.id.product_list_item_year, item.year);
		// Status "1" is tested first, so an exhibition item shows no price even when it also has a
		// positive group-buy price.
		if (!Common.isNullOrEmpty(item.exhibitionGoodsStatus) && "1".equals(item.exhibitionGoodsStatus))
		{
			holder.setText(R.id.product_list_item_price1_name, "一口价：");
			holder.setText(R.id.product_list_item_price1, "非拍品");

			holder.getView(R.id.product_list_item_price2_view).setVisibility(View.GONE);
		}
		else if (!Common.isNullOrEmpty(item.tuanPrice) && Float.parseFloat(item.tuanPrice) > 0)
		{
			// Reached only when status is not "1" and tuanPrice parses above zero, e.g. "88.0"; a
			// tuanPrice of "0" or "0.00" falls through to the fixed-price branch.
			holder.setText(R.id.product_list_item_price1_name, "原价：");
			holder.setText(R.id.product_list_item_price1, "¥ " + item.price);
			holder.setText(R.id.product_list_item_price2_name, "团购价：");
			holder.setText(R.id.product_list_item_price2, "¥ " + item.tuanPrice);
			holder.getView(R.id.product_list_item_price2_view).setVisibility(View.VISIBLE);
		}
		else
		{
			holder.setText(R.id.product_list_item_price1_name, "一口价：");
			holder.setText(R.id.product_list_item_price1, "¥ " + item.price);
			// Every branch sets the second price container's visibility, so a reused holder never
			// keeps the state of an earlier item.
			holder.getView(R.id.product_list_item_price2_view).setVisibility(View.GONE);

		}
		// The image path is the inherited appHost followed by headPic, with no separator added
		// here.
		holder.setImageResource(R.id.icon, appHost + item.headPic);

	}

}
