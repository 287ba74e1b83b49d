// Stand-in for the share SDK's hook into its authorization page, which can't be had from a package registry. The stand-in shows no such page.
package cn.sharesdk.framework.authorize;

import android.widget.LinearLayout;

public class AuthorizeAdapter {

	private LinearLayout titleLayout;

	public void onCreate() {
	}

	public void onDestroy() {
	}

	/**
	 * The title bar of the authorization page; null, as no page is shown.
	 */
	public LinearLayout getTitleLayout() {
		return titleLayout;
	}
}
