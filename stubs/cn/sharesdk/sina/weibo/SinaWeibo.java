// Stand-in for the share SDK's Weibo platform, which can't be had from a package registry: only its name.
package cn.sharesdk.sina.weibo;

public final class SinaWeibo {

	public static final String NAME = "SinaWeibo";

	private SinaWeibo() {
	}
}
