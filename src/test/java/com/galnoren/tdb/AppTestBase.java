package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.MineActivity;
import com.galnoren.tdb.server.TdbServer;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.SysConstant;
import com.nortavo.tdb.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: a fresh server stand-in (TdbServer) on a free loopback port for each
 * test, SysConstant pointed at it and reset, and a few helpers to set up data as a client would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.GeocoderShadow.class)
public abstract class AppTestBase {
	protected TdbServer server;
	/** Session of post(); clear it to post as nobody, or log in another user through post(). */
	protected String clientSession = "";

	@Before
	public void startServer() throws Exception {
		server = TdbServer.start(0, Files.createTempDirectory("fileupload").toFile());
		SysConstant.SERVER_URL = server.getBaseUrl();
		SysConstant.sessionID = "";
		SysConstant.isLogin = false;
		SysConstant.isNetWork = true;
		SysConstant.isLocationing = false;
		SysConstant.selectCity = "";
		SysConstant.selectProvince = "";
		GeocoderShadow.addresses = java.util.Collections.emptyList();
	}

	@After
	public void stopServer() throws InterruptedException {
		// The screens' loads still queued end here, against this test's server, so that none of
		// them sets the next test's session cookie.
		SysConstant.isLocationing = false;
		CountDownLatch loadsDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(loadsDone::countDown);
		loadsDone.await(30, TimeUnit.SECONDS);
		server.stop();
		File dir = server.getUploadDir();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/** A form POST to the server with this client's own session; the answer as JSON. */
	protected JSONObject post(String url, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (!clientSession.isEmpty()) {
			conn.setRequestProperty("Cookie", "JSESSIONID=" + clientSession);
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		String cookie = conn.getHeaderField("Set-Cookie");
		if (cookie != null && cookie.startsWith("JSESSIONID=")) {
			clientSession = cookie.substring(11).split(";")[0];
		}
		return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Registers through getCode and doRegister (code read from the server's SMS stand-in); the new user's id. */
	protected int registerUser(String phone, String pwd) throws Exception {
		post("user.do?method=getCode", "phone", phone);
		JSONObject answer = post("user.do?method=doRegister", "phone", phone, "code", server.lastSmsCode(phone), "pwd", pwd,
				"nickName", "用户" + phone.substring(phone.length() - 4));
		if (!answer.getBoolean("success")) {
			throw new AssertionError("register " + phone + ": " + answer.getString("message"));
		}
		return Integer.parseInt(answer.getJSONObject("data").getString("id"));
	}

	/** Registers the phone (password "123456") and logs the app in as that user; the user's id. */
	protected int loginAs(String phone) throws Exception {
		clientSession = "";
		int id = registerUser(phone, "123456");
		loginApp(phone);
		return id;
	}

	/** Logs post()'s client in (password "123456") and hands its session and user to the app. */
	protected void loginApp(String phone) throws Exception {
		JSONObject answer = post("user.do?method=login", "loginName", phone, "loginPwd", "123456");
		SysConstant.sessionID = clientSession;
		SysConstant.isLogin = true;
		DataUtil.putString(RuntimeEnvironment.getApplication(), SysConstant.USER_INFO_KEY, answer.getString("message"));
	}

	/** The "me" tab, as the tab host starts it. */
	protected MineActivity openMine() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tabButton4).performClick();
		return (MineActivity) StartTest.openTab(main);
	}

	/** The screen that from started last, checked to be of the type, and built. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for n rows in the activity's list and returns its row adapter (headers and footers left out). */
	protected Adapter rows(Activity activity, int n) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		idleUntil(() -> list.getAdapter() != null && unwrap(list).getCount() == n, 5000);
		return unwrap(list);
	}

	protected static Adapter unwrap(ListView list) {
		Adapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	protected static View row(Activity activity, Adapter rows, int position) {
		return rows.getView(position, null, (ListView) activity.findViewById(R.id.listView));
	}

	/** Saves a task as the user logged in through post() and opens it for sign-up (paid offline); its id. */
	protected String openTask(String name, String money, String count, String city, double lat, double lng) throws Exception {
		JSONObject saved = post("task.do?method=save", "fmName", name, "fmContent", name + "的工作内容", "fmPayForMoney", money,
				"fmPayForDesc", "元/天", "fmZhaopinCount", count, "fmStartDate", "2030-01-01", "fmEndDate", "2030-01-02",
				"fmStartTime", "09:00", "fmEndTime", "17:00", "fmPhone", "13800000000", "typeId", "1",
				"province", "广东省", "city", city, "lat", "" + lat, "lng", "" + lng);
		String id = saved.getJSONObject("data").getString("id");
		post("task.do?method=updateTaskStatus", "taskId", id, "status", "2", "payType", "offline");
		return id;
	}

	/** The device's location (LocationManager) and the place the Geocoder gives for it. */
	protected void setLocation(double lat, double lng, String province, String city) {
		android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location);
		android.location.Address address = new android.location.Address(java.util.Locale.CHINA);
		address.setAdminArea(province);
		address.setLocality(city);
		address.setSubLocality("南山区");
		address.setThoroughfare("科技路");
		GeocoderShadow.addresses = java.util.Collections.singletonList(address);
	}

	/** Robolectric's Geocoder shadow answers per instance; this one gives every Geocoder the test's place. */
	@Implements(android.location.Geocoder.class)
	public static class GeocoderShadow {
		static java.util.List<android.location.Address> addresses = java.util.Collections.emptyList();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected java.util.List<android.location.Address> getFromLocation(double lat, double lng, int max) {
			return addresses;
		}
	}

	/** Idles the main looper (Thread.sleep(10) between rounds) until the condition holds; fails after ms. */
	protected void idleUntil(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + ms + " ms");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
