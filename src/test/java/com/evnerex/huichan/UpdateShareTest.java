/*
 * Robolectric tests of the app's update check and of sharing a goods item, each run against the
 * backend that setUp starts. The update tests build TabHomeFrameActivity and look up the dialogs
 * it shows by their titles. When the server's version is newer, the dialog's positive button leads
 * to NotificationUpdateActivity, whose button ends in an install intent. With versionCode raised
 * to 2, no dialog appears and a leftover apk is removed. The share test opens GoodsDetailsActivity
 * for goods 3101 and reads the chooser intent that its share icon starts.
 */
package com.evnerex.huichan;

import static com.evnerex.huichan.TestSupport.next;
import static com.evnerex.huichan.TestSupport.open;
import static com.evnerex.huichan.TestSupport.text;
import static com.evnerex.huichan.TestSupport.withBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evnerex.huichan.ui.home.TabHomeFrameActivity;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.util.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** App update and share (issue 14): J43 the update check and download, J44 share. */
@RunWith(RobolectricTestRunner.class)
public class UpdateShareTest {

	private Application app;
	/**
	 * Both update tests watch this one file: j43 expects the download to fill it, and the other
	 * test plants an empty one and expects it to be deleted.
	 */
	private File apk;

	@Before
	public void setUp() {
		TestSupport.startBackend();
		app = RuntimeEnvironment.getApplication();
		apk = new File(FileManager.getUpgradePath(app) + "auction.apk");
	}

	@Test
	public void j43_newerVersionOffersTheDownloadThenTheInstall() {
		Robolectric.buildActivity(TabHomeFrameActivity.class).setup();
		// The check shows two separate dialogs, and both must be up before any button is read.
		TestSupport.waitFor("both update dialogs", () -> dialog("检测到新版本") != null && dialog("更新") != null);
		// the server's update is not forced (force 0), so it can be put off
		assertEquals(View.VISIBLE, dialog("检测到新版本").getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		dialog("检测到新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper, so the download intent is there
		// before next() is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = next();
		assertEquals(NotificationUpdateActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(TestSupport.HOST + "download/huichan-2.apk", download.getStringExtra("downloadUrl"));

		NotificationUpdateActivity update = open(NotificationUpdateActivity.class, download);
		// The view with id cancel also serves as the install button once the download ends, which
		// is why the wait below watches its text.
		final TextView button = (TextView) update.findViewById(R.id.cancel);
		TestSupport.waitFor("the download", () -> "安装".contentEquals(button.getText()));
		assertEquals("下载完成", text(update, R.id.currentPos));
		// A length above zero shows that bytes were written, not just that the file exists.
		assertTrue(apk.length() > 0);

		button.performClick();
		Intent install = next();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void noUpdateWhenTheServerVersionIsNotNewer_andAStaleApkIsDeleted() throws IOException {
		// Sets the installed app's versionCode through Robolectric's shadow package manager before
		// the home screen runs its check.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		// Opening and then closing the stream leaves a zero-length apk at the download path.
		new FileOutputStream(apk).close();
		Robolectric.buildActivity(TabHomeFrameActivity.class).setup();
		TestSupport.waitFor("the stale apk deleted", () -> !apk.exists());
		// This is a fixed one-second wait, because the condition turns true only once the time has
		// passed. It gives the remaining check room to show a dialog before the asserts run;
		// without it they could pass too early.
		final long second = System.currentTimeMillis() + 1000;
		TestSupport.waitFor("the other check", () -> System.currentTimeMillis() > second);
		assertNull(dialog("检测到新版本"));
		assertNull(dialog("更新"));
	}

	@Test
	public void j44_shareHandsTheGoodsToTheChooser() {
		GoodsDetailsActivity goods = open(GoodsDetailsActivity.class, withBundle(GoodsDetailsActivity.class, "id", "3101"));
		// The share view and the loaded title together mark the goods details as shown.
		TestSupport.waitFor("the goods", () -> goods.findViewById(R.id.iv_share) != null
				&& "藏品详情".contentEquals(((TextView) goods.findViewById(R.id.title)).getText()));
		goods.findViewById(R.id.iv_share).performClick();

		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("和字书法纪念币", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the goods description, then a newline, then the image URL under the
		// host.
		assertEquals("一口价出售，全新。\n" + TestSupport.HOST + "upload/goods2.png", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The shown AlertDialog with this title, or null. */
	private static AlertDialog dialog(String title) {
		// Robolectric lists every dialog that was ever shown, dismissed ones too, so isShowing
		// filters those out; the first match is returned.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& title.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}
}
