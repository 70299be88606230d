/*
 * Checks app start-up and the splash screen under Robolectric, against the test server that every
 * test shares. Start-up must point the HTTP host at that server and set up the database, images,
 * smileys and action runners. The splash must register the client, show a picture and start
 * HomeAct. The splash tests differ only in what the server offers: a splash image, no reachable
 * server, or an empty splash list.
 */
package com.zalravia.hutu;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Activity.SplashAct;
import com.zalravia.hutu.Database.TaurenDb;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.HttpService.TaurenHttpService;
import com.zalravia.hutu.Utils.SmileyParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application's setup and the splash screen. */
public class StartTest extends AppTestBase {

	@Test
	public void applicationSetsUpHostSettingsDatabaseServicesImagesAndSmileys() throws Exception {
		assertEquals(server.url() + "/", TaurenHttpService.HOST);
		assertNotNull(TaurenDb.getInstance());
		assertTrue(ImageLoader.getInstance().isInited());
		assertNotNull(SmileyParser.getInstance());
		// the runners are registered: a client registration reaches the server
		TaurenSettings settings = TaurenSettings.getInstance();
		// An empty token counts as invalid, so only the RegisterClient run started next can make
		// it valid again.
		settings.clientToken = "";
		TNAction.runActionAsync(ActionType.RegisterClient);
		waitFor("client token", () -> settings.isClientTokenValid());
	}

	@Test
	public void splashRegistersShowsAServerSplashThenOpensHome() throws Exception {
		SplashAct splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.splash);
		View progress = splash.findViewById(R.id.progressBar);
		Application app = RuntimeEnvironment.getApplication();
		// The progress bar turning invisible marks the server splash as shown, so the drawable is
		// checked only after it.
		waitFor("the splash image", () -> progress.getVisibility() == View.INVISIBLE);
		assertNotNull(image.getDrawable());
		assertTrue(TaurenSettings.getInstance().isClientTokenValid());
		assertFalse(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the queue. The lambda keeps it in a
		// one-element array, because a second call would return null.
		waitFor("home", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("com.zalravia.hutu.Activity.HomeAct", next[0].getComponent().getClassName());
	}

	@Test
	public void splashWithTheServerDownShowsTheBuiltInSplashAndGoesOn() throws Exception {
		// Nothing is expected to answer on loopback port 1, so every request fails and the splash
		// must fall back to its bundled image.
		TaurenHttpService.HOST = "http://127.0.0.1:1/";
		builtInSplashThenHome();
	}

	/** A server that offers no splash image: the list it answers is empty. */
	@Test
	@SuppressWarnings("unchecked")
	public void splashWithNoServerSplashShowsTheBuiltInSplashAndGoesOn() throws Exception {
		Object state = field(server, "state");
		List<Object> splashes = (List<Object>) field(state, "splashes");
		List<Object> kept = new ArrayList<>(splashes);
		synchronized (state) {
			splashes.clear();
		}
		try {
			builtInSplashThenHome();
		} finally {
			synchronized (state) {
				splashes.addAll(kept);
			}
		}
	}

	/**
	 * getDeclaredField looks only at the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private void builtInSplashThenHome() throws Exception {
		SplashAct splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.splash);
		Application app = RuntimeEnvironment.getApplication();
		Intent[] next = new Intent[1];
		// Home is awaited first, so the image is read after the splash has settled on what to
		// show.
		waitFor("home", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("com.zalravia.hutu.Activity.HomeAct", next[0].getComponent().getClassName());
	}
}
