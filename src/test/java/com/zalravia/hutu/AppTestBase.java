package com.zalravia.hutu;

import android.os.Environment;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Database.TaurenDb;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.HttpService.HttpDataService;
import com.zalravia.hutu.HttpService.HttpUserService;
import com.zalravia.hutu.HttpService.TaurenHttpService;
import com.zalravia.hutu.Utils.SmileyParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

import host.AppHost;
import server.HutuServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the manifest joins it, against one replacement server on a free port of this
 * machine, shared by every sandbox of the JVM. The app keeps process-wide singletons; Robolectric makes a new application for each
 * test, so they are dropped after each test, as a new process would start without them.
 */
@RunWith(HutuTestRunner.class)
public abstract class AppTestBase {
	protected static HutuServer server;

	@BeforeClass
	public static void startServer() throws Exception {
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

	@After
	public void dropProcessState() throws Exception {
		ImageLoader.getInstance().destroy();
		for (Class<?> c : new Class<?>[] { TNAction.class, TaurenSettings.class, TaurenDb.class,
				TaurenHttpService.class, HttpUserService.class, HttpDataService.class,
				SmileyParser.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(null);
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

	/** Runs the main looper, as the device would, until the condition holds (15 s at most). */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
	}
}
