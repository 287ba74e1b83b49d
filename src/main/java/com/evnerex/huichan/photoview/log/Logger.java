/*
 * Logging contract with verbose, debug, info, warning and error levels. Each level takes a tag and
 * message, optionally with a Throwable, and returns an int, matching the method shapes of
 * android.util.Log.
 */
package com.evnerex.huichan.photoview.log;

public interface Logger {
	int v(String tag, String message);

	int v(String tag, String message, Throwable throwable);

	int d(String tag, String message);

	int d(String tag, String message, Throwable throwable);

	int i(String tag, String message);

	int i(String tag, String message, Throwable tr);

	int w(String tag, String message);

	int w(String tag, String message, Throwable throwable);

	int e(String tag, String message);

	int e(String tag, String message, Throwable throwable);
}
