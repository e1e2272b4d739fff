/*
 * Drives the comment screen and the photo pager from rows of the home list. The comment test seeds
 * three extra comments on the first post and opens its comment screen. It checks that a blank post
 * is refused off the UI thread, then posts a comment and checks it reaches both the list and the
 * served graph. Back home, the row's count must rise. The photo test appends an empty album and a
 * photo post linking to it, then checks that a pager has a page per album photo, or one page for
 * the post itself when the album is empty.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Comments from a home row, and a photo post's album in the pager. */
public class CommentsAndPhotosTest extends AppTestBase {

	@Test
	public void commentsAreFetchedPostedAndShownUnderTheHomeRow() throws Exception {
		JSONObject data = data();
		JSONArray comments = data.getJSONArray("posts").getJSONObject(0).getJSONArray("comments");
		// Three more comments on the first post; with the one it already has, the screen below
		// waits for four rows.
		for (String message : new String[] { "Two", "Three", "No error" })
			comments.put(new JSONObject().put("from", "102").put("message", message)
					.put("created_time", "2012-10-06T12:00:00+0000"));
		startService(data);
		MainActivity home = openHome();
		View row = row(home, 0);
		row.findViewById(R.id.comment).performClick();
		CommentActivity page = next(home, CommentActivity.class);
		final LinearLayout list = (LinearLayout) page.findViewById(R.id.comment_activity_comment_list);
		waitFor("the post's four comments", new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 4;
			}
		});
		assertEquals("Hello world", text(page, R.id.comment_message));
		assertTrue(shownText(list).contains("Hi Ann"));

		// Cleared so the null check below sees only toasts raised by this click.
		ShadowToast.reset();
		page.findViewById(R.id.comment_post_btn).performClick();
		// A null right after the click shows the refusal toast is raised later from another
		// thread, not inside the click handler.
		assertNull("the post ran on the UI thread", ShadowToast.getTextOfLatestToast());
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "Your post failed due to the lack of related permissions!"
						.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		((EditText) page.findViewById(R.id.edit_comment)).setText("Nice one");
		page.findViewById(R.id.comment_post_btn).performClick();
		settle();
		assertTrue(shownText(list).contains("Nice one"));
		// The served graph must hold the comment too, not only the list on screen.
		assertTrue(graph("100_1/comments").toString().contains("Nice one"));

		// Back on home, the row shows the new comment and a count of 5: the seeded one, plus three
		// added here, plus the one just posted.
		page.onBackPressed();
		settle();
		assertTrue(shownText(row).toString().contains("Nice one"));
		assertTrue(shownText(row(home, 0)).contains("Comment (5)"));
	}

	/**
	 * Taps the first image in a home row's photo container and returns the photo screen's pager
	 * once its adapter is set, then lets pending work settle.
	 */
	private static ViewPager openPhotos(MainActivity home, int position) throws Exception {
		((ViewGroup) row(home, position).findViewById(R.id.photo_container)).getChildAt(0).performClick();
		final ViewPager pager = (ViewPager) next(home, PhotoShowActvity.class)
				.findViewById(R.id.photoshow_viewpager);
		waitFor("the photo pages", new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter() != null;
			}
		});
		settle();
		return pager;
	}

	@Test
	public void photoPostShowsAPagePerAlbumPhotoOrItselfForAnEmptyAlbum() throws Exception {
		JSONObject data = data();
		// An album with no photos, which the post below links to through the set parameter of its
		// link.
		data.getJSONArray("albums").put(new JSONObject("{id: '401', owner: '101', photos: []}"));
		data.getJSONArray("posts").put(new JSONObject().put("from", "101").put("type", "photo")
				.put("link", "https://www.facebook.com/photo.php?fbid=9&set=a.401.1.101&type=1")
				.put("created_time", "2012-09-30T10:00:00+0000")
				.put("comments", new JSONArray("[{from: '100', message: 'A'}, {from: '102', message: 'B'}]")));
		startService(data);
		MainActivity home = openHome();

		// Row 1 is the photo post of the base data, whose album has two photos, Beach with one
		// comment and Hill with none.
		ViewPager pager = openPhotos(home, 1);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(shownText(pager).containsAll(Arrays.asList("Beach", "Part of Comments (1)", "Hill",
				"Part of Comments (0)")));

		// The photo post added above shows at row 6; its empty album gives a single page showing
		// the post's own two comments.
		pager = openPhotos(home, 6);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(Arrays.asList("Part of Comments (2)"), shownText(pager));
	}
}
