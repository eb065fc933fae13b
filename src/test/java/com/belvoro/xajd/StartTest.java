/*
 * Launches the app and checks that its first screen is LoginActivity, with its fields and buttons
 * shown and the login button's label set.
 */
package com.belvoro.xajd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.ui.LoginActivity;
import com.elnoren.other.util.ConstantModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void theLauncherShowsTheLoginScreen() {
		Activity login = AppDriver.launch();
		assertTrue(login instanceof LoginActivity);
		// The shared library's provider package must name this app's dao package.
		assertEquals("com.belvoro.xajd.dao", ConstantModule.ProviderPackage);
		for (int id : new int[] { R.id.etUsername, R.id.etPassword, R.id.etSelectSchools, R.id.btnLogin, R.id.btnBookShelf })
			assertTrue(login.findViewById(id).isShown());
		assertEquals("登录", ((TextView) login.findViewById(R.id.btnLogin)).getText().toString());
	}
}
