package com.belvoro.xajd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import com.belvoro.capitallib.R;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Drives the app in tests the way its host does: the stand-in server, the launcher intent from
 * the manifest, and the activities the app itself starts.
 */
public final class AppDriver {

	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

	private AppDriver() {
	}

	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/** Creates, starts and resumes the activity that the intent names, the way startActivity would. */
	public static Activity open(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity for " + intent, info);
		try {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Pauses, stops and destroys an activity that open started, as its host does when it leaves. */
	public static void close(Activity activity) {
		CONTROLLERS.remove(activity).pause().stop().destroy();
	}

	/** The launcher screen, from the manifest's MAIN/LAUNCHER intent. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()));
	}

	/** Signs in from the launcher with the stand-in server's user and returns the main screen. */
	public static Activity signIn(String user, String password) throws Exception {
		startServer();
		Activity login = launch();
		((EditText) login.findViewById(R.id.etUsername)).setText(user);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login);
	}

	/** Opens the activity that from started last. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started by " + from, intent);
		return open(intent);
	}

	/** Runs the main looper until the condition holds (background threads may post to it). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
