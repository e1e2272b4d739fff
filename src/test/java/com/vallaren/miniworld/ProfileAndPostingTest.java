/*
 * Drives a person's profile, status posts and photo uploads through the UI against the data given
 * to startService, then reads the result back from the graph with graph and latest. Each test
 * opens the home screen and taps into FriendProfileActivity or UpdateStatus through the helpers
 * profile, info and send, polling with waitFor wherever loading is asynchronous. In the photo
 * test, Media is registered under the "media" authority. Its static path ties the path the app
 * passes to call to the DATA row a later query returns, so the test can both find the camera's
 * target file and choose which file a gallery pick resolves to.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A person's profile, status posts and photo uploads. */
public class ProfileAndPostingTest extends AppTestBase {

	/** The device's media store: notes the path of the camera's file it scans, answers a gallery Uri with one DATA row. */
	public static class Media extends ContentProvider {
		/**
		 * Written by call and read by query; the photo test also reads it to learn where the
		 * camera file goes, and overwrites it to point a gallery pick at a file of its own.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Whatever the method name, arg is kept as the file path, which the photo test checks
		 * before it delivers each camera result.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			path = arg;
			return new Bundle();
		}

		/**
		 * The Uri, selection and sort order are ignored: every query yields exactly one row
		 * holding path in the DATA column, so any gallery Uri resolves to the last recorded or
		 * assigned path.
		 */
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		/**
		 * Every Uri reports PNG, matching the PNG files the test writes at path.
		 */
		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Writes are accepted and dropped: nothing is stored and no rows are reported changed.
		 */
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Taps the avatar of a home row. */
	private FriendProfileActivity profile(MainActivity home, int row) throws Exception {
		// The avatar tap starts the profile, and next supplies the FriendProfileActivity that the
		// tap opened.
		row(home, row).findViewById(R.id.user_profile_image).performClick();
		return next(home, FriendProfileActivity.class);
	}

	/** Taps the Info tab and waits for the profile sections. */
	private static View info(final Activity profile) throws Exception {
		// The tab builds its sections asynchronously, so the wait needs at least one child in the
		// container; the container can exist while still empty.
		profile.findViewById(R.id.info_text).performClick();
		waitFor("the info page", new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup info = (ViewGroup) profile.findViewById(R.id.main_profile_detail_container);
				return info != null && info.getChildCount() > 0;
			}
		});
		return profile.findViewById(R.id.main_profile_detail_container);
	}

	private void send(final UpdateStatus status, String text, final String toast) throws Exception {
		// Resetting first keeps the wait from matching a toast left by an earlier send with the
		// same text, such as two "Successfully post" in a row.
		ShadowToast.reset();
		((EditText) status.findViewById(R.id.update_status_edit_text)).setText(text);
		status.findViewById(R.id.send_status_post_btn).performClick();
		// The toast marks the end of the post whether it succeeded or failed, so callers can read
		// the graph right after send returns.
		waitFor(toast, new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void avatarOpensProfileWithWallAlbumsAndInfo() throws Exception {
		startService(data());
		FriendProfileActivity profile = profile(openHome(), 1);
		final ListView wall = (ListView) profile.findViewById(R.id.friend_profile_newsfeed_list);
		waitFor("the wall", new Callable<Boolean>() {
			public Boolean call() {
				return wall.getAdapter() != null;
			}
		});
		// The wall adapter is a HeaderViewListAdapter, so posts are counted on the wrapped
		// adapter; the outer count would also include header or footer rows.
		android.widget.Adapter posts = ((HeaderViewListAdapter) wall.getAdapter()).getWrappedAdapter();
		assertEquals(2, posts.getCount());
		assertTrue(shownText(posts.getView(0, null, wall)).contains("Trip photo"));
		profile.findViewById(R.id.album_text).performClick();
		final GridView grid = (GridView) profile.findViewById(R.id.albums_gridview);
		waitFor("the albums", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null;
			}
		});
		View album = grid.getAdapter().getView(0, null, grid);
		assertEquals(1, grid.getAdapter().getCount());
		// An album cell shows its name, then its photo count.
		assertEquals("[Trip, 2]", shownText(album).toString());
		grid.performItemClick(album, 0, 0);
		// Clicking the album passes its id, "400", to PhotoShowActvity in the "album" extra.
		assertEquals("400", next(profile, PhotoShowActvity.class).getIntent().getStringExtra("album"));
		List<String> info = shownText(info(profile));
		assertTrue(info.toString(), info.containsAll(Arrays.asList("Basic Info", "Birthday: ",
				"07/02/1989", "Favorite Athletes", "Yao Ming", "Favorite Teams", "Sharks, Tigers")));
	}

	@Test
	public void statusGoesToMyWallOrTheFriendsWithTheChosenPrivacy() throws Exception {
		startService(data());
		MainActivity home = openHome();
		home.findViewById(R.id.post_my_status_btn).performClick();
		UpdateStatus status = next(home, UpdateStatus.class);

		// With no text, the toast is shown and nothing is posted: after settle, me/feed still
		// holds only its one existing item.
		status.findViewById(R.id.send_status_post_btn).performClick();
		assertEquals("Enter your message.", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(1, graph("me/feed").getJSONArray("data").length());

		status.findViewById(R.id.post_status_permission_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dialog item 3, once confirmed, is the choice the post later reports as privacy value
		// ALL_FRIENDS.
		shadowOf(dialog).clickOnItem(3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		send(status, "Hi all", "Successfully post");
		JSONObject mine = latest("me/feed");
		assertEquals("Hi all", mine.getString("message"));
		assertEquals("ALL_FRIENDS", graph(mine.getString("id")).getJSONObject("privacy").getString("value"));

		// Posting from a friend's profile lands on that friend's feed (101/feed), with the
		// signed-in user 100 as sender.
		FriendProfileActivity bob = profile(home, 1);
		bob.findViewById(R.id.friend_profile_newsfeed_post_btn).performClick();
		send(next(bob, UpdateStatus.class), "Hi Bob", "Successfully post");
		JSONObject onBob = latest("101/feed");
		assertEquals("Hi Bob", onBob.getString("message"));
		assertEquals("100", onBob.getJSONObject("from").getString("id"));
	}

	@Test
	public void cameraPhotoGoesToMyAlbumAndGalleryPhotoToTheFriendsWall() throws Exception {
		startService(data());
		Robolectric.setupContentProvider(Media.class, "media");
		ShadowEnvironment.setExternalStorageState("mounted");
		MainActivity home = openHome();
		home.findViewById(R.id.upload_photo_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's thumbnail comes back in the "data" extra as a 40 by 30 bitmap, which the
		// status screen must show.
		Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, shot);
		UpdateStatus status = next(home, UpdateStatus.class);
		assertTrue(((ImageView) status.findViewById(R.id.photo_uploaded_display)).getDrawable() != null);
		send(status, "Beach day", "Successfully upload");
		// A camera upload goes into the "Mobile Uploads" album, with the typed message as the
		// photo's name.
		JSONArray albums = graph("me/albums").getJSONArray("data");
		assertEquals("Mobile Uploads", albums.getJSONObject(0).getString("name"));
		JSONArray photos = graph(albums.getJSONObject(0).getString("id") + "/photos").getJSONArray("data");
		assertEquals(1, photos.length());
		assertEquals("Beach day", photos.getJSONObject(0).getString("name"));
		// its own camera, read from the file it wrote, named without a colon (FAT refuses one)
		status.findViewById(R.id.update_status_camera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		camera = shadowOf(status).getNextStartedActivityForResult().intent;
		assertFalse(Media.path, new File(Media.path).getName().contains(":"));
		// A 64 by 48 PNG is written where the camera would write, and the result Intent is null,
		// so the screen must load the file: a height of 48, not the thumbnail's 30, proves it did.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(Media.path));
		shadowOf(status).receiveResult(camera, Activity.RESULT_OK, null);
		ImageView own = (ImageView) status.findViewById(R.id.photo_uploaded_display);
		assertEquals(48, ((BitmapDrawable) own.getDrawable()).getBitmap().getHeight());
		// The same file-based camera path runs from the home button, where the result opens a new
		// UpdateStatus.
		home.findViewById(R.id.upload_photo_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		camera = shadowOf(home).getNextStartedActivityForResult().intent;
		assertFalse(Media.path, new File(Media.path).getName().contains(":"));
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(Media.path));
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		ImageView written = (ImageView) next(home, UpdateStatus.class).findViewById(R.id.photo_uploaded_display);
		assertEquals(48, ((BitmapDrawable) written.getDrawable()).getBitmap().getHeight());

		File file = new File(app.getCacheDir(), "pick.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
		FriendProfileActivity bob = profile(home, 1);
		bob.findViewById(R.id.friend_profile_newsfeed_share_photo_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// This first share tap picks the camera only to check its file name; its started intent is
		// taken off the queue and never answered.
		shadowOf(bob).getNextStartedActivityForResult();
		assertFalse(Media.path, new File(Media.path).getName().contains(":"));
		// The gallery query below now resolves to pick.png.
		Media.path = file.getPath();
		bob.findViewById(R.id.friend_profile_newsfeed_share_photo_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(bob).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The Uri's number does not matter, since Media.query ignores the Uri.
		shadowOf(bob).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		status = next(bob, UpdateStatus.class);
		ImageView shown = (ImageView) status.findViewById(R.id.photo_uploaded_display);
		assertEquals(48, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
		send(status, "For you", "Successfully upload");
		JSONObject onBob = latest("101/feed");
		// A photo shared from a friend's profile appears on that friend's feed as type "photo",
		// with the message and sender 100.
		assertEquals("photo", onBob.getString("type"));
		assertEquals("For you", onBob.getString("message"));
		assertEquals("100", onBob.getJSONObject("from").getString("id"));
	}

	@Test
	public void infoShowsOnlyTheSectionsWhoseFieldsAreSet() throws Exception {
		JSONObject data = data();
		// JSONObject.NULL leaves religion present but null, so the test also shows that a null
		// field is left out like an unset one.
		data.getJSONArray("users").getJSONObject(2).put("religion", JSONObject.NULL).put("activities", "Hiking")
				.put("current_location", new JSONObject().put("name", "Shanghai"))
				.put("sports", new JSONArray("[{'name': 'Tennis'}, {'name': 'Golf'}]"));
		startService(data);
		List<String> info = shownText(info(profile(openHome(), 2)));

		assertTrue(info.toString(), info.containsAll(Arrays.asList("Basic Info", "Location", "Current Location: ",
				"Shanghai", "Activities", "Hiking", "Sports", "Tennis, Golf")));
		for (String absent : new String[] { "Religion: ", "Quotes: ", "Home Town: ", "Music", "Favorite Athletes",
				"Favorite Teams" })
			assertFalse(info.toString(), info.contains(absent));
	}

	@Test
	public void missingSdCardAndARefusedPostAreReported() throws Exception {
		JSONObject data = data();
		// The added post from user 104 is what row 0 opens below: a profile with an empty wall,
		// where posting fails.
		data.getJSONArray("posts").put(new JSONObject("{'id': '100_9', 'from': {'id': '104', 'name': 'Eve Ma'},"
				+ " 'message': 'Hey', 'created_time': '2012-10-07T10:00:00+0000'}"));
		startService(data);
		// With storage removed, choosing the camera only shows the toast and starts no activity.
		ShadowEnvironment.setExternalStorageState("removed");
		MainActivity home = openHome();
		home.findViewById(R.id.upload_photo_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Sorry, no SD card !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		final FriendProfileActivity unknown = profile(home, 0);
		// an empty wall: a pull only stops the indicator
		settle();
		// After a pull, the header hint returning to "Pull down to refresh" shows the refresh
		// ended with nothing loaded.
		FeedActionsTest.pull(unknown.findViewById(R.id.friend_profile_newsfeed_list));
		waitFor("the header to stop", new Callable<Boolean>() {
			public Boolean call() {
				return text(unknown, R.id.xlistview_header_hint_textview).equals("Pull down to refresh");
			}
		});
		unknown.findViewById(R.id.friend_profile_newsfeed_post_btn).performClick();
		// A post to this wall is refused, so send waits for the "Failed..." toast instead of
		// success.
		send(next(unknown, UpdateStatus.class), "Hello?", "Failed...");
	}
}
