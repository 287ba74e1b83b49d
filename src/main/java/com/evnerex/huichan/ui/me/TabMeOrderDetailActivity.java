/*
 * Shows one order passed in through the launching intent and lets the user act on it. The order's
 * pay status and receipt status decide which status text and action views are visible. Each action
 * (cancel, pay, rate, confirm receipt, view shipping info, edit address, call support) is wired up
 * in initEvents. The request methods post signed parameters with AsyncHttpUtil and pass the
 * outcome through a Handler, whose handleMessage shows a toast or updates the screen. Those
 * methods read the user id from the member loaded in onResume, and they read order ids that the
 * click listeners copy into fields just before the call.
 */
package com.evnerex.huichan.ui.me;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.OrderInfo;
import com.evnerex.huichan.ui.sell.GoodsOrderPayActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.evnerex.huichan.util.ToastUtils;
import com.evnerex.huichan.view.PopupWindowComment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * Order-detail screen whose fields act as shared state: item holds the order, member holds the
 * logged-in user, and the request-input fields carry values from listeners to the request methods.
 */
public class TabMeOrderDetailActivity extends BaseActivity {
	/** Salt prepended to the request parameters when computing the ApiKey signature. */
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";

	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.opt)
	View opt;
	@ViewInject(R.id.search_input)
	View search_input;
	
	/**
	 * Loaded in onResume; rateData, delData, doEnterReceivedOrder and loadData all call getUserid
	 * on it, so it must be set before any of them runs.
	 */
	private Member member;
	
	@ViewInject(R.id.address_view)
	View address_view;
	
	@ViewInject(R.id.item_orderno)
	TextView item_orderno;
	@ViewInject(R.id.item_order_content)
	TextView item_order_content;
	@ViewInject(R.id.item_order_send)
	TextView item_order_send;
	@ViewInject(R.id.item_order_state)
	TextView item_order_state;
	@ViewInject(R.id.item_order_canceled)
	TextView item_order_canceled;
	@ViewInject(R.id.item_order_cancel)
	TextView item_order_cancel;
	@ViewInject(R.id.item_order_pay)
	TextView item_order_pay;
	@ViewInject(R.id.item_order_rate)
	TextView item_order_rate;
	@ViewInject(R.id.item_order_send_msg)
	TextView item_order_send_msg;
	@ViewInject(R.id.item_order_wuliu_msg)
	TextView item_order_wuliu_msg;
	@ViewInject(R.id.item_order_confirm)
	TextView item_order_confirm;
	
	@ViewInject(R.id.item_order_time)
	TextView item_order_time;
	
	@ViewInject(R.id.item_good_image)
	ImageView item_good_image;
	@ViewInject(R.id.item_good_name)
	TextView item_good_name;
	@ViewInject(R.id.item_good_price)
	TextView item_good_price;
	@ViewInject(R.id.item_good_count)
	TextView item_good_count;
	
	@ViewInject(R.id.item_good_top_view)
	View item_good_top_view;
	@ViewInject(R.id.item_good_top_show1)
	TextView item_good_top_show1;
	@ViewInject(R.id.item_good_top_show2)
	TextView item_good_top_show2;
	
	@ViewInject(R.id.item_contact)
	TextView item_contact;
	@ViewInject(R.id.item_contact_phone)
	TextView item_contact_phone;
	@ViewInject(R.id.item_contact_address)
	TextView item_contact_address;
	
	/**
	 * Deserialized in initAfterData; initData renders it, and delData changes its payStatus and
	 * renders it again.
	 */
	private OrderInfo item;
	
	@ViewInject(R.id.btn_contact)
	Button btn_contact;
	
	private ProgressDialog progressDialog;
	private PopupWindowComment commentWindow;
	/**
	 * The fields content through orderno are request inputs that click listeners copy from item or
	 * the comment popup right before calling a request method; the request methods read these
	 * fields, not item.
	 */
	private String content;
	private String level;
	private String auctionid;
	private String orderid;
	private String orderno;
	
	/**
	 * The shipping-info popup currently shown, or null once closePopupWindow has run.
	 */
	private PopupWindow popupWindow;

	
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.me_order_detail);
	}

	@Override
	protected void initBeforeData() {
		title.setText("订单详细信息");
		viewLft.setVisibility(View.VISIBLE);
		opt.setVisibility(View.GONE);
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume rather than once, so a member stored while another screen was
		// on top shows up in the contact fields here.
		member = (Member) Common.getObject("object.dat", mContext);  
		item_contact.setText(member.getContactuser());
		item_contact_phone.setText(member.getContactcall());
		item_contact_address.setText(member.getAddress());  
	}

	@Override
	protected void initAfterData() {
		Intent intent = this.getIntent();
		// The order arrives as a Serializable under "data" inside a bundle extra named "bundle";
		// if that bundle is missing, extras is null and the next line throws.
		Bundle extras = intent.getBundleExtra("bundle");
		item = (OrderInfo) extras.getSerializable("data");
		initData();
	}

	/**
	 * Maps payStatus and receiptStatus onto the visibility of the action views. It only hides or
	 * shows the views each branch names, so any view a branch skips keeps its earlier visibility;
	 * in the paid branch, for example, item_order_rate is never touched.
	 */
	private void initData() {
		item_orderno.setText(item.orderCode);		
		item_order_content.setText(item.orderDesc);		
		item_order_send.setText(item.receiptStatus);

 		// Awaiting payment: cancel and pay are left as they are, and rating is hidden.
 		if ("待支付".equals(item.payStatus)) {
			item_order_state.setText("等待付款");
			item_order_state.setTextColor(mContext.getResources().getColor(R.color.t_red));
		    
		    item_order_canceled.setVisibility(View.GONE);
		    
		    item_order_rate.setVisibility(View.GONE);
		    

	        item_order_send_msg.setVisibility(View.VISIBLE);
	        item_order_wuliu_msg.setVisibility(View.GONE);
	        item_order_confirm.setVisibility(View.GONE);    	
		   
		} else if ("已支付".equals(item.payStatus)) {
			item_order_state.setText("已支付");
			item_order_state.setTextColor(mContext.getResources().getColor(R.color.t_red));

		    item_order_canceled.setVisibility(View.GONE);
		    item_order_cancel.setVisibility(View.GONE);
		    item_order_pay.setVisibility(View.GONE);	
		    
	        if ("已发货".equals(item.receiptStatus)) {
	            item_order_send_msg.setVisibility(View.GONE);
	            item_order_wuliu_msg.setVisibility(View.VISIBLE);
	            item_order_confirm.setVisibility(View.VISIBLE);    	
	        } else if ("待发货".equals(item.receiptStatus)) {
	            item_order_send_msg.setVisibility(View.VISIBLE);
	            item_order_wuliu_msg.setVisibility(View.GONE);
	            item_order_confirm.setVisibility(View.GONE);    	        	
	        } else if ("已签收".equals(item.receiptStatus)) {
	            item_order_send_msg.setVisibility(View.GONE);
	            item_order_wuliu_msg.setVisibility(View.VISIBLE);
	            item_order_confirm.setVisibility(View.GONE);    	        		
			} else if ("支付后发货".equals(item.receiptStatus)) {
			}

		} else if ("已取消".equals(item.payStatus)) {
			item_order_state.setText("订单已取消");
			item_order_state.setTextColor(mContext.getResources().getColor(R.color.t_gray));

			 item_order_cancel.setVisibility(View.GONE);
			 item_order_pay.setVisibility(View.GONE);
			 item_order_rate.setVisibility(View.GONE);
			
	         item_order_send_msg.setVisibility(View.VISIBLE);
	         item_order_wuliu_msg.setVisibility(View.GONE);
	         item_order_confirm.setVisibility(View.GONE);     	
			
		}
		item_order_time.setText(item.postTime);

		// picUrl is relative; it is appended to appHost without a separator being added.
		Picasso.with(mContext).load(appHost+item.picUrl).into(item_good_image);
		item_good_name.setText(item.auctionName);
		item_good_price.setText(item.price);
		item_good_count.setText(item.buynum);
		item_good_top_show2.setText(item.price);
		
		// For auction orders the top view shows the service money and the full price, and the item
		// price becomes price minus service money; for example, price "100" and
		// serviceMoneyToTrusts "15" give "85.0", because the result is a float turned into text.
		if ("是".equals(item.isAuction)) {
			item_good_top_view.setVisibility(View.VISIBLE);
			item_good_top_show1.setText(item.serviceMoneyToTrusts);

			// If either value fails to parse as a float, the exception is swallowed and
			// item_good_price keeps the full price set above.
			try {
				item_good_top_show2.setText(item.price);
				item_good_price.setText(String.valueOf(Float.parseFloat(item.price) - Float.parseFloat(item.serviceMoneyToTrusts)));
			} catch (Exception e) {}
		}
	}

	@Override
	protected void initEvents() {
		item_order_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// orderid is copied before the dialog opens because delData reads the field, not
				// item.
				orderid = item.orderId;
				orderno = item.orderCode;
				new AlertDialog(mContext).builder()
				.setTitle("提示")
				.setMsg("取消订单？")
				.setCancelable(false)
				.setPositiveButton("确认", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delData();
					}
				})
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				}).show();
			}
		});
		

		item_order_pay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The pay screen receives the auction id, the whole order and orderType "order",
				// all under the same "bundle" extra key that this screen itself reads.
				Bundle b = new Bundle();
				b.putString("id", item.auctionId); 
				b.putSerializable("orderInfo", item);
				b.putString("orderType", "order");
			       
				Intent intent = new Intent();
				intent.setClass(mContext, GoodsOrderPayActivity.class);
				intent.putExtra("bundle", b);
		    	mContext.startActivity(intent);   	
			}
		});
		
		item_order_rate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentWindow = new PopupWindowComment(mContext);
				commentWindow.showAtLocation(item_order_rate, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
				
				// The popup hands back the comment text and its RatingBar; the rating is cut down
				// to an int, so 3.5 stars is sent as "3".
				commentWindow.setDialogCallback(new PopupWindowComment.Dialogcallback() {
					@Override
					public void dialogdo(String comment,RatingBar rating_comment_grade) {
						content = comment;
						level = String.valueOf((int)rating_comment_grade.getRating());
						auctionid = item.auctionId;
						orderid = item.orderId;
						orderno = item.orderCode;
						rateData();
						hideKeyBoard();
					}
				});
			}
		});
		
		item_order_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				orderid = item.orderId;
				doEnterReceivedOrder();
			}
		});
		
		item_order_wuliu_msg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is sized from the default display at 90% of its width and 60% of its
				// height; on a 1080x1920 display that is 972x1152.
				View contentView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_wuliu, null);
				popupWindow = new PopupWindow(mActivity);
				popupWindow.setContentView(contentView);
				Display display = mActivity.getWindowManager().getDefaultDisplay();
				popupWindow.setHeight((int) (display.getHeight()*0.6));
				popupWindow.setWidth((int) (display.getWidth()*0.9));
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				// Dismissal by an outside touch or the back key does not go through
				// closePopupWindow, so this listener is what restores full window opacity in those
				// cases.
				popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
		                WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
		                params.alpha = 1.0f;
		                mActivity.getWindow().setAttributes(params);							
					}
				});
				
				popupWindow.setAnimationStyle(R.style.MyDialogStyleBottom);
				
                // Dims the activity window to 70% while the popup is up; both the dismiss listener
                // and closePopupWindow set it back to 1.
                WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
                params.alpha = 0.7f;
                mActivity.getWindow().setAttributes(params);	
            
                TextView express_tips = (TextView) contentView.findViewById(R.id.express_tips);
                TextView express_company = (TextView) contentView.findViewById(R.id.express_company);
                TextView express_number = (TextView) contentView.findViewById(R.id.express_number);
                ImageView wuliu_close = (ImageView) contentView.findViewById(R.id.wuliu_close);

                // Company and tracking number come straight from the order; the tip text is fixed.
                express_tips.setText("您好，您的商品已经快递发出。");
                express_company.setText(item.expressName);
                express_number.setText(item.expressNum);

                popupWindow.showAtLocation(item_order_wuliu_msg, Gravity.CENTER, 0, 0);
                

    			wuliu_close.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					closePopupWindow();
    				}
    			});     
                
			}
		});

		
		address_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(TabMeAddressAddActivity.class);
			}
		});
		
		btn_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// ACTION_CALL starts the call without opening the dialer first, which Android only
				// allows when the app holds the CALL_PHONE permission.
				new AlertDialog(mActivity).builder()
				.setTitle("提示")
				.setMsg("拨打电话")
				.setCancelable(false)
				.setPositiveButton("拨打", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String number = getResources().getString(R.string.contact_us_phone);
						Uri uri = Uri.parse("tel:" + number);
						Intent it = new Intent(Intent.ACTION_CALL, uri);
						mContext.startActivity(it);
					}
				})
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				}).show();
				
			}
		});		
	}
	
	/**
	 * 关闭PopupWindow
	 */
	private void closePopupWindow() {
		// The guard makes repeated calls do nothing, and setting popupWindow to null means the
		// next shipping-info click builds a new popup.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
			
            WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
            params.alpha = 1f;
            mActivity.getWindow().setAttributes(params);	
		}
	}    

	@Override
	public void back(View view) {
		finish();
	}

	/**
	 * 用户评价
	 */
	private void rateData() {
		// The Handler is created on the thread that calls rateData, which is the UI thread when
		// the call comes from the comment callback, so handleMessage can show toasts there.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ToastUtils.showShortToast(mContext, "评价成功");  
				} else {
					ToastUtils.showShortToast(mContext, "评价失败");  
				}
			}
		};
		RequestParams reqParams = new RequestParams();   
		final String url = baseUrl + "doComment.json";      
		reqParams.put("Param1", member.getUserid());   
		reqParams.put("Param2", auctionid);   
		reqParams.put("Param3", content);   
		reqParams.put("Param4", level);  
		reqParams.put("Param5", orderid);  
		// The signature is the MD5 of SIGN_KEY followed by Param1 through Param5 joined in that
		// order with no separators; the server has to rebuild the same string, so changing the
		// order or the parameter set invalidates it.
		reqParams.put("ApiKey", MD5.md5(SIGN_KEY+member.getUserid()+auctionid+content+level+orderid));  
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			// One Message per request, filled in by whichever callback runs and sent to the
			// handler exactly once.
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
	        	Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");	        		        		        	
				try {
					if (responseBody != null && responseBody.length > 0) {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						JSONObject headobj = jsonObject.getJSONObject("head");
						// A head.status of 0 means success; optInt also returns 0 when status is
						// missing, so a head without status counts as success.
						if (headobj.optInt("status")==0) {
							msg.what = 1;   
						} else {
							msg.what = -1;
						}
						handler.sendMessage(msg);
					} else {
						msg.what = -1;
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
			public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable e) {
	        	Log.i("responseBody", statusCode+" "+e);	  
				msg.what = -1;
				msg.obj = e.getMessage();  
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 *取消订单
	 */
	private void delData() {
		// On success, the screen is not refetched: payStatus is set to the cancelled value and
		// initData runs again to hide cancel, pay and rate.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ToastUtils.showShortToast(mContext, "取消订单成功");  
		             item.payStatus ="已取消";
				    	initData();
				} else {
					ToastUtils.showShortToast(mContext, "取消订单失败");  
				}
			}
		};
		RequestParams reqParams = new RequestParams();   
		final String url = baseUrl + "doCancelOrder.json";      
		reqParams.put("Param1", member.getUserid());   
		reqParams.put("Param2", orderid);   
		// Same signing scheme as rateData, over userid and orderid only.
		reqParams.put("ApiKey", MD5.md5(SIGN_KEY+member.getUserid()+orderid));  
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
	        	Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");	        		        		        	
				try {
					if (responseBody != null && responseBody.length > 0) {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						JSONObject headobj = jsonObject.getJSONObject("head");
						if (headobj.optInt("status")==0) {
							msg.what = 1;   
						} else {
							msg.what = -1;
						}
						handler.sendMessage(msg);
					} else {
						msg.what = -1;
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
			public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable e) {
	        	Log.i("responseBody", statusCode+" "+e);	  
				msg.what = -1;
				msg.obj = e.getMessage();  
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 *确认收货
	 */
	private void doEnterReceivedOrder() {
		// On success, shows the same views as the signed-for state but leaves item unchanged, so a
		// later initData call would still render the shipped state.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {

					item_order_send_msg.setVisibility(View.GONE);
			        item_order_wuliu_msg.setVisibility(View.VISIBLE);
			        item_order_confirm.setVisibility(View.GONE);    	
					ToastUtils.showShortToast(mContext, "收货成功");  
				} else {
					ToastUtils.showShortToast(mContext, "收货失败");  
				}
			}
		};
		RequestParams reqParams = new RequestParams();   
		final String url = baseUrl + "doEnterReceivedOrder.json";      
		reqParams.put("Param1", member.getUserid());   
		reqParams.put("Param2", orderid);   
		// Signed over userid and orderid, in the same way as delData.
		reqParams.put("ApiKey", MD5.md5(SIGN_KEY+member.getUserid()+orderid));  
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
	        	Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");	        		        		        	
				try {
					if (responseBody != null && responseBody.length > 0) {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						JSONObject headobj = jsonObject.getJSONObject("head");
						if (headobj.optInt("status")==0) {
							msg.what = 1;   
						} else {
							msg.what = -1;
						}
						handler.sendMessage(msg);
					} else {
						msg.what = -1;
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
			public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable e) {
	        	Log.i("responseBody", statusCode+" "+e);	  
				msg.what = -1;
				msg.obj = e.getMessage();  
				handler.sendMessage(msg);
			}
		});
	}

	
	/**
	 * 提交反馈数据
	 */
	@SuppressWarnings("unused")
	private void loadData() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The handler dismisses the progress dialog before reporting the result.
				progressDialog.dismiss();
				if (msg.what == 1) {
					new AlertDialog(mActivity).builder()
					.setTitle("提示")
					.setMsg("提交成功")
					.setCancelable(false)
					.setPositiveButton("关闭", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
					    	finish();
						}
					}).show();

				} else {
					showShortToast("提交失败");
				}
			}
		};
		RequestParams reqParams = new RequestParams();   
		// Unlike the other requests, this URL is built from the app_url string resource rather
		// than from baseUrl.
		final String url = getResources().getString(R.string.app_url)+"doPostFeedback.json";      
		String userid = member.getUserid();
		reqParams.put("Param1", userid);  

		// Only Param1 is sent, so only the user id follows the key in the signature.
		reqParams.put("ApiKey", MD5.md5(SIGN_KEY+userid));  
		AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
			Message msg = new Message();
			@Override
			public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
	        	Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");	        	        	
				try {
					if (responseBody!=null&&responseBody.length>0) {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						JSONObject headobj = jsonObject.getJSONObject("head");
						
						int status = headobj.optInt("status");
						// A status other than 0 gives what = 2, with the server's head msg in obj;
						// the handler treats every value except 1 as failure and shows a fixed
						// toast without using obj.
						if (status == 0) {
							msg.what = 1;
						} else {
							msg.what = 2;
						}
						msg.obj = headobj.optString("msg");
						handler.sendMessage(msg);
					} else {
						msg.what = -1;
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
			public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable e) {
	        	Log.i("responseBody", statusCode+" "+e);	  
				msg.what = -1;
				msg.obj = e.getMessage();  
				handler.sendMessage(msg);
			}
		});
	}


}
