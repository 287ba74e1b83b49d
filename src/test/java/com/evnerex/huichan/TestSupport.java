package com.evnerex.huichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.evnerex.huichan.main.NewMainActivity;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.ProductChatMsgEntity;
import com.evnerex.huichan.util.Common;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the backend replacement, waiting on the main looper, members, driving the screens, a second IM client. */
public final class TestSupport {

	public static final String HOST = "http://127.0.0.1:18480/";

	/** The password of the members the tests register. */
	public static final String PASSWORD = "123456";

	private static int accounts;

	private TestSupport() {
	}

	/** Starts the backend replacement in this JVM (once). */
	public static void startBackend() {
		server.BackendServer.start(18480);
	}

	/** Runs the paused main looper until done holds; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Logs in against the server and saves the Member to object.dat as the app does. */
	public static Member logIn(Context context, String phone, String password) {
		JsonObject reply = post("doLogin.json", "Param1", phone, "Param2", password);
		assertEquals(0, reply.getAsJsonObject("head").get("status").getAsInt());
		Member member = new Gson().fromJson(reply.get("body"), Member.class);
		Common.saveObject("object.dat", member, context);
		return member;
	}

	/** A phone number that no member has yet in this run. */
	public static String newPhone() {
		return String.format("155%08d", (System.currentTimeMillis() / 10 + accounts++) % 100000000L);
	}

	/** A fresh member on the server (PASSWORD); returns its phone. */
	public static String newAccount() {
		String phone = newPhone();
		assertEquals(0, post("doRegister.json", "Param1", phone, "Param2", PASSWORD)
				.getAsJsonObject("head").get("status").getAsInt());
		return phone;
	}

	/** Registers phone unless the server has it (password PASSWORD) and logs in with it. */
	public static Member account(Context context, String phone) {
		post("doRegister.json", "Param1", phone, "Param2", PASSWORD);
		return logIn(context, phone, PASSWORD);
	}

	/** POSTs a form (name, value, name, value, ...) to the backend replacement and returns its JSON reply. */
	public static JsonObject post(String path, String... form) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		return request(HOST + path, "application/x-www-form-urlencoded", body.toString());
	}

	/** Each data row's shown texts, joined by spaces. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), sb);
			rows.add(sb.toString().trim());
		}
		return rows;
	}

	/** The row whose text holds name. */
	public static String row(ListView list, String name) {
		for (String r : rows(list)) {
			if (r.contains(name)) {
				return r;
			}
		}
		throw new AssertionError("no row " + name + " in " + rows(list));
	}

	/** Forgets the activities started so far, so that the next one started is the one a test looks at. */
	public static void drainStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** How many data rows the adapter of a pull-to-refresh list holds. */
	public static int rowCount(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Taps data row index (id index) and returns the activity it started; what was started before is dropped. */
	public static Intent openRow(ListView list, int index) {
		drainStarted();
		list.performItemClick(null, list.getHeaderViewsCount() + index, index);
		return next();
	}

	/** Opens the popup filter under view id and picks choice in its grid. */
	public static void filter(Activity a, int id, int choice) {
		a.findViewById(id).performClick();
		GridView choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_gridview);
		choices.performItemClick(null, choice, choice);
	}

	/** Builds the activity for intent and takes it through create, start, resume. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The intent BaseActivity.startActivity(cls, bundle) sends. */
	public static Intent withBundle(Class<?> cls, Bundle b) {
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("bundle", b);
	}

	/** The intent BaseActivity.startActivity(cls, bundle) sends with one string. */
	public static Intent withBundle(Class<?> cls, String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		return withBundle(cls, b);
	}

	/** The intent BaseActivity.startActivity(cls, bundle) sends with one int. */
	public static Intent withBundle(Class<?> cls, String key, int value) {
		Bundle b = new Bundle();
		b.putInt(key, value);
		return withBundle(cls, b);
	}

	/** Opens the main screen on tab (its bundle's "tab") and returns that tab's page. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openTab(String tab) {
		allowActivityGroups();
		NewMainActivity main = open(NewMainActivity.class, withBundle(NewMainActivity.class, "tab", tab));
		return (T) main.getLocalActivityManager().getCurrentActivity();
	}

	/** The next activity any screen started. */
	public static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The text of the TextView id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Puts text into the EditText id. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the view id; fails unless it has a click listener. */
	public static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	/** Whether the latest dialog is showing with a view of exactly text. */
	public static boolean dialogShows(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && withText(d.getWindow().getDecorView(), text) != null;
	}

	/** The first TextView in v (v itself first) that shows exactly text, or null. */
	public static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list header of the lot and goods screens (the last header view, after the pull-to-refresh one). */
	public static View header(Activity a) {
		ListView list = a.findViewById(R.id.listview);
		return list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
	}

	/** The text of the TextView id in header(a). */
	public static String headerText(Activity a, int id) {
		return ((TextView) header(a).findViewById(id)).getText().toString();
	}

	/** The texts of the lot or goods screen's comment rows, a line each. */
	public static String comments(Activity a) {
		ListView list = a.findViewById(R.id.listview);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
			texts.append(((ProductChatMsgEntity) adapter.getWrappedAdapter().getItem(i)).content).append('\n');
		}
		return texts.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The flag override that LocalActivityManager needs under Robolectric (build-notes (g)). */
	public static void allowActivityGroups() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	private static JsonObject request(String url, String type, String body) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", type + "; charset=utf-8");
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = http.getInputStream()) {
				return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A second IM client, another device, speaking the relay's protocol (stubs/server/ImRelay.java). */
	public static final class ImPeer {

		private final String cid;

		/** Logs in as account with token; fails unless the relay accepts it. */
		public ImPeer(String account, String token) {
			Map<String, Object> login = new HashMap<String, Object>();
			login.put("account", account);
			login.put("token", token);
			login.put("clientType", 1);
			JsonObject reply = call("login", login);
			assertEquals(200, reply.get("code").getAsInt());
			cid = reply.get("cid").getAsString();
		}

		public void enter(String roomId) {
			Map<String, Object> enter = new HashMap<String, Object>();
			enter.put("roomId", roomId);
			assertEquals(200, call("enter", enter).get("code").getAsInt());
		}

		/** Sends text (and the remote extension, or null) to every other client in the room. */
		public void send(String roomId, String text, Map<String, Object> ext) {
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("roomId", roomId);
			message.put("text", text);
			message.put("ext", ext);
			assertEquals(200, call("send", message).get("code").getAsInt());
		}

		/** Waits up to a second for what the relay holds for this client. */
		public JsonObject poll() {
			return call("poll", new HashMap<String, Object>());
		}

		public void logout() {
			call("logout", new HashMap<String, Object>());
		}

		private JsonObject call(String op, Map<String, Object> request) {
			if (cid != null) {
				request.put("cid", cid);
			}
			return request(HOST + "im/" + op, "application/json", new Gson().toJson(request));
		}
	}
}
