package com.elnoren.http.module;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elnoren.core.HttpAsyncClient;
import com.google.inject.Inject;

import roboguice.service.RoboService;

/**
 * A local service that hands the injected HttpAsyncClient to the components that bind it.
 */
public abstract class AbstractHttpAsyncService extends RoboService {

	@Inject
	protected HttpAsyncClient httpAsyncClient;

	private final IBinder binder = new HttpAsyncClientBinder();

	public class HttpAsyncClientBinder extends Binder {
		public HttpAsyncClient getHttpAsyncClient() {
			return httpAsyncClient;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
