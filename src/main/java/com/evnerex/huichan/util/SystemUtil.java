package com.evnerex.huichan.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

public class SystemUtil {

	/**
	 * Sets the font scale of the activity's resources (1 = normal). Call it before setContentView.
	 */
	public static void scaleTextSize(Activity activity, float scale) {
		Resources res = activity.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.fontScale = scale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
