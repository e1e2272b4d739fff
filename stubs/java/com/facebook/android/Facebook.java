/*
 * A stand-in for the old Facebook Android SDK class com.facebook.android.Facebook, written from
 * the app's callers: only the members the app calls, plus the token setters SessionStore uses.
 * Calls go over HTTP (java.net.HttpURLConnection) to the Graph and REST base URLs given by the JVM
 * settings facebook.graph.url / facebook.rest.url, read at each request and defaulting to
 * Facebook's own. Sign-in asks {graph}oauth/authorize for a token, without a dialog.
 * Not the SDK 3.23.1 that Maven serves: it signs in only through Facebook's web dialog and calls Facebook's fixed HTTPS hosts.
 */
package com.facebook.android;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Facebook {

	public static final int FORCE_DIALOG_AUTH = -1;

	private static final String GRAPH_URL_SETTING = "facebook.graph.url";
	private static final String REST_URL_SETTING = "facebook.rest.url";
	private static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com/";
	private static final String DEFAULT_REST_URL = "https://api.facebook.com/restserver.php";

	private static final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** The Graph base URL, always ending in "/". */
	private static String getGraphUrl() {
		String url = System.getProperty(GRAPH_URL_SETTING, DEFAULT_GRAPH_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	private static String getRestUrl() {
		return System.getProperty(REST_URL_SETTING, DEFAULT_REST_URL);
	}

	/**
	 * Asks {graph}oauth/authorize for a token on a worker thread. The listener is called on the
	 * main looper: onComplete with access_token and expires_in, onFacebookError when the reply
	 * holds "error" (the session is left untouched), onError when the host cannot be reached.
	 */
	public void authorize(Activity activity, final String[] permissions, int activityCode,
			final DialogListener listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				StringBuilder scope = new StringBuilder();
				if (permissions != null) {
					for (int i = 0; i < permissions.length; i++) {
						if (i > 0) {
							scope.append(",");
						}
						scope.append(permissions[i]);
					}
				}
				String url = getGraphUrl() + "oauth/authorize?client_id=" + encode(appId)
						+ "&scope=" + encode(scope.toString()) + "&format=json";
				Runnable result;
				try {
					JSONObject json = new JSONObject(openUrl(url, "GET", null));
					if (json.has("error")) {
						final FacebookError e = new FacebookError(json.getJSONObject("error").optString("message"));
						result = new Runnable() {
							public void run() {
								listener.onFacebookError(e);
							}
						};
					} else {
						final Bundle values = new Bundle();
						values.putString("access_token", json.optString("access_token"));
						values.putString("expires_in", json.optString("expires_in", "0"));
						setAccessToken(values.getString("access_token"));
						setAccessExpiresIn(values.getString("expires_in"));
						result = new Runnable() {
							public void run() {
								listener.onComplete(values);
							}
						};
					}
				} catch (JSONException e) {
					final FacebookError error = new FacebookError("Unreadable sign-in reply: " + e.getMessage());
					result = new Runnable() {
						public void run() {
							listener.onFacebookError(error);
						}
					};
				} catch (IOException e) {
					final DialogError error = new DialogError(String.valueOf(e.getMessage()));
					result = new Runnable() {
						public void run() {
							listener.onError(error);
						}
					};
				}
				mainHandler.post(result);
			}
		}).start();
	}

	/** Sign-in needs no activity result here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** There is no token service on this host, so a token is never extended. */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
		return false;
	}

	/** Sends REST auth.expireSession with the token, then forgets the session. */
	public String logout(Context context) throws MalformedURLException, IOException {
		try {
			Bundle params = new Bundle();
			params.putString("method", "auth.expireSession");
			return request(null, params, "GET");
		} finally {
			setAccessToken(null);
			setAccessExpires(0);
		}
	}

	/**
	 * Sends one call: a null path goes to the REST URL, anything else to {graph}path (a leading
	 * "/" dropped). Every Bundle value is sent as text, a byte[] as a multipart file part;
	 * format=json is added, and access_token while the session is valid. Returns the body, also
	 * for an error status.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		Bundle sent = params == null ? new Bundle() : new Bundle(params);
		sent.putString("format", "json");
		if (isSessionValid() && !sent.containsKey("access_token")) {
			sent.putString("access_token", getAccessToken());
		}
		String url;
		if (graphPath == null) {
			url = getRestUrl();
		} else {
			while (graphPath.startsWith("/")) {
				graphPath = graphPath.substring(1);
			}
			url = getGraphUrl() + graphPath;
		}
		return openUrl(url, httpMethod == null ? "GET" : httpMethod, sent);
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized void setAccessToken(String token) {
		accessToken = token;
	}

	public synchronized long getAccessExpires() {
		return accessExpires;
	}

	public synchronized void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** Seconds from now; "0" means the token does not expire. */
	public void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			try {
				long seconds = Long.parseLong(expiresIn.trim());
				setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L);
			} catch (NumberFormatException e) {
				// left as it was
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static String openUrl(String url, String method, Bundle params) throws MalformedURLException,
			IOException {
		boolean multipart = false;
		if (params != null) {
			for (String key : params.keySet()) {
				if (params.get(key) instanceof byte[]) {
					multipart = true;
				}
			}
		}
		boolean post = "POST".equals(method);
		if (!post && params != null && !params.isEmpty()) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + encodeForm(params);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		conn.setUseCaches(false);
		conn.setRequestMethod(method);
		if (post) {
			byte[] body;
			if (multipart) {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				body = encodeMultipart(params);
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				body = (params == null ? "" : encodeForm(params)).getBytes("UTF-8");
			}
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
		}
		try {
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return in == null ? "" : read(in);
		} finally {
			conn.disconnect();
		}
	}

	@SuppressWarnings("deprecation")
	private static String encodeForm(Bundle params) {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null || value instanceof byte[]) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(encode(key)).append("=").append(encode(String.valueOf(value)));
		}
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	private static byte[] encodeMultipart(Bundle params) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null) {
				continue;
			}
			out.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
			if (value instanceof byte[]) {
				out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write((byte[]) value);
			} else {
				out.write(("Content-Disposition: form-data; name=\"" + key
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
				out.write(String.valueOf(value).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public static interface ServiceListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(Error e);
	}
}
