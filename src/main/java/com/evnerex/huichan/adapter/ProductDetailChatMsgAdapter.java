package com.evnerex.huichan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.model.ProductChatMsgEntity;
import com.evnerex.huichan.util.Common;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The questions under a lot: the member's own on the right, everyone else's on the left, each with
 * avatar, name, time and text. It keeps the very list it was given.
 */
public class ProductDetailChatMsgAdapter extends BaseAdapter {

	private static final int TYPE_LEFT = 0;
	private static final int TYPE_RIGHT = 1;

	private Context mContext;
	private List<ProductChatMsgEntity> mList;
	private String userId;

	/**
	 * @param flag not used: the caller passes false and nothing says what it is for
	 * @param userId the member's id; his own messages go on the right
	 */
	public ProductDetailChatMsgAdapter(Context context, List<ProductChatMsgEntity> list, boolean flag, String userId) {
		this.mContext = context;
		this.mList = list;
		this.userId = userId;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		ProductChatMsgEntity item = mList.get(position);
		boolean mine = !Common.isNullOrEmpty(userId) && item.user != null && userId.equals(item.user.userId);
		return mine ? TYPE_RIGHT : TYPE_LEFT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			int layout = getItemViewType(position) == TYPE_RIGHT ? R.layout.chatting_item_msg_text_right
					: R.layout.chatting_item_msg_text_left;
			convertView = LayoutInflater.from(mContext).inflate(layout, parent, false);
		}
		ProductChatMsgEntity item = mList.get(position);
		String name = item.user == null ? "" : item.user.userName;
		String avatar = item.user == null ? null : item.user.userAvatar;
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(name + "  " + item.postTime);
		((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(item.content);
		ImageView head = (ImageView) convertView.findViewById(R.id.iv_userhead);
		// Picasso refuses an empty path; null shows the placeholder
		Picasso.with(mContext).load(Common.isNullOrEmpty(avatar) ? null : avatar)
				.placeholder(R.drawable.a_image_loding).into(head);
		return convertView;
	}
}
