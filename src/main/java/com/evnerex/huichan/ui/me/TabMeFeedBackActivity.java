/*
 * Sends user feedback. The confirm button checks that the trimmed title and content are not empty,
 * shows a spinner dialog that cannot be cancelled, and posts both fields with the member id and an
 * MD5 ApiKey to doPostFeedback.json. The callback's outcome goes through a Handler that dismisses
 * the spinner. A success shows a dialog whose button closes the screen, and anything else shows a
 * toast. The member is reloaded from "object.dat" in onResume, and loadData reads it from there.
 */
package com.evnerex.huichan.ui.me;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class TabMeFeedBackActivity extends BaseActivity {

    @ViewInject(R.id.back)
    View back;
    @ViewInject(R.id.viewLft)
    View viewLft;
    @ViewInject(R.id.opt)
    View opt;
    @ViewInject(R.id.search_input)
    View search_input;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.btn_confirm)
    Button btn_confirm;
    @ViewInject(R.id.feed_title)
    EditText feed_title;
    @ViewInject(R.id.feed_content)
    EditText feed_content;

    /**
     * Reloaded in each onResume so the request uses the currently stored member.
     */
    private Member member;
    /**
     * Created on each submit and dismissed by the Handler on every outcome.
     */
    private ProgressDialog progressDialog;

    private String data = "";
    /**
     * feedTitle and feedContent are set by the click listener just before loadData reads them for
     * the parameters and the hash.
     */
    private String feedTitle = "";
    private String feedContent = "";

    @Override
    protected void setMainLayout() {
        setContentView(R.layout.activity_tab_me_feedback);
    }

    @Override
    protected void initBeforeData() {
        title.setText("反馈信息");
        viewLft.setVisibility(View.VISIBLE);
        opt.setVisibility(View.GONE);
        search_input.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        member = (Member) Common.getObject("object.dat", mContext);
    }

    @Override
    protected void initEvents() {
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes input with only whitespace count as empty.
                feedTitle = feed_title.getText().toString().trim();
                feedContent = feed_content.getText().toString().trim();
                // The title is checked before the content, so only the first missing field is
                // reported.
                if ("".equals(feedTitle)) {
                    showShortToast("请输入标题");
                    feed_title.setFocusable(true);
                    return ;
                }
                if ("".equals(feedContent)) {
                    showShortToast("请输入反馈内容");
                    feed_content.setFocusable(true);
                    return ;
                }
                // The spinner is indeterminate and not cancelable, which keeps the user on this
                // screen until the Handler runs.
                progressDialog = ProgressDialog.show(mContext, "提示", "提交中...", true, false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadData();
            }
        });
    }

    @Override
    protected void initAfterData() {
        data = getIntent().getStringExtra("data");
    }

    @Override
    public void back(View view) {
        finish();
    }

    private void loadData() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Dismissed before branching so the spinner never outlives the request.
                progressDialog.dismiss();
                if (msg.what == 1) {
                    // The dialog cannot be cancelled, so its only button is the way out, and it
                    // finishes the activity.
                    new AlertDialog(mActivity).builder().setTitle("提示")
                            .setMsg("提交成功").setCancelable(false)
                            .setPositiveButton("关闭", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }).show();
                } else {
                    // A non-zero status (2) and a network or parse failure (-1) both end here.
                    showShortToast("提交失败");
                }
            }
        };

        RequestParams reqParams = new RequestParams();
        String url = getResources().getString(R.string.app_url) + "doPostFeedback.json";
        String userid = member.getUserid();
        reqParams.put("Param1", userid);
        reqParams.put("Param2", feedTitle);
        reqParams.put("Param3", feedContent);
        // The MD5 input is the fixed prefix plus userid, title and content in the same order as
        // Param1 to Param3.
        reqParams.put("ApiKey", MD5.md5("API_KEY_SALT_PLACEHOLDER" + userid + feedTitle + feedContent));

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                try {
                    if (responseBody != null && responseBody.length > 0) {
                        // Only head.status is used to decide the result: 0 maps to what 1 and any
                        // other value maps to what 2.
                        JSONObject jsonObject = new JSONObject(new String(responseBody)).getJSONObject("head");
                        int status = jsonObject.optInt("status");
                        if (status == 0) {
                            msg.what = 1;
                        } else {
                            msg.what = 2;
                        }
                        msg.obj = jsonObject.optString("msg");
                        handler.sendMessage(msg);
                    } else {
                        // An empty or null body counts as a failure.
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Log.i("responseBody", statusCode + " " + throwable);
                msg.what = -1;
                msg.obj = throwable.getMessage();
                handler.sendMessage(msg);
            }
        });
    }
}
