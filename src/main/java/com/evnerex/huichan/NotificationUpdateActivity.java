/*
 * Downloads the file named by the "downloadUrl" extra on a background thread into the fixed
 * apkFile path, posting whole-percent progress to the UI thread, then hands the result to
 * finished(), which turns the button into an install button on success. The volatile canceled flag
 * is shared between the button and the download loop, while done is only touched on the UI thread.
 * install() hands the file to the package installer, from Android N on through ApkProvider, which
 * opens the same fixed path.
 */
package com.evnerex.huichan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.util.FileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xutils.view.annotation.ViewInject;

/**
 * Downloads the new version (flat extra "downloadUrl") to FileManager.getUpgradePath + "auction.apk",
 * where TabHomeFrameActivity looks for it later, and shows the progress. Once it is done the button
 * offers the install; before that it cancels the download.
 */
public class NotificationUpdateActivity extends BaseActivity {

	/** Serves the downloaded apk to the installer, which may not open file:// links from Android 7 on. */
	public static final String AUTHORITY = "com.evnerex.huichan.upgrade";

	@ViewInject(R.id.currentPos)
	TextView currentPos;
	@ViewInject(R.id.progressbar1)
	ProgressBar progressbar1;
	@ViewInject(R.id.cancel)
	Button cancel;

	/**
	 * Built from the same path and name as ApkProvider.openFile, so the two must stay in step.
	 */
	private File apkFile;
	/**
	 * Volatile because the UI thread sets it and the download thread polls it before each read.
	 */
	private volatile boolean canceled;
	private boolean done;

	@Override
	protected void setMainLayout() {
		setContentView(R.layout.update);
	}

	@Override
	protected void initBeforeData() {
		apkFile = new File(FileManager.getUpgradePath(mContext) + "auction.apk");
		progressbar1.setMax(100);
		currentPos.setText("0%");
	}

	@Override
	protected void initEvents() {
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// done is set only by a successful finished(), so the same button cancels before
				// then and installs afterwards.
				if (done) {
					install();
				} else {
					canceled = true;
					finish();
				}
			}
		});
	}

	@Override
	protected void initAfterData() {
		final String downloadUrl = getIntent().getStringExtra("downloadUrl");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
					long total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apkFile);
					byte[] buf = new byte[8192];
					long got = 0;
					int shown = 0;
					int n;
					// Cancel is checked between reads only, so a read already blocked on the
					// network still completes first; a read returning -1 at the end of the stream
					// ends the loop.
					while (!canceled && (n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						got += n;
						// A length of -1 (unknown) keeps progress at 0%; e.g. 2,500,000 of
						// 10,000,000 bytes gives 25, and posting only on a change keeps UI posts
						// to about 101.
						final int percent = total > 0 ? (int) (got * 100 / total) : 0;
						if (percent != shown) {
							shown = percent;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressbar1.setProgress(percent);
									currentPos.setText(percent + "%");
								}
							});
						}
					}
					out.close();
					in.close();
					// A cancelled download counts as failed, so the partial file is deleted below.
					ok = !canceled;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!ok) {
					apkFile.delete();
				}
				final boolean success = ok;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finished(success);
					}
				});
			}
		}).start();
	}

	private void finished(boolean success) {
		((MyApplication) getApplication()).setDownload(false);
		// After cancel the activity is already finishing, so its views are left alone.
		if (canceled) {
			return;
		}
		if (success) {
			done = true;
			progressbar1.setProgress(100);
			currentPos.setText("下载完成");
			cancel.setText("安装");
		} else {
			currentPos.setText("下载失败");
		}
	}

	private void install() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// From N on the installer gets a content URI served by ApkProvider, readable through the
		// grant flag below; older versions take a file URI.
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Uri.parse("content://" + AUTHORITY + "/" + apkFile.getName())
				: Uri.fromFile(apkFile);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	@Override
	public void back(View v) {
		finish();
	}

	/** Read-only access to the downloaded apk for the installer (manifest: authority AUTHORITY, grantUriPermissions). */
	public static class ApkProvider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the fixed apk path read-only whatever the uri's path says.
			File apk = new File(FileManager.getUpgradePath(getContext()) + "auction.apk");
			return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "application/vnd.android.package-archive";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
