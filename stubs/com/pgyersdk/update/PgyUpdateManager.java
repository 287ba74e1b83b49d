// Stand-in for the update SDK's PgyUpdateManager (com.pgyersdk), which can't be had from a package registry. Instead of the SDK's own service it
// asks the backend replacement (string app_host + "appversion/auction_version.json") and compares its verCode with the app's versionCode.
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PgyUpdateManager {

	/**
	 * Checks once in the background, then calls listener.onUpdateAvailable(the version data) or
	 * onNoUpdateAvailable() on the main thread.
	 */
	public static void register(final Activity activity, final UpdateManagerListener listener) {
		final String url = activity.getString(activity.getResources().getIdentifier("app_host", "string",
				activity.getPackageName())) + "appversion/auction_version.json";
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					in.close();
					String json = out.toString("UTF-8");
					int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
					if (new JSONObject(json).getInt("verCode") > installed) {
						result = json;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String update = result;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (update != null) {
							listener.onUpdateAvailable(update);
						} else {
							listener.onNoUpdateAvailable();
						}
					}
				});
			}
		}).start();
	}
}
