// Stand-in for the update SDK's UpdateManagerListener (com.pgyersdk), which can't be had from a package registry. The result it is given is the
// version data of the backend replacement (appversion/auction_version.json: verCode, force, installUrl); see PgyUpdateManager.
package com.pgyersdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pgyersdk.javabean.AppBean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateManagerListener {

	/** Called on the main thread when the server's verCode is above the app's versionCode. */
	public abstract void onUpdateAvailable(String result);

	/** Called on the main thread otherwise, and when the version data can't be had. */
	public abstract void onNoUpdateAvailable();

	/** The new version of result: its verCode as the release note, installUrl as the download link. */
	public static AppBean getAppBeanFromString(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			return new AppBean("新版本：" + obj.getInt("verCode"), obj.getString("installUrl"));
		} catch (JSONException e) {
			return new AppBean("", "");
		}
	}

	/** Hands the download link to the system (its browser or download manager), which fetches the apk. */
	public static void startDownloadTask(Activity activity, String downloadUrl) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
	}
}
