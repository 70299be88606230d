// Stand-in for the carrier's launcher (package telecom.mdesk) that hosts the app's widget: it adds the
// widget with the custom update broadcast (mdesk.appwidget.iscustom), answers the bind to
// telecom.mdesk/telecom.mdesk.sync.SyncronizeService with a binder that applies each RemoteViews it is
// handed into the one widget view it keeps, and a tap on that view sends the click the views carry.
// As the device would, it also runs the services that the widget's code starts.
package telecom.mdesk.launcher;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public class MdeskLauncher {
	private final Context context;
	private final ComponentName provider;
	private final FrameLayout host;
	private View widget;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	public MdeskLauncher(Context context, ComponentName provider) {
		this.context = context;
		this.provider = provider;
		host = new FrameLayout(context);
		Intent sync = new Intent().setClassName("telecom.mdesk", "telecom.mdesk.sync.SyncronizeService");
		shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(sync, sync.getComponent(), new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				Bundle bundle = data.readBundle(RemoteViews.class.getClassLoader());
				RemoteViews views = bundle.getParcelable("extra.remoteview");
				if (widget == null) {
					widget = views.apply(MdeskLauncher.this.context, host);
					host.addView(widget);
				} else {
					views.reapply(MdeskLauncher.this.context, widget);
				}
				reply.writeNoException();
				return true;
			}
		});
		// Robolectric registers a manifest receiver by its actions only, so the provider's filters with
		// data (its refresh:// clicks) would never match: they are registered here as the device would.
		for (IntentFilter filter : shadowOf(context.getPackageManager()).getIntentFiltersForReceiver(provider)) {
			if (filter.countDataSchemes() > 0) {
				try {
					context.registerReceiver((BroadcastReceiver) Class.forName(provider.getClassName()).newInstance(), filter);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		handler.post(runServices);
	}

	/** Adds the widget to the home screen: the custom update for the given widget id. */
	public void addWidget(int widgetId) {
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(provider.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId })
				.putExtra("mdesk.appwidget.iscustom", true));
	}

	/** The widget as shown, or null before the first views arrive. */
	public View view() {
		return widget;
	}

	public void click(int viewId) {
		widget.findViewById(viewId).performClick();
	}

	/**
	 * Android under Robolectric only records started services, and this loop runs them by polling
	 * every 50 ms on the main looper, so a service starts only once the test advances that looper,
	 * not right away as on a device; its startCommand always gets flags 0.
	 */
	private final Runnable runServices = new Runnable() {
		@Override
		public void run() {
			for (Intent intent; (intent = shadowOf((Application) context.getApplicationContext()).getNextStartedService()) != null;) {
				// binds are listed too: only the app's own started services are run
				if (!context.getPackageName().equals(intent.getComponent().getPackageName()))
					continue;
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> service = services.get(name);
				try {
					// Each service class is created once and kept in services, so a start after
					// the service has stopped itself reaches the same instance without a new
					// onCreate, where a device would create it anew.
					if (service == null)
						services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				service.withIntent(intent).startCommand(0, ++startId);
			}
			handler.postDelayed(this, 50);
		}
	};
}
