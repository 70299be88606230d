/*
 * Base class for the app's Robolectric tests. It starts the server once and keeps it and the
 * mobile counter in System properties so every loaded copy of this class finds the same objects.
 * Before each test it mounts the SD card and sets touch mode; after each test it waits for running
 * actions and empties the app's static state. waitFor is the central loop: it polls a condition
 * while advancing the main looper, and run(), newUser(), login() and the subclasses' screen steps
 * all rest on it. The other helpers call the server as a second device would, count list rows,
 * confirm dialogs and make location fixes.
 */
package com.zalravia.hutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Action.TNAction.TNActionResult;
import com.zalravia.hutu.Database.TaurenDb;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.HttpService.HttpDataService;
import com.zalravia.hutu.HttpService.HttpUserService;
import com.zalravia.hutu.HttpService.TaurenHttpService;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.SmileyParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import host.AppHost;
import server.HutuServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the manifest joins it, against one replacement server on a free port of this
 * machine, shared by every sandbox of the JVM. The app keeps process-wide singletons; Robolectric makes a new application for each
 * test, so they are dropped after each test, as a new process would start without them.
 */
@RunWith(HutuTestRunner.class)
public abstract class AppTestBase {
	/** The first page's fromValue: newer than any item. */
	protected static final long FIRST = 9999999999999L;
	/** The password of the seed users and of those newUser() makes, as the app sends it. */
	protected static final String PASSWORD = AppUtils.toMd5(AppUtils.toMd5("123456"));
	/** One count of mobile numbers for the JVM: each sandbox loads these classes anew. */
	private static final AtomicInteger mobiles = (AtomicInteger) System.getProperties().computeIfAbsent("hutu.test.mobiles", k -> new AtomicInteger());
	/**
	 * Taken from the System properties in startServer, so every copy of this class refers to the
	 * same running server.
	 */
	protected static HutuServer server;
	/** The count in the last mobile number newMobile() gave: its last digits. */
	protected static int users;

	@BeforeClass
	public static void startServer() throws Exception {
		// Only the first copy starts a server; HutuServer.start(0) asks for any free port, and the
		// object is then stored for the others to reuse.
		server = (HutuServer) System.getProperties().get("hutu.test.server");
		if (server == null) {
			server = HutuServer.start(0);
			System.getProperties().put("hutu.test.server", server);
			AppHost.pointSettingsAt(server);
		}
	}

	/** The device has its SD card in, where the app keeps its photos and downloads. */
	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The screen is in touch mode, as a phone's is once the user touches it: lists keep no selected row,
	 * which would pull them back to it when their data changes.
	 */
	@Before
	public void touchTheScreen() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/** The app's running actions end first, then the state goes. */
	@After
	public void dropProcessState() throws Exception {
		// Waiting first keeps an action that is still running from writing into state after it has
		// been cleared.
		waitForActions();
		ImageLoader.getInstance().destroy();
		for (Class<?> c : new Class<?>[] { TNAction.class, TaurenSettings.class, TaurenDb.class,
				TaurenHttpService.class, HttpUserService.class, HttpDataService.class,
				SmileyParser.class }) {
			for (Field f : c.getDeclaredFields()) {
				// Only static fields are reset; instance state goes away with the objects.
				if (!Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(null);
				// Maps and collections are emptied in place, which works for final ones too; any
				// other field is nulled only when it holds the class's own type and isn't final,
				// which catches the singleton fields.
				if (value instanceof Map) {
					((Map<?, ?>) value).clear();
				} else if (value instanceof Collection) {
					((Collection<?>) value).clear();
				} else if (f.getType() == c && !Modifier.isFinal(f.getModifiers())) {
					f.set(null, null);
				}
			}
		}
	}

	/** Waits until none of the app's actions runs. */
	protected static void waitForActions() throws InterruptedException {
		// Each ActionType is waited on in turn, and each wait has its own 15-second limit.
		for (ActionType type : ActionType.values())
			waitFor("the app's " + type, () -> !ActionUtils.isRunning(type));
	}

	/** Runs the main looper, as the device would, until the condition holds (15 s at most). */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// The sleep lets background threads make progress in real time, while idleFor advances
			// the paused main looper by the same 20 ms and runs whatever is due, so posted and
			// delayed messages both fire.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Catches the answer of one action for run(). */
	public static class Answer {
		/**
		 * volatile so a write from the responder is seen by the polling loop in run().
		 */
		volatile TNAction action;

		public void respond(TNAction a) {
			action = a;
		}
	}

	/** Runs one of the app's actions and waits for its answer on the main thread. */
	protected static TNAction run(ActionType type, Object... inputs) throws Exception {
		Answer answer = new Answer();
		// The responder is registered by method name, so the string must match Answer's method.
		TNAction.regResponder(type, answer, "respond");
		TNAction.runActionAsync(type, inputs);
		waitFor(type + " answered", () -> answer.action != null);
		// Unregistering keeps this Answer from catching later results of the same action type.
		TNAction.unregister(answer);
		return answer.action;
	}

	/** A mobile number no user of this JVM has yet. */
	protected static String newMobile() {
		// users keeps the number just issued; the format pads it to eight digits after 139, so 42
		// gives 13900000042.
		users = mobiles.incrementAndGet();
		return String.format("139%08d", users);
	}

	/** Registers a new user with the app's own SMS code and Register actions; it is logged in after. Its mobile number. */
	protected static String newUser() throws Exception {
		String mobile = newMobile();
		TaurenSettings.getInstance().accessToken = "";
		run(ActionType.GetSmsCode, mobile);
		// The SMS code is read from the server's record of what it sent.
		assertEquals(TNActionResult.Finished, run(ActionType.Register, mobile, PASSWORD, "mobile", server.lastSmsCode(mobile)).result);
		assertTrue(TaurenSettings.getInstance().isLogined());
		return mobile;
	}

	/** Logs the app in with its own Login action and waits until the push bind has sent its ids. */
	protected static TaurenSettings login(String mobile) throws Exception {
		assertEquals(TNActionResult.Finished, run(ActionType.Login, mobile, PASSWORD, "mobile").result);
		TaurenSettings settings = TaurenSettings.getInstance();
		waitFor("the push ids", () -> settings.pushChannelId.length() > 0 && !ActionUtils.isRunning(ActionType.UpdatePushId));
		return settings;
	}

	/**
	 * The server's HTTP API as another device calls it: a form POST of the pairs (endpoint may carry a query), or
	 * with a byte[] value an upload of that file part, the other pairs in the query.
	 */
	protected static JSONObject api(String endpoint, Object... kv) {
		StringBuilder query = new StringBuilder();
		String field = null;
		byte[] file = null;
		// kv alternates key and value; an odd count throws ArrayIndexOutOfBoundsException, and if
		// several byte[] values are given only the last one is sent.
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof byte[]) {
				field = (String) kv[i];
				file = (byte[]) kv[i + 1];
			} else {
				// Only values are URL-encoded; keys go into the query as given.
				query.append(query.length() == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), UTF_8));
			}
		}
		try {
			// With a file the pairs travel in the query string; without one the URL gets no query
			// and the pairs become the body.
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + endpoint + (file == null ? "" : "?" + query)).openConnection();
			// setDoOutput makes HttpURLConnection send a POST.
			c.setDoOutput(true);
			if (file != null)
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
			try (OutputStream out = c.getOutputStream()) {
				if (file == null) {
					out.write(query.toString().getBytes(UTF_8));
				} else {
					// One multipart part with a fixed boundary and filename and no part
					// Content-Type, closed by the final boundary below.
					out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"p.jpg\"\r\n\r\n").getBytes(UTF_8));
					out.write(file);
					out.write("\r\n--b0undary--\r\n".getBytes(UTF_8));
				}
			}
			// getInputStream throws on an HTTP error status, and that error surfaces here as
			// UncheckedIOException.
			return JSON.parseObject(new String(c.getInputStream().readAllBytes(), UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The text a view of the screen shows. */
	protected static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** The rows a list holds, without its headers and footers. */
	protected static int rows(ListView list) {
		// The adapter of a list with headers or footers counts them too: 12 entries with one
		// header and one footer give 10 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Answers the latest dialog with its positive button. */
	protected static void confirm() {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Resetting before the click means a later getLatestAlertDialog returns only a dialog
		// opened by this click.
		ShadowAlertDialog.reset();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix of now at that place. */
	protected static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** A stand-in app of that package that takes the action (on images, but for the camera's capture), as an installed app would. */
	protected static void installApp(String pkg, String action) throws Exception {
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(action);
		// An implicit startActivity intent matches only filters that have CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A capture intent carries no data type, and a filter that has a type would not match it.
		if (!action.equals(MediaStore.ACTION_IMAGE_CAPTURE))
			filter.addDataType("image/*");
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// IfNotPresent lets a test install the same package again without failing; the filter is
		// then added to that component.
		shadowOf(pm).addActivityIfNotPresent(c);
		shadowOf(pm).addIntentFilterForActivity(c, filter);
	}
}
