/*
 * Shows a friend's profile as three swipeable pages: wall posts, photo albums and profile details.
 * All data comes from the author of the post passed in the starting intent's "friend" extra.
 * onCreate builds all three pages up front, and each page builder starts its own asynchronous
 * Graph API or FQL request. The response callbacks fill shared fields (newsFeeds, albums, user)
 * and post a numbered message to handler, which updates the views on the main thread. A cursor
 * image under the three tab labels slides between tab positions as pages change. The wall page
 * supports pull to refresh and load more, and its buttons start posting or a photo upload whose
 * camera or gallery result is forwarded to UpdateStatus.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.vallaren.object.Album;
import com.vallaren.object.Education;
import com.vallaren.object.Friend;
import com.vallaren.object.NewsFeed;
import com.vallaren.object.User;
import com.vallaren.util.ConstantUtils;
import com.vallaren.util.Utils;
import com.vallaren.views.NewsFeedAdapter;
import com.vallaren.views.NiuListView;
import com.vallaren.views.SmartImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the pull-to-refresh and load-more callbacks from the wall list, which registers this
 * activity with setXListViewListener(this) when the wall page is built.
 */
public class FriendProfileActivity extends Activity implements
		NiuListView.IXListViewListener {
	private SmartImageView userProfilePhoto;
	private TextView friendNameText;
	private NiuListView newsFeedListView;
	private NewsFeedAdapter newsFeedAdapter;
	private TextView wallText, albumText, infoText;
	private ViewPager viewPager;
	private MyPagerAdapter pagerAdapter;
	private List<View> views;
	/**
	 * Left margin in pixels that centers the cursor image within one third of the screen width. It
	 * is set by InitImageView and read when MyOnPageChangeListener is constructed.
	 */
	private int offset = 0;
	/**
	 * Index of the page the cursor currently sits under. onPageSelected reads it as the start of
	 * each slide and then overwrites it.
	 */
	private int currentPage = 0;

	private Typeface typeFace;
	private ImageView cursor;
	/**
	 * Width in pixels of the cursor drawable, measured once in InitImageView and used both for the
	 * margin and for the slide distances.
	 */
	private int bmpW;
	private GridView albumGrid;
	private ProgressBar newsfeedbar;
	private ProgressBar albumsbar;
	private ProgressBar infoBar;
	private LayoutInflater inflater;
	/**
	 * Wall posts from the first load. They are written on the request's callback thread, then read
	 * by handler code 0 and by onRefresh, which takes the creation time of entry 0.
	 */
	private List<NewsFeed> newsFeeds;
	/**
	 * Post handed over by the starting activity. Only its author (getFrom) is used: the author's
	 * id goes into every request, and the name goes into the header and into uploads.
	 */
	private NewsFeed newsfeed;
	/**
	 * Filled by the albums callback and read by MyAlnumsAdapter and by the grid click listener. It
	 * stays null until at least one album has been parsed.
	 */
	private List<Album> albums;
	/**
	 * Target file given to the camera in capturePhoto. onActivityResult reads it back when the
	 * camera result carries no bitmap extra.
	 */
	private File photoFile;
	private Uri uploadPicUri;
	/**
	 * Profile parsed from the FQL response. It stays null until parsing gets past building the
	 * JSONObject, which handler code 3 checks before filling the info page.
	 */
	private User user;
	private LinearLayout infoContainer;
	private TextView usernameText;
	private final String TAG = "FriendProfileActivit";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_profile_layout);
		// Every request and label below dereferences newsfeed.getFrom(), so the caller has to
		// supply this extra as a NewsFeed.
		newsfeed = getIntent().getParcelableExtra("friend");
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/girl.ttf");
		friendNameText = (TextView) findViewById(R.id.header_text);
		friendNameText.setTypeface(typeFace);
		// Bold is applied by parsing a small HTML fragment with Html.fromHtml rather than by a
		// text style; the typeface loaded above is applied as well.
		friendNameText.setText(Html.fromHtml("<b>"
				+ newsfeed.getFrom().getName() + "</b>"));
		wallText = (TextView) findViewById(R.id.wall_text);
		albumText = (TextView) findViewById(R.id.album_text);
		infoText = (TextView) findViewById(R.id.info_text);
		// Each tab label carries the page index 0, 1 or 2, which MyOnClickListener passes to
		// setCurrentItem.
		wallText.setOnClickListener(new MyOnClickListener(0));
		albumText.setOnClickListener(new MyOnClickListener(1));
		infoText.setOnClickListener(new MyOnClickListener(2));
		viewPager = (ViewPager) findViewById(R.id.friend_profile_viewpager);
		// Must run before the page-change listener is created below, because that listener
		// computes its slide distances from offset and bmpW in its field initializers.
		InitImageView();
		// Building the pages also starts the three network requests and assigns albumGrid, so this
		// call has to come before the item listener is set below.
		setViews();
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// Opens the chosen album in PhotoShowActvity, passing the album id and, when present, the
		// originating post. The position indexes albums directly, which matches because
		// MyAlnumsAdapter maps position i to albums.get(i).
		albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(FriendProfileActivity.this,
						PhotoShowActvity.class);
				if (newsfeed != null) {
					intent.putExtra("newsfeed", newsfeed);
				}
				intent.putExtra("album", albums.get(position).getId());
				startActivity(intent);
			}
		});
	}

	/**
	 * All three pages are built once and kept in views. Each page's data request therefore runs a
	 * single time per activity, and swiping only attaches and detaches these same views.
	 */
	private void setViews() {
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		views = new ArrayList<View>();
		// The order sets the page indexes: 0 wall, 1 albums, 2 profile. These match the tab
		// listeners and the three cursor positions.
		views.add(getNewsFeedView());
		views.add(getAlbumsView());
		views.add(getUserProfileView());
		pagerAdapter = new MyPagerAdapter(views);
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * Wires the post and share-photo buttons, keeps the progress bar and list for later handler
	 * messages, and starts the first feed request before returning the page.
	 */
	private View getNewsFeedView() {
		RelativeLayout newsFeedlayout = (RelativeLayout) inflater.inflate(
				R.layout.friend_profile_newsfeed_layout, null);
		Button postOnBtn = (Button) newsFeedlayout
				.findViewById(R.id.friend_profile_newsfeed_post_btn);
		// Hands the friend's id and name to UpdateStatus as a Friend under
		// "upload_photo_on_friend", so the status is posted to that friend.
		postOnBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Friend friend = new Friend();
				friend.setId(newsfeed.getFrom().getId());
				friend.setName(newsfeed.getFrom().getName());
				Intent intent = new Intent();
				intent.setClass(FriendProfileActivity.this,
						UpdateStatus.class);
				intent.putExtra("upload_photo_on_friend", friend);
				startActivity(intent);
			}

		});
		Button sharePhotoBtn = (Button) newsFeedlayout
				.findViewById(R.id.friend_profile_newsfeed_share_photo_btn);
		sharePhotoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Item 0 uses the camera, but only when Utils.isSDExist reports storage, since
				// capturePhoto writes under external storage. Item 1 picks from the gallery.
				// Either result returns through onActivityResult.
				new AlertDialog.Builder(FriendProfileActivity.this)
						.setTitle("Upload Photo")
						.setItems(new String[] { "Capture a photo",
								"Choose from  Gallery" },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											if (Utils.isSDExist()) {
												capturePhoto();
											} else {
												Toast
														.makeText(
																FriendProfileActivity.this,
																"Sorry, no SD card !",
																Toast.LENGTH_LONG)
														.show();
											}
											break;
										case 1:
											getPhotoFromGallery();
											break;
										}
									}
								}).setNegativeButton("Cancel", null).show();
			}
		});
		newsfeedbar = (ProgressBar) newsFeedlayout
				.findViewById(R.id.friend_profile_loading_bar);

		newsFeedListView = (NiuListView) newsFeedlayout
				.findViewById(R.id.friend_profile_newsfeed_list);
		// Enables the load-more footer. Refresh and load more both end in handler code 1 or 4,
		// which stop the indicators through onLoad.
		newsFeedListView.setPullLoadEnable(true);
		newsFeedListView.setXListViewListener(this);
		// The reply to this request arrives as handler code 0, which creates the list adapter.
		getNewsFeedAboutTheFriend();
		return newsFeedlayout;

	}

	/**
	 * Creates the camera folder under external storage, records the target in photoFile and asks
	 * the camera app to write there through EXTRA_OUTPUT. The result comes back under
	 * CAMERA_WITH_DATA.
	 */
	public void capturePhoto() {
		File photoDir = new File(Environment.getExternalStorageDirectory()
				+ "/DCIM/Camera");
		photoDir.mkdirs();
		photoFile = new File(photoDir, getPhotoFileName());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		startActivityForResult(intent, ConstantUtils.CAMERA_WITH_DATA);
	}

	/**
	 * Builds a file name of the form IMG_ followed by the date and time and ".jpg". The quotes
	 * make IMG a literal, and the name contains a space but no colons, which FAT storage refuses.
	 * Two captures in the same second get the same name.
	 */
	public String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyy-MM-dd HH-mm-ss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Lets the user pick an image from the shared media store. The chosen content URI arrives in
	 * onActivityResult under PHOTO_PICKED_WITH_DATA.
	 */
	public void getPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, ConstantUtils.PHOTO_PICKED_WITH_DATA);
	}

	/**
	 * Assigns albumsbar and albumGrid for later use by handler code 2 and by the click listener in
	 * onCreate, then starts the albums request.
	 */
	public View getAlbumsView() {
		RelativeLayout albumslayout = (RelativeLayout) inflater.inflate(
				R.layout.friend_profile_gridview_layout, null);
		albumsbar = (ProgressBar) albumslayout
				.findViewById(R.id.albums_loading_bar);
		albumGrid = (GridView) albumslayout.findViewById(R.id.albums_gridview);
		getAlbums();
		return albumslayout;

	}

	/**
	 * Keeps references to the progress bar, photo, name and detail container, which handler code 3
	 * fills once the profile arrives.
	 */
	private View getUserProfileView() {
		RelativeLayout userProfilelayout = (RelativeLayout) inflater.inflate(
				R.layout.user_profile_layout, null);
		infoBar = (ProgressBar) userProfilelayout
				.findViewById(R.id.user_info_loading_bar);
		userProfilePhoto = (SmartImageView) userProfilelayout
				.findViewById(R.id.profile_image_show);
		usernameText = (TextView) userProfilelayout
				.findViewById(R.id.user_profile_name);
		infoContainer = (LinearLayout) userProfilelayout
				.findViewById(R.id.main_profile_detail_container);
		getUserInfo();
		return userProfilelayout;
	}

	private void getNewsFeedAboutTheFriend() {
		// Requests the friend's feed edge. obtainMessage leaves what at 0, so this reply is
		// handled as code 0. If newsFeeds is null there, the loading bar stays visible.
		new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook()).request(
				newsfeed.getFrom().getId() + "/feed",
				new BaseRequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						newsFeeds = Utils.saveNewsFeed(response, false, false,
								false);
						Message msg = handler.obtainMessage();
						msg.sendToTarget();
					}
				});

	}

	/**
	 * Fetches the friend's album list and turns each entry of the "data" array into an Album
	 * before signalling handler code 2.
	 */
	private void getAlbums() {
		new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook()).request(
				newsfeed.getFrom().getId() + "/albums",
				new BaseRequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						try {
							JSONObject json = new JSONObject(response);
							// optJSONArray returns null when "data" is missing or is not an array.
							// In that case, or when the array is empty, no message is sent and the
							// albums progress bar keeps showing.
							JSONArray jsonArray = json.optJSONArray("data");
							Log.v(TAG, "Albums count: "
									+ (jsonArray != null ? jsonArray.length() : 0));
							if (jsonArray != null && jsonArray.length() != 0) {
								albums = new ArrayList<Album>();
								// Each entry becomes an Album with id, name, photo count and
								// creation time. optString and optInt give "" and 0 for absent
								// keys, so an object missing some keys still yields an Album.
								for (int i = 0; i < jsonArray.length(); i++) {
									Album album = new Album();
									album.setId(jsonArray.optJSONObject(i)
											.optString("id"));
									album.setName(jsonArray.optJSONObject(i)
											.optString("name"));
									album.setCount(jsonArray.optJSONObject(i)
											.optInt("count"));
									album.setCreatedTime(jsonArray
											.optJSONObject(i).optString(
													"created_time"));
									albums.add(album);
								}
								// Sent only after the loop has finished, so the adapter created on
								// code 2 sees the complete list.
								Message msg = handler.obtainMessage();
								msg.what = 2;
								msg.sendToTarget();
							}
						} catch (JSONException e) {
							Log.v(TAG, e.toString());
						}

					}
				});
	}

	/**
	 * Asks for the friend's profile with an FQL query and parses the single returned row into
	 * user, then signals handler code 3.
	 */
	private void getUserInfo() {
		// The uid condition comes from the friend's id, so the query selects only that one user's
		// row.
		String fql = "SELECT uid, username, name, pic, religion, birthday, sex, hometown_location, relationship_status, current_location, activities, interests, music, tv, movies, books, quotes, about_me, email, sports,"
				+ "favorite_athletes, education FROM user WHERE uid="
				+ newsfeed.getFrom().getId();
		Bundle params = new Bundle();
		// No graph path is given. The call is described entirely by the method and query
		// parameters in this bundle.
		params.putString("method", "fql.query");
		params.putString("query", fql);
		new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook()).request(
				null, params, new BaseRequestListener() {

					@Override
					public void onComplete(String response, Object state) {
						// Every field uses opt* getters, so a missing key gives an empty string or
						// null instead of an exception. Only a malformed body reaches the catch,
						// which still sends code 3 so the info progress bar is hidden.
						try {
							// the FQL response is a one-element array; strip the brackets
							JSONObject json = new JSONObject(response
									.substring(1, response.length() - 1));
							user = new User();
							user.setId(json.optString("uid"));
							user.setName(json.optString("name"));
							user.setGender(json.optString("sex"));
							user.setBirthday(json.optString("birthday"));
							user.setEmail(json.optString("email"));
							user.setReligion(json.optString("religion"));
							user.setQuotes(json.optString("quotes"));
							// Each education entry contributes its school name, nested under
							// "school", and its type.
							JSONArray eduArray = json.optJSONArray("education");
							if (eduArray != null && eduArray.length() > 0) {
								List<Education> schools = new ArrayList<Education>();
								for (int i = 0; i < eduArray.length(); i++) {
									Education school = new Education();
									String schoolName = eduArray
											.optJSONObject(i).optJSONObject(
													"school").optString("name");
									school.setName(schoolName);
									school.setType(eduArray.optJSONObject(i)
											.optString("type"));
									schools.add(school);
								}
								user.setEducation(schools);
							}
							user.setPic(json.optString("pic"));
							// Current location and home town are nested objects, and only their
							// name is kept. When the object is absent, the setter is not called at
							// all.
							if (json.optJSONObject("current_location") != null)
								user.setLocation(json.optJSONObject(
										"current_location")
										.optString("name"));
							if (json.optJSONObject("hometown_location") != null)
								user
										.setHomeTown(json.optJSONObject(
												"hometown_location").optString(
												"name"));
							user.setActivites(json.optString("activities"));
							user.setInterests(json.optString("interests"));
							user.setMusic(json.optString("music"));
							user.setTv(json.optString("tv"));
							user.setBooks(json.optString("books"));
							user.setGames(json.optString("games"));
							// Sports, favorite athletes and favorite teams are arrays of objects
							// reduced to their names. An absent or empty array leaves the list
							// unset, and setInfoContainer then skips that section.
							JSONArray spArray = json.optJSONArray("sports");
							if (spArray != null && spArray.length() > 0) {
								List<String> sports = new ArrayList<String>();
								for (int i = 0; i < spArray.length(); i++) {
									String name = spArray.optJSONObject(i)
											.optString("name");
									sports.add(name);
								}
								user.setSports(sports);
							}
							JSONArray atArray = json
									.optJSONArray("favorite_athletes");
							if (atArray != null && atArray.length() > 0) {
								List<String> athletes = new ArrayList<String>();
								for (int i = 0; i < atArray.length(); i++) {
									String name = atArray.optJSONObject(i)
											.optString("name");
									athletes.add(name);
								}
								user.setFavoriteAthletes(athletes);
							}
							JSONArray teArray = json
									.optJSONArray("favorite_teams");
							if (teArray != null && teArray.length() > 0) {
								List<String> teams = new ArrayList<String>();
								for (int i = 0; i < teArray.length(); i++) {
									String name = teArray.optJSONObject(i)
											.optString("name");
									teams.add(name);
								}
								user.setFavoriteTeams(teams);
							}
							user.setAboutMe(json.optString("about_me"));
							// Code 3 makes the handler hide the info progress bar and call
							// setInfoContainer on the main thread.
							Message msg = handler.obtainMessage();
							msg.what = 3;
							msg.sendToTarget();
						} catch (JSONException e) {
							Log.v(TAG, e.toString());
							handler.sendEmptyMessage(3);
						}
					}
				});
	}

	/**
	 * Runs on the main thread from handler code 3 and appends one titled section per filled group,
	 * in fixed order: Basic Info, Location, Activities, Interests, Music, TV, Books, Games,
	 * Sports, Favorite Athletes, Favorite Teams. Each section inflates user_profile_category_item,
	 * sets its header text and puts its content into that layout's details container.
	 */
	private void setInfoContainer() {
		// optString yields "" rather than null. So when the getters return the parsed strings,
		// this check passes, and the per-field tests below decide which rows appear.
		if ((user.getBirthday() != null) || (user.getGender() != null)
				|| (user.getEmail() != null) || (user.getReligion() != null)
				|| (user.getQuotes() != null)) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Basic Info");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			LinearLayout leftContainer = new LinearLayout(this);
			leftContainer.setOrientation(LinearLayout.VERTICAL);
			// The right column is placed with RIGHT_OF id 1, so labels form a left column and
			// values a right column. RelativeLayout resolves such rules among the children of the
			// same layout, so reusing id 1 in each section does not clash.
			leftContainer.setId(1);
			RelativeLayout.LayoutParams leftContainerParams = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout rightContainer = new LinearLayout(this);
			rightContainer.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams rightContainerParams = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			rightContainerParams.addRule(RelativeLayout.RIGHT_OF, 1);
			rightContainerParams.rightMargin = 5;
			// A JSON null value comes back from optString as the text "null", which these checks
			// skip. Each label and its value are added together, so row n on the left pairs with
			// row n on the right.
			if (user.getGender() != null && !user.getGender().equals("null")) {
				leftContainer.addView(getTextView("Gender: "));
				rightContainer.addView(getTextView(user.getGender()));
			}
			if (user.getBirthday() != null && !user.getBirthday().equals("null")) {
				leftContainer.addView(getTextView("Birthday: "));
				rightContainer.addView(getTextView(user.getBirthday()));
			}
			if (user.getEmail() != null && !user.getEmail().equals("null")) {
				leftContainer.addView(getTextView("Email: "));
				rightContainer.addView(getTextView(user.getEmail()));
			}
			if (user.getReligion() != null
					&& !user.getReligion().equals("null")) {
				leftContainer.addView(getTextView("Religion: "));
				rightContainer.addView(getTextView(user.getReligion()));
			}
			if (!user.getQuotes().equals("")) {
				leftContainer.addView(getTextView("Quotes: "));
				rightContainer.addView(getTextView(user.getQuotes()));
			}
			textContainer.addView(leftContainer, leftContainerParams);
			textContainer.addView(rightContainer, rightContainerParams);
			infoContainer.addView(dividerContainer);
		}
		if (user.getLocation() != null || user.getHomeTown() != null) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Location");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			LinearLayout leftContainer = new LinearLayout(this);
			leftContainer.setOrientation(LinearLayout.VERTICAL);
			leftContainer.setId(1);
			RelativeLayout.LayoutParams leftContainerParams = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout rightContainer = new LinearLayout(this);
			rightContainer.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams rightContainerParams = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			rightContainerParams.addRule(RelativeLayout.RIGHT_OF, 1);
			rightContainerParams.rightMargin = 5;
			if (user.getLocation() != null
					&& !user.getLocation().equals("null")) {
				leftContainer.addView(getTextView("Current Location: "));
				rightContainer.addView(getTextView(user.getLocation()));
			}
			if (user.getHomeTown() != null
					&& !user.getHomeTown().equals("null")) {
				leftContainer.addView(getTextView("Home Town: "));
				rightContainer.addView(getTextView(user.getHomeTown()));
			}
			textContainer.addView(leftContainer, leftContainerParams);
			textContainer.addView(rightContainer, rightContainerParams);
			infoContainer.addView(dividerContainer);
		}
		// The free-text groups each become one text view holding the whole string. A group is
		// skipped when its text is null or "".
		if (user.getActivites() != null && !user.getActivites().equals("")) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Activities");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			textContainer.addView(getTextView(user.getActivites()));
			infoContainer.addView(dividerContainer);
		}
		if (user.getInterests() != null && !user.getInterests().equals("")) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Interests");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			textContainer.addView(getTextView(user.getInterests()));
			infoContainer.addView(dividerContainer);
		}
		if (user.getMusic() != null && !user.getMusic().equals("")) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Music");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			textContainer.addView(getTextView(user.getMusic()));
			infoContainer.addView(dividerContainer);
		}
		if (user.getTv() != null && !user.getTv().equals("")) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("TV");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			textContainer.addView(getTextView(user.getTv()));
			infoContainer.addView(dividerContainer);
		}
		if (user.getBooks() != null && !user.getBooks().equals("")) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Books");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			textContainer.addView(getTextView(user.getBooks()));
			infoContainer.addView(dividerContainer);
		}
		if (user.getGames() != null && !user.getGames().equals("")) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Games");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			textContainer.addView(getTextView(user.getGames()));
			infoContainer.addView(dividerContainer);
		}
		if (user.getSports() != null && user.getSports().size() > 0) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Sports");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			// Joins the names with ", " and no trailing separator. For example, ["Golf", "Tennis"]
			// gives "Golf, Tennis", and a single entry gives just that name.
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < user.getSports().size(); i++) {
				if (i == user.getSports().size() - 1)
					stringBuilder.append(user.getSports().get(i));
				else
					stringBuilder.append(user.getSports().get(i)).append(", ");
			}
			textContainer.addView(getTextView(stringBuilder.toString()));
			infoContainer.addView(dividerContainer);
		}
		if (user.getFavoriteAthletes() != null
				&& user.getFavoriteAthletes().size() > 0) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Favorite Athletes");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < user.getFavoriteAthletes().size(); i++) {
				if (i == user.getFavoriteAthletes().size() - 1)
					stringBuilder.append(user.getFavoriteAthletes().get(i));
				else
					stringBuilder.append(user.getFavoriteAthletes().get(i))
							.append(", ");
			}
			textContainer.addView(getTextView(stringBuilder.toString()));
			infoContainer.addView(dividerContainer);
		}
		if (user.getFavoriteTeams() != null
				&& user.getFavoriteTeams().size() > 0) {
			RelativeLayout dividerContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_profile_category_item, null);
			TextView dividerText = (TextView) dividerContainer
					.findViewById(R.id.user_info_divider_text);
			dividerText.setText("Favorite Teams");
			RelativeLayout textContainer = (RelativeLayout) dividerContainer
					.findViewById(R.id.user_info_details_container);
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < user.getFavoriteTeams().size(); i++) {
				if (i == user.getFavoriteTeams().size() - 1)
					stringBuilder.append(user.getFavoriteTeams().get(i));
				else
					stringBuilder.append(user.getFavoriteTeams().get(i))
							.append(", ");
			}
			textContainer.addView(getTextView(stringBuilder.toString()));
			infoContainer.addView(dividerContainer);
		}
	}

	/**
	 * Places the cursor under the first tab. Example: a 480-pixel-wide screen and a 60-pixel
	 * cursor give (480 / 3 - 60) / 2 = 50, so the cursor starts 50 pixels in, centered in the
	 * first 160-pixel third.
	 */
	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.title_cursor);
		// The drawable is decoded only to read its width; the decoded bitmap is not kept.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.cursor)
				.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		offset = (dm.widthPixels / 3 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	/**
	 * Builds the plain 16sp black wrap-content text view used for every row and section body in
	 * setInfoContainer.
	 */
	private TextView getTextView(String textString) {
		TextView textView = new TextView(this);
		ViewGroup.LayoutParams textViewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(textViewParams);
		textView.setText(textString);
		textView.setTextSize(16);
		textView.setTextColor(getResources().getColor(R.color.black));
		return textView;
	}

	/**
	 * Tab label listener that switches the pager to the page index given at construction. The
	 * cursor then moves through onPageSelected.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			viewPager.setCurrentItem(index);
		}
	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * The step between adjacent tab positions is both side margins plus the cursor width,
		 * which is one third of the screen width up to integer rounding. With the numbers from
		 * InitImageView, 50 * 2 + 60 = 160, and two becomes 320.
		 */
		int one = offset * 2 + bmpW;//  页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量
		public void onPageScrollStateChanged(int state) {
		}

		
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		
		/**
		 * Slides the cursor from the previous tab's position to the new one, using 0, one and two
		 * as the three x positions. For example, going from page 0 to page 2 animates from 0 to
		 * two. The translation is added to the matrix offset, so every position is relative to the
		 * first tab.
		 */
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				if (currentPage == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currentPage == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				if (currentPage == 0) {
					animation = new TranslateAnimation(0, one, 0, 0);
				} else if (currentPage == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				if (currentPage == 0) {
					animation = new TranslateAnimation(0, two, 0, 0);
				} else if (currentPage == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			}
			// Updated before the animation starts, so the next selection slides from this page.
			currentPage = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
	}

	/**
	 * 定义一个ViewPager适配器
	 */
	public class MyPagerAdapter extends PagerAdapter {
		/**
		 * Holds the three prebuilt pages. The key the pager tracks for each page is the view
		 * itself, which is why isViewFromObject compares by identity.
		 */
		public List<View> views;

		public MyPagerAdapter(List<View> list) {
			views = list;
		}

		public void setViews(List<View> list) {
			views = list;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		public void finishUpdate(View container) {
		}

		public int getCount() {
			return views.size();
		}

		/**
		 * Adds the stored view at child index 0 and returns that same view as the page key.
		 * destroyItem removes it again, while the view object stays in the list for the next time
		 * the page is needed.
		 */
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		public boolean isViewFromObject(View view, Object current) {
			return view == current;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View container) {

		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged on this adapter drop and re-create every page
		 * from views.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	@Override
	public void onRefresh() {
	// Asks only for posts newer than the first entry in newsFeeds, using its creation time
	// converted to UTC as "since", with at most 25 results. With no first entry it only stops
	// the refresh indicator.
	if (newsFeeds != null && newsFeeds.size() > 0) {
    	String lastFeedUTCStr = Utils.parseISO2UTC(newsFeeds.get(0).getCreatedTime());
    	Bundle params = new Bundle();
    	params.putString("since", lastFeedUTCStr);
    	params.putString("limit", String.valueOf(ConstantUtils.LIMIT_COUNT));
    	new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook()).request(
    			newsfeed.getFrom().getId() + "/feed",
    			params,
    			new BaseRequestListener() {
    				@Override
    				public void onComplete(String response, Object state) {
    					Log.v(TAG, "Response: " + response);
    					// A null result takes the no-new-posts branch; otherwise the posts are
    					// handed to the main thread.
    					final List<NewsFeed> refreshResult = Utils.saveNewsFeed(response, true, true, false);
    					if (refreshResult != null) {
    						// The list changes on the UI thread in the same step as its notification.
    						FriendProfileActivity.this.runOnUiThread(new Runnable() {
    							@Override
    							public void run() {
    								// Newer posts are placed in front of the existing ones through
    								// prependList.
    								newsFeedAdapter.prependList(refreshResult);
    								newsFeedAdapter.notifyDataSetChanged();
    							}
    						});
        					// runOnUiThread from this worker thread posts to the main queue before
        					// this message is sent, so code 1 stops the indicators and notifies
        					// after the list has already changed.
        					Message msg = handler.obtainMessage();
        					msg.what = 1;
        					msg.sendToTarget();
    					}else {
    						FriendProfileActivity.this.runOnUiThread(new Runnable() {
    							@Override
    							public void run() {
    								Toast.makeText(
    										FriendProfileActivity.this,
    										"No new feeds available",
    										Toast.LENGTH_LONG).show();
    							}
    						});
    						Message removeBarMsg = handler.obtainMessage();
    						removeBarMsg.what = 4;
    						removeBarMsg.sendToTarget();
    					}
    				}
    			});
	} else {
		// With no existing post there is no time to pass as "since", so only the pull indicators
		// are stopped.
		handler.sendEmptyMessage(4);
	}
	}

	@Override
	public void onLoadMore() {
	// The request parameters come from Utils.setParticularFriendParams with the keys "limit" and
	// "until". The returned posts are appended to the end of the list through addList on the main
	// thread.
	Bundle bundle = Utils.setParticularFriendParams("limit",
				"until");
		new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook()).request(
				newsfeed.getFrom().getId() + "/feed", bundle,
				new BaseRequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						final List<NewsFeed> newFeeds = Utils.saveNewsFeed(response,
								false, false, false);
						if (newFeeds != null) {
							FriendProfileActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									newsFeedAdapter.addList(newFeeds);
									newFeeds.clear();
									newsFeedAdapter.notifyDataSetChanged();
								}
							});
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.sendToTarget();
						} else {
							FriendProfileActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											FriendProfileActivity.this,
											"No feeds available",
											Toast.LENGTH_LONG).show();
								}
							});
							Message removeBarMsg = handler.obtainMessage();
							removeBarMsg.what = 4;
							removeBarMsg.sendToTarget();
						}
					}
				});
	}

	/**
	 * Ends whichever pull gesture is active by stopping both refresh and load more, then stamps
	 * the header with the current time as formatted by Utils.DateConvertor.
	 */
	private void onLoad() {
		newsFeedListView.stopRefresh();
		newsFeedListView.stopLoadMore();
		newsFeedListView.setRefreshTime(Utils.DateConvertor(new Date()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches build a Friend from the post's author so that UpdateStatus uploads to that
		// friend. Results other than RESULT_OK are ignored.
		switch (requestCode) {
		case ConstantUtils.PHOTO_PICKED_WITH_DATA:
			if (resultCode == RESULT_OK) {
				Friend friend = new Friend();
				friend.setId(newsfeed.getFrom().getId());
				friend.setName(newsfeed.getFrom().getName());
				uploadPicUri = data.getData();
				Intent intent = new Intent();
				intent
						.setClass(FriendProfileActivity.this,
								UpdateStatus.class);
				// The gallery result is forwarded as a URI string under "uri", together with the
				// type "uploadphoto".
				intent.putExtra("uri", uploadPicUri.toString());
				intent.putExtra("upload_photo_on_friend", friend);
				intent.putExtra("type", "uploadphoto");
				startActivity(intent);

			}
			break;
		case ConstantUtils.CAMERA_WITH_DATA:
			if (resultCode == RESULT_OK) {
				Friend friend = new Friend();
				friend.setId(newsfeed.getFrom().getId());
				friend.setName(newsfeed.getFrom().getName());
				// Reads the Bitmap from the result's "data" extra, or from photoFile when the
				// camera wrote there and returned no data, and sends it on as PNG bytes.
				// PNG is lossless, so the quality value 100 has no effect.
				Bitmap cameraPhoto = data != null && data.hasExtra("data") ? (Bitmap) data
						.getExtras().get("data") : Utils.decodeSampledBitmapFromResource(
						photoFile.getPath(), 480, 480);
				Intent intent = new Intent();
				intent
						.setClass(FriendProfileActivity.this,
								UpdateStatus.class);
				// The camera photo is sent as a PNG byte array inside the intent rather than as a
				// file path.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				cameraPhoto.compress(Bitmap.CompressFormat.PNG, 100, os);
				intent.putExtra("bitmap", os.toByteArray());
				intent.putExtra("type", "uploadphoto");
				intent.putExtra("upload_photo_on_friend", friend);
				// Recycling happens after compress has written the pixels into os, so the byte
				// array already stored in the intent is not affected.
				cameraPhoto.recycle();
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Grid adapter over the shared albums list. It is created only on handler code 2, which is
	 * sent only after albums holds at least one entry, so getCount never sees it null.
	 */
	private class MyAlnumsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses grid cells. A new cell inflates the layout and caches its three child views
			// in a ViewHolder tag; a reused cell takes them from the tag, and only the image URL
			// and texts are rebound.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.album_grid_item_layout,
						null);
				viewHolder.albumPhoto = (SmartImageView) convertView
						.findViewById(R.id.albums_image);
				viewHolder.titleText = (TextView) convertView
						.findViewById(R.id.albums_title);
				viewHolder.countText = (TextView) convertView
						.findViewById(R.id.albums_photo_count_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The album cover URL is built from the album id and the session's current access
			// token, then handed to setImageUrl.
			String profilePhotoURLStr = "https://graph.facebook.com/"
					+ albums.get(position).getId()
					+ "/picture?type=album&access_token="
					+ ActivityShareDataHelper.getFacebook().getAccessToken();
			viewHolder.albumPhoto.setImageUrl(profilePhotoURLStr);
			viewHolder.titleText.setText(albums.get(position).getName());
			viewHolder.countText.setText(String.valueOf(albums
					.get(position).getCount()));
			return convertView;
		}

		class ViewHolder {
			private SmartImageView albumPhoto;
			private TextView titleText;
			private TextView countText;
		}
	}

	/**
	 * Created while the activity is built on the main thread, so messages are handled there. The
	 * network callbacks run on a worker thread and post here to touch views. Codes: 0 first feed
	 * load, 1 refresh or load-more finished, 2 albums parsed, 3 profile parsed or unreadable, 4 stop
	 * the loading indicators only.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// A null newsFeeds means the first load gave no list. The loading bar then stays
				// visible and no adapter is attached to the wall list.
				if (newsFeeds != null) {
					newsfeedbar.setVisibility(View.GONE);
					// The adapter is built over newsFeeds. Later refresh and load-more results
					// change the shown list only through this adapter.
					newsFeedAdapter = new NewsFeedAdapter(
							FriendProfileActivity.this, newsFeeds);
					newsFeedAdapter.setFaceBook(ActivityShareDataHelper
							.getFacebook());
					newsFeedListView.setCacheColorHint(getResources().getColor(
							R.color.seashell));
					newsFeedListView.setAdapter(newsFeedAdapter);
				}
				break;
			// Reached after onRefresh or onLoadMore has already changed the list on the main
			// thread. It stops both indicators and notifies the adapter again.
			case 1:
				onLoad();
				newsFeedAdapter.notifyDataSetChanged();
				break;
			case 2:
				albumsbar.setVisibility(View.GONE);
				albumAdapter = new MyAlnumsAdapter();
				albumGrid.setAdapter(albumAdapter);
				break;
			case 3:
				infoBar.setVisibility(View.GONE);
				// A JSONException can only come from building the JSONObject, which happens before
				// user is assigned. On a failed first parse user is therefore null, the bar is
				// still hidden and the info page stays empty.
				if (user != null) {
					userProfilePhoto.setImageUrl(user.getPic());
					usernameText.setText(user.getName());
					setInfoContainer();
				}
				break;
			// Sent when refresh or load-more returned nothing new, or a refresh had no first post.
			// The list is left as it was and only the pull indicators are stopped.
			case 4:
				onLoad();
				break;
			}
		}
	};
	/**
	 * Assigned by handler code 2 and set on albumGrid at the same time.
	 */
	private MyAlnumsAdapter albumAdapter;
}
