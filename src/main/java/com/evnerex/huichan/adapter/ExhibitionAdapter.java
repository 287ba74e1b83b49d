/*
 * Binds exhibition entries by showing the name, the begin date formatted through DateUtils and the
 * address in the organizer field, and by loading the header image with Picasso.
 */
package com.evnerex.huichan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ImageView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.model.ExhibitionInfo;
import com.evnerex.huichan.util.DateUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ExhibitionAdapter extends CommonAdapter<ExhibitionInfo> {

  private Context context;

  public ExhibitionAdapter(Context context, List<ExhibitionInfo> datas,
      int layoutId) {
    super(context, datas, layoutId);
    this.context = context;
  }

  @Override
  public void convert(ViewHolder holder, ExhibitionInfo item) {
    holder.setText(R.id.tv_item_name, item.exhName);
    holder.setText(R.id.tv_item_time,
                   DateUtils.parseDateByFormatDefault(item.beginDate));
    holder.setText(R.id.tv_item_organizer, item.address);
    String imgUrl = item.headPic;
    ImageView view = holder.getView(R.id.iv_item_img);
    // An empty or null headPic loads nothing and leaves the ImageView as it was.
    if (!TextUtils.isEmpty(imgUrl)) {
      // Values that are not full web URLs are treated as relative paths, so "img/a.jpg" becomes
      // appHost plus "img/a.jpg"; full URLs are used unchanged.
      if (!(Patterns.WEB_URL.matcher(imgUrl).matches())) {
        imgUrl = appHost+imgUrl;
      }
      // fit() sizes the image to the view, and tag(mContext) groups these requests under the
      // context so they can be paused or cancelled together.
      Picasso.with(mContext).load(imgUrl).fit().
      placeholder(R.drawable.a_image_loding).error(R.drawable
                          .a_image_loding).tag(mContext)
       .into(view);
    }

  }
}
