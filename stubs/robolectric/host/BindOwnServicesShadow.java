package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host shadow (Robolectric): binds the app's own services the way a device does. By default
 * Robolectric's bindService creates no service. Here a BIND_AUTO_CREATE bind of an intent that the
 * app's manifest resolves to one of its services creates that service once, takes its binder from
 * onBind and hands it to onServiceConnected at once (so a caller that waits on the main thread
 * sees it). When its last connection unbinds, the service is unbound and destroyed. Other binds
 * keep Robolectric's behaviour. Likewise startService creates the app's own service once and
 * hands it the start command, and stopService destroys it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BindOwnServicesShadow extends ShadowContextImpl {

	private static final class Bound {
		ServiceController<? extends Service> controller;
		IBinder binder;
		final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();
	}

	/** The running bound services of the application below. */
	private static final Map<ComponentName, Bound> BOUND = new LinkedHashMap<ComponentName, Bound>();
	/** The running started services of the application below. */
	private static final Map<ComponentName, ServiceController<? extends Service>> STARTED = new LinkedHashMap<ComponentName, ServiceController<? extends Service>>();
	private static Application owner;
	private static int startId;

	/** The app's own service that the intent names, or null; forgets the services of an earlier app. */
	private static ComponentName ownService(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName))
			return null;
		if (owner != app) {
			BOUND.clear();
			STARTED.clear();
			owner = app;
		}
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	private static ServiceController<? extends Service> build(ComponentName name, Intent intent) {
		try {
			return Robolectric.buildService(RuntimeEnvironment.getApplication().getClassLoader()
					.loadClass(name.getClassName()).asSubclass(Service.class), intent).create();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("the manifest names a missing service " + name, e);
		}
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		ComponentName name = ownService(intent);
		if (name == null)
			return super.startService(intent);
		ServiceController<? extends Service> service = STARTED.get(name);
		if (service == null) {
			service = build(name, intent);
			STARTED.put(name, service);
		}
		service.withIntent(intent).startCommand(0, ++startId);
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		ComponentName name = ownService(intent);
		if (name == null)
			return super.stopService(intent);
		ServiceController<? extends Service> service = STARTED.remove(name);
		if (service != null)
			service.destroy();
		return service != null;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		ComponentName name = ownService(intent);
		if ((flags & Context.BIND_AUTO_CREATE) == 0 || name == null) {
			return super.bindService(intent, conn, flags);
		}
		Bound bound = BOUND.get(name);
		if (bound == null) {
			bound = new Bound();
			bound.controller = build(name, intent);
			bound.binder = bound.controller.get().onBind(intent);
			BOUND.put(name, bound);
		}
		bound.connections.add(conn);
		conn.onServiceConnected(name, bound.binder);
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection conn) {
		if (owner == RuntimeEnvironment.getApplication()) {
			for (Iterator<Bound> it = BOUND.values().iterator(); it.hasNext();) {
				Bound bound = it.next();
				if (bound.connections.remove(conn)) {
					if (bound.connections.isEmpty()) {
						bound.controller.unbind().destroy();
						it.remove();
					}
					return;
				}
			}
		}
		super.unbindService(conn);
	}
}
