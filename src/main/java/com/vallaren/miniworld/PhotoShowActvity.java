/*
 * Shows the photos of one news-feed entry as swipeable pages, each with a caption and a drawer of
 * comments. onCreate calls init to read the intent extras and views. It then either fetches an
 * album's photos from the Graph API, or posts message 2 to page through the photos the feed
 * already carries. Parsed photos are appended to newsFeed, and the handler gets message 0, or
 * message 1 when parsing yields nothing. On the main thread the handler builds one page per photo
 * into viewList and sets a new MyPagerAdapter over that list. The adapter loads each page's image
 * URL only when the page is instantiated.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.vallaren.object.Comments;
import com.vallaren.object.NewsFeed;
import com.vallaren.object.Photo;
import com.vallaren.util.Utils;
import com.vallaren.views.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoShowActvity extends Activity {
	private NewsFeed newsFeed;
	private Facebook fb;
	private ViewPager viewPager;
	private String albumnId;
	private ProgressBar bar;
	private final String TAG = PhotoShowActvity.class.getSimpleName();
	private LayoutInflater inflater;
	private MyPagerAdapter adapter;
	/**
	 * Pages built by the handler; the pager position equals the index here, and MyPagerAdapter
	 * also indexes newsFeed.getPhotos() with the same position.
	 */
	private List<View> viewList = new ArrayList<View>();
	private Typeface typeFace;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_show_layout);
		init();
		// The header shows the poster's name in bold through an HTML span, so newsFeed must be
		// present before any branch below runs.
		title.setText(Html.fromHtml("<b>" + newsFeed.getFrom().getName()
				+ "</b>"));
		if (albumnId != null) {
			// an album id was passed in, so load the photos of that album
			getPhotosFromInternet(albumnId + "/photos");
		} else if ((newsFeed.getStory().contains("likes a photo")
				|| newsFeed.getStory().contains("commented on a photo"))
				&& !(newsFeed.getStory().contains("commented on her own photo"))
				&& !(newsFeed.getStory().contains("commented on his own photo"))) {
			// liked or commented photo: show the photos already in the feed
			Message message = handler.obtainMessage();
			// Message 2 goes to handler case 2, which builds pages from the photos parcelled with
			// the feed, so no network request is made.
			message.what = 2;
			message.sendToTarget();
		} else {
			// Without a valid session no request is made and no handler message is posted.
			if (fb.isSessionValid() && newsFeed != null) {
				// prefix is the album id of current picture (every picture is
				// under an album)
				String prefix = Utils.getAlbumsFromLink(newsFeed.getLink());
				getPhotosFromInternet(prefix + "/photos");
			}
		}
	}

	/**
	 * Must run after setContentView, because it looks up views in that layout; the typeface loaded
	 * here is shared by the title, the photo captions and every comment row.
	 */
	public void init() {
		inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		newsFeed = getIntent().getParcelableExtra("newsfeed");
		albumnId = getIntent().getStringExtra("album");
		viewPager = (ViewPager) findViewById(R.id.photoshow_viewpager);
		fb = ActivityShareDataHelper.getFacebook();
		bar = (ProgressBar) findViewById(R.id.photoshow_progress);
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/girl.ttf");
		title = (TextView) findViewById(R.id.header_text);
		title.setTypeface(typeFace);
	}

	// get photos from internet, then handler will set data into the view pager

	private void getPhotosFromInternet(String prefix) {
		AsyncFacebookRunner mAsyncRunner;
		Bundle bundle = new Bundle();
		// The request asks for at most 100 items, and only this first response is read.
		bundle.putString("limit", "100");

		mAsyncRunner = new AsyncFacebookRunner(fb);
		// The runner calls onComplete on a background thread, so UI work below goes through
		// runOnUiThread or the handler.
		mAsyncRunner.request(prefix, bundle, new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				// A response whose text contains "JSONException" is treated as a connection error;
				// only a toast is shown and no handler message is posted.
				if (response.contains("JSONException")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PhotoShowActvity.this,
									"Connection error...", Toast.LENGTH_LONG)
									.show();
						}
					});
				} else {
					JSONArray array;
					try {
						JSONObject photos = new JSONObject(response);
						// optJSONArray returns null when "data" is missing or is not an array, and
						// that case falls through to message 1.
						array = photos.optJSONArray("data");
						// Missing or empty data, like a reply that is not JSON, leads to message 1:
						// one page showing the feed's own picture and comments.
						if (array != null && array.length() != 0) {
							for (int i = 0; i < array.length(); i++) {
								Photo photo = new Photo();
								// The photo's own "name" field becomes its message (the caption),
								// while setName takes the poster's name from "from".
								photo.setId(array.optJSONObject(i).optString(
										"id"));
								photo.setName(array.optJSONObject(i)
										.optJSONObject("from")
										.optString("name"));

								photo.setCategory(array.optJSONObject(i)
										.optJSONObject("from")
										.optString("category"));
								photo.setMessage(array.optJSONObject(i)
										.optString("name"));
								photo.setSource(array.optJSONObject(i)
										.optString("source"));
								photo.setCreatedTime(array.optJSONObject(i)
										.optString("created_time"));
								// Comments are parsed only when the photo has a comments object;
								// one without a data array gets an empty list.
								if (array.optJSONObject(i).optJSONObject(
										"comments") != null) {
									List<Comments> comments = new ArrayList<Comments>();
									JSONArray commentArray = array
											.optJSONObject(i)
											.optJSONObject("comments")
											.optJSONArray("data");
									// The null test sits in the loop condition, so a comments
									// object without a "data" array yields an empty list rather
									// than no list.
									for (int j = 0; commentArray != null
											&& j < commentArray.length(); j++) {
										Comments comment = new Comments();
										comment.setCommentId(commentArray
												.optJSONObject(j).optString(
														"id"));
										comment.setName(commentArray
												.optJSONObject(j)
												.optJSONObject("from")
												.optString("name"));
										comment.setUserId(commentArray
												.optJSONObject(j)
												.optJSONObject("from")
												.optString("id"));
										comment.setMessage(commentArray
												.optJSONObject(j).optString(
														"message"));
										comment.setCreatedTime(commentArray
												.optJSONObject(j).optString(
														"created_time"));
										comments.add(comment);
									}
									photo.setComments(comments);
								}
								// Photos are appended to whatever list the feed already holds, so
								// parcelled photos come first and page positions continue after
								// them.
								newsFeed.addPhotos(photo);
							}
							// Posted from the background thread; the handler runs case 0 on the
							// thread that created the activity.
							Message message = handler.obtainMessage();
							message.what = 0;
							message.sendToTarget();

						} else {
							Message message = handler.obtainMessage();
							message.what = 1;
							message.sendToTarget();
						}

					} catch (JSONException e) {
						// A parse failure is logged at verbose level and shown the same way as an
						// empty result: one page built from the feed itself.
						Log.v(TAG, e.toString());
						Message message = handler.obtainMessage();
						message.what = 1;
						message.sendToTarget();
					}
				}

			}
		});
	}

	/**
	 * Every case hides the progress bar and, except case 2 with no photo list, appends pages to
	 * viewList and installs a new adapter. Case 1 adds a single page for a null photo, so
	 * getItemView takes the comments from newsFeed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				bar.setVisibility(View.GONE);
				Photo photo;
				for (int i = 0; i < newsFeed.getPhotos().size(); i++) {
					photo = newsFeed.getPhotos().get(i);
					if (photo != null)
						viewList.add(getItemView(photo));
				}
				adapter = new MyPagerAdapter();
				viewPager.setAdapter(adapter);
				break;
			case 1:
				bar.setVisibility(View.GONE);
				viewList.add(getItemView(null));
				adapter = new MyPagerAdapter();
				viewPager.setAdapter(adapter);

				break;
			case 2:
				bar.setVisibility(View.GONE);
				// A feed parcelled without a photo list gets no adapter, leaving the pager empty.
				if (newsFeed.getPhotos() != null) {
					photo = null;
					for (int i = 0; i < newsFeed.getPhotos().size(); i++) {
						photo = newsFeed.getPhotos().get(i);
						if (photo != null)
							viewList.add(getItemView(photo));
					}
					adapter = new MyPagerAdapter();
					viewPager.setAdapter(adapter);
				}

				break;
			}

		}
	};

	/**
	 * Inflates one page with no parent; the image view gets its scale animation here, but its URL
	 * is set later in instantiateItem. A photo with 3 parsed comments gets the handle text "Part
	 * of Comments (3)". A null photo uses the feed's comment count and comment list.
	 */
	public synchronized RelativeLayout getItemView(Photo photo) {
		RelativeLayout container = (RelativeLayout) inflater.inflate(
				R.layout.viewpager_item_layout, null);
		SmartImageView siv = (SmartImageView) container
				.findViewById(R.id.photo_show_in_viewpager);
		// set scale animation of images
		Utils.setAnimationOnImageView(siv);

		if (photo != null) {
			if (photo.getMessage() != null) {
				((TextView) container.findViewById(R.id.photo_message_textview))
						.setTypeface(typeFace);
				((TextView) container.findViewById(R.id.photo_message_textview))
						.setText(photo.getMessage());
			}
			// A photo without a comments object shows "(0)", and its list view gets no adapter.
			if (photo.getComments() != null) {
				((TextView) container.findViewById(R.id.slidingdrawer_handle))
						.setText("Part of Comments ("
								+ photo.getComments().size() + ")");
				((ListView) container
						.findViewById(R.id.sildingdrawer_content_listview))
						.setAdapter(new CommentListAdapter(photo.getComments()));
			} else {
				((TextView) container.findViewById(R.id.slidingdrawer_handle))
						.setText("Part of Comments (" + 0 + ")");
			}

		} else {
			((TextView) container.findViewById(R.id.slidingdrawer_handle))
					.setText("Part of Comments (" + newsFeed.getCommentCount()
							+ ")");
			((ListView) container
					.findViewById(R.id.sildingdrawer_content_listview))
					.setAdapter(new CommentListAdapter(newsFeed.getComments()));
		}

		return container;

	}

	/**
	 * Lists comments for one page, backed by the list passed in, so that list must not be null;
	 * item ids are simply positions.
	 */
	public class CommentListAdapter extends BaseAdapter {

		List<Comments> comments;

		public CommentListAdapter(List<Comments> comments) {
			this.comments = comments;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Subviews are looked up and given the typeface only when a row is first inflated; the
			// holder stored as the tag lets recycled rows skip those lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.comment_listview_item_view, null);
				viewHolder.userProfileView = (SmartImageView) convertView
						.findViewById(R.id.comment_listview_profile_image);
				viewHolder.usernameView = (TextView) convertView
						.findViewById(R.id.comment_user_name);
				viewHolder.usernameView.setTypeface(typeFace);
				viewHolder.createdTimeView = (TextView) convertView
						.findViewById(R.id.comment_listview_created_time);
				viewHolder.createdTimeView.setTypeface(typeFace);
				viewHolder.messageView = (TextView) convertView
						.findViewById(R.id.comment_listview_message);
				viewHolder.messageView.setTypeface(typeFace);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The profile picture URL is built from the commenter's Graph user id plus "/picture",
			// passed together with the portrait drawable resource.
			viewHolder.userProfileView.setImageUrl("https://graph.facebook.com/"
					+ comments.get(position).getUserId() + "/picture",
					R.drawable.portrait);
			viewHolder.usernameView.setText(Html.fromHtml("<b>"
					+ comments.get(position).getName() + "</b>"));
			viewHolder.messageView.setText(comments.get(position).getMessage());
			viewHolder.createdTimeView.setText(comments.get(position)
					.getCreatedTime());
			return convertView;
		}

		class ViewHolder {
			private SmartImageView userProfileView;
			private TextView usernameView;
			private TextView createdTimeView;
			private TextView messageView;
		}

	}

	/**
	 * Serves pages already built in viewList instead of creating them, using the older View-based
	 * PagerAdapter callbacks.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View parent, int position, Object object) {
			// Takes the page's first child as the image view, so the layout must keep the image
			// view first. Clearing its bitmap before removing the page leaves the page in viewList
			// for reuse.
			SmartImageView smartImageView = (SmartImageView) ((RelativeLayout) viewList
					.get(position)).getChildAt(0);
			smartImageView.setImageBitmap(null);
			((ViewPager) parent).removeView(viewList.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public Object instantiateItem(View parent, int position) {
			// No photos means the single fallback page from case 1. String.replace swaps every
			// "_s" in the URL, so ".../abc_s.jpg" becomes ".../abc_n.jpg".
			if (newsFeed.getPhotos().size() == 0) {
				// for single photo, use the larger size of the feed picture
				((SmartImageView) ((RelativeLayout) viewList.get(position))
						.getChildAt(0))
						.setImageUrl(Utils.formUrl(newsFeed.getPictureUrl()
								.replace("_s", "_n")));
			} else {
				// for multiple photos, use the source of each photo
				((SmartImageView) ((RelativeLayout) viewList.get(position))
						.getChildAt(0)).setImageUrl(newsFeed.getPhotos()
						.get(position).getSource());
			}

			((ViewPager) parent).addView(viewList.get(position), 0);
			// The page view itself is the key object, which isViewFromObject checks by identity.
			return viewList.get(position);
		}

		@Override
		public boolean isViewFromObject(View parent, Object object) {
			return parent == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}
}
