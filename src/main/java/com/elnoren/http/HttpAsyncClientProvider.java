/*
 * Forwards HTTP requests to an HttpAsyncClient held by a bound service, logging each call. The
 * base class handles the connection. onServiceConnected receives the binder, casts it and stores
 * its client. getAction returns ConstantModule.HttpServerAction to the base class. Until
 * onServiceConnected runs, the client field stays null, so callers should check isReady before any
 * execute.
 */
package com.elnoren.http;

import android.content.ComponentName;
import android.os.IBinder;
import android.util.Log;

import com.elnoren.core.HttpAsyncClient;
import com.elnoren.http.module.AbstractHttpAsyncService;
import com.elnoren.other.util.ConstantModule;

import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class HttpAsyncClientProvider extends AbsServiceProvider implements
		HttpAsyncClient {
	private static final String TAG = "httpAsyncClientProvider";
	/**
	 * Set only in onServiceConnected; every execute overload dereferences it without a null check.
	 */
	private HttpAsyncClient httpAsyncClient = null;

	@Override
	public boolean isReady() {
		Log.v(TAG, "isready");
		// Parsed as (super.isReady() && client != null) ? client.isReady() : false, so a false
		// base state or a missing client yields false before the client itself is asked.
		return super.isReady() && httpAsyncClient != null ? httpAsyncClient.isReady():false;
	}

	@Override
	public void execute(HttpUriRequest request, CompletedCallback callback) {
		Log.v(TAG, "execute httpAsyncClient.execute(request, callback)");
		// Throws NullPointerException if called before onServiceConnected has stored the client.
		this.httpAsyncClient.execute(request, callback);
	}

	@Override
	public void execute(HttpUriRequest request, Object attachment,
			CompletedCallback callback) {
		Log.v(TAG,
				"execute httpAsyncClient.execute(request, attachment, callback);");
		this.httpAsyncClient.execute(request, attachment, callback);
	}

	@Override
	public void execute(HttpUriRequest request, HttpContext context,
			Object attachment, CompletedCallback callback) {
		Log.v(TAG,
				("execute httpAsyncClient.execute(request, attachment, callback)"));
		this.httpAsyncClient.execute(request, context, attachment, callback);
	}

	@Override
	public Future<HttpResponse> execute(HttpUriRequest request) {
		Log.v(TAG, "execute httpAsyncClient.execute(request)");
		return httpAsyncClient.execute(request);
	}

	@Override
	public Future<HttpResponse> execute(HttpUriRequest request,
			HttpContext context) {
		Log.v(TAG, "execute httpAsyncClient.execute(request,context)");
		return httpAsyncClient.execute(request, context);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		Log.v(TAG, "onServiceConnected  (HttpAsyncClientBinder) service");
		// A binder of any other type makes this cast throw ClassCastException.
		AbstractHttpAsyncService.HttpAsyncClientBinder binder = (AbstractHttpAsyncService.HttpAsyncClientBinder) service;
		httpAsyncClient = binder.getHttpAsyncClient();
	}

	@Override
	protected String getAction() {
		Log.v(TAG, "getAction " + ConstantModule.HttpServerAction);
		return ConstantModule.HttpServerAction;
	}
	@Override
	public void onServiceDisconnected(ComponentName className) {
		Log.v(TAG, "onServiceDisconnected");
		super.onServiceDisconnected(className);
	}
}
