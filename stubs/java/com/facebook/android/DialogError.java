/*
 * A stand-in for the old Facebook Android SDK class com.facebook.android.DialogError, written from
 * the app's callers. The stand-in Facebook class sends its calls over HTTP to the Graph and REST
 * base URLs given by the settings facebook.graph.url / facebook.rest.url (defaulting to Facebook's
 * own); this error reports that the sign-in request could not reach that host.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
