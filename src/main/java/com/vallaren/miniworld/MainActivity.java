/*
 * Shows the signed-in user's Facebook home feed in a pull-to-refresh list, and opens the status,
 * check-in, photo, profile, friend-list and logout screens. When the network is up, onCreate
 * restores or requests a Facebook session and calls getInitDetails. Its three Graph requests
 * finish on background threads and post numbered messages to handler, which updates the name
 * label, progress bars and list on the UI thread. Refresh and load-more repeat the feed request
 * and merge the results into the adapter built for message 1. Profile fields and friend-list ids
 * live in the "currentuser" preferences, which logout wipes along with the session, a database
 * table and the image cache.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.vallaren.object.From;
import com.vallaren.object.NewsFeed;
import com.vallaren.util.ConstantUtils;
import com.vallaren.util.DataBaseHelper;
import com.vallaren.util.Utils;
import com.vallaren.views.NewsFeedAdapter;
import com.vallaren.views.NiuListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the list's listener, set in onCreate, so the list calls onRefresh and onLoadMore.
 */
public class MainActivity extends Activity implements NiuListView.IXListViewListener {
	private final String TAG = "FacetalkActivity";
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private AsyncFacebookRunner asynRunner = null;
	private Button postStatusBtn, checkinBtn, photoBtn, menuBtn;
	private ProgressBar progressBar = null;
	private TextView user = null;

	/**
	 * Starts empty and is replaced when the first home request completes. Message 1 hands this
	 * same list to the adapter, and onRefresh reads its first item.
	 */
	private List<NewsFeed> newFeeds = new ArrayList<NewsFeed>();
	private NiuListView listView = null;
	private NewsFeedAdapter adapter;
	private ProgressBar progressBarForNewsFeed = null;
	/**
	 * Writes to the same "currentuser" preferences that sp reads; request callbacks fill it from
	 * background threads.
	 */
	private SharedPreferences.Editor editor = null;
	private SharedPreferences sp;

	/**
	 * Set by capturePhoto and decoded in onActivityResult when the camera returns no thumbnail.
	 */
	private File photoFile;
	private Uri uploadPicUri;

	private PopupWindow pw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		/* Register the broadcast receiver for comment updates */
		registerReceiver(receiver, new IntentFilter("com.vallaren.facetalk.new.comment.update"));

		/* Check whether the network is reachable */
		if (!Utils.isConnected(this)) {
			// Offline, nothing below runs: the runner, views and button listeners stay unset.
			Toast.makeText(this,
					"No network connection, check your network setting...",
					Toast.LENGTH_LONG).show();

		} else {
			asynRunner = new AsyncFacebookRunner(facebook);
			editor = getSharedPreferences("currentuser", MODE_PRIVATE).edit();
			ActivityShareDataHelper.setHandler(handler);
			/* Update UI */
			user = (TextView) findViewById(R.id.username);
			Typeface face = Typeface
					.createFromAsset(this.getAssets(), "fonts/girl.ttf");
			user.setTypeface(face);

			progressBar = (ProgressBar) this
					.findViewById(R.id.loading_user_profile_progressbar);
			progressBarForNewsFeed = (ProgressBar) this
					.findViewById(R.id.loading_news_feed);
			listView = (NiuListView) this.findViewById(R.id.news_feed_list);

			listView.setPullLoadEnable(true);
			listView.setXListViewListener(this);
			// Stays hidden behind the loading_news_feed bar until message 1 attaches the adapter.
			listView.setVisibility(View.GONE);

			/* For Facebook SDK login operation */
			SessionStore.restore(facebook, this);
			SessionEvents.addAuthListener(new FacebookAuthListener());
			SessionEvents.addLogoutListener(new FacebookLogoutListener());

			// If the session is already login, then there is no need to login
			// again
			if (!facebook.isSessionValid()) {
				// When the dialog succeeds, FaceBookDialogListener.onComplete saves the session
				// and runs getInitDetails again.
				facebook.authorize(this, ConstantUtils.PERMISSION,
						Facebook.FORCE_DIALOG_AUTH, new FaceBookDialogListener());
			} else {
				ActivityShareDataHelper.setFacebook(facebook);
			}

			// Must be set before getInitDetails, which reads the stored "family" id.
			sp = getSharedPreferences("currentuser", MODE_PRIVATE);
			getInitDetails();

			postStatusBtn = (Button) this
					.findViewById(R.id.post_my_status_btn);
			postStatusBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, UpdateStatus.class);
					startActivity(intent);
				}
			});

			checkinBtn = (Button) this.findViewById(R.id.checkin_btn);
			checkinBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this,
							NearbyPlacesShowActivity.class);
					intent.putExtra("type", "checkin");
					startActivity(intent);
				}
			});

			photoBtn = (Button) this.findViewById(R.id.upload_photo_btn);
			photoBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("Upload Photo")
							.setItems(new String[] { "Capture a photo",
									"Choose from  Gallery" },
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The index follows the item order: 0 is the camera, 1
											// is the gallery.
											switch (which) {
											case 0:
												if (Utils.isSDExist()) {
													// Opens the camera only when Utils.isSDExist reports
													// external storage, because capturePhoto writes to
													// it.
													capturePhoto();
												} else {
													Toast.makeText(
															MainActivity.this,
															"Sorry, no SD card !",
															Toast.LENGTH_LONG)
															.show();
												}
												break;
											case 1:
												getPhotoFromGallery();
												break;
											default:
												break;
											}
										}
									}).setNegativeButton("Cancel", null)
							.show();
				}
			});

			menuBtn = (Button) this.findViewById(R.id.menu_btn);
			menuBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View ll = (View) v.getParent();
					// The popup is anchored to the tapped button, the second argument.
					initPopupWindow(ll, v);
				}
			});
		}
	}

	/* Get user details from Facebook and parse them */
	public void getInitDetails() {
		// The message keeps the default what of 0, which the handler treats as the first name. If
		// "first_name" is missing, get throws, nothing is saved and only the progress bar goes.
		asynRunner.request("me", new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				JSONObject json;
				try {
					json = new JSONObject(response);
					Message msg = handler.obtainMessage();
					msg.obj = json.get("first_name").toString();
					editor.putString("name", json.optString("name"));
					editor.putString("id", json.optString("id"));
					editor.putString("email", json.optString("email"));
					editor.commit();
					msg.sendToTarget();
				} catch (JSONException e1) {
					e1.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		});

		// Always posts message 1, so the feed bar hides and the adapter exists before any refresh,
		// load-more or comment broadcast uses it.
		asynRunner.request("me/home", new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				Log.v(TAG, response);
				newFeeds = Utils.saveNewsFeed(response, false, true, false);
				// An empty feed (null) still gets a list for the adapter to hold.
				if (newFeeds == null)
					newFeeds = new ArrayList<NewsFeed>();
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.sendToTarget();

			}
		});

		// Runs only while no family id is stored. An account without a family list therefore
		// repeats this request on every call.
		if (sp.getString("family", null) == null) {
			asynRunner.request("me/friendlists", new BaseRequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(response);
						JSONArray jsonArr = jsonObj.optJSONArray("data");
						if (jsonArr != null) {
							// Each list whose type matches one of the three keys overwrites that
							// key, so a later list of the same type wins.
							for (int i = 0; i < jsonArr.length(); i++) {
								if (jsonArr.optJSONObject(i)
										.optString("list_type").equals("family")) {
									editor.putString("family", jsonArr.optJSONObject(i)
											.optString("id"));
								} else if (jsonArr.optJSONObject(i)
										.optString("list_type").equals(
												"acquaintances")) {
									editor.putString("acquaintances", jsonArr
											.optJSONObject(i).optString("id"));
								} else if (jsonArr.optJSONObject(i)
										.optString("list_type").equals(
												"close_friends")) {
									editor.putString("close_friends", jsonArr
											.optJSONObject(i).optString("id"));
								}
							}
							// Saved only when the response has a "data" array.
							editor.commit();
						}
					} catch (JSONException e) {
						Log.v(TAG, e.toString());
					}
				}
			});
		}
	}

	/* Stop the refresh / load-more animation */
	private void onLoad() {
		// Touches views, so it is called only from handler or from onRefresh on the UI thread.
		listView.stopRefresh();
		listView.stopLoadMore();
		// The list's refresh label shows the current time as formatted by Utils.DateConvertor.
		listView.setRefreshTime(Utils.DateConvertor(new Date()));
	}

	@Override
	public void onRefresh() {
		// With an empty feed nothing is requested and the refresh animation is stopped. The
		// newest item's time becomes "since", so only newer posts are fetched, at most 25.
		if (newFeeds.size() > 0) {
			String lastFeedUTCStr = Utils.parseISO2UTC(newFeeds.get(0)
					.getCreatedTime());
			Bundle params = new Bundle();
			params.putString("since", lastFeedUTCStr);
			params.putString("limit", String.valueOf(ConstantUtils.LIMIT_COUNT));
			asynRunner.request("me/home", params, new BaseRequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					Log.v(TAG, "Response: " + response);
					final List<NewsFeed> refreshResult = Utils.saveNewsFeed(response,
							true, true, false);
					if (refreshResult != null) {
						// The list changes on the UI thread in the same step as its notification.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.prependList(refreshResult);
								adapter.notifyDataSetChanged();
							}
						});
						// Message 2 stops both animations and notifies the adapter once more on
						// the UI thread.
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.sendToTarget();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.this,
										"No new feeds available",
										Toast.LENGTH_LONG).show();

							}
						});
						// Message 3 only stops the animations, so the list keeps its items.
						Message removeBarMsg = handler.obtainMessage();
						removeBarMsg.what = 3;
						removeBarMsg.sendToTarget();
					}
				}
			});
		} else {
			onLoad();
		}
	}

	@Override
	public void onLoadMore() {
		// The bundle is built by Utils.setParams from the keys "limit" and "until". Results are
		// added at the end of the adapter, where prepended refreshes are not.
		Bundle bundle = Utils.setParams("limit", "until");
		asynRunner.request("me/home", bundle, new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				// This local list, not the field, is what gets added to the adapter.
				final List<NewsFeed> newFeeds = Utils.saveNewsFeed(response, false,
						true, false);
				if (newFeeds != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.addList(newFeeds);
							newFeeds.clear();
							adapter.notifyDataSetChanged();
						}
					});
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.sendToTarget();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this,
									"No feeds available", Toast.LENGTH_LONG)
									.show();
						}
					});
					Message removeBarMsg = handler.obtainMessage();
					removeBarMsg.what = 3;
					removeBarMsg.sendToTarget();
				}
			}
		});
	}

	/**
	 * Created as a field during construction on the UI thread, so messages sent from request
	 * threads run on the main looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Message 0 carries the first name in obj; the default what of 0 selects this
				// case.
				user.setText(msg.obj.toString());
				progressBar.setVisibility(View.GONE);
				break;
			case 1:
				progressBarForNewsFeed.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// From here on adapter is non-null, which refresh, load-more and the comment
				// receiver depend on.
				adapter = new NewsFeedAdapter(MainActivity.this, newFeeds);
				adapter.setFaceBook(facebook);
				listView.setAdapter(adapter);
				listView.setCacheColorHint(MainActivity.this.getResources()
						.getColor(R.color.seashell));
				break;
			case 2:
				onLoad();
				adapter.notifyDataSetChanged();
				break;
			case 3:
				onLoad();
				break;
			default:
				break;
			}
		}
	};

	private void initPopupWindow(View v, View bt) {
		LayoutInflater mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vPopupWindow = mLayoutInflater
				.inflate(R.layout.popup_layout, null);
		RadioGroup rg = (RadioGroup) vPopupWindow
				.findViewById(R.id.popup_container);
		final RadioButton profile_btn = (RadioButton) vPopupWindow
				.findViewById(R.id.popup_my_profile_btn);
		final RadioButton friend_btn = (RadioButton) vPopupWindow
				.findViewById(R.id.popup_my_friend_btn);
		final RadioButton logout_btn = (RadioButton) vPopupWindow
				.findViewById(R.id.popup_logout_btn);
		final RadioButton cancel_btn = (RadioButton) vPopupWindow
				.findViewById(R.id.popup_cancel_btn);

		// The popup is 300 pixels wide and tall enough for its content. It is focusable, so it
		// takes key and touch input while shown.
		pw = new PopupWindow(vPopupWindow, 300,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pw.setContentView(vPopupWindow);
		pw.setFocusable(true);

		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int dialgoWidth = pw.getWidth();
		// For a 720-pixel screen, (720 − 300) / 2 = 210. The popup drops down 210 pixels right of
		// the button's left edge.
		int offsetX = (screenWidth - dialgoWidth) / 2;

		pw.showAsDropDown(bt, offsetX, 0);

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each choice dismisses the popup. The profile choice builds a NewsFeed holding
				// only a From with the stored name and id, so the profile screen opens on the
				// user's own account.
				if (checkedId == profile_btn.getId()) {
					NewsFeed newsFeed = new NewsFeed();
					newsFeed.setFrom(new From(sp.getString("name", null), sp
							.getString("id", null)));
					Intent intent = new Intent();
					intent.setClass(MainActivity.this,
							FriendProfileActivity.class);
					intent.putExtra("friend", newsFeed);
					startActivity(intent);
					pw.dismiss();
				} else if (checkedId == friend_btn.getId()) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, FriendListActivity.class);
					startActivity(intent);
					pw.dismiss();
				} else if (checkedId == logout_btn.getId()) {
					// Logout runs on its own thread, so the login screen starts and this activity
					// finishes without waiting for the cleanup.
					logout();
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, LoginActivity.class);
					startActivity(intent);
					pw.dismiss();
					finish();
				} else if (checkedId == cancel_btn.getId()) {
					pw.dismiss();
				}
			}
		});
	}

	private void logout() {
		// A worker thread is used because facebook.logout may make a network request, which the
		// platform disallows on the main thread.
		new Thread(new Runnable() {
			public void run() {
				// The stored session is cleared before the server logout. A failed logout is only
				// logged, and the local cleanup still runs.
				SessionStore.clear(MainActivity.this);
				try {
					facebook.logout(getApplicationContext());
				} catch (MalformedURLException e) {
					Log.v(TAG, e.toString());
				} catch (IOException e) {
					Log.v(TAG, e.toString());
				}
				SharedPreferences.Editor editor = getSharedPreferences(
						"currentuser", MODE_PRIVATE).edit();
				editor.clear();
				editor.commit();
				DataBaseHelper dbHelper = new DataBaseHelper(MainActivity.this);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Drops the friend table outright rather than emptying it.
				db.execSQL("DROP TABLE IF EXISTS friend");
				db.close();
				Utils.clearCache(getCacheDir().getAbsolutePath()
						+ "/web_image_cache/");
			}
		}).start();
	}

	/* Capture a photo */
	public void capturePhoto() {
		// The camera folder on external storage is created if missing. EXTRA_OUTPUT asks the
		// camera app to write the full image to photoFile.
		String cameraPath = Environment.getExternalStorageDirectory()
				+ "/DCIM/Camera";
		File path = new File(cameraPath);
		path.mkdirs();
		photoFile = new File(path, getPhotoFileName());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		startActivityForResult(intent, ConstantUtils.CAMERA_WITH_DATA);
	}

	public String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Quoting makes IMG a literal, followed by the date and time to the second. Two captures
		// within one second get the same name.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"'IMG'_yyyy-MM-dd HH-mm-ss");
		return formatter.format(date) + ".jpg";
	}

	/* Get a photo from gallery */
	public void getPhotoFromGallery() {
		Intent intent;
		intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, ConstantUtils.PHOTO_PICKED_WITH_DATA);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the SDK first, so a login started by authorize in onCreate can
		// complete.
		facebook.authorizeCallback(requestCode, resultCode, data);

		switch (requestCode) {
		case ConstantUtils.PHOTO_PICKED_WITH_DATA:
			if (resultCode == RESULT_OK) {
				uploadPicUri = data.getData();
				Intent intent = new Intent();
				intent.setClass(this, UpdateStatus.class);
				// The picked image is passed as a URI string, whereas the camera path passes
				// encoded bytes.
				intent.putExtra("uri", uploadPicUri.toString());
				intent.putExtra("type", "uploadphoto");
				startActivity(intent);
			}
			break;

		case ConstantUtils.CAMERA_WITH_DATA:
			if (resultCode == RESULT_OK) {
				// A camera that wrote to photoFile (EXTRA_OUTPUT) may return no data; the photo
				// is then read from that file.
				Bitmap cameraPhoto = data != null && data.hasExtra("data") ? (Bitmap) data
						.getExtras().get("data") : Utils.decodeSampledBitmapFromResource(
						photoFile.getPath(), 480, 480);
				Intent intent = new Intent();
				intent.setClass(this, UpdateStatus.class);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect. The bytes are copied
				// into the extra before the bitmap is recycled.
				cameraPhoto.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] bitmapdata = baos.toByteArray();
				intent.putExtra("bitmap", bitmapdata);
				intent.putExtra("type", "uploadphoto");
				cameraPhoto.recycle();
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Registered with SessionEvents in onCreate; both callbacks do nothing.
	 */
	public class FacebookAuthListener implements SessionEvents.AuthListener {
		@Override
		public void onAuthSucceed() {
		}

		@Override
		public void onAuthFail(String error) {

		}
	}

	public class FacebookLogoutListener implements SessionEvents.LogoutListener {
		@Override
		public void onLogoutBegin() {

		}

		@Override
		public void onLogoutFinish() {

		}
	}

	public class FaceBookDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// Saves the session first so it can be restored next time, then reloads the user
			// details and feed with the new token.
			SessionStore.save(facebook, MainActivity.this);
			Log.v(TAG, "Access token received");
			getInitDetails();
			ActivityShareDataHelper.setFacebook(facebook);
		}

		@Override
		public void onFacebookError(FacebookError e) {

		}

		@Override
		public void onError(DialogError e) {

		}

		@Override
		public void onCancel() {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks the SDK to extend the token when it judges that necessary. The null listener means
		// the outcome is not observed.
		facebook.extendAccessTokenIfNeeded(this, null);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The position and comment come from ActivityShareDataHelper, and the edit goes to the
			// adapter built in message 1.
			adapter.editList(ActivityShareDataHelper.getCommentUpdatePosition(),
					ActivityShareDataHelper.getNewUpdateComment());
		}

	};

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate.
		unregisterReceiver(receiver);
		new Thread(new Runnable() {
			public void run() {
				double size = Utils.getCacheSize(getCacheDir()
						.getAbsolutePath() + "/web_image_cache/");
				// The size is in whatever unit Utils.getCacheSize returns. Above 15, the excess
				// share is passed on: a size of 20 gives (20 − 15) / 20 = 0.25 to
				// clearPartOfCache.
				if(size > 15){
					Utils.clearPartOfCache(getCacheDir()
							.getAbsolutePath() + "/web_image_cache/", (size-15)/size);
				}
			}
		}).start();
		super.onDestroy();
	}
}
