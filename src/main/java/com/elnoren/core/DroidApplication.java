/*
 * Application base that creates one shared thread pool and one shared HTTP client while the
 * injector's modules are assembled. It binds both through CommonModule so injected classes receive
 * the same instances. On create it fetches a SetupTask from the injector, lets subclasses adjust
 * it through configSetupTask, then runs it. On terminate it shuts down the pool and the client's
 * connections.
 */
package com.elnoren.core;

import com.elnoren.core.util.HBRunnable;
import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import roboguice.application.RoboApplication;

public class DroidApplication extends RoboApplication {
	private ExecutorService executorService;
	private HttpClient httpClient;

	@Override
	public void onCreate() {
		super.onCreate();
		setup();
	}

	private void setup() {
		SetupTask setupTask = getInjector().getInstance(SetupTask.class);
		// Hook that subclasses override to configure the task; it runs after injection and before
		// setup().
		configSetupTask(setupTask);
		setupTask.setup();
	}

	protected void configSetupTask(SetupTask setupTask) {
	}

	@Override
	protected void addApplicationModules(List<Module> modules) {
		super.addApplicationModules(modules);
		// The executor and client must be built before CommonModule is added, because configure()
		// reads these fields and binds nothing for a null one.
		executorService = createExecutorService();
		httpClient = createHttpClient();
		modules.add(new CommonModule());
	}

	protected HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		// At most 64 pooled connections in total and 32 per route, so a single host can take up to
		// half the pool.
		ConnManagerParams.setMaxTotalConnections(params, 64);
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(32));
		HttpClientParams.setCookiePolicy(params,
				CookiePolicy.BROWSER_COMPATIBILITY);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// Timeouts are in milliseconds: 8 seconds to connect and 12 seconds to wait for data on an
		// open socket.
		HttpConnectionParams.setConnectionTimeout(params, 8000);
		HttpConnectionParams.setLinger(params, 8000);
		HttpConnectionParams.setSoTimeout(params, 12000);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// A thread-safe connection manager lets the one shared client serve requests from many
		// pool threads at once.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}

	protected ExecutorService createExecutorService() {
		// No core threads, up to 256 threads, idle ones dropped after 5 minutes. A
		// SynchronousQueue holds no tasks, so each submit goes to an idle thread or starts a new
		// one; with 256 busy, the default policy rejects it.
		return new ThreadPoolExecutor(0, 256, 5, TimeUnit.MINUTES,
				new SynchronousQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						// Every thread gets its own new group named "droid-thread-pool".
						Thread t = new Thread(new ThreadGroup(
								"droid-thread-pool"), r);
						// A Runnable passed to the factory that is an HBRunnable sets its own
						// daemon flag and priority; any other gets a daemon thread at normal
						// priority.
						if (r instanceof HBRunnable) {
							HBRunnable hbr = (HBRunnable) r;
							t.setDaemon(hbr.isDaemon());
							t.setPriority(hbr.getPriority());
						} else {
							t.setDaemon(true);
							t.setPriority(Thread.NORM_PRIORITY);
						}
						return t;
					}
				});
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (executorService != null) {
			// shutdown() refuses new tasks but lets running ones finish; it does not interrupt
			// them.
			executorService.shutdown();
		}
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	class CommonModule extends AbstractModule {

		@Override
		protected void configure() {
			if (executorService != null) {
				bind(ExecutorService.class).toInstance(executorService);
				bind(Executor.class).toInstance(executorService);
			}
			if (httpClient != null) {
				bind(HttpClient.class).toInstance(httpClient);
			}
			// HttpAsyncClient is always bound, whether or not a client was created;
			// HttpAsyncClientImpl is built by the injector.
			bind(HttpAsyncClient.class).to(HttpAsyncClientImpl.class);
		}

	}

}
