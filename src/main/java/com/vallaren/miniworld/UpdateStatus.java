/*
 * Lets the signed-in user write a status and post it through the Facebook SDK's
 * AsyncFacebookRunner, with an optional photo, place, tagged friends, target friend's wall and
 * privacy level. init reads the launch intent into fields: a check-in with place and friends, a
 * target friend, or a photo given as bytes or as a content URI. The buttons and onActivityResult
 * then update the same fields (photoBitmap, place, friends, friend, permission). On send,
 * getPostParams turns those fields into a request Bundle, and the click handler picks the Graph
 * path from type, photoBitmap and friend. Responses arrive off the UI thread and are shown as
 * toasts through runOnUiThread or handler.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.vallaren.object.Friend;
import com.vallaren.object.NearbyPlace;
import com.vallaren.util.ConstantUtils;
import com.vallaren.util.MenuAnimation;
import com.vallaren.util.Utils;
import com.vallaren.views.SmartImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStatus extends Activity {

	private SharedPreferences sp;
	private final String TAG = "UpdateStatus";
	private Button cameraBtn, sendStatusBtn, friendBtn, nearbyPlacesBtn,
			moreActionBtn, permissionBtn;
	private Bitmap photoBitmap;
	private SmartImageView profileImage;
	private EditText editText;
	private TextView title, currentUsername, postOnFriendText;
	private ImageView photoImage;
	private Typeface typeFace;
	private Uri uploadPicUri;
	private File photoFile;
	private RelativeLayout actionContainer;
	/**
	 * type comes from the launch intent; only "checkin" and "uploadphoto" change what init and the
	 * send button do.
	 */
	private String type, permission;
	private NearbyPlace place;
	private ArrayList<Friend> friends;
	/**
	 * True while actionContainer is slid in; it starts false because onCreate slides the container
	 * out at start.
	 */
	private boolean isLevel2Show = false;
	private Friend friend;
	/**
	 * The privacy dialog maps each label's index to the value stored in permission, for example
	 * index 3 to ALL_FRIENDS.
	 */
	private String permissions[] = { "Everyone", "Network and Friends",
			"Friends of Friends", "All Friends" };
	/**
	 * setEditText sets this when a place comes with at least one friend; getPostParams then adds a
	 * tags param.
	 */
	private boolean isTaggedPlaceWithFriends = false;
	private NotificationManager nm;

	private Notification notification;

	/**
	 * A fixed id, so each notify call replaces the same notification entry instead of adding a new
	 * one.
	 */
	private final int notification_id = 19172439;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_status_layout);
		// init must run first, because it binds every view and loads sp, and the lines below read
		// both.
		init();
		title.setText(Html.fromHtml("<b>Update New Status</b>"));
		// getString returns null for a missing key, and string concatenation then shows the word
		// null.
		currentUsername.setText(Html.fromHtml("<b>"
				+ sp.getString("name", null) + "</b>" + "<br/>" + "Email: "
				+ sp.getString("email", null) + "<br/>"));

		// The profile picture is loaded from the Graph API picture endpoint, using the user id
		// stored in sp.
		profileImage.setImageUrl("https://graph.facebook.com/"
				+ sp.getString("id", null) + "/picture");

		cameraBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(UpdateStatus.this)
						.setTitle("Upload Photo")
						.setItems(
								new String[] { "Capture a photo",
										"Choose from  Gallery" },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// which is the index of the tapped item: 0 starts the
										// camera, which needs external storage, and 1 opens the
										// gallery picker.
										switch (which) {
										case 0:
											if (Utils.isSDExist()) {
												capturePhoto();
											} else {
												Toast.makeText(
														UpdateStatus.this,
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
		sendStatusBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty text blocks every kind of post, including one that carries only a photo.
				if (editText.getText().toString().equals("")) {
					Toast.makeText(UpdateStatus.this, "Enter your message.", Toast.LENGTH_SHORT).show();
				} else {
					// A check-in without a photo is sent off the UI thread and reports the result
					// back on it. A response is treated as failed if it contains "error" anywhere.
					if (type != null && type.equals("checkin")
							&& photoBitmap == null) {
						// The check-in goes to friend.getId()/checkins when a target friend was
						// chosen, and to me/checkins otherwise.
						new AsyncFacebookRunner(ActivityShareDataHelper
								.getFacebook())
								.request(friend != null ? friend.getId()
										+ "/checkins" : "me/checkins", getPostParams(),
										"POST", new BaseRequestListener() {

											@Override
											public void onComplete(
													final String response, Object state) {
												UpdateStatus.this
														.runOnUiThread(new Runnable() {

															@Override
															public void run() {
																if (response
																		.contains("error")) {
																	Toast.makeText(UpdateStatus.this, "Failed...",
																			Toast.LENGTH_SHORT).show();
																} else {
																	Toast.makeText(UpdateStatus.this,
																			"Successfully post", Toast.LENGTH_SHORT)
																			.show();
																}
															}
														});
											}

											// IO failures are reported off the UI thread, so the
											// message goes through showToast, which posts it to
											// handler.
											@Override
											public void onIOException(IOException e, Object state) {
												super.onIOException(e, state);
												showToast("Failed...");
											}
										}, null);
					} else if (photoBitmap != null) {
						// Sends an empty message so handler shows the upload toast before the
						// request starts; handleMessage ignores the message's fields.
						final Message msg = handler.obtainMessage();
						msg.sendToTarget();

						// getPostParams has already added "method" and "target_id" for this case,
						// which is why the path is null.
						if (friend != null) {
							new AsyncFacebookRunner(ActivityShareDataHelper
									.getFacebook()).request(null,
									getPostParams(), "POST",
									new BaseRequestListener() {

										@Override
										public void onComplete(
												final String response, Object state) {
											UpdateStatus.this
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															if (response
																	.contains("error")) {
																// showToast posts to handler, so the toast still
																// appears on the main thread even though it is
																// called from this new thread.
																new Thread(
																		new Runnable() {
																			@Override
																			public void run() {
																				showToast("Failed...");
																			}
																		})
																		.start();
															} else {
																new Thread(
																		new Runnable() {
																			@Override
																			public void run() {
																				showToast("Successfully upload");
																			}
																		})
																		.start();
															}

														}
													});

										}
									}, null);
						} else {
							// With no target friend the photo goes to me/photos; getPostParams
							// supplies message and source.
							new AsyncFacebookRunner(ActivityShareDataHelper
									.getFacebook()).request("me/photos",
									getPostParams(), "POST",
									new BaseRequestListener() {

										@Override
										public void onComplete(
												final String response, Object state) {
											UpdateStatus.this
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															if (response
																	.contains("error")) {
																new Thread(
																		new Runnable() {
																			@Override
																			public void run() {
																				showToast("Failed...");
																			}
																		})
																		.start();
															} else {
																new Thread(
																		new Runnable() {
																			@Override
																			public void run() {
																				showToast("Successfully upload");
																			}
																		})
																		.start();
															}
														}
													});

										}
									}, null);
						}
					} else {
						// With no photo and no photo-less check-in, this is a plain text post to
						// the friend's feed or to the user's own.
						new AsyncFacebookRunner(ActivityShareDataHelper
								.getFacebook())
								.request(friend != null ? friend.getId()
										+ "/feed" : "me/feed", getPostParams(),
										"POST", new BaseRequestListener() {

											@Override
											public void onComplete(
													final String response, Object state) {
												UpdateStatus.this
														.runOnUiThread(new Runnable() {

															@Override
															public void run() {
																if (response
																		.contains("error")) {
																	Toast.makeText(
																					UpdateStatus.this,
																					"Failed...",
																					Toast.LENGTH_SHORT)
																			.show();
																} else {
																	Toast.makeText(
																					UpdateStatus.this,
																					"Successfully post",
																					Toast.LENGTH_SHORT)
																			.show();
																}
															}
														});

											}
										}, null);
					}

			}
			}
		});

		// The picker's result arrives in onActivityResult under LOCATION_RESULT, carrying the
		// place and friends extras.
		nearbyPlacesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpdateStatus.this,
						NearbyPlacesShowActivity.class);
				startActivityForResult(intent, ConstantUtils.LOCATION_RESULT);
			}
		});

		// The friend list returns the chosen Friend, handled under POST_ON_FRIEND.
		friendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpdateStatus.this,
						FriendListActivity.class);
				intent.putExtra("type", ConstantUtils.STATUS);
				startActivityForResult(intent, ConstantUtils.POST_ON_FRIEND);
			}
		});

		moreActionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Slides the sub-footer in or out over 500 ms, then flips isLevel2Show so that the
				// next click does the opposite.
				if (!isLevel2Show) {
					MenuAnimation.startAnimationIN(actionContainer, 500);
				} else {
					MenuAnimation.startAnimationOUT(actionContainer, 500, 0);
				}
				isLevel2Show = !isLevel2Show ? true : false;

			}
		});

		// A 1 ms slide-out hides the sub-footer at start, which matches isLevel2Show being false.
		MenuAnimation.startAnimationOUT(actionContainer, 1, 0);

		permissionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No item is preselected (-1), even when permission already holds a value from an
				// earlier choice.
				new AlertDialog.Builder(UpdateStatus.this)
						.setTitle("Privacy")
						.setSingleChoiceItems(permissions, -1,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Tapping an item sets permission at once. OK only closes
										// the dialog, and Cancel clears the choice, so then no
										// privacy param is sent.
										switch (which) {
										case 0:
											permission = "EVERYONE";
											break;
										case 1:
											permission = "NETWORKS_FRIENDS";
											break;
										case 2:
											permission = "FRIENDS_OF_FRIENDS";
											break;
										case 3:
											permission = "ALL_FRIENDS";
											break;
										default:
											break;
										}

									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (permission != null) {
											permission = null;
										}

									}
								})
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
		});
	}

	/**
	 * Binds the views, then reads the launch intent. A check-in fills place and friends and
	 * appends the place to the text, a friend extra sets the post target, and uploadphoto loads
	 * photoBitmap and shows it.
	 */
	public void init() {
		// "name", "email" and "id" are read from these prefs in onCreate.
		sp = getSharedPreferences("currentuser", MODE_PRIVATE);
		title = (TextView) findViewById(R.id.header_text);
		// One asset font is shared by the header title and the user info text.
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/girl.ttf");
		title.setTypeface(typeFace);
		profileImage = (SmartImageView) findViewById(R.id.currentuser_profile_image);
		currentUsername = (TextView) findViewById(R.id.currentuser_info_text);
		currentUsername.setTypeface(typeFace);
		cameraBtn = (Button) findViewById(R.id.update_status_camera);
		friendBtn = (Button) findViewById(R.id.update_status_friend);
		nearbyPlacesBtn = (Button) findViewById(R.id.update_status_location);
		editText = (EditText) findViewById(R.id.update_status_edit_text);
		photoImage = (ImageView) findViewById(R.id.photo_uploaded_display);
		sendStatusBtn = (Button) findViewById(R.id.send_status_post_btn);
		actionContainer = (RelativeLayout) findViewById(R.id.update_status_sub_footer);
		moreActionBtn = (Button) findViewById(R.id.more_action);
		permissionBtn = (Button) findViewById(R.id.post_status_permission_btn);
		postOnFriendText = (TextView) findViewById(R.id.update_post_on_friend_text);
		type = getIntent().getStringExtra("type");
		if (type != null && type.equals("checkin")) {
			place = getIntent().getParcelableExtra("place");
			// getExtras is non-null here, because type was just read from the same extras.
			if (getIntent().getExtras().getParcelableArrayList("friends") != null) {
				friends = getIntent().getExtras().getParcelableArrayList(
						"friends");
			}
			setEditText();
		}

		friend = getIntent().getParcelableExtra("upload_photo_on_friend");
		if (friend != null) {
			postOnFriendText.setText("Post on: " + friend.getName());
		}

		// The photo comes either as encoded bytes in "bitmap" or, when that extra is absent, as a
		// content URI string in "uri".
		if (type != null && type.equals("uploadphoto")) {
			byte[] data = getIntent().getByteArrayExtra("bitmap");
			if (data != null) {
				Bitmap cameraPhoto = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				photoBitmap = Bitmap.createScaledBitmap(cameraPhoto, 480, 480,
						true);
				cameraPhoto.recycle();
				photoBitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
			} else {
				uploadPicUri = Uri.parse(getIntent().getStringExtra("uri"));
				String[] photoColumns = { MediaStore.Images.Media.DATA };
				// The query resolves the URI to a file path in the DATA column, which is then
				// decoded with 480, 480 as the requested size.
				Cursor c = getContentResolver().query(uploadPicUri,
						photoColumns, null, null, null);
				c.moveToFirst();
				photoBitmap = Utils.decodeSampledBitmapFromResource(c.getString(
						c.getColumnIndexOrThrow(photoColumns[0])), 480, 480);
				c.close();
			}

			if (photoImage != null) {
				photoImage.setImageBitmap(photoBitmap);
			}
		}

	}

	/**
	 * The camera writes the full image to photoFile under DCIM/Camera, and onActivityResult may
	 * read it back from there, so photoFile must stay set until then. mkdirs returns false when
	 * the folder already exists, and that result is not checked.
	 */
	public void capturePhoto() {
		File photoDir = new File(Environment.getExternalStorageDirectory()
				+ "/DCIM/Camera");
		photoDir.mkdirs();
		photoFile = new File(photoDir, getPhotoFileName());
		Intent intent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		startActivityForResult(intent, ConstantUtils.CAMERA_WITH_DATA);
	}

	public void getPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, ConstantUtils.PHOTO_PICKED_WITH_DATA);
	}

	public String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Yields names like "IMG_yyyy-MM-dd HH-mm-ss.jpg" in local time, with no colon, which
		// FAT storage refuses. Two captures within one second share a name.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyy-MM-dd HH-mm-ss");
		return dateFormat.format(date) + ".jpg";

	}

	/**
	 * Builds a new request Bundle from the current fields each time a send runs, so changes made
	 * since the last send are included. For example, a photo with a target friend gives message,
	 * method, target_id, caption and source; a place adds place and coordinates, and tags when
	 * friends are tagged.
	 */
	public Bundle getPostParams() {
		Bundle params = new Bundle();
		params.putString("message", editText.getText().toString());
		// privacy is sent as a JSON string such as {"value":"ALL_FRIENDS"}.
		if (permission != null) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("value", permission);
				params.putString("privacy", jsonObject.toString());

			} catch (JSONException e) {
				Log.v(TAG, e.toString());
			}
		}

		if (photoBitmap != null) {
			if (friend != null) {
				params.putString("method", "photos.upload");
				params.putString("target_id", friend.getId());
				params.putString("caption", editText.getText().toString());
			}
			// The photo is sent as bytes under source, whether or not a target friend is set.
			params.putByteArray("source", Utils.Bitmap2ByteArray(photoBitmap));

		}

		if (place != null) {
			params.putString("place", place.getId());
			// setEditText appended " - at ..." or " -with ...", so only the text before the first
			// "-" is kept as the message. For example, "Lunch - at Cafe" gives "Lunch ". A "-"
			// typed by the user also cuts the message at that point.
			params.putString("message", editText.getText().toString()
					.split("-")[0]);
			JSONObject coordinates = new JSONObject();

			try {
				coordinates.put("latitude", place.getLatitude());
				coordinates.put("longitude", place.getLongitude());
			} catch (JSONException e) {
				Log.v(TAG, e.toString());

			}
			// coordinates is sent as a JSON string holding latitude and longitude.
			params.putString("coordinates", coordinates.toString());

			// Without a photo, tags are comma-separated ids, so ids 11 and 22 build "11,22," and
			// substring drops the last comma. With a photo, tags are a JSON array of {"tag_uid":
			// id} objects.
			if (isTaggedPlaceWithFriends) {
				if (photoBitmap == null) {
					StringBuilder sb = new StringBuilder();
					for (Friend friend : friends) {
						sb.append(friend.getId() + ",");
					}
					params.putString("tags",
							sb.toString().substring(0,
									sb.toString().length() - 1));
				} else {
					JSONArray array = new JSONArray();
					for (Friend friend : friends) {
						JSONObject friendObject = new JSONObject();
						try {
							friendObject.put("tag_uid", friend.getId());
							array.put(friendObject);
						} catch (JSONException e) {
							Log.v(TAG, e.toString());

						}
					}
					params.putString("tags", array.toString());
				}
			}

		}
		return params;
	}

	/**
	 * Each request code writes back into the shared fields that getPostParams and the send button
	 * read later.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case ConstantUtils.PHOTO_PICKED_WITH_DATA:
			// get photo from gallery

			if (data != null) {
				// A cancelled pick still returns RESULT_CANCELED, so the current photo is kept.
				if (resultCode == RESULT_OK) {
					uploadPicUri = data.getData();
					String[] mediaColumns = { MediaStore.Images.Media.DATA };
					Cursor cursor = this.getContentResolver().query(
							uploadPicUri, mediaColumns, null, null, null);
					cursor.moveToFirst();

					photoBitmap = Utils.decodeSampledBitmapFromResource(
							cursor.getString(cursor
									.getColumnIndexOrThrow(mediaColumns[0])),
							480, 480);
					cursor.close();
					photoImage.setImageBitmap(photoBitmap);
				}
			}
			break;
		case ConstantUtils.POST_ON_FRIEND:
			// from button click friend list
			if (data != null) {
				// Replaces the post target. With a photo, this makes getPostParams add method
				// photos.upload with target_id, and the send button then uses a null path.
				friend = data.getParcelableExtra("friend");
				if (friend != null) {
					postOnFriendText.setText("Post on: " + friend.getName());
				}
			}
			break;

		case ConstantUtils.CAMERA_WITH_DATA:
			// A camera that wrote to photoFile (EXTRA_OUTPUT) may return no data; the photo is
			// then read from that file.
			if (data != null || resultCode == RESULT_OK) {
				uploadPicUri = data != null ? data.getData() : null;
				if (uploadPicUri != null) {
					String[] photoColumns = { MediaStore.Images.Media.DATA };
					Cursor c = getContentResolver().query(uploadPicUri,
							photoColumns, null, null, null);
					c.moveToFirst();
					photoBitmap = Utils.decodeSampledBitmapFromResource(
							c.getString(c
									.getColumnIndexOrThrow(photoColumns[0])),
							480, 480);
					c.close();
				} else {
					// Without a result URI the camera's "data" extra holds a small bitmap, used as
					// is; without that extra either, photoFile is read.
					photoBitmap = data != null && data.hasExtra("data") ? (Bitmap) data
							.getExtras().get("data") : Utils.decodeSampledBitmapFromResource(
							photoFile.getPath(), 480, 480);
				}
				// Shows whichever bitmap was obtained, replacing any earlier photo.
				photoImage.setImageBitmap(photoBitmap);

			}
			break;
		case ConstantUtils.LOCATION_RESULT:
			if (data != null) {
				// Replaces both place and friends; friends may be null, which setEditText treats
				// as no friends.
				place = data.getParcelableExtra("place");
				friends = data.getParcelableArrayListExtra("friends");
				setEditText();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * With friends, appends a bold suffix to the current text; without friends, replaces the whole
	 * text with the place suffix. For example, friends A and B at place P turn "Hi" into "Hi -with
	 * A, B at P". Nothing happens when place is null.
	 */
	private void setEditText() {
		String originaltext = editText.getText().toString();
		if (place != null) {
			if (friends != null && !friends.isEmpty()) {
				// More than two friends shows the first two plus "others".
				if (friends.size() > 2) {
					editText.setText(Html.fromHtml(originaltext
							+ "<b>"
							+ " - with "
							+ friends.get(0).getName()
							+ ", "
							+ friends.get(1).getName()
							+ " and others at " + place.getName() + "</b>"));
				} else if (friends.size() == 2) {
					editText.setText(Html.fromHtml(originaltext
							+ "<b>"
							+ " -with "
							+ friends.get(0).getName()
							+ ", "
							+ friends.get(1).getName() + " at "
							+ place.getName() + "</b>"));
				} else {
					editText.setText(Html.fromHtml(originaltext + "<b>"
							+ " -with " + friends.get(0).getName() + " at "
							+ place.getName() + "</b>"));
				}
				// Cleared again when a later place comes without friends.
				isTaggedPlaceWithFriends = true;
			} else {
				// This branch does not keep originaltext, so the field holds only " - at " and the
				// place name.
				editText.setText(Html.fromHtml("<b>" + " - at "
						+ place.getName() + "</b>"));
				isTaggedPlaceWithFriends = false;
			}
		}
	}

	/**
	 * When originalText is set and an edit removes it, rebuilds the text as the part before the
	 * first "-" followed by originalText in bold, which restores a deleted suffix.
	 */
	private class EditTextListener implements TextWatcher {

		private String originalText;

		public void setOriginalText(String originalText) {
			this.originalText = originalText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// setText fires this watcher again. When originalText holds no markup, the rebuilt
			// text contains it, and that ends the cycle.
			if (originalText != null && !s.toString().contains(originalText)) {
				String[] str = s.toString().split("-");
				editText.setText(Html.fromHtml(str[0] + " <b>" + originalText
						+ "</b>"));
			}
		}

	}

	/**
	 * Safe to call from any thread: the Runnable runs on handler's looper, which is the main
	 * thread because handler is created as a field while the activity is built.
	 */
	public void showToast(final String text) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text,
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Builds an "Uploading" notification without showing it, using a custom layout whose progress
	 * bar starts at 0 of 100; tapping it opens UpdateStatus. This sets nm, which showNotification
	 * needs.
	 */
	private void getNotification() {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_launcher, "Uploading",
				System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.notification_layout);
		notification.contentView.setProgressBar(R.id.pb, 100, 0, false);
		Intent nt = new Intent(UpdateStatus.this, UpdateStatus.class);
		PendingIntent pi = PendingIntent.getActivity(UpdateStatus.this, 0, nt,
				0);
		notification.contentIntent = pi;
	}

	/**
	 * Needs getNotification to have run first, because nm and notification are set there.
	 */
	private void showNotification() {
		nm.notify(notification_id, notification);

	}

	/**
	 * Runs on the main thread. Every message shows the background-upload toast whatever it holds,
	 * while Runnables posted by showToast run on this thread without going through handleMessage.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(UpdateStatus.this, "Uploading now at backgound...",
					Toast.LENGTH_SHORT).show();
		}
	};

}
