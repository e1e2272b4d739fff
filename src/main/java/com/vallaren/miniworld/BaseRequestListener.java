package com.vallaren.miniworld;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Logs the failures of a Graph request; subclasses handle the response in onComplete, which runs
 * on the request's own thread.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	private static final String TAG = "BaseRequestListener";

	public abstract void onComplete(String response, Object state);

	public void onIOException(IOException e, Object state) {
		Log.v(TAG, e.toString());
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.v(TAG, e.toString());
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.v(TAG, e.toString());
	}

	public void onFacebookError(FacebookError e, Object state) {
		Log.v(TAG, e.toString());
	}
}
