/*
 * Application subclass that builds a users database helper and registers a crash handler against
 * the application context when it is created. Activities register and unregister themselves in a
 * shared pool, so that exit() can finish every activity still open.
 */
package com.elnoren;

import android.app.Activity;

import com.elnoren.reader.util.UsersDbHelper;

import java.util.HashSet;
import java.util.Set;

import com.elnoren.core.DroidApplication;

public class ReaderApplication extends DroidApplication {
	private UsersDbHelper dbHelper;
	/**
	 * A set, so adding the same activity twice keeps one entry and removing an unknown one does
	 * nothing.
	 */
	protected Set<Activity> activityPool = new HashSet<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new UsersDbHelper(null);
		// 日志
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
	}

	public UsersDbHelper getUserDbHelper() {
		return this.dbHelper;
	}

	public void closeUserDb() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	public void addActivity(Activity activity) {
		activityPool.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityPool.remove(activity);
	}

	/**
	 * Only finishes the activities still registered; it does not clear the pool or stop the
	 * process.
	 */
	public void exit() {
		for (Activity ac : activityPool) {
			ac.finish();
		}
	}
}
