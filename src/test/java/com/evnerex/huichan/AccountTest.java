/*
 * Drives the account screens under Robolectric the way a user would: it types into fields and
 * clicks buttons, then checks toasts, dialogs, the next started activity and the shared
 * preferences the screens write. Each test starts the backend through TestSupport and, where it
 * needs an account, makes its own phone with newAccount or newPhone. Effects on the server are
 * checked by posting to doLogin.json through status, which reads head.status from the reply. The
 * tests expect 0 there when the credentials log in and 1 when no account was created. Helpers at
 * the end log in on the screen, build the third-party sign-in intent and read back the saved
 * member.
 */
package com.evnerex.huichan;

import static com.evnerex.huichan.TestSupport.PASSWORD;
import static com.evnerex.huichan.TestSupport.click;
import static com.evnerex.huichan.TestSupport.dialogShows;
import static com.evnerex.huichan.TestSupport.newAccount;
import static com.evnerex.huichan.TestSupport.newPhone;
import static com.evnerex.huichan.TestSupport.open;
import static com.evnerex.huichan.TestSupport.text;
import static com.evnerex.huichan.TestSupport.type;
import static com.evnerex.huichan.TestSupport.withBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.evnerex.huichan.login.ChangePwdActivity;
import com.evnerex.huichan.login.LoginActivity;
import com.evnerex.huichan.login.RegisterActivity;
import com.evnerex.huichan.login.third.RegBindAcountNewActivity;
import com.evnerex.huichan.login.third.RegBindNewActivity;
import com.evnerex.huichan.main.NewMainActivity;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.ui.me.TabMeActivity;
import com.evnerex.huichan.ui.me.TabMeSetActivity;
import com.evnerex.huichan.ui.me.TabMeUpdatePwdActivity;
import com.evnerex.huichan.util.AES;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.SharedPreferenceUtil;
import com.netease.nimlib.sdk.NIMClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account (issue 6): J3-J11, J38 through the screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Application context, set in setUp and used to build intents and to read the preferences and
	 * the saved member.
	 */
	private Context app;

	@Before
	public void setUp() {
		// Started before each test so that every screen the test opens has a server to call.
		TestSupport.startBackend();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void j3_logInSavesTheSessionAndCloses() {
		String phone = newAccount();
		LoginActivity login = logInOnScreen(phone, PASSWORD);
		assertTrue(login.isFinishing());
		assertEquals(phone, SharedPreferenceUtil.getString(app, "account"));
		// The password is stored encoded, so it is decoded with AES before it is compared with
		// what was typed.
		assertEquals(PASSWORD, AES.decode(SharedPreferenceUtil.getString(app, "password")));
		assertTrue(SharedPreferenceUtil.getBoolean(app, "autoLogin"));
		// The saved member object must match the account that just logged in, not only the
		// preference entries.
		assertEquals(phone, member().getPhone());

		// saved, the login screen forwards to the main screen's home tab
		TestSupport.drainStarted();
		// The queue of started intents was drained first, so next() returns the one this freshly
		// opened login screen starts on its own.
		open(LoginActivity.class, new Intent(app, LoginActivity.class));
		Intent forward = TestSupport.next();
		assertEquals(NewMainActivity.class.getName(), forward.getComponent().getClassName());
		assertEquals("tab0", forward.getBundleExtra("bundle").getString("tab"));
	}

	@Test
	public void j3_imLoginErrorIsToldAndForgetsThePassword() {
		String phone = newAccount();
		// Pointing the IM client at a local address with no relay behind it makes the IM part of
		// log-in fail while the account itself is valid, which is the case under test.
		NIMClient.init(app, "http://127.0.0.1:1/"); // no IM relay there
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.et_login_phone, phone);
		type(login, R.id.et_login_password, PASSWORD);
		click(login, R.id.btn_login);
		// The failure comes back asynchronously, so the test waits for the toast instead of
		// checking right after the click.
		TestSupport.waitFor("IM login error", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// A failed IM log-in leaves no saved password and auto-login off, and the login screen
		// stays open.
		assertNull(SharedPreferenceUtil.getString(app, "password"));
		assertFalse(SharedPreferenceUtil.getBoolean(app, "autoLogin"));
	}

	@Test
	public void logInRefusesEmptyFieldsAndAWrongPassword() {
		String phone = newAccount();
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		click(login, R.id.btn_login);
		// The two empty-field refusals are checked right after each click with no wait, while the
		// wrong password needs the server's answer and is waited for.
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_login_phone, phone);
		click(login, R.id.btn_login);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_login_password, "wrong");
		click(login, R.id.btn_login);
		TestSupport.waitFor("refusal", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// A refused log-in must not store a password.
		assertNull(SharedPreferenceUtil.getString(app, "password"));
	}

	@Test
	public void j4_registerCreatesTheAccount() {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		// The register link is found by its visible text in the window's view tree.
		withText(login, "注册").performClick();
		// The intent the login screen started is used to open RegisterActivity, so the screen gets
		// exactly the extras the login screen sent.
		RegisterActivity reg = open(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
		String phone = newPhone();
		type(reg, R.id.login_phone, phone);
		type(reg, R.id.login_passwd, PASSWORD);
		type(reg, R.id.login_passwd_again, PASSWORD);
		click(reg, R.id.owner_login_commit);
		TestSupport.waitFor("registration", reg::isFinishing);
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		// Status 0 from doLogin.json with the new phone and password confirms that the account now
		// exists on the server.
		assertEquals(0, status("doLogin.json", "Param1", phone, "Param2", PASSWORD));
	}

	@Test
	public void registerRefusesMismatchedPasswords() {
		Bundle b = new Bundle();
		b.putString("type", "reg");
		// The bundle with type reg opens the register screen directly, without going through the
		// login screen.
		RegisterActivity reg = open(RegisterActivity.class, withBundle(RegisterActivity.class, b));
		String phone = newPhone();
		type(reg, R.id.login_phone, phone);
		type(reg, R.id.login_passwd, PASSWORD);
		type(reg, R.id.login_passwd_again, PASSWORD + "x");
		click(reg, R.id.owner_login_commit);
		assertEquals("2次输入密码不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());
		// Status 1 for the same phone and password shows that the refusal created no account.
		assertEquals(1, status("doLogin.json", "Param1", phone, "Param2", PASSWORD));
	}

	@Test
	public void j5_forgottenPasswordSetsANewOne() {
		String phone = newAccount();
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		// The forgotten-password link leads to the same RegisterActivity. There, committing only
		// the phone moves on to ChangePwdActivity through a start for result.
		withText(login, "忘记密码").performClick();
		RegisterActivity reg = open(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
		type(reg, R.id.login_phone, phone);
		click(reg, R.id.owner_login_commit);
		// The request intent is kept because it is needed later to hand ChangePwdActivity's result
		// back to the register screen.
		Intent toChange = shadowOf(reg).getNextStartedActivityForResult().intent;
		ChangePwdActivity change = open(ChangePwdActivity.class, toChange);
		type(change, R.id.login_passwd, "new567");
		type(change, R.id.login_passwd_again, "new567");
		click(change, R.id.owner_login_commit);
		TestSupport.waitFor("success dialog", () -> dialogShows("修改成功，请重新登录"));
		// btn_pos is the positive button of the app's dialog. Clicking it starts the login screen
		// and sets RESULT_OK on the change screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		// Robolectric does not pass results between activities on its own, so the result is
		// delivered to the register screen by hand. Receiving RESULT_OK makes that screen finish
		// too.
		shadowOf(reg).receiveResult(toChange, Activity.RESULT_OK, shadowOf(change).getResultIntent());
		assertTrue(reg.isFinishing());
		// Logging in with the new password succeeds, so the change reached the server.
		assertEquals(0, status("doLogin.json", "Param1", phone, "Param2", "new567"));
	}

	@Test
	public void j6_thirdPartySignInLeadsToTheChoice() {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		click(login, R.id.login_qq);
		// The sign-in result arrives asynchronously, so the test waits until some activity has
		// been started.
		TestSupport.waitFor("choice screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent intent = shadowOf(login).getNextStartedActivity();
		Bundle b = intent.getBundleExtra("bundle");
		// openType 1 is the value the QQ button puts into the bundle it sends to the choice
		// screen.
		assertEquals("1", b.getString("openType"));
		RegBindNewActivity choice = open(RegBindNewActivity.class, intent);
		assertEquals("请选择", text(choice, R.id.title));
	}

	@Test
	public void j7_bindSignInToAnExistingAccount() {
		String phone = newAccount();
		// The openid is built from the fresh phone, so each run binds a third-party id that was
		// not used before.
		RegBindNewActivity choice = open(RegBindNewActivity.class, signedIn("1", "qq-" + phone));
		click(choice, R.id.btn_bind);
		RegBindAcountNewActivity bind = open(RegBindAcountNewActivity.class, shadowOf(choice).getNextStartedActivity());
		assertEquals("绑定", text(bind, R.id.title));
		type(bind, R.id.reg_phone, phone);
		type(bind, R.id.reg_passwd, PASSWORD);
		click(bind, R.id.btn_confirm);
		TestSupport.waitFor("main screen", () -> shadowOf(bind).peekNextStartedActivity() != null);
		assertEquals(NewMainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
		// Binding logs in as the existing account, so the saved member carries that account's
		// phone.
		assertEquals(phone, member().getPhone());
	}

	@Test
	public void j8_registerThroughSignIn() {
		String phone = newPhone();
		// openType 3 with a wb- openid; the choice screen's register button sends this sign-in on
		// to RegisterActivity.
		RegBindNewActivity choice = open(RegBindNewActivity.class, signedIn("3", "wb-" + phone));
		click(choice, R.id.btn_reg_new);
		RegisterActivity reg = open(RegisterActivity.class, shadowOf(choice).getNextStartedActivity());
		type(reg, R.id.login_phone, phone);
		click(reg, R.id.owner_login_commit);
		// After the phone is committed, the register screen starts the bind screen and carries the
		// openid as a plain extra, not inside the bundle.
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals("wb-" + phone, next.getStringExtra("openid"));
		RegBindAcountNewActivity bind = open(RegBindAcountNewActivity.class, next);
		// The bind screen reached through registration titles itself for registration rather than
		// for binding.
		assertEquals("注册", text(bind, R.id.title));
		type(bind, R.id.reg_phone, phone);
		type(bind, R.id.reg_passwd, PASSWORD);
		click(bind, R.id.btn_confirm);
		TestSupport.waitFor("registration", bind::isFinishing);
		assertEquals("绑定成功，请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(0, status("doLogin.json", "Param1", phone, "Param2", PASSWORD));
	}

	@Test
	public void j9_changePasswordWhenLoggedIn() {
		String phone = newAccount();
		// The session is set up through TestSupport.logIn instead of through the login screen
		// before the settings screen opens.
		TestSupport.logIn(app, phone, PASSWORD);
		TabMeSetActivity set = open(TabMeSetActivity.class, new Intent(app, TabMeSetActivity.class));
		click(set, R.id.rl_change_passwd);
		TabMeUpdatePwdActivity update = open(TabMeUpdatePwdActivity.class, shadowOf(set).getNextStartedActivity());
		// The form takes the current password, then the new one twice.
		type(update, R.id.pwd, PASSWORD);
		type(update, R.id.pwd_new, "new890");
		type(update, R.id.pwd_new_again, "new890");
		click(update, R.id.btn_confirm);
		TestSupport.waitFor("success dialog", () -> dialogShows("修改成功"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertTrue(update.isFinishing());
		// Only the new password logs in afterwards, which shows the server stored it.
		assertEquals(0, status("doLogin.json", "Param1", phone, "Param2", "new890"));
	}

	@Test
	public void j10_logOutFromSettings() {
		String phone = newAccount();
		// Logging in through the screen gives the preferences a full session, so the test can see
		// what log-out removes from it.
		logInOnScreen(phone, PASSWORD);
		TabMeSetActivity set = open(TabMeSetActivity.class, new Intent(app, TabMeSetActivity.class));
		click(set, R.id.btn_logout);
		Intent next = shadowOf(set).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Log-out clears the password and auto-login but keeps the account entry.
		assertNull(SharedPreferenceUtil.getString(app, "password"));
		assertFalse(SharedPreferenceUtil.getBoolean(app, "autoLogin"));
		assertEquals(phone, SharedPreferenceUtil.getString(app, "account"));

		// 我的 shows nobody, and its gated rows open the login screen again
		TabMeActivity me = open(TabMeActivity.class, new Intent(app, TabMeActivity.class));
		assertEquals("您好！请登录", text(me, R.id.txt_account_name));
		// rel_order is one of the rows that need a member; with nobody logged in, tapping it
		// starts the login screen.
		click(me, R.id.rel_order);
		assertEquals(LoginActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void j11_logInElsewhereKicksOut() {
		String phone = newAccount();
		logInOnScreen(phone, PASSWORD);
		TabMeSetActivity set = open(TabMeSetActivity.class, new Intent(app, TabMeSetActivity.class));
		Member m = member();
		// ImPeer signs in to IM with this member's userid and yxtoken from a second client, and
		// that sign-in triggers the kick-out notice the test waits for.
		TestSupport.ImPeer peer = new TestSupport.ImPeer(m.getUserid(), m.getYxtoken());
		TestSupport.waitFor("kick-out notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下线通知", shadowOf(notice).getTitle().toString());
		assertEquals("你的帐号被移动端踢出下线，请确定帐号信息安全", shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the positive button posted, so the login screen's
		// intent is queued before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		assertNull(SharedPreferenceUtil.getString(app, "password"));
		// The peer logs out so its IM session does not last beyond this test.
		peer.logout();
	}

	@Test
	public void j38_fontSizeAppliesToScreensOpenedLater() {
		TabMeSetActivity set = open(TabMeSetActivity.class, new Intent(app, TabMeSetActivity.class));
		click(set, R.id.rl_change_font);
		// Choosing item 2 of the font dialog shows 大 on the row and stores 1.15 as the font value.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("大", text(set, R.id.tv_change_font));
		assertEquals("1.15", SharedPreferenceUtil.getString(app, "font"));
		TabMeSetActivity later = open(TabMeSetActivity.class, new Intent(app, TabMeSetActivity.class));
		// A screen opened afterwards reads the stored value and applies it as its configuration's
		// font scale.
		assertEquals(1.15f, later.getResources().getConfiguration().fontScale, 0.001f);
	}

	// ---------------------------------------------------------------- helpers

	private static int status(String path, String... form) {
		// form holds alternating field names and values. The reply is read as JSON, and its
		// head.status is returned as an int.
		return TestSupport.post(path, form).getAsJsonObject("head").get("status").getAsInt();
	}

	/** Logs in on LoginActivity as the user does and waits for it to close. */
	private LoginActivity logInOnScreen(String phone, String password) {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.et_login_phone, phone);
		type(login, R.id.et_login_password, password);
		click(login, R.id.btn_login);
		// Finishing is the sign that log-in completed, so callers can rely on the session being
		// saved once this returns.
		TestSupport.waitFor("log-in", login::isFinishing);
		return login;
	}

	/** The intent LoginActivity.authorize sends after a third-party sign-in. */
	private Intent signedIn(String openType, String openid) {
		Bundle b = new Bundle();
		b.putString("type", "reg");
		b.putString("openid", openid);
		b.putString("openType", openType);
		// The nickname is derived from the openid, so each sign-in carries a distinct name.
		b.putString("nickname", "nick " + openid);
		b.putString("avatar", "");
		return withBundle(RegBindNewActivity.class, b);
	}

	private Member member() {
		// Reads back the member the app saved under object.dat; the cast assumes a Member was
		// stored there.
		return (Member) Common.getObject("object.dat", app);
	}

	private static View withText(Activity a, String text) {
		// Searches the whole window, from the decor view down, for the view that shows the given
		// text.
		return TestSupport.withText(a.getWindow().getDecorView(), text);
	}
}
