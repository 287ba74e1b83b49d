/*
 * Fills a favorites row from a MyFavInfo, reusing the view ids of the product-list layout. After
 * title, type, phase and year it fills the price area: a positive price is shown alone as the
 * fixed price, otherwise a positive tuanPrice fills the second price slot, otherwise every price
 * text is blanked while the second slot stays visible.
 */
package com.evnerex.huichan.adapter;

import android.content.Context;
import android.view.View;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.MyFavInfo;
import com.evnerex.huichan.util.Common;

import java.util.List;

public class MyFavInfoAdapter extends CommonAdapter<MyFavInfo>
{

	private Context	context;

	public MyFavInfoAdapter(Context context, List<MyFavInfo> datas, int layoutId)
	{
		super(context, datas, layoutId);
		this.context = context;
	}

	@Override
	public void convert(ViewHolder holder, MyFavInfo item)
	{
		holder.setText(R.id.product_list_item_title, item.auctionName);
		holder.setText(R.id.product_list_item_type, item.auctionTypeName);
		holder.setText(R.id.product_list_item_pinx, Common.productPhase(item.productPhase));
		holder.setText(R.id.product_list_item_year, item.year);
		// A positive price wins. Both price and tuanPrice are read as decimals, such as "9.5".
		if (!Common.isNullOrEmpty(item.price) && Float.parseFloat(item.price) > 0)
		{
			holder.setText(R.id.product_list_item_price1_name, "一口价：");
			// No currency sign is prefixed here, unlike the product-list adapter.
			holder.setText(R.id.product_list_item_price1, item.price);
			holder.getView(R.id.product_list_item_price2_view).setVisibility(View.GONE);
		}
		else if (!Common.isNullOrEmpty(item.tuanPrice) && Float.parseFloat(item.tuanPrice) > 0)
		{
			// Reached when price is empty or not above zero; price "0" is shown blank, but "0.0"
			// or "-1" is shown as written.
			holder.setText(R.id.product_list_item_price1_name, "");
			holder.setText(R.id.product_list_item_price1, "0".equals(item.price) ? "" : item.price);
			holder.setText(R.id.product_list_item_price2, item.tuanPrice);
			holder.getView(R.id.product_list_item_price2_view).setVisibility(View.VISIBLE);
		}
		else
		{
			holder.setText(R.id.product_list_item_price1_name, "");
			holder.setText(R.id.product_list_item_price1, "");
			holder.setText(R.id.product_list_item_price2, "");
			// The second price container stays visible here even though all price texts are empty.
			holder.getView(R.id.product_list_item_price2_view).setVisibility(View.VISIBLE);
		}
		// The icon path is the inherited appHost followed by headPic.
		holder.setImageResource(R.id.icon, appHost + item.headPic);

	}

}
