/*
 * Exercises the home list's pull-to-refresh, footer load-more, like toggle and link taps. The
 * first test seeds 22 older posts so the first page fills up. A second user then posts a newer
 * one, and the test pulls the list to check the newer post arrives only when the activity's
 * handler runs its message. It then loads the rest with the footer and finds that a second pull
 * has nothing new. The like test checks that the label and count flip at once and that the like
 * reaches the served graph. The link test checks which rows start a view intent.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;
import com.vallaren.object.NewsFeed;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** Refresh and load more, like and unlike, and opening a link, all from the home list. */
public class FeedActionsTest extends AppTestBase {

	/**
	 * Condition for waitFor: true once the home feed adapter holds exactly n items.
	 */
	private static Callable<Boolean> count(final MainActivity home, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return feed(home).getCount() == n;
			}
		};
	}

	/** Pulls the list down 300px and lets go, as a finger would. */
	static void pull(View list) {
		// All three events share the down time t; the move and up follow 50 ms apart, 300 px
		// lower, from y 100 to 400.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void pullingDownPrependsNewerPostsAndTheFooterAppendsOlderOnes() throws Exception {
		JSONObject data = data();
		// Older posts dated 1 to 22 September; the first page shows 25 items, and the footer later
		// brings the last 3, so the oldest, Old 1, ends up at index 28.
		for (int i = 1; i <= 22; i++)
			data.getJSONArray("posts").put(new JSONObject().put("from", "103").put("message", "Old " + i)
					.put("created_time", String.format("2012-09-%02dT10:00:00+0000", i)));
		startService(data);
		// a finger on the screen puts the device in touch mode, so nothing is selected and the
		// list shows its (zero-high) header first
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		final MainActivity home = openHome();
		View list = home.findViewById(R.id.news_feed_list);
		assertEquals(25, feed(home).getCount());

		// A second user posts on the feed through the SDK before the pull, so the refresh has
		// exactly one newer post to bring.
		Facebook bob = new Facebook("YOUR_FACEBOOK_APP_ID");
		bob.setAccessToken("tok-bob");
		Bundle params = new Bundle();
		params.putString("message", "Fresh news");
		bob.request("101/feed", params, "POST");
		pull(list);
		// the answer is handled on the request thread; the list may change only on the UI thread
		Handler handler = ReflectionHelpers.getField(home, "handler");
		for (int i = 0; i < 1500 && !handler.hasMessages(2); i++)
			Thread.sleep(10);
		assertEquals(25, feed(home).getCount());
		waitFor("the newer post", count(home, 26));
		assertTrue(shownText(row(home, 0)).contains("Fresh news"));

		// The footer tap loads the next page: 26 plus the 3 left over makes 29.
		home.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor("the older posts", count(home, 29));
		assertEquals("Old 1", ((NewsFeed) feed(home).getItem(28)).getMessage());

		// A second pull finds nothing newer: the hint reads Loading... while it runs, goes back to
		// its idle text, a toast says so and the count stays at 29.
		pull(list);
		assertEquals("Loading...", text(home, R.id.xlistview_header_hint_textview));
		waitFor("the header to stop", new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.xlistview_header_hint_textview).equals("Pull down to refresh");
			}
		});
		assertEquals("No new feeds available", ShadowToast.getTextOfLatestToast());
		assertEquals(29, feed(home).getCount());
	}

	@Test
	public void likeIsRecordedAndTheLabelTogglesBack() throws Exception {
		startService(data());
		MainActivity home = openHome();
		Button like = (Button) row(home, 0).findViewById(R.id.like);
		assertEquals("Like (1)", like.getText().toString());

		// The label and count change at once on click; the wait then confirms the served post
		// lists the signed-in user among its likes.
		like.performClick();
		assertEquals("Unlike (2)", like.getText().toString());
		waitFor("the recorded like", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return graph("100_1").getJSONObject("likes").toString().contains("Ann Lee");
			}
		});
		// A second tap undoes the like on screen, back to Like (1).
		like.performClick();
		assertEquals("Like (1)", like.getText().toString());

		// Row 3 starts with no likes, so one tap gives Unlike (1).
		Button videoLike = (Button) row(home, 3).findViewById(R.id.like);
		videoLike.performClick();
		assertEquals("Unlike (1)", videoLike.getText().toString());
	}

	@Test
	public void tappingALinkRowViewsItsLink() throws Exception {
		JSONObject data = data();
		// Empties the link of post 3, which the tap on row 3's video below finds with nothing to
		// open.
		data.getJSONArray("posts").getJSONObject(3).put("link", "");
		startService(data);
		MainActivity home = openHome();
		row(home, 2).findViewById(R.id.link_pic_text_container).performClick();

		// The link row starts an ACTION_VIEW intent for its article URL.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/article", intent.getDataString());
		// a video without a link opens nothing
		row(home, 3).findViewById(R.id.video_container).performClick();
		// The video tap started no further activity.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
