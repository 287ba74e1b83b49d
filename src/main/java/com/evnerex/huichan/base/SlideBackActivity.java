package com.evnerex.huichan.base;

import android.app.Activity;

/**
 * Superclass of BaseActivity. The swipe-right-to-close gesture lives in BaseActivity itself
 * (slideBackEnabled), so nothing is added here; onCreate must not set any content, as
 * BaseActivity requests its window features after calling super.onCreate.
 */
public abstract class SlideBackActivity extends Activity {
}
