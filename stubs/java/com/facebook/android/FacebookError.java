/*
 * A stand-in for the old Facebook Android SDK class com.facebook.android.FacebookError, written
 * from the app's callers. The stand-in Facebook class sends its calls over HTTP to the Graph and
 * REST base URLs given by the settings facebook.graph.url / facebook.rest.url (defaulting to
 * Facebook's own); this error carries a refusal from there (e.g. a refused sign-in).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
