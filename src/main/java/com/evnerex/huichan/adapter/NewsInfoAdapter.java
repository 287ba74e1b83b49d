/*
 * Fills one article row from a NewsInfo: title, description and post time as text, with the
 * picture loaded through a Common helper.
 */
package com.evnerex.huichan.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.NewsInfo;
import com.evnerex.huichan.util.Common;

import java.util.List;

public class NewsInfoAdapter extends CommonAdapter<NewsInfo>
{

	private Context	context;

	public NewsInfoAdapter(Context context, List<NewsInfo> datas, int layoutId)
	{
		super(context, datas, layoutId);
		this.context = context;
	}

	@Override
	public void convert(ViewHolder holder, NewsInfo item)
	{
		holder.setText(R.id.article_list_item_title, item.title);
		holder.setText(R.id.article_list_item_desc, item.desp);
		holder.setText(R.id.article_list_item_date, item.postTime);
		ImageView view = holder.getView(R.id.icon);
		// The helper receives appHost and the picture path as separate arguments, not a joined URL
		// as the other adapters build, plus the context and the target ImageView.
		Common.showImgePicasso(appHost, item.picture, context, view);
	}

}
