/*
 * A title-less loading screen whose subclass does its work off the UI thread. loading() hands a
 * Task to the injected Executor. The Task calls process with an empty Intent, then returns the
 * code and Intent as the activity result and finishes. Back is ignored, so the screen closes only
 * through that path.
 */
package com.elnoren.pathserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.inject.Inject;
import com.belvoro.capitallib.R;

import java.util.concurrent.Executor;

import roboguice.activity.RoboActivity;

public abstract class LoadingActivity extends RoboActivity {
	@Inject
	Executor executor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
	}

	public void loading() {
		executor.execute(new Task());
	}

	/**
	 * Runs on the executor's thread. It returns the result code and may put result data into the
	 * given Intent.
	 */
	protected abstract int process(Intent intent);

	private class Task implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent();
			int code = process(intent);

			// An embedded activity has a parent, and the result is set there so that it reaches
			// the caller.
			Activity activity = getParent();
			if (activity == null) {
				setResult(code, intent);
			} else {
				activity.setResult(code, intent);
			}
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		return;//禁用返回键
	}
}
