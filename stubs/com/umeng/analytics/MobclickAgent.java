// Stand-in for the analytics SDK's MobclickAgent, which can't be had whole from a package registry: the analytics service is not rebuilt, so this does nothing.
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

	private MobclickAgent() {
	}

	/**
	 * Called before the app kills its own process; there is no analytics data to save.
	 */
	public static void onKillProcess(Context context) {
	}
}
