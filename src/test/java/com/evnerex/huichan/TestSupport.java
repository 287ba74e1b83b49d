package com.evnerex.huichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.evnerex.huichan.model.Member;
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
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the backend replacement, waiting on the main looper, a logged-in member, a second IM client. */
public final class TestSupport {

	public static final String HOST = "http://127.0.0.1:18480/";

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

	/** POSTs a form (name, value, name, value, ...) to the backend replacement and returns its JSON reply. */
	public static JsonObject post(String path, String... form) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		return request(HOST + path, "application/x-www-form-urlencoded", body.toString());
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
