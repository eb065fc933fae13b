package com.elnoren.reader;

import roboguice.config.AbstractAndroidModule;

/**
 * The injector's bindings for the reader. It binds no key: the reader's injected types (IBookDao,
 * IRecentBookDao, @Named homeFolder and uniqueId) are bound by the application's other modules,
 * and HttpAsyncClientProvider is made just in time.
 */
public class ReaderModule extends AbstractAndroidModule {

	@Override
	protected void configure() {
	}
}
