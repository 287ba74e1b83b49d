package com.evnerex.huichan.view;

import android.widget.PopupWindow;

/**
 * A filter popup. The goods lists only declare a field of this type and never open one.
 */
public class PopupWindowCondition extends PopupWindow {
}
