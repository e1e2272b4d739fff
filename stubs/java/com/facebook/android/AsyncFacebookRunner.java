/*
 * A stand-in for the old Facebook Android SDK class com.facebook.android.AsyncFacebookRunner,
 * written from the app's callers. It runs Facebook.request, which sends the call over HTTP to the
 * Graph/REST base URLs given by the settings facebook.graph.url / facebook.rest.url (defaulting to
 * Facebook's own), on a new thread per request; the listener is called on that thread.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.os.Bundle;

public class AsyncFacebookRunner {

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			public void run() {
				String response;
				try {
					response = fb.request(graphPath, parameters, httpMethod);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
					return;
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
					return;
				} catch (IOException e) {
					listener.onIOException(e, state);
					return;
				}
				listener.onComplete(response, state);
			}
		}).start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
