package com.evnerex.huichan.ui.web;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.model.AdImgs;

import org.xutils.view.annotation.ViewInject;

/**
 * The page of a home ad: opened with the tapped AdImgs under "data" in the "bundle" extra, it
 * shows the ad's title and loads its adUrl.
 */
public class WebHybridActivity extends BaseActivity {

	@ViewInject(R.id.viewLft)
	View viewLft;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.webview)
	WebView webview;

	private AdImgs ad;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.htmlwapactivity);
	}

	@Override
	protected void initBeforeData() {
		viewLft.setVisibility(View.VISIBLE);
		ad = (AdImgs) getIntent().getBundleExtra("bundle").getSerializable("data");
		title.setText(ad.title);
	}

	@Override
	protected void initEvents() {
	}

	@Override
	protected void initAfterData() {
		webview.loadUrl(ad.adUrl);
	}

	@Override
	public void back(View v) {
		finish();
	}
}
