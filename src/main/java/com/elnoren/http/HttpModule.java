package com.elnoren.http;

import roboguice.config.AbstractAndroidModule;

/**
 * The injector's bindings for the HTTP client classes. It binds no key: HttpAsyncClient,
 * HttpClient, Executor and ExecutorService come from DroidApplication's CommonModule, and
 * HttpAsyncClientProvider is made just in time.
 */
public class HttpModule extends AbstractAndroidModule {

	@Override
	protected void configure() {
	}
}
