/*
 * Shows the purchase-success screen. It sets the layout, turns the shared header into a plain
 * titled bar, and sends both the on-screen button and the header's back action to the main screen.
 */
package com.evnerex.huichan.ui.sell;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.main.NewMainActivity;

import org.xutils.view.annotation.ViewInject;

public class OrderPaySucessActivity extends BaseActivity {

    @ViewInject(R.id.btn_back)
    Button btn_back;

    @ViewInject(R.id.back)
    View back;

    @ViewInject(R.id.search_input)
    View search_input;

    @ViewInject(R.id.opt)
    View opt;

    @ViewInject(R.id.title)
    TextView title;

    @ViewInject(R.id.viewLft)
    View viewLft;


    @Override
    protected void setMainLayout() {
        setContentView(R.layout.activity_order_pay_success);

    }

    @Override
    protected void initBeforeData() {
        // Sets the shared header for this screen: the title text is set and shown, viewLft is
        // shown, and the option and search views are hidden.
        title.setText("购买成功");
        viewLft.setVisibility(View.VISIBLE);
        opt.setVisibility(View.GONE);
        search_input.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void initEvents() {
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goRootHome();
            }
        });
    }

    @Override
    protected void initAfterData() {

    }


    @Override
    public void back(View v) {
        goRootHome();
    }

    /**
     * Starts NewMainActivity from mContext with a plain Intent. No Intent flags are set and
     * finish() is not called here.
     */
    private void goRootHome(){


        Intent intent = new Intent(mContext, NewMainActivity.class);
        mContext.startActivity(intent);
    }



}
