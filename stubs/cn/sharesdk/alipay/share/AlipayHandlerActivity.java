// Stand-in for the share SDK's Alipay callback screen, which can't be had from a package registry: an empty Activity.
package cn.sharesdk.alipay.share;

import android.app.Activity;

public class AlipayHandlerActivity extends Activity {
}
