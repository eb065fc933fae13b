package com.elnoren.pathserver;

import roboguice.config.AbstractAndroidModule;

/**
 * The injector's bindings for the path server classes. It binds no key: AsynPathRequest is made
 * just in time.
 */
public class PathServerModule extends AbstractAndroidModule {

	@Override
	protected void configure() {
	}
}
