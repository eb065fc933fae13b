package com.elnoren.download;

import roboguice.config.AbstractAndroidModule;

/**
 * The injector's bindings for the book download classes. It binds no key:
 * BookDownloadBridgeProvider is made just in time.
 */
public class BookDownloadModule extends AbstractAndroidModule {

	@Override
	protected void configure() {
	}
}
