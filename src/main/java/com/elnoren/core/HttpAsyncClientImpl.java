package com.elnoren.core;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Runs each request through the injected HttpClient on a thread of the injected executor. A
 * callback gets the response on that thread and must read its body before it returns: the
 * connection goes back to the pool then. A Future's caller reads and releases the body itself.
 */
public class HttpAsyncClientImpl implements HttpAsyncClient {

	private final HttpClient httpClient;
	private final ExecutorService executor;

	@Inject
	public HttpAsyncClientImpl(HttpClient httpClient, ExecutorService executor) {
		this.httpClient = httpClient;
		this.executor = executor;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void execute(HttpUriRequest request, CompletedCallback callback) {
		execute(request, null, null, callback);
	}

	@Override
	public void execute(HttpUriRequest request, Object attachment, CompletedCallback callback) {
		execute(request, null, attachment, callback);
	}

	@Override
	public void execute(final HttpUriRequest request, final HttpContext context,
			final Object attachment, final CompletedCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpResponse response;
				try {
					response = httpClient.execute(request, context);
				} catch (Exception e) {
					callback.failed(request, e, attachment);
					return;
				}
				try {
					callback.completed(request, response, attachment);
				} finally {
					release(response);
				}
			}
		});
	}

	@Override
	public Future<HttpResponse> execute(HttpUriRequest request) {
		return execute(request, (HttpContext) null);
	}

	@Override
	public Future<HttpResponse> execute(final HttpUriRequest request, final HttpContext context) {
		return executor.submit(new Callable<HttpResponse>() {
			@Override
			public HttpResponse call() throws IOException {
				return httpClient.execute(request, context);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private static void release(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				// the connection is dropped instead of reused
			}
		}
	}
}
