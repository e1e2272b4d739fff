/*
 * Starts MainActivity under three session states kept in the "facebook-session" preferences. Each
 * test checks what is left: the saved access_token, the token held by
 * ActivityShareDataHelper.getFacebook(), and the home screen's username and feed.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.view.View;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign-in through the stand-in, a restored session, a refused sign-in. */
public class SignInTest extends AppTestBase {

	private SharedPreferences session() {
		// Mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences("facebook-session", 0);
	}

	@Test
	public void withoutSessionSignInSavesItAndTheHomeScreenFills() throws Exception {
		startService(data());
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitFor("the signed-in home", new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.username).equals("Ann") && feed(home) != null
						&& feed(home).getCount() == 6;
			}
		});
		// The saved token must be one the service maps to user 100, and the same token the shared
		// Facebook object holds.
		assertEquals("100", service.userForToken(session().getString("access_token", null)));
		assertEquals(session().getString("access_token", null),
				ActivityShareDataHelper.getFacebook().getAccessToken());
	}

	@Test
	public void savedSessionIsRestoredWithoutSigningIn() throws Exception {
		startService(data());
		// The preset token must be reused as is, not replaced by a fresh sign-in.
		saveSession("tok-ann-old");
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitFor("the home feed", new Callable<Boolean>() {
			public Boolean call() {
				return feed(home) != null && feed(home).getCount() == 6;
			}
		});
		settle();
		assertEquals("tok-ann-old", ActivityShareDataHelper.getFacebook().getAccessToken());
		assertEquals("tok-ann-old", session().getString("access_token", null));
	}

	@Test
	public void refusedSignInLeavesNoSession() throws Exception {
		JSONObject data = data();
		// Without "signed_in" in the data, sign-in fails.
		data.remove("signed_in");
		startService(data);
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitFor("the unsigned home", new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.news_feed_list).getVisibility() == View.VISIBLE;
			}
		});
		// Settling lets pending callbacks finish, so a session written late would still fail the
		// checks below.
		settle();
		assertNull(session().getString("access_token", null));
		assertNull(ActivityShareDataHelper.getFacebook());
		assertEquals(0, feed(home).getCount());
		// The feed list is shown but empty, and the username is blank.
		assertEquals("", text(home, R.id.username));
	}
}
