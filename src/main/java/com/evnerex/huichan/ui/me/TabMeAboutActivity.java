/*
 * Shows a fixed about-us screen. The BaseActivity hooks set the layout, then set up the shared
 * title bar so the title and left area are shown and the opt and search views are hidden, then
 * fill the about text view with a hard-coded paragraph. The stored Member is reloaded from
 * object.dat on each resume, and the intent's "data" extra is read once in initAfterData.
 */
package com.evnerex.huichan.ui.me;

import android.view.View;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.util.Common;

import org.xutils.view.annotation.ViewInject;

public class TabMeAboutActivity extends BaseActivity {
	//[title]
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.back)
	View back;
	@ViewInject(R.id.opt)
	View opt;	
	@ViewInject(R.id.search_input)
	View search_input;
	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.about)
	TextView about;	
	private String data = "";
	private Member member;
	@Override
	protected void setMainLayout() {
		setContentView(R.layout.activity_tab_me_about);
	}

	@Override
	protected void initBeforeData() {
		title.setText("关于我们");
		viewLft.setVisibility(View.VISIBLE);
		opt.setVisibility(View.GONE);	
		search_input.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);		
	}
	@Override
	protected void onResume() {		
		super.onResume();
		// Runs on every return to the foreground, so member reflects whatever was saved while
		// another screen was on top.
		member=(Member)Common.getObject("object.dat",mContext);
	}
	@Override
	protected void initEvents() {
	}

	@Override
	protected void initAfterData() {
		data =getIntent().getStringExtra("data"); 
		String content="示例文化集团（简称示例文化，下同）成立于2016年8月，公司同仁平均年龄33岁，  是一个年轻并充满活力的创新型高新技术公司。聚焦于收藏品与高新技术有机结合，并致力于开发与时代并进的新一代的收藏、交流、展示等方式。创新性的提出了结合移动互联网和物联网、线上和线下相结合的模式，打造一个收藏品交流真正意义上专业的平台，从多角度出发实现行业的大发展的同时实现每个人的人生价值。良好沟通和诚信服务是我们的操守，我们都信守承诺、协作、精敏、高效、兼容并蓄的理念，在愉快的合作中共同迎接充满意义的挑战，共同分享企业发展的成果！作为示例文化的成员，我们受一个平等制度的检验。我们的行为、我们的态度、我们赖以生存的环境，我们所肩负的工作，都将在共同的期望中得到升华和改善！";
	    // The two full-width spaces at the front indent the paragraph's first line.
	    about.setText("　　"+content);
	}
	
	@Override
	public void back(View view) {
		// Finishing returns to whichever screen started this one.
		finish();
	}

}
