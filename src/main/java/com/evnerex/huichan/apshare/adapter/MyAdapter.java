package com.evnerex.huichan.apshare.adapter;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MyAdapter extends AuthorizeAdapter {


    @Override
    public void onCreate() {
        System.out.println("> ShareSDKUIShell created!");
        // The returned title layout is discarded; only the call itself runs.
        getTitleLayout();
    }


    @Override
    public void onDestroy() {
        System.out.println("> ShareSDKUIShell will be destroyed.");
    }
}
