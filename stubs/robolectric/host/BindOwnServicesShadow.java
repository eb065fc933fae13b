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
 * Host shadow (Robolectric): binds and starts the app's own services the way a device does. By
 * default Robolectric's bindService and startService create no service. Here a BIND_AUTO_CREATE
 * bind of an intent that the app's manifest resolves to one of its services creates that service
 * once, takes its binder from onBind and hands it to onServiceConnected at once (so a caller that
 * waits on the main thread sees it); a start creates it once and gives it onStartCommand. When its
 * last connection unbinds, the service is unbound, and destroyed unless it was started and not
 * stopped. Other binds and starts keep Robolectric's behaviour.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BindOwnServicesShadow extends ShadowContextImpl {

	private static final class Bound {
		ServiceController<? extends Service> controller;
		IBinder binder;
		boolean started;
		int startId;
		final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();
	}

	/** The running services of the application below. */
	private static final Map<ComponentName, Bound> BOUND = new LinkedHashMap<ComponentName, Bound>();
	private static Application owner;

	/** The name of the app's own service that the intent resolves to, else null. */
	private static ComponentName own(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName))
			return null;
		if (owner != app) {
			BOUND.clear();
			owner = app;
		}
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	/** The running service, created (onCreate) when it runs not yet. */
	private static Bound running(ComponentName name, Intent intent) {
		Bound bound = BOUND.get(name);
		if (bound == null) {
			bound = new Bound();
			try {
				bound.controller = Robolectric.buildService(
						owner.getClassLoader().loadClass(name.getClassName()).asSubclass(Service.class),
						intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("the manifest names a missing service " + name, e);
			}
			BOUND.put(name, bound);
		}
		return bound;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		ComponentName name = own(intent);
		if ((flags & Context.BIND_AUTO_CREATE) == 0 || name == null) {
			return super.bindService(intent, conn, flags);
		}
		Bound bound = running(name, intent);
		if (bound.binder == null)
			bound.binder = bound.controller.get().onBind(intent);
		bound.connections.add(conn);
		conn.onServiceConnected(name, bound.binder);
		return true;
	}

	/** Starts the app's own service as a device does: created once, then onStartCommand each start. */
	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		ComponentName name = own(service);
		if (name == null)
			return super.startService(service);
		Bound bound = running(name, service);
		bound.started = true;
		bound.controller.withIntent(service).startCommand(0, ++bound.startId);
		return name;
	}

	/** Stops a started service of the app; it is destroyed once no connection is left. */
	@Implementation
	@Override
	protected boolean stopService(Intent service) {
		ComponentName name = own(service);
		Bound bound = name == null ? null : BOUND.get(name);
		if (bound == null || !bound.started)
			return name == null && super.stopService(service);
		bound.started = false;
		if (bound.connections.isEmpty()) {
			bound.controller.destroy();
			BOUND.remove(name);
		}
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
						bound.controller.unbind();
						bound.binder = null;
						if (!bound.started) {
							bound.controller.destroy();
							it.remove();
						}
					}
					return;
				}
			}
		}
		super.unbindService(conn);
	}
}
