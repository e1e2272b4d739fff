package com.vallaren.xmpp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * SASL mechanism X-FACEBOOK-PLATFORM for Smack 3.2.1: signs in to Facebook chat with the
 * application's API key and the user's access token instead of a password.
 *
 * The client opens with an empty auth. The server challenges with a form-encoded
 * "version=..&method=..&nonce=.." (base64); the client answers with the method and nonce it
 * was given, the access token, the API key, a call id and the API version, form-encoded and
 * base64-encoded. Smack's own base64 is used, since android.util.Base64 is missing on the JVM.
 * XMPPTool registers this class and calls login(apiKey, accessToken).
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {
	public static final String NAME = "X-FACEBOOK-PLATFORM";
	private static final String CHARSET = "UTF-8";

	private String apiKey = "";
	private String accessToken = "";

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return NAME;
	}

	/**
	 * Called by SASLAuthentication with login's user name (the API key), the service name and
	 * login's password (the access token). javax.security.sasl is not used.
	 */
	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		this.apiKey = apiKey == null ? "" : apiKey;
		this.accessToken = accessToken == null ? "" : accessToken;
		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (challenge != null && challenge.trim().length() > 0) {
			byte[] decoded = StringUtils.decodeBase64(challenge.trim());
			if (decoded != null) {
				params = parseForm(new String(decoded, CHARSET));
			}
		}
		String method = params.get("method");
		String nonce = params.get("nonce");

		StringBuilder reply = new StringBuilder();
		reply.append("method=").append(encode(method));
		reply.append("&nonce=").append(encode(nonce));
		reply.append("&access_token=").append(encode(accessToken));
		reply.append("&api_key=").append(encode(apiKey));
		reply.append("&call_id=").append(System.currentTimeMillis());
		reply.append("&v=1.0");

		String encoded = StringUtils.encodeBase64(reply.toString().getBytes(CHARSET), false);
		getSASLAuthentication().send(new Response(encoded));
	}

	/** Parses "a=1&b=2" into a map, URL-decoding names and values. */
	static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		String[] pairs = text.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				map.put(URLDecoder.decode(pair, CHARSET), "");
			} else {
				map.put(URLDecoder.decode(pair.substring(0, eq), CHARSET),
						URLDecoder.decode(pair.substring(eq + 1), CHARSET));
			}
		}
		return map;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, CHARSET);
	}
}
