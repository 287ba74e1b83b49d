package com.evnerex.huichan.util;

import android.content.Context;
import android.view.View;

public class ScreenUtils {

	/** screen height in pixels */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** y of the view's bottom edge on the screen, in pixels */
	public static int getScreenViewBottomHeight(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[1] + view.getHeight();
	}

	public static float pxToDp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}
}
