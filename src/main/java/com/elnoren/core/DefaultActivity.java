/*
 * Base activity that adds typed view lookup through Util and inflates layouts with an injected
 * LayoutInflater.
 */
package com.elnoren.core;

import android.view.LayoutInflater;
import android.view.View;

import com.elnoren.core.util.Util;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

public class DefaultActivity extends RoboActivity {
	@Inject
	private LayoutInflater layoutInflater;

	public <T extends View> T view(int resId) {
		return Util.v(this, resId);
	}
	
	public <T extends View> T view(View v,int resId) {
		return Util.v(v, resId);
	}
	
	public <T extends View> T create(int layoutId){
		// Inflates with no parent and attachToRoot false, so the view comes back detached and its
		// root layout params are not applied.
		return (T) layoutInflater.inflate(layoutId, null, false);
	}
}
