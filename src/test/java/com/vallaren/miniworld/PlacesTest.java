/*
 * Tests check-ins and place features: the nearby places list, its search and map, the check-in
 * screen, nearby friends, and where posts from the status screen go. A helper sets the last GPS
 * location the screens read, and signedIn sets the shared session for screens built without the
 * home screen. Each test drives the screens by taps. It then checks the served graph through
 * latest, or the rows, toasts and map overlays the screens show. Results between activities are
 * passed back by hand with receiveResult.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.vallaren.object.Friend;
import com.vallaren.object.NearbyPlace;
import com.vallaren.util.LocationHelper;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Check-ins, nearby places, the check-in screen and nearby friends. */
public class PlacesTest extends AppTestBase {

	/** The device's last GPS fix. */
	private void fix(double lat, double lon) {
		// Enables the GPS provider and sets its last known location, stamped with the current
		// time, so getLastKnownLocation returns this point.
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** The session the home screen leaves behind, for screens opened without it. */
	private void signedIn() {
		// A new SDK object with the test token, stored where the screens read the shared session.
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebook.setAccessToken(TOKEN);
		ActivityShareDataHelper.setFacebook(facebook);
	}

	private static ListView loadedList(Activity activity, int id) throws Exception {
		// Waits until the list is visible and has an adapter, then returns it even if it is empty.
		final ListView list = (ListView) activity.findViewById(id);
		waitFor("the list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE && list.getAdapter() != null;
			}
		});
		return list;
	}

	private static List<String> rowText(ListView list, int position) {
		// Builds a new row view for the position and returns its shown strings.
		return shownText(list.getAdapter().getView(position, null, list));
	}

	/** Taps the post button and waits for the reply's toast. */
	private static void post(Activity activity, int button) throws Exception {
		// Cleared first so a success toast from an earlier post cannot satisfy the wait.
		ShadowToast.reset();
		activity.findViewById(button).performClick();
		waitFor("the post", new Callable<Boolean>() {
			public Boolean call() {
				return "Successfully post".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void checkInFromHomePostsThePlacePickedNearby() throws Exception {
		startService(data());
		// The location is Cafe Blue's own, so its distance reads 0; City Park lies 362 m away.
		fix(31.2304, 121.4737);
		MainActivity home = openHome();
		home.findViewById(R.id.checkin_btn).performClick();
		NearbyPlacesShowActivity nearby = next(home, NearbyPlacesShowActivity.class);

		ListView places = loadedList(nearby, R.id.nearby_places_listview);
		assertEquals(2, places.getAdapter().getCount());
		assertEquals(Arrays.asList("Cafe Blue - 0 meters from you", "Cafe - Huangpu"), rowText(places, 0));
		assertEquals(Arrays.asList("City Park - 362 meters from you", "Park"), rowText(places, 1));
		// Tapping the first place opens the status screen with the place in its text.
		places.performItemClick(null, 0, 0);
		UpdateStatus status = next(nearby, UpdateStatus.class);
		assertEquals("- at Cafe Blue", text(status, R.id.update_status_edit_text));

		post(status, R.id.send_status_post_btn);
		// The check-in carries the place and the device location's coordinates as strings.
		JSONObject checkin = latest("me/checkins");
		assertEquals("Cafe Blue", checkin.getJSONObject("place").getString("name"));
		assertEquals("{\"latitude\":\"31.2304\",\"longitude\":\"121.4737\"}",
				checkin.getJSONObject("coordinates").toString());
	}

	@Test
	public void nearbyPlacesSearchMapAndTaggedFriendsReachTheCheckin() throws Exception {
		JSONObject data = data();
		// The second place loses its name but must still be listed.
		data.getJSONArray("places").getJSONObject(1).remove("name");
		startService(data);
		fix(31.2304, 121.4737);
		MainActivity home = openHome();
		home.findViewById(R.id.checkin_btn).performClick();
		NearbyPlacesShowActivity nearby = next(home, NearbyPlacesShowActivity.class);
		// a place without a name is listed with the others
		assertEquals(2, loadedList(nearby, R.id.nearby_places_listview).getAdapter().getCount());

		// With the search box empty, a toast asks for a name.
		nearby.findViewById(R.id.search_place_btn).performClick();
		assertEquals("Enter the name of your searching places", ShadowToast.getTextOfLatestToast());
		((EditText) nearby.findViewById(R.id.place_search_edittext)).setText("cafe");
		nearby.findViewById(R.id.search_place_btn).performClick();
		// Searching for cafe leaves only Cafe Blue.
		ListView found = loadedList(nearby, R.id.nearby_places_listview);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Cafe Blue - 0 meters from you", rowText(found, 0).get(0));

		// The map's first overlay marks the device location in microdegrees, degrees times 1E6 cut
		// to int; the second holds one marker, for the one place found.
		nearby.findViewById(R.id.view_on_map).performClick();
		MapView map = (MapView) next(nearby, LocationMapActivity.class).findViewById(R.id.mapView);
		ItemizedOverlay<?> me = (ItemizedOverlay<?>) map.getOverlays().get(0);
		ItemizedOverlay<?> markers = (ItemizedOverlay<?>) map.getOverlays().get(1);
		assertEquals((int) (31.2304 * 1E6), me.getItem(0).getPoint().getLatitudeE6());
		assertEquals((int) (121.4737 * 1E6), me.getItem(0).getPoint().getLongitudeE6());
		assertEquals(1, markers.size());
		assertEquals("Cafe Blue", markers.getItem(0).getTitle());

		nearby.findViewById(R.id.place_with_tagged_more_friend).performClick();
		final FriendListActivity friends = next(nearby, FriendListActivity.class);
		assertEquals(3026, friends.getIntent().getIntExtra("type", 0));
		FriendsAndChatTest.loaded(friends);
		// Bob, first on the all page, then Cat, first on the acquaintances page
		for (int i = 0; i < 3; i += 2) {
			ListView page = FriendsAndChatTest.page(friends, i);
			page.getAdapter().getView(0, null, page).findViewById(R.id.friend_check_btn).performClick();
		}
		// Done returns the ticked friends, which are passed back by hand; the nearby screen then
		// lists their names.
		friends.findViewById(R.id.friend_list_done_btn).performClick();
		shadowOf(nearby).receiveResult(friends.getIntent(), Activity.RESULT_OK,
				shadowOf(friends).getResultIntent());
		assertEquals(Arrays.asList("Bob Wu", "Cat Xu"),
				shownText(nearby.findViewById(R.id.tagged_friend_names_container)));

		// The check-in's tags keep the order of ticking: Bob's id 101, then Cat's 102.
		found.performItemClick(null, 0, 0);
		UpdateStatus status = next(nearby, UpdateStatus.class);
		assertEquals("-with Bob Wu, Cat Xu at Cafe Blue", text(status, R.id.update_status_edit_text));
		post(status, R.id.send_status_post_btn);
		JSONObject tagged = latest("me/checkins").getJSONObject("tags");
		assertEquals("101", tagged.getJSONArray("data").getJSONObject(0).getString("id"));
		assertEquals("102", tagged.getJSONArray("data").getJSONObject(1).getString("id"));
	}

	@Test
	public void checkinScreenCentresOnThePlaceListsFriendsAndPosts() throws Exception {
		startService(data());
		signedIn();
		// The place travels only in the intent; the map centres on its coordinates, and its one
		// marker carries its name.
		NearbyPlace park = new NearbyPlace();
		park.setId("301");
		park.setName("City Park");
		park.setLatitude("31.2330");
		park.setLongitude("121.4760");
		final CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class,
				new Intent(app, CheckinActivity.class).putExtra("place", park)).setup().get();
		MapView map = (MapView) checkin.findViewById(R.id.checkin_mapView);
		assertEquals((int) (31.2330 * 1E6), map.getMapCenter().getLatitudeE6());
		assertEquals((int) (121.4760 * 1E6), map.getMapCenter().getLongitudeE6());
		assertEquals("City Park", ((ItemizedOverlay<?>) map.getOverlays().get(0)).getItem(0).getTitle());

		((EditText) checkin.findViewById(R.id.checkin_message)).setText("Picnic");
		post(checkin, R.id.checkin_post);
		JSONObject posted = latest("me/checkins");
		assertEquals("Picnic", posted.getString("message"));
		assertEquals("301", posted.getJSONObject("place").getString("id"));

		// An empty friend table: fetched, shown and stored
		checkin.findViewById(R.id.add_tagged_friends_btn).performClick();
		// The dialog shown first is the loading one; the wait ends when a newer dialog, the friend
		// list, replaces it.
		final AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		waitFor("the friends", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != loading;
			}
		});
		ListView fetched = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(3, fetched.getAdapter().getCount());
		assertEquals("Bob Wu", rowText(fetched, 0).get(0));
		// Then read back from the table, with no service to ask
		service.stop();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		checkin.findViewById(R.id.add_tagged_friends_btn).performClick();
		settle();
		// A new dialog appears with the stored friends even though the service is stopped; Dan is
		// third.
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		ListView stored = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Dan Yi", rowText(stored, 2).get(0));
	}

	@Test
	public void nearbyFriendsListsCheckinsNearTheFixAndRefreshes() throws Exception {
		startService(data());
		signedIn();
		fix(31.2304, 121.4737);
		FriendListActivity friends = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		friends.findViewById(R.id.find_nearby_friend_btn).performClick();
		final NearbyFriendsActivity nearby = next(friends, NearbyFriendsActivity.class);

		final ListView list = loadedList(nearby, R.id.nearby_friend_list_listview);
		// check-in 700's 2012-10-02T10:00:00+0000 in the device's zone
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1349172000000L));
		// Row text is name, place, message and time, in that order.
		assertEquals(Arrays.asList("Bob Wu", "At Cafe Blue", "Coffee time", time), rowText(list, 0));

		// Bob checks in at the park: refresh shows it first; far away, none is near
		Facebook bob = new Facebook("YOUR_FACEBOOK_APP_ID");
		bob.setAccessToken("tok-bob");
		Bundle params = new Bundle();
		params.putString("place", "301");
		params.putString("message", "Park walk");
		// Bob checks in at 301, City Park; refreshing gives two rows, his newest first.
		bob.request("me/checkins", params, "POST");
		nearby.findViewById(R.id.nearby_friend_list_refresh_btn).performClick();
		waitFor("the refreshed list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		assertEquals("At City Park", rowText(list, 0).get(1));
		assertEquals("Park walk", rowText(list, 0).get(2));

		// A location far from both places leaves no nearby check-in, so the empty text shows.
		fix(40.0, 116.0);
		nearby.findViewById(R.id.nearby_friend_list_refresh_btn).performClick();
		waitFor("no item", new Callable<Boolean>() {
			public Boolean call() {
				return nearby.findViewById(R.id.no_nearby_friend_textview).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void aCheckinAtAPlaceWithoutLocationIsListed() throws Exception {
		JSONObject data = data();
		// A check-in whose place 999 has no location in the data; the list still shows two rows.
		data.getJSONArray("checkins").put(new JSONObject("{'id': '701', 'from': '103', 'place': '999'}"));
		startService(data);
		signedIn();
		fix(31.2304, 121.4737);
		NearbyFriendsActivity nearby = Robolectric.buildActivity(NearbyFriendsActivity.class).setup().get();
		assertEquals(2, loadedList(nearby, R.id.nearby_friend_list_listview).getAdapter().getCount());
	}

	@Test
	public void withoutAFixNothingIsMeasuredAndThePlacesScreenSaysSo() throws Exception {
		LocationHelper helper = new LocationHelper(app);
		// No location has been set, so getLocation is null and the distance comes out 0.
		assertNull(helper.getLocation());
		assertEquals(0, helper.getDistanceByGivenCoord("31.2330", "121.4760"));
		NearbyPlacesShowActivity nearby = Robolectric.buildActivity(NearbyPlacesShowActivity.class).setup().get();
		// Building the screen without a location toasts about network or GPS.
		assertEquals("Please check your network or GPS !", ShadowToast.getTextOfLatestToast());
		// the map and a search say so too
		ShadowToast.reset();
		nearby.findViewById(R.id.view_on_map).performClick();
		((EditText) nearby.findViewById(R.id.place_search_edittext)).setText("cafe");
		nearby.findViewById(R.id.search_place_btn).performClick();
		// The map tap and the search each toast once more, and no activity starts.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(nearby).getNextStartedActivity());

		fix(31.2304, 121.4737);
		// A coordinate that does not parse as a number also measures 0.
		assertEquals(0, helper.getDistanceByGivenCoord("north", "121.4760"));
		// a search tapped before the nearby places are in
		startService(data());
		signedIn();
		nearby = Robolectric.buildActivity(NearbyPlacesShowActivity.class).setup().get();
		((EditText) nearby.findViewById(R.id.place_search_edittext)).setText("cafe");
		nearby.findViewById(R.id.search_place_btn).performClick();
		// The search tapped before the nearby places load still ends with a visible list.
		loadedList(nearby, R.id.nearby_places_listview);
	}

	@Test
	public void placeSendsGoToTheChosenFriendsWallAndTagPhotoFriends() throws Exception {
		startService(data());
		signedIn();
		NearbyPlace cafe = new NearbyPlace();
		cafe.setId("300");
		Friend friend = new Friend();
		friend.setId("103");
		// Friend 103 alone, used both as the wall owner and as the tagged friend.
		ArrayList<Friend> friends = new ArrayList<Friend>(Arrays.asList(friend));

		// A check-in with a friend chosen (3022) goes on that friend's wall
		UpdateStatus status = Robolectric.buildActivity(UpdateStatus.class,
				new Intent(app, UpdateStatus.class).putExtra("type", "checkin").putExtra("place", cafe)).setup().get();
		// Choosing friend 103 makes the check-in post to 103/checkins.
		status.findViewById(R.id.update_status_friend).performClick();
		shadowOf(status).receiveResult(shadowOf(status).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("friend", friend));
		// a place with none ticked, then with friends, then with no friends: none tagged
		for (Intent picked : new Intent[] {
				new Intent().putExtra("place", cafe).putParcelableArrayListExtra("friends", new ArrayList<Friend>()),
				new Intent().putExtra("place", cafe).putParcelableArrayListExtra("friends", friends),
				new Intent().putExtra("place", cafe) }) {
			// Each pick sets the place anew, and the last pick decides the tags: the friend from
			// the second pick is dropped by the third.
			status.findViewById(R.id.update_status_location).performClick();
			shadowOf(status).receiveResult(shadowOf(status).getNextStartedActivity(), Activity.RESULT_OK, picked);
		}
		post(status, R.id.send_status_post_btn);
		// from is the signed-in user 100, though the post sits on 103's wall.
		assertEquals("100", latest("103/checkins").getJSONObject("from").getString("id"));
		assertEquals(0, latest("103/checkins").getJSONObject("tags").getJSONArray("data").length());

		// A photo at a place (3024) tags the friends it came with
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 PNG, passed as bytes, is the photo to upload.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		status = Robolectric.buildActivity(UpdateStatus.class, new Intent(app, UpdateStatus.class)
				.putExtra("type", "uploadphoto").putExtra("bitmap", png.toByteArray())).setup().get();
		status.findViewById(R.id.update_status_location).performClick();
		shadowOf(status).receiveResult(shadowOf(status).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("place", cafe).putParcelableArrayListExtra("friends", friends));
		// An upload toasts Successfully upload instead of the post toast, so this wait is written
		// out here.
		status.findViewById(R.id.send_status_post_btn).performClick();
		waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return "Successfully upload".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The photo post lands in me/feed with the place and friend 103 in with_tags.
		JSONObject post = latest("me/feed");
		assertEquals("Cafe Blue", post.getJSONObject("place").getString("name"));
		assertEquals("103", post.getJSONObject("with_tags").getJSONArray("data").getJSONObject(0).getString("id"));
	}
}
