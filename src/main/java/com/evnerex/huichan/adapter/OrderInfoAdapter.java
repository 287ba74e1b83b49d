/*
 * Shows a list of orders, one row each, with order number, status, title, price, date and picture,
 * and picks which of six action buttons (button0 to button5) each row shows. The choice depends on
 * listType (0 all, 1 unpaid, 2 paid) and on the order's payStatus and commentStatus. Per-row click
 * listeners either open another screen with the order's ids in a Bundle, or copy the order's ids
 * into adapter fields and then call cancelData or rateData. Those two methods post to the server
 * and report back through a Handler created on the calling thread. The id fields are shared by all
 * rows, so each request uses the values from the most recent click. userid is read once, at
 * construction, from the saved Member object.
 */
package com.evnerex.huichan.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.base.CommonAdapter;
import com.evnerex.huichan.adapter.base.ViewHolder;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.OrderInfo;
import com.evnerex.huichan.ui.me.TabOrderNoPayActivity;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.ui.sell.GoodsOrderPayActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.DateUtils;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.ToastUtils;
import com.evnerex.huichan.view.PopupWindowComment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * 订单Adapter
 * 
 */
public class OrderInfoAdapter extends CommonAdapter<OrderInfo> {
	private Context context;
	private String userid;
	/**
	 * orderid, orderno, auctionid, content and level describe the single order being cancelled or
	 * rated. Click listeners write them and cancelData, rateData and deleteCell read them, so they
	 * must be set before those methods run.
	 */
	private String orderid;
	/**
	 * Chooses the button layout in convert: 0 decides per item from payStatus, 1 treats every row
	 * as unpaid, and 2 treats every row as paid. Any other value makes convert change no button
	 * visibility.
	 */
	private int listType;
	private List<OrderInfo> datas;
	private String orderno;
	private String auctionid;
	private String content;
	private String level;
	private PopupWindowComment menuWindow;
	private Activity activity;

	/**
	 * 
	 * @param listType
	 *            0 为全部， 1为未付款 ，2 为已付款
	 */
	public OrderInfoAdapter(Activity activity, Context context,
			List<OrderInfo> datas, int layoutId, int listType) {
		super(context, datas, layoutId);
		this.activity=activity;
		this.context = context;
		this.datas = datas;
		this.listType = listType;
		// The constructor calls getUserid on the loaded object at once, so if the load yields null
		// this line throws NullPointerException.
		Member member = (Member) Common.getObject("object.dat", mContext);
		userid = member.getUserid();
	}

	/**
	 * Replaces the list that cancelData and deleteCell search by orderid, then asks for a redraw.
	 */
	public void updateListView(List<OrderInfo> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	public void updateListView() {
		notifyDataSetChanged();
	}

	@Override
	public void convert(final ViewHolder holder, OrderInfo item) {

		holder.setText(R.id.order_item_orderno, item.orderCode);

		holder.setText(R.id.order_item_state, item.payStatus);
		holder.setText(R.id.order_item_title, item.auctionName);
		holder.setText(R.id.order_item_price, item.price);
		holder.setText(R.id.order_item_date,
				DateUtils.parseDateByFormatDefault(item.postTime));
		holder.setText(R.id.order_item_real_price_name, "实购价格：￥");
		holder.setText(R.id.order_item_real_price, item.price);
		// The picture URL is appHost with the item's relative picUrl appended.
		holder.setImageResource(R.id.icon, appHost + item.picUrl);
		TextView button0 = holder.getView(R.id.button0);
		TextView button1 = holder.getView(R.id.button1);
		TextView button2 = holder.getView(R.id.button2);
		TextView button3 = holder.getView(R.id.button3);
		TextView button4 = holder.getView(R.id.button4);
		TextView button5 = holder.getView(R.id.button5);

		// 0 为全部， 1为未付款 ，2 为已付款
		if (listType == 0) {
			// payStatus is matched against three server strings. 待支付 (awaiting payment) shows pay
			// and cancel (button3, button4). 已支付 (paid) shows button2 plus either button0 or
			// button1. 已取消 (cancelled) shows only button5. Any other string hides all six buttons
			// and blanks the state text.
			if ("待支付".equals(item.payStatus)) {
				button0.setVisibility(View.GONE);
				button1.setVisibility(View.GONE);
				button2.setVisibility(View.GONE);
				button3.setVisibility(View.VISIBLE);
				button4.setVisibility(View.VISIBLE);
				button5.setVisibility(View.GONE);
				holder.setText(R.id.order_item_state, "等待付款");
				holder.setTextColor(R.id.order_item_state, mContext
						.getResources().getColor(R.color.t_red));
			} else if ("已支付".equals(item.payStatus)) {
				// A commentStatus of "1" shows button0 in place of button1, and button1 is the
				// only button wired to the comment popup.
				if ("1".equals(item.commentStatus)) {
					button0.setVisibility(View.VISIBLE);
					button1.setVisibility(View.GONE);
				} else {
					button1.setVisibility(View.VISIBLE);
					button0.setVisibility(View.GONE);
				}
				button2.setVisibility(View.VISIBLE);
				button3.setVisibility(View.GONE);
				button4.setVisibility(View.GONE);
				button5.setVisibility(View.GONE);
				holder.setText(R.id.order_item_state, "已支付");
				holder.setTextColor(R.id.order_item_state, mContext
						.getResources().getColor(R.color.t_blue1));
			} else if ("已取消".equals(item.payStatus)) {
				button0.setVisibility(View.GONE);
				button1.setVisibility(View.GONE);
				button2.setVisibility(View.GONE);
				button3.setVisibility(View.GONE);
				button4.setVisibility(View.GONE);
				button5.setVisibility(View.VISIBLE);
				holder.setText(R.id.order_item_state, "订单已取消");
				holder.setTextColor(R.id.order_item_state, mContext
						.getResources().getColor(R.color.t_gray));
			} else {
				button0.setVisibility(View.GONE);
				button1.setVisibility(View.GONE);
				button2.setVisibility(View.GONE);
				button3.setVisibility(View.GONE);
				button4.setVisibility(View.GONE);
				button5.setVisibility(View.GONE);
				holder.setText(R.id.order_item_state, "");
				holder.setTextColor(R.id.order_item_state, mContext
						.getResources().getColor(R.color.t_gray));
			}

		}

		// In the unpaid list, every row gets the awaiting-payment layout and red label whatever
		// its payStatus says.
		if (1 == listType) {
			button1.setVisibility(View.GONE);
			button2.setVisibility(View.GONE);
			button3.setVisibility(View.VISIBLE);
			button4.setVisibility(View.VISIBLE);
			button5.setVisibility(View.GONE);
			holder.setText(R.id.order_item_state, "等待付款");
			holder.setTextColor(R.id.order_item_state,
					mContext.getResources().getColor(R.color.t_red));
		}

		// In the paid list, every row gets the paid layout, and commentStatus alone picks button0
		// or button1.
		if (2 == listType) {
			if ("1".equals(item.commentStatus)) {
				button0.setVisibility(View.VISIBLE);
				button1.setVisibility(View.GONE);
			} else {
				button1.setVisibility(View.VISIBLE);
				button0.setVisibility(View.GONE);
			}
			button2.setVisibility(View.VISIBLE);
			button3.setVisibility(View.GONE);
			button4.setVisibility(View.GONE);
			button5.setVisibility(View.GONE);
			holder.setText(R.id.order_item_state, "已支付");
			holder.setTextColor(R.id.order_item_state,
					mContext.getResources().getColor(R.color.t_blue1));

		}
		// New listeners are attached on every bind, so a reused row acts on the item it now shows.
		// button0 and button5 get no listener in this method.
		button1.setOnClickListener(new OrderCommentClickListener(item));
		button2.setOnClickListener(new OrderAgainClickListener(item));
		button3.setOnClickListener(new OrderPayClickListener(item));
		button4.setOnClickListener(new OrderCancelClickListener(item));
	}

	/**
	 * Copies the row's ids into the adapter fields and shows the comment popup anchored at the
	 * bottom centre. When the popup reports back, it stores the text and the rating and then calls
	 * rateData.
	 */
	private class OrderCommentClickListener implements View.OnClickListener {
		private OrderInfo curItem;

		public OrderCommentClickListener(OrderInfo curItem) {
			this.curItem = curItem;
		}

		@Override
		public void onClick(View view) {
			auctionid = curItem.auctionId;
			orderid = curItem.orderId;
			orderno = curItem.orderCode;
			menuWindow = new PopupWindowComment(mContext);
			menuWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			menuWindow.setDialogCallback(new PopupWindowComment.Dialogcallback() {

				@Override
				public void dialogdo(String msg, RatingBar ratingBar) {
					content = msg;
					// The rating is truncated to a whole number before being sent as text, e.g.
					// 3.5 stars becomes "3".
					level = (int) ratingBar.getRating() + "";
					rateData();
					hideKeyBoard(activity);
				}

			});
		}
	}

	/**
	 * Opens the goods detail screen for this order's auction item, passing auctionId as "id"
	 * inside a Bundle stored under the "bundle" extra.
	 */
	private class OrderAgainClickListener implements View.OnClickListener {
		private OrderInfo curItem;

		public OrderAgainClickListener(OrderInfo curItem) {
			this.curItem = curItem;
		}

		@Override
		public void onClick(View view) {
			Bundle b = new Bundle();
			b.putString("id", curItem.auctionId);
			Intent intent = new Intent();
			intent.setClass(mContext, GoodsDetailsActivity.class);

			intent.putExtra("bundle", b);
			mContext.startActivity(intent);

		}
	}

	private class OrderPayClickListener implements View.OnClickListener {
		private OrderInfo curItem;

		public OrderPayClickListener(OrderInfo curItem) {
			this.curItem = curItem;
		}

		@Override
		public void onClick(View view) {
			Bundle b = new Bundle();
			b.putString("id", curItem.auctionId);
			b.putString("orderType", "order");
			// putSerializable needs OrderInfo to implement Serializable. The pay screen receives
			// the whole order alongside its auctionId and the fixed orderType "order".
			b.putSerializable("orderInfo", curItem);
			Intent intent = new Intent();
			intent.setClass(mContext, GoodsOrderPayActivity.class);
			intent.putExtra("bundle", b);
			mContext.startActivity(intent);
		}
	}

	private class OrderCancelClickListener implements View.OnClickListener {
		private OrderInfo curItem;

		public OrderCancelClickListener(OrderInfo curItem) {
			this.curItem = curItem;
		}

		@Override
		public void onClick(View view) {
			// When isAuction is "是" (yes), only an information dialog is shown; no ids are stored
			// and no request is sent.
			if("是".equals(curItem.isAuction)){
				new AlertDialog(mContext).builder().setTitle("提示")
				.setMsg("拍品订单不允许取消，请与管理员联系").setCancelable(false)
				.setPositiveButton("确认", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show(); 
			}else{
				// The ids are stored before the dialog opens, and cancelData reads orderid only
				// after the user confirms. A click on another row in between therefore changes
				// which order is cancelled.
				orderid = curItem.orderId;
				orderno = curItem.orderCode;
				new AlertDialog(mContext).builder().setTitle("提示")
						.setMsg("取消订单？").setCancelable(false)
						.setPositiveButton("确认", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								cancelData();
							}
						}).setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			}
		}
	}

	/**
	 * Posts userid and orderid to doCancelOrder.json with an ApiKey equal to the MD5 of a fixed
	 * prefix followed by userid and orderid. A head.status of 0 in the reply counts as success.
	 */
	private void cancelData() {
		// new Handler() binds to the looper of the thread calling cancelData, which is the click
		// thread, so handleMessage can touch the views and show toasts.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// Every order whose orderId matches is marked cancelled in lists 0 and 1. List
					// 1 also asks TabOrderNoPayActivity to reload page 1. In list 2 the data is
					// left unchanged and only the toast appears.
					for (OrderInfo obj : datas) {
						if (orderid.equals(obj.orderId)) {
							if (listType == 0) {
								obj.payStatus = "已取消";
							} else if (1 == listType) {
								obj.payStatus = "已取消";
								if (activity instanceof TabOrderNoPayActivity) {
									TabOrderNoPayActivity noPayActivity = (TabOrderNoPayActivity) activity;
									noPayActivity.loadData(1,true);
								}
							}
						}
					}
					updateListView();
					Log.i("cancelData", orderid + " " + orderno + " " + listType);
					ToastUtils.showShortToast(mContext, "取消订单成功");
				} else {
					ToastUtils.showShortToast(mContext, "取消订单失败");
				}
			}
		};
		String url;
		RequestParams reqParams;
		url = appUrl + "doCancelOrder.json";
		reqParams = new RequestParams();
		reqParams.put("Param1", userid);
		reqParams.put("Param2", orderid);
		reqParams.put("ApiKey",
				MD5.md5("API_SALT_PLACEHOLDER" + userid + orderid));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message is created per request and filled by whichever callback runs.
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				try {
					// A null or empty body sends no message, so the user sees no toast at all.
					if (responseBody != null && responseBody.length > 0) {
						JSONObject result = new JSONObject(new String(responseBody));
						// getJSONObject throws when "head" is missing, which lands in the catch as
						// a failure. optInt returns 0 when "status" is absent, and this check
						// treats 0 as success.
						int status = result.getJSONObject("head").optInt(
								"status");
						if (status == 0) {
							msg.what = 1;
						} else {
							msg.what = -1;
						}
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e.getMessage();
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.i("responseBody", statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}

 

	/**
	 * After the row finishes collapsing, marks each order matching the current orderid as
	 * cancelled and redraws. It relies on orderid already being set.
	 */
	private void deleteCell(final View v, final int index) {
		Animation.AnimationListener al = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				for (OrderInfo obj : datas) {
					if (orderid.equals(obj.orderId)) {
						obj.payStatus = "已取消";
					}
				}
				updateListView();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		};

		collapse(v, al);
	}

	/**
	 * Shrinks v from its measured height to nothing over 500 ms by rewriting its layout height
	 * each frame. For example, with a height of 200 at interpolatedTime 0.25 the new height is 200
	 * - 50 = 150. On the final frame (time 1) it hides v with GONE instead of setting the height
	 * to 0.
	 */
	private void collapse(final View v, Animation.AnimationListener al) {
		final int initialHeight = v.getMeasuredHeight();

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				// Returning true tells the animation framework that the view's bounds change,
				// since the height is resized during the animation.
				return true;
			}
		};

		if (al != null) {
			anim.setAnimationListener(al);
		}
		anim.setDuration(500);
		v.startAnimation(anim);
	}

	/**
	 * Posts userid, auctionid, content, level and orderid as Param1 to Param5 to doComment.json.
	 * The ApiKey is the MD5 of a fixed prefix followed by those five values in the same order.
	 * Only a toast reports the outcome; the list rows and commentStatus are not changed here.
	 */
	private void rateData() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ToastUtils.showShortToast(mContext, "评价成功");
				} else {
					ToastUtils.showShortToast(mContext, "评价失败");
				}
			}
		};
		String url;
		RequestParams reqParams;
		url = appUrl + "doComment.json";
		reqParams = new RequestParams();
		reqParams.put("Param1", userid);
		reqParams.put("Param2", auctionid);
		reqParams.put("Param3", content);
		reqParams.put("Param4", level);
		reqParams.put("Param5", orderid);
		reqParams.put("ApiKey", MD5.md5("API_SALT_PLACEHOLDER" + userid + auctionid
				+ content + level + orderid));
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The success path follows the same rules as in cancelData: an empty body sends
				// nothing, and a missing head.status counts as success.
				Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
				try {
					if (responseBody != null && responseBody.length > 0) {
						JSONObject result = new JSONObject(new String(responseBody));
						int status = result.getJSONObject("head").optInt(
								"status");
						if (status == 0) {
							msg.what = 1;
						} else {
							msg.what = -1;
						}
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e.getMessage();
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.i("responseBody", statusCode + " " + error);
				msg.what = -1;
				msg.obj = error.getMessage();
				handler.sendMessage(msg);
			}
		});
	}
}
