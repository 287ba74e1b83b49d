/*
 * Fills one history-list row from a HistoryGoodsInfo: picture, period name, date, company,
 * description and a state line. periodStatus 0 is shown as in progress in red; every other value,
 * negatives included, is shown as ended in gray.
 */
package com.evnerex.huichan.adapter;

import android.content.Context;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.HistoryGoodsInfo;

import java.util.List;

public class HistoryGoodsAdapter extends CommonAdapter<HistoryGoodsInfo>
{

	private Context	context;

	public HistoryGoodsAdapter(Context context, List<HistoryGoodsInfo> datas, int layoutId)
	{
		super(context, datas, layoutId);
		this.context = context;
	}

	@Override
	public void convert(ViewHolder holder, HistoryGoodsInfo item)
	{
		// The picture URL is the inherited appHost followed directly by picurl.
		holder.setImageResource(R.id.icon, appHost + item.picurl);
		holder.setText(R.id.history_list_item_title, item.periodName);
		holder.setText(R.id.history_list_item_time, item.periodDate);
		holder.setText(R.id.history_list_item_company, item.companyName);
		holder.setText(R.id.history_list_item_desc, item.periodDesc);
		if (item.periodStatus == 0)
		{
			holder.setText(R.id.history_list_item_state, "正在拍卖中");
			holder.setTextColor(R.id.history_list_item_state, context.getResources().getColor(R.color.t_red));
		}
		else
		{
			holder.setText(R.id.history_list_item_state, "已结束拍卖");
			// Both branches set text and color, so a reused row never keeps the previous item's
			// state color.
			holder.setTextColor(R.id.history_list_item_state, context.getResources().getColor(R.color.t_gray));
		}

	}

}
