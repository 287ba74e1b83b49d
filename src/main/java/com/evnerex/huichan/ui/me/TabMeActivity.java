/*
 * Drives the "me" tab. On each resume it reloads the stored Member and fills the header with
 * nickname, phone and avatar, or with a login prompt and the default avatar when the user id is
 * empty. initEvents registers click handlers that open the detail, order, favourite, address,
 * feedback and settings screens. Each of these runs only after a Common.checkLogin check against
 * the member from the last resume. About-us opens without that check, and contact-us asks for
 * confirmation before placing a phone call. The member field is the state shared between onResume
 * and every handler.
 */
package com.evnerex.huichan.ui.me;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.util.Common;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.xutils.view.annotation.ViewInject;

@SuppressLint("NewApi")
public class TabMeActivity extends BaseActivity {
	@ViewInject(R.id.ll_header)
	View ll_header;
	@ViewInject(R.id.txt_phone)
	TextView txt_phone;
	@ViewInject(R.id.txt_account_name)
	TextView txt_account_name;
	@ViewInject(R.id.img_account_headpic)
	ImageView img_account_headpic;
	@ViewInject(R.id.no_pay)
	View no_pay;
	@ViewInject(R.id.pay)
	View pay;
	
	@ViewInject(R.id.rel_order)
	View rel_order;
	@ViewInject(R.id.rel_fav)
	View rel_fav;
	
	@ViewInject(R.id.rel_feedback)
	View rel_feedback;
	@ViewInject(R.id.rel_my_address)
	View rel_my_address;
	@ViewInject(R.id.rel_contact_us)
	View rel_contact_us;
	@ViewInject(R.id.rel_about_us)
	View rel_about_us;
	/**
	 * Assigned only in onResume, so click handlers always see the member as of the most recent
	 * resume.
	 */
	private Member member;
		
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_me);		 
	}

	@Override
	protected void initBeforeData() {
		 
	}

	@Override
	protected void onResume() {
		member=(Member)Common.getObject("object.dat",mContext);
		// A non-empty user id is taken as logged in. Otherwise the header shows the greeting with
		// an empty phone line.
		if(!Common.isNullOrEmpty(member.getUserid())){
			txt_account_name.setText(member.getNickname());
			txt_phone.setText(member.getPhone()); 
			
			// 头像：相对路径时拼接服务器地址
			String avatar=member.getAvatar();
			// With an empty avatar, no load is started and the image view keeps whatever it showed
			// before.
			if(!avatar.isEmpty())
			{
				// A value that is not a full web URL is treated as a server path and prefixed with
				// appHost. For example, "/img/a.png" becomes appHost followed by "/img/a.png".
				if(!Patterns.WEB_URL.matcher(avatar).matches()){
					avatar=appHost+member.getAvatar();}
				
				// Picasso shows the loading drawable while fetching and swaps in the default
				// avatar if the load fails.
				Picasso.with(mContext)
				.load(avatar)				                
	            .error(R.drawable.default_avatar)								            
	            .placeholder(R.drawable.a_image_loding)
	            .into(img_account_headpic);
			}
			
		}else {
			txt_account_name.setText("您好！请登录");
			txt_phone.setText("");
			Picasso.with(mContext).load(R.drawable.default_avatar).into(img_account_headpic);
		}
		
		super.onResume();
	}
	
	@Override
	protected void initEvents() {
		ll_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every gated handler opens its target only when Common.checkLogin returns false.
				if(!Common.checkLogin(member,mContext)){
					startActivity(TabMeDetailsActivity.class);
				}
			}
		});		 
		
		rel_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Common.checkLogin(member,mContext))
				{
					Bundle b = new Bundle();
					// The three order entries open the same TabOrderActivity and differ only in
					// the "index" extra: 0 here, 1 from no_pay and 2 from pay.
					b.putInt("index", 0);
					startActivity(TabOrderActivity.class, b);
				}
			}
		});
		 
		no_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Common.checkLogin(member,mContext)){
					Bundle b = new Bundle();
					b.putInt("index", 1);
					startActivity(TabOrderActivity.class, b);
				}
			}
		});
		
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Common.checkLogin(member,mContext)){
					Bundle b = new Bundle();
					b.putInt("index", 2);
					startActivity(TabOrderActivity.class, b);
				}
			}
		});
		
		
		rel_fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Common.checkLogin(member,mContext))
					startActivity(TabMeFavActivity.class);
			}
		});
		
		rel_my_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Common.checkLogin(member,mContext))
					startActivity(TabMeAddressAddActivity.class);
			}
		});
		
		 
		rel_contact_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs no login. The dialog cannot be cancelled, so it closes only through one of
				// its two buttons.
				new AlertDialog(mActivity).builder()
				.setTitle("提示")
				.setMsg("拨打电话")
				.setCancelable(false)
				.setPositiveButton("拨打",new View.OnClickListener(){
					@Override
				public void onClick(View v) {      
						// The number is read from the contact_us_phone view at the moment of the
						// tap. ACTION_CALL places the call directly instead of opening the dialer.
						String number = ((TextView) findViewById(R.id.contact_us_phone)).getText().toString();
						Uri uri = Uri.parse("tel:" + number);
						Intent call = new Intent(Intent.ACTION_CALL, uri);
						mContext.startActivity(call);
					}

				}).setNegativeButton("取消", new View.OnClickListener() {					 
					@Override
					public void onClick(View v) {
						 
					}
				}).show();
			}
		});
		
		rel_about_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Apart from contact-us, this is the only entry that skips the login check.
				startActivity(TabMeAboutActivity.class);
			}
		});
		
		rel_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Common.checkLogin(member,mContext)){
					Intent intent = new Intent();
					intent.setClass(mActivity, TabMeFeedBackActivity.class);
					// Uses startActivityForAnima with an explicit Intent, unlike the class-based
					// startActivity helper used by the other entries.
					startActivityForAnima(intent);
				}
			}
		});
	}

	@Override
	protected void initAfterData() {
		

	}

	@Override
	public void back(View view) {
				 
	}
	
	public void opt(View view){		 
		// Opens settings, gated by the same login check as the other entries.
		if(!Common.checkLogin(member,mContext))
			startActivity(TabMeSetActivity.class);
	}
	
	 
	/**
	 * Picasso transformation that keeps the centred square of a bitmap.
	 */
	public class CropSquareTransformation implements Transformation {
		  @Override public Bitmap transform(Bitmap source) {
		    int size = Math.min(source.getWidth(), source.getHeight());
		    int x = (source.getWidth() - size) / 2;
		    // For a 300x200 source, size is 200, x is 50 and y is 0, so the middle 200x200 region
		    // is kept.
		    int y = (source.getHeight() - size) / 2;
		    Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
		    // createBitmap can hand back the source itself when nothing is cut. The source is
		    // therefore recycled only when a new bitmap was made.
		    if (result != source) {
		      source.recycle();
		    }
		    return result;
		  }

		  /**
		   * Picasso uses this key to tell transformed results apart in its cache, so it must stay
		   * the same for the same output.
		   */
		  @Override public String key() { return "square()"; }
	}
}
