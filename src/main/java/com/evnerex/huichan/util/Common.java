package com.evnerex.huichan.util;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.login.LoginActivity;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.ui.image.ImageBrowserActivity;
import com.squareup.picasso.Picasso;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Shared helpers: the saved login user, login check, string tests, the condition label and
 * image loading.
 */
public class Common {

	/**
	 * Reads the object that saveObject wrote to fileName in the app's files. When there is none
	 * (nobody logged in) an empty Member is returned.
	 */
	public static Object getObject(String fileName, Context context) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return new Member();
		}
	}

	/**
	 * Writes obj (Serializable) to fileName in the app's files.
	 */
	public static void saveObject(String fileName, Object obj, Context context) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when nobody is logged in; then the login screen is opened.
	 */
	public static boolean checkLogin(Member member, Context context) {
		if (member == null || isNullOrEmpty(member.getUserid())) {
			context.startActivity(new Intent(context, LoginActivity.class));
			return true;
		}
		return false;
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * True for a non-empty string of digits 0-9 only.
	 */
	public static boolean isAllNumber(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * 品相: the label of a condition code; "" for null or an unknown code.
	 */
	public static String productPhase(String code) {
		if ("nakedCurrency".equals(code)) {
			return "裸币";
		} else if ("originalTicket".equals(code)) {
			return "原票";
		} else if ("grade".equals(code)) {
			return "评级币";
		} else if ("other".equals(code)) {
			return "其他";
		}
		return "";
	}

	/**
	 * Loads host + path into the ImageView, showing a_image_loding until it arrives or if it fails.
	 */
	public static void showImgePicasso(String host, String path, Context context, ImageView imageView) {
		Picasso.with(context).load(host + path).placeholder(R.drawable.a_image_loding)
				.error(R.drawable.a_image_loding).into(imageView);
	}

	/**
	 * Opens the full-screen image viewer on urls, at position.
	 */
	public static void imageBrower(Context context, int position, ArrayList<String> urls) {
		context.startActivity(new Intent(context, ImageBrowserActivity.class).putExtra("position", position)
				.putStringArrayListExtra("urls", urls));
	}
}
