package com.elnoren.core;

/**
 * The application's setup step, run once from DroidApplication.onCreate after the injector is
 * built. An application adjusts it in DroidApplication.configSetupTask; this one adds no work, so
 * setup() has nothing to do.
 */
public class SetupTask {

	public void setup() {
	}
}
