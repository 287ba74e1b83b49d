package com.evnerex.huichan.apshare;

import android.content.Context;
import android.content.Intent;

/**
 * Sharing through Android's own share sheet.
 */
public class ShareTools {

	/**
	 * Opens the chooser for a plain-text ACTION_SEND: title as subject, then text, link and image
	 * link (once when they are the same). The user picks the app, so platform and silent are not
	 * used.
	 */
	public static void showShare(Context context, String platform, boolean silent, String title, String text,
			String imageUrl, String url) {
		StringBuilder body = new StringBuilder();
		body.append(text).append("\n").append(url);
		if (!imageUrl.equals(url)) {
			body.append("\n").append(imageUrl);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		context.startActivity(Intent.createChooser(send, title));
	}
}
