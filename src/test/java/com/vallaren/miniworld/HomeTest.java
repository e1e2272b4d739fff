/*
 * Checks what the home screen shows after sign-in: the user's first name, each post drawn in the
 * block for its type, a tagged post's place, and an empty list for an empty feed. The last test
 * checks that the user's id and name and the three friend list ids are saved in the currentuser
 * preferences.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.vallaren.object.NewsFeed;
import com.vallaren.views.SmartImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home screen shows the first name and each post drawn by its type. */
public class HomeTest extends AppTestBase {

	@Test
	public void homeShowsFirstNameAndEachPostInItsOwnBlock() throws Exception {
		JSONObject data = data();
		// Two extra posts: a status carrying only a story, and one whose from is an object with id
		// and name instead of a bare id string.
		data.getJSONArray("posts").put(new JSONObject("{'id': '103_8', 'from': '103', 'type': 'status',"
				+ " 'story': 'Dan Yi was tagged at home.', 'created_time': '2012-09-30T10:00:00+0000'}"))
				.put(new JSONObject("{'id': '104_8', 'from': {'id': '104', 'name': 'Eve Ma'},"
						+ " 'message': 'Home, no error', 'created_time': '2012-09-30T09:00:00+0000'}"));
		startService(data);
		MainActivity home = openHome();

		assertEquals("Ann", text(home, R.id.username));
		assertEquals(7, feed(home).getCount());
		List<String> status = shownText(row(home, 0));
		// Each assertion message is the row's whole text, to show what was drawn when it fails.
		assertTrue(status.toString(), status.contains("Hello world"));
		assertTrue(status.toString(), status.contains("Comment (1)"));
		assertTrue(status.toString(), status.contains("Like (1)"));
		View photo = row(home, 1).findViewById(R.id.photo_container);
		assertEquals(View.VISIBLE, photo.getVisibility());
		// The photo block's first child is the image view that loads the picture.
		assertTrue(((android.view.ViewGroup) photo).getChildAt(0) instanceof SmartImageView);
		assertTrue(shownText(row(home, 2).findViewById(R.id.link_pic_text_container))
				.contains("Good article"));
		assertTrue(shownText(row(home, 3).findViewById(R.id.video_container)).contains("Funny video"));
		assertTrue(shownText(row(home, 4).findViewById(R.id.checkin_container))
				.contains("Bob Wu at Cafe Blue"));
		assertTrue(shownText(row(home, 5).findViewById(R.id.offer_container)).contains("Half price"));
		// Kept before the refresh below, so it can be checked afterwards that its place was still
		// set.
		NewsFeed taggedFeed = (NewsFeed) feed(home).getItem(6);
		final View tagged = row(home, 6);
		// a refresh prepends a post while the place is still on its way
		feed(home).prependList(new ArrayList<NewsFeed>(Arrays.asList((NewsFeed) feed(home).getItem(0))));
		feed(home).notifyDataSetChanged();
		waitFor("the tagged post without a place", new Callable<Boolean>() {
			public Boolean call() {
				return shownText(tagged).toString().contains("Home, no error");
			}
		});
		// The place still lands on the original NewsFeed object.
		assertNotNull(taggedFeed.getTaggedPlace());
	}

	@Test
	public void anEmptyFeedGivesAnEmptyList() throws Exception {
		JSONObject data = data();
		data.put("posts", new JSONArray());
		startService(data);
		saveSession(TOKEN);
		// Built directly instead of through openHome; the wait is only for the feed adapter to
		// exist.
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the empty feed", new Callable<Boolean>() {
			public Boolean call() {
				return feed(home) != null;
			}
		});
		assertEquals(0, feed(home).getCount());
	}

	@Test
	public void friendListIdsAndTheUserLandInPreferences() throws Exception {
		startService(data());
		openHome();
		settle();

		// Mode 0 is MODE_PRIVATE; the list ids 900, 901 and 902 are stored under the three list
		// keys.
		SharedPreferences user = app.getSharedPreferences("currentuser", 0);
		assertEquals("900", user.getString("close_friends", null));
		assertEquals("901", user.getString("acquaintances", null));
		assertEquals("902", user.getString("family", null));
		assertEquals("100", user.getString("id", null));
		assertEquals("Ann Lee", user.getString("name", null));
	}
}
