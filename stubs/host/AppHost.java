/*
 * Stand-in for the Android device that hosts the app: it starts the replacement backend server
 * (stubs/server) on this machine, points the app's host settings at it, and runs the app in
 * Robolectric from the launcher activity that the manifest declares. Each screen it reaches is
 * left to run as a user would see it; its visible texts are printed and a PNG screenshot is
 * written under target/screens/.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import server.HutuServer;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
	/** How many screens the start follows before it stops. */
	private static final int MAX_SCREENS = 4;

	public static void main(String[] args) throws Exception {
		HutuServer server = HutuServer.start(0);
		pointSettingsAt(server);
		System.out.println("replacement server: " + server.url());
		Result result = new JUnitCore().run(Device.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Points every fixed host of the app at the replacement server. */
	public static void pointSettingsAt(HutuServer server) {
		System.setProperty("hutu.host", server.url() + "/");
		System.setProperty("hutu.weibo.api", server.url());
		System.setProperty("hutu.qq.api", server.url());
		System.setProperty("hutu.update.url", server.url() + "/service/request");
		System.setProperty("hutu.mdesk.url", server.url());
		System.setProperty("hutu.telecom.rsakey", server.telecomPublicKey());
	}

	/** The device: runs the app from its launcher activity, screen after screen. */
	@RunWith(RobolectricTestRunner.class)
	@Config(sdk = 35)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Device {
		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
			// Sets a fixed subscriber id, where a device would report its SIM's own.
			shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSubscriberId("460030123456789");
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			File dir = new File("target/screens");
			dir.mkdirs();
			for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				Activity act = Robolectric.buildActivity(cls, intent).setup().get();
				intent = null;
				// Let the screen work: its background requests answer, its timers fire.
				for (int i = 0; i < 60 && intent == null; i++) {
					// Each pass sleeps 100 ms of real time for background threads and advances the
					// main looper's clock by 100 ms. After 60 passes a screen has had about six
					// seconds before it is captured, whereas a device would keep running it.
					Thread.sleep(100);
					shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
					// Robolectric only records a started intent. The loop launches that activity
					// itself on its next round and never pauses or stops the previous one, unlike
					// a device.
					intent = shadowOf(app).getNextStartedActivity();
				}
				show(act, new File(dir, screen + "-" + cls.getSimpleName() + ".png"));
			}
		}

		private static void show(Activity act, File png) throws Exception {
			View root = act.getWindow().getDecorView();
			System.out.println("== screen " + act.getClass().getSimpleName()
					+ (act.getTitle() != null ? " (" + act.getTitle() + ")" : ""));
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
					Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   screenshot: " + png.getPath());
		}

		private static void printTexts(View view) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("   " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					printTexts(group.getChildAt(i));
				}
			}
		}
	}
}
