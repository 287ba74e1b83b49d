package com.evnerex.huichan.apshare;

import cn.sharesdk.alipay.share.AlipayHandlerActivity;

/**
 * Empty subclass; all behavior is inherited from AlipayHandlerActivity.
 */
public class ShareEntryActivity extends AlipayHandlerActivity {
}
