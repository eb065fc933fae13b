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
 * Host shadow (Robolectric): runs the app's own services the way a device does. By default
 * Robolectric's startService and bindService create no service. Here a startService, or a
 * BIND_AUTO_CREATE bind, of an intent that the app's manifest resolves to one of its services
 * creates that service once; a start hands it the intent through onStartCommand (and is still
 * recorded, as Robolectric records it), a bind takes its binder from onBind and hands it to
 * onServiceConnected at once (so a caller that waits on the main thread sees it). The service is
 * destroyed once it is neither started (stopService) nor bound. Other starts and binds keep
 * Robolectric's behaviour.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BindOwnServicesShadow extends ShadowContextImpl {

	private static final class Bound {
		ServiceController<? extends Service> controller;
		IBinder binder;
		final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();
		boolean started;
		int startId;
	}

	/** The running own services of the application below. */
	private static final Map<ComponentName, Bound> BOUND = new LinkedHashMap<ComponentName, Bound>();
	private static Application owner;

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		ComponentName started = super.startService(intent);
		Bound running = running(intent);
		if (running != null) {
			running.started = true;
			running.controller.withIntent(intent).startCommand(0, ++running.startId);
		}
		return started;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		boolean stopped = super.stopService(intent);
		ComponentName name = ownService(intent);
		Bound running = name == null || owner != RuntimeEnvironment.getApplication() ? null : BOUND.get(name);
		if (running != null && running.started) {
			running.started = false;
			if (running.connections.isEmpty()) {
				running.controller.destroy();
				BOUND.remove(name);
			}
			return true;
		}
		return stopped;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		ComponentName name = ownService(intent);
		// Without BIND_AUTO_CREATE a bind connects only to a service that already runs.
		boolean runs = name != null && owner == RuntimeEnvironment.getApplication() && BOUND.containsKey(name);
		Bound bound = (flags & Context.BIND_AUTO_CREATE) == 0 && !runs ? null : running(intent);
		if (bound == null) {
			return super.bindService(intent, conn, flags);
		}
		if (bound.binder == null)
			bound.binder = bound.controller.get().onBind(intent);
		bound.connections.add(conn);
		conn.onServiceConnected(name, bound.binder);
		return true;
	}

	/** The app's own service that intent names, or null. */
	private static ComponentName ownService(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName))
			return null;
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	/** The running app's own service that intent names, created if need be; null for others. */
	private static Bound running(Intent intent) {
		ComponentName name = ownService(intent);
		if (name == null)
			return null;
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) {
			BOUND.clear();
			owner = app;
		}
		Bound bound = BOUND.get(name);
		if (bound == null) {
			bound = new Bound();
			try {
				bound.controller = Robolectric.buildService(
						app.getClassLoader().loadClass(name.getClassName()).asSubclass(Service.class),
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
