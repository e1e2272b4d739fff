package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.vallaren.standin.FacebookStandIn;
import com.vallaren.views.NewsFeedAdapter;
import com.vallaren.views.NiuListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the Facebook stand-in service in-process with the tests' own data and drives the app the
 * way Android does: activities are built from the intents the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String TOKEN = "tok-ann";
	protected FacebookStandIn service;
	protected Application app;

	@Before
	public void resetShared() {
		app = RuntimeEnvironment.getApplication();
		ActivityShareDataHelper.setFacebook(null);
	}

	@After
	public void stopService() {
		if (service != null)
			service.stop();
	}

	/** The tests' data file, src/test/resources/standin/data.json. */
	protected JSONObject data() throws Exception {
		InputStream in = getClass().getResourceAsStream("/standin/data.json");
		return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}

	protected void startService(JSONObject data) throws Exception {
		service = new FacebookStandIn(data.toString());
		service.start(0);
		service.useAsFacebook();
	}

	protected void saveSession(String token) {
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebook.setAccessToken(token);
		facebook.setAccessExpires(0);
		SessionStore.save(facebook, app);
	}

	/** Idles the main looper until the condition holds, as the UI thread would. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("Timed out waiting for " + what);
	}

	/** Lets request threads finish and their messages reach the UI thread. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The home screen with a saved session, once the first name and the feed are shown. */
	protected MainActivity openHome() throws Exception {
		saveSession(TOKEN);
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the home feed", new Callable<Boolean>() {
			public Boolean call() {
				return feed(home) != null && feed(home).getCount() > 0
						&& !text(home, R.id.username).equals("");
			}
		});
		return home;
	}

	protected static NewsFeedAdapter feed(Activity home) {
		NiuListView list = (NiuListView) home.findViewById(R.id.news_feed_list);
		if (list.getAdapter() == null)
			return null;
		return (NewsFeedAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter();
	}

	/** Row views built by the list's own adapter. */
	protected static View row(Activity home, int position) {
		return feed(home).getView(position, null,
				(ViewGroup) home.findViewById(R.id.news_feed_list));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of every shown TextView (buttons too) under the view, in layout order. */
	protected static List<String> shownText(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/**
	 * Builds the activity that the given one has just started, from a parcelled copy of the intent
	 * it used, as Android delivers it.
	 */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return Robolectric.buildActivity(type, copy).setup().get();
	}

	/** A Graph GET with the signed-in user's token, to read what the stand-in recorded. */
	protected static JSONObject graph(String path) throws Exception {
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebook.setAccessToken(TOKEN);
		return new JSONObject(facebook.request(path, new Bundle(), "GET"));
	}

	/** The newest item of a Graph list, e.g. "me/checkins" or "101/feed". */
	protected static JSONObject latest(String path) throws Exception {
		return graph(path).getJSONArray("data").getJSONObject(0);
	}
}
