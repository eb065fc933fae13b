package com.elnoren.core;

import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Runs HTTP requests in the background: either a callback is told the outcome, or a Future
 * carries the response.
 */
public interface HttpAsyncClient {

	/**
	 * The outcome of one request, with the attachment given to execute.
	 */
	interface CompletedCallback {
		void completed(HttpUriRequest request, HttpResponse response, Object attachment);

		void failed(HttpUriRequest request, Exception e, Object attachment);
	}

	boolean isReady();

	void execute(HttpUriRequest request, CompletedCallback callback);

	void execute(HttpUriRequest request, Object attachment, CompletedCallback callback);

	void execute(HttpUriRequest request, HttpContext context, Object attachment, CompletedCallback callback);

	Future<HttpResponse> execute(HttpUriRequest request);

	Future<HttpResponse> execute(HttpUriRequest request, HttpContext context);
}
