/*
 * Tests the home menu's profile, friends and logout items, and the image view that loads a picture
 * from a URL. Logout must empty the session and user preferences, drop the friend table and empty
 * the web image cache, and then sign-in must lead back home. The image test loads one served
 * picture and one missing one, and checks the cache file and the fallback drawable.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.vallaren.util.DataBaseHelper;
import com.vallaren.views.SmartImageView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The home menu and logout, and SmartImageView. */
public class MenuAndImagesTest extends AppTestBase {

	/**
	 * Opens the menu popup and taps the item with the given view id inside it.
	 */
	private static void menu(MainActivity home, int item) {
		home.findViewById(R.id.menu_btn).performClick();
		shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	@Test
	public void menuOpensProfileAndFriendsAndLogoutClearsEverythingUntilSignInAgain() throws Exception {
		startService(data());
		final MainActivity home = openHome();
		settle();
		menu(home, R.id.popup_my_profile_btn);
		assertEquals("Ann Lee", text(next(home, FriendProfileActivity.class), R.id.header_text));
		FriendsAndChatTest.friendsFromMenu(home);
		// Puts a file in the image cache so the logout wait can see the cache emptied.
		final File cache = new File(app.getCacheDir(), "web_image_cache");
		cache.mkdirs();
		new File(cache, "img").createNewFile();
		settle();

		menu(home, R.id.popup_logout_btn);
		// All four conditions must hold at the same poll.
		waitFor("the cleared session, user, friends and images", new Callable<Boolean>() {
			public Boolean call() {
				return app.getSharedPreferences("facebook-session", 0).getAll().isEmpty()
						&& app.getSharedPreferences("currentuser", 0).getAll().isEmpty()
						&& !DataBaseHelper.tabIsExist(app, "friend") && cache.list().length == 0;
			}
		});
		assertTrue(home.isFinishing());
		LoginActivity login = next(home, LoginActivity.class);
		// Signing in from the login screen finishes it and opens home again.
		login.findViewById(R.id.sign_in_btn).performClick();
		assertTrue(login.isFinishing());
		next(login, MainActivity.class);
	}

	@Test
	public void smartImageViewShowsAServedPictureAndCachesItOrKeepsTheFallback() throws Exception {
		startService(data());
		final SmartImageView good = new SmartImageView(app);
		// Both views start on the portrait resource while loading; the id 999 names no served
		// object.
		good.setImageUrl(service.getGraphUrl() + "101/picture", R.drawable.portrait);
		final SmartImageView bad = new SmartImageView(app);
		bad.setImageUrl(service.getGraphUrl() + "999", R.drawable.portrait);
		final Drawable loading = bad.getDrawable();
		assertEquals(R.drawable.portrait, shadowOf(good.getDrawable()).getCreatedFromResId());
		// Done when good no longer shows the portrait and bad's drawable has been replaced, even
		// if by the portrait again.
		waitFor("both loads", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(good.getDrawable()).getCreatedFromResId() != R.drawable.portrait
						&& bad.getDrawable() != loading;
			}
		});
		// The served picture is 48 px wide, and the single cache file must match stubs/picture.png
		// in length.
		assertEquals(48, ((BitmapDrawable) good.getDrawable()).getBitmap().getWidth());
		File[] cached = new File(app.getCacheDir(), "web_image_cache").listFiles();
		assertEquals(1, cached.length);
		assertEquals(new File("stubs/picture.png").length(), cached[0].length());
		// The failed load falls back to the portrait resource.
		assertEquals(R.drawable.portrait, shadowOf(bad.getDrawable()).getCreatedFromResId());
	}
}
