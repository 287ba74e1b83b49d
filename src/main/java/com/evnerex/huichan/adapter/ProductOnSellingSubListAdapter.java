/*
 * Shows one group of auction periods per row. A state label comes from Statue, and when the
 * group's List is non-empty the row shows a nested ListView backed by ProductOnSellingAdapter.
 * When List is null or empty, tv_item_data is shown instead. Tapping a nested row opens
 * TabHomeSubSellActivity with that period's name and id.
 */
package com.evnerex.huichan.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.ProductOnSellingInfo;
import com.evnerex.huichan.ui.home.TabHomeSubSellActivity;

import java.util.List;

public class ProductOnSellingSubListAdapter extends
		CommonAdapter<ProductOnSellingInfo> {
	private Context context;

	public ProductOnSellingSubListAdapter(Context context,
			List<ProductOnSellingInfo> datas, int layoutId) {
		super(context, datas, layoutId);
		this.context = context;
	}

	@Override
	public void convert(final ViewHolder holder, final ProductOnSellingInfo item) {
		// 0：正在拍卖，其他：即将开拍
		if ("0".equals(item.Statue)) {
			// Both branches set the colour, the bold flag and the time text, because a reused row
			// could otherwise keep the other state's styling. A null Statue falls into the "即将开拍"
			// (starting soon) branch.
			holder.setText(R.id.tv_item_state, "正在拍卖中...");
			holder.setTextColorRes(R.id.tv_item_state, R.color.t_red);
			((TextView) holder.getView(R.id.tv_item_state)).getPaint().setFakeBoldText(true);
			holder.setText(R.id.tv_item_time, "");
		} else {
			holder.setTextColorRes(R.id.tv_item_state, R.color.t_black);
			((TextView) holder.getView(R.id.tv_item_state)).getPaint().setFakeBoldText(false);
			holder.setText(R.id.tv_item_state, "即将开拍");
			holder.setText(R.id.tv_item_time, item.Msg);
		}
		if (item.List != null) {
			if (item.List.size() > 0) {
				holder.setVisible(R.id.sublistview, true);
				holder.setVisible(R.id.tv_item_data, false);
				final ListView listView = holder
						.getView(R.id.sublistview);
				// A new nested adapter is built on every bind, so the inner list always reflects
				// this group's List.
				listView.setAdapter(new ProductOnSellingAdapter(context,
						item.List, R.layout.home_item_new_sell));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (item.List.size() > 0) {
							// The header count is subtracted only for the bounds check, e.g.
							// position 3 with one header gives 2. The period itself is fetched by
							// the raw position through the parent, which accounts for headers.
							int index = position;
							int header = listView.getHeaderViewsCount();
							if (header > 0) {
								index = position - header;
							}
							if (index < item.List.size()) {
								 final ProductOnSellingInfo.BigGoods period=(ProductOnSellingInfo.BigGoods) parent.getItemAtPosition(position);
								Bundle b = new Bundle();
								b.putString("title", period.periodName);
								period.auctionGoodsList.size();
								b.putString("periodId", period.periodId);
								Intent intent = new Intent();
								intent.setClass(mContext, TabHomeSubSellActivity.class);
								intent.putExtra("bundle", b);
								mContext.startActivity(intent);
							}
						}
					}
				});
			} else {
				holder.setVisible(R.id.tv_item_data, true);
				holder.setVisible(R.id.sublistview, false);
			}
		} else {
			holder.setVisible(R.id.tv_item_data, true);
			holder.setVisible(R.id.sublistview, false);
		}
	}
}
