/*
 * Runs one checkout screen that starts either from goods, where the buyer picks a quantity, or
 * from an existing order, which is shown as it is. Every click handler reads orderId. While it is
 * null, the quantity buttons work and Pay first posts doCreateOrder, whose answer sets orderId and
 * goes on to pay(). Once it is set, the quantity is frozen and Pay calls pay() directly. The
 * contact fields come from the saved Member and are reread on each resume.
 */
package com.evnerex.huichan.ui.sell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.model.GoodsInfo;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.OrderInfo;
import com.evnerex.huichan.ui.me.TabMeAddressAddActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

import pay.PayService;

/**
 * Buys goods or pays an unpaid order. Bundle: goodsInfo + orderType "goods" (quantity can be
 * changed; pay first creates the order), or id + orderInfo + orderType "order" (the order as it is).
 * Pay asks the payment service; only a paid answer marks the order paid and opens
 * OrderPaySucessActivity, otherwise the order stays 待支付.
 */
public class GoodsOrderPayActivity extends BaseActivity {

	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.search_input)
	View search_input;

	@ViewInject(R.id.icon)
	ImageView icon;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.tv_last_price)
	TextView tv_last_price;
	@ViewInject(R.id.edit_product_num_reduce)
	View edit_product_num_reduce;
	@ViewInject(R.id.edit_product_et_num)
	TextView edit_product_et_num;
	@ViewInject(R.id.edit_product_num_add)
	View edit_product_num_add;
	@ViewInject(R.id.tv_order_total_price)
	TextView tv_order_total_price;

	@ViewInject(R.id.address_view)
	View address_view;
	@ViewInject(R.id.item_contact)
	TextView item_contact;
	@ViewInject(R.id.item_contact_phone)
	TextView item_contact_phone;
	@ViewInject(R.id.item_contact_address)
	TextView item_contact_address;

	@ViewInject(R.id.btn_group_pay)
	RadioGroup btn_group_pay;
	@ViewInject(R.id.btn_pay)
	Button btn_pay;

	private Member member;
	private GoodsInfo goodsInfo;
	private OrderInfo orderInfo;

	/**
	 * Set only on the goods path; showTotal multiplies it by buynum.
	 */
	private BigDecimal unitPrice;
	/**
	 * The reduce button never takes it below 1, and the add button raises it only while it is
	 * below goodsInfo.storeNum.
	 */
	private int buynum = 1;
	// set once the order exists: from the bundle, or after doCreateOrder
	private String orderId;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_order_pay);
	}

	@Override
	protected void initBeforeData() {
		title.setText("确认订单");
		viewLft.setVisibility(View.VISIBLE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);

		Bundle bundle = getIntent().getBundleExtra("bundle");
		// Any orderType other than "order", including a missing one, takes the goods path.
		if ("order".equals(bundle.getString("orderType"))) {
			orderInfo = (OrderInfo) bundle.getSerializable("orderInfo");
			orderId = orderInfo.orderId;
			tv_title.setText(orderInfo.auctionName);
			tv_last_price.setText("订单号：" + orderInfo.orderCode);
			edit_product_et_num.setText(orderInfo.buynum);
			tv_order_total_price.setText("¥ " + orderInfo.price);
			Picasso.with(mContext).load(appHost + orderInfo.picUrl).placeholder(R.drawable.a_image_loding).into(icon);
		} else {
			goodsInfo = (GoodsInfo) bundle.getSerializable("goodsInfo");
			// a group price, when there is one, is what the goods sell for
			if (!Common.isNullOrEmpty(goodsInfo.tuanPrice) && Float.parseFloat(goodsInfo.tuanPrice) > 0) {
				unitPrice = new BigDecimal(goodsInfo.tuanPrice);
			} else {
				unitPrice = new BigDecimal(goodsInfo.price);
			}
			tv_title.setText(goodsInfo.auctionName);
			tv_last_price.setText("¥ " + unitPrice.toPlainString());
			Picasso.with(mContext).load(appHost + goodsInfo.headPic).placeholder(R.drawable.a_image_loding).into(icon);
			showTotal();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereading here means an address edited in TabMeAddressAddActivity shows on return.
		// getObject gives an empty Member when nothing is saved.
		member = (Member) Common.getObject("object.dat", mContext);
		item_contact.setText(member.getContactuser());
		item_contact_phone.setText(member.getContactcall());
		item_contact_address.setText(member.getAddress());
	}

	@Override
	protected void initEvents() {
		edit_product_num_reduce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-null orderId means the order exists, so the quantity stays as it was
				// ordered.
				if (orderId == null && buynum > 1) {
					buynum--;
					showTotal();
				}
			}
		});

		edit_product_num_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (orderId == null && buynum < goodsInfo.storeNum) {
					buynum++;
					showTotal();
				}
			}
		});

		address_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(TabMeAddressAddActivity.class);
			}
		});

		btn_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a payment that did not complete, orderId is already set. A second tap then
				// retries pay() on the same order instead of creating another one.
				if (orderId == null) {
					createOrder();
				} else {
					pay();
				}
			}
		});
	}

	@Override
	protected void initAfterData() {

	}

	@Override
	public void back(View v) {
		finish();
	}

	private void showTotal() {
		edit_product_et_num.setText(String.valueOf(buynum));
		// For example, a unit price of 10 and a quantity of 3 gives 30. toPlainString prints "30"
		// rather than the 3E+1 form that stripTrailingZeros leaves, and 12.50 × 3 shows as "37.5".
		tv_order_total_price.setText("¥ " + unitPrice.multiply(new BigDecimal(buynum)).stripTrailingZeros().toPlainString());
	}

	/** 1 Alipay, 2 WeChat, 3 UnionPay */
	private String payType() {
		int checked = btn_group_pay.getCheckedRadioButtonId();
		if (checked == R.id.btn_wx) {
			return "2";
		} else if (checked == R.id.btn_unionpay) {
			return "3";
		}
		// Any other id, including -1 when nothing is checked, counts as "1".
		return "1";
	}

	private void pay() {
		// Held final so the same code reaches payOrder after the payment service answers.
		final String payType = payType();
		PayService.pay(mActivity, orderId, payType, new PayService.Callback() {
			@Override
			public void onResult(boolean paid) {
				if (paid) {
					payOrder(payType);
				} else {
					showShortToast("支付未完成，订单待支付");
				}
			}
		});
	}

	private void createOrder() {
		// The handler runs its messages on the thread that built it, here the UI thread, so
		// orderId, the toast and the follow-on pay() are handled there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// Must be set before pay(), because pay() and payOrder both send orderId.
					orderId = (String) msg.obj;
					pay();
				} else {
					showShortToast(Common.isNullOrEmpty((String) msg.obj) ? "下单失败" : (String) msg.obj);
				}
			}
		};

		RequestParams params = new RequestParams();
		String url = getResources().getString(R.string.app_url) + "doCreateOrder.json";
		String uid = member.getUserid();
		String num = String.valueOf(buynum);
		String contactUser = member.getContactuser();
		String contactCall = member.getContactcall();
		String address = member.getAddress();
		params.put("Param1", uid);
		params.put("Param2", goodsInfo.auctionId);
		params.put("Param3", num);
		params.put("Param4", contactUser);
		params.put("Param5", contactCall);
		params.put("Param6", address);
		// The key is the MD5 of a fixed prefix followed by Param1 to Param6 in the order they are
		// sent. Any change to these parameters or their order must be made here too.
		params.put("ApiKey", MD5.md5("API_KEY_SALT_PLACEHOLDER" + uid + goodsInfo.auctionId + num + contactUser + contactCall + address));

		AsyncHttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			// A single Message per request, filled by whichever callback runs and sent once.
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody == null ? "null" : new String(responseBody));
				try {
					JSONObject json = new JSONObject(new String(responseBody));
					JSONObject head = json.getJSONObject("head");
					// Status 0 means the order was made. Any other status passes head.msg on for
					// the toast. A missing body or orderId throws and falls into the -1 branch.
					if (head.optInt("status") == 0) {
						msg.what = 1;
						msg.obj = json.getJSONObject("body").getString("orderId");
					} else {
						msg.what = 2;
						msg.obj = head.optString("msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// msg.obj stays null, so the handler shows the default "下单失败".
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.i("responseBody", statusCode + " " + error);
				// Network and HTTP errors give no text either, so the same default toast appears.
				msg.what = -1;
				handler.sendMessage(msg);
			}
		});
	}

	/** Tells the server the order is paid, then shows the success screen. */
	private void payOrder(String payType) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// The screen closes only on a confirmed server answer. On any other result the
					// user stays here, and a later tap goes back through pay() with the same
					// orderId.
					startActivity(OrderPaySucessActivity.class);
					finish();
				} else {
					showShortToast(Common.isNullOrEmpty((String) msg.obj) ? "支付失败" : (String) msg.obj);
				}
			}
		};

		RequestParams params = new RequestParams();
		String url = getResources().getString(R.string.app_url) + "doPayOrder.json";
		String uid = member.getUserid();
		params.put("Param1", uid);
		params.put("Param2", orderId);
		params.put("Param3", payType);
		// Built the same way as the creation key, over Param1 to Param3.
		params.put("ApiKey", MD5.md5("API_KEY_SALT_PLACEHOLDER" + uid + orderId + payType));

		AsyncHttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			Message msg = new Message();

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("responseBody", responseBody == null ? "null" : new String(responseBody));
				try {
					JSONObject head = new JSONObject(new String(responseBody)).getJSONObject("head");
					// Status 0 becomes 1 and anything else becomes 2. head.msg is kept in both
					// cases so a failure can show the server's text.
					msg.what = head.optInt("status") == 0 ? 1 : 2;
					msg.obj = head.optString("msg");
				} catch (Exception e) {
					e.printStackTrace();
					// With msg.obj left null, the handler falls back to "支付失败".
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.i("responseBody", statusCode + " " + error);
				msg.what = -1;
				handler.sendMessage(msg);
			}
		});
	}
}
