/*
 * Shows one feed item, passed in the intent under "feed", together with its comments and a box for
 * posting a new comment through the Graph API. onCreate calls init to bind views and read the
 * feed, then fills the header and shows the photo or link block that matches the item's type.
 * Comments come from one of three places: the feed object, its first photo, or an asynchronous
 * "<feedId>/comments" request. In each case they are stored in the comments field, and a what-0
 * message makes the handler inflate one row per comment. A successful post goes through
 * addNewComment, which appends a single row with a what-1 message; onBackPressed then copies the
 * text into a view shared through ActivityShareDataHelper and sends a broadcast.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.vallaren.object.Comments;
import com.vallaren.object.NewsFeed;
import com.vallaren.util.Utils;
import com.vallaren.views.SmartImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {

	private final String TAG = "CommentActivty";
	private NewsFeed newsFeed;
	private Display display;
	private SharedPreferences sp;
	private Facebook fb;
	private AsyncFacebookRunner asynRunner;
	private LinearLayout commentTectContainer;
	private Typeface typeFace;
	private LayoutInflater inflater;
	/**
	 * Set to true only when a POST reply holds no "error"; onBackPressed copies the comment out
	 * only when it is true.
	 */
	private boolean commentPosted;

	// UI
	private TextView headerText, name_or_story, createdTime, messageText;
	private SmartImageView profileImage;
	private Button postBtn;
	private HiddenViewHolder holder;
	private String type;

	private ViewGroup.LayoutParams params;

	// photo content
	private SmartImageView photoView;

	// comment Content
	private List<Comments> comments;
	private EditText editComment;
	private String commentText;
	private Comments comment;
	private LinearLayout commentContainer;

	// link content
	private SmartImageView linkImage;
	private TextView linkName, linkDescription;

	/**
	 * Holds the photo and link blocks; init hides both, and onCreate shows at most one, chosen by
	 * the feed type.
	 */
	class HiddenViewHolder {
		public RelativeLayout photoContainer;
		public RelativeLayout linkContainer;
	}

	/**
	 * Created with the activity, so it runs on the main thread even when the message comes from a
	 * network callback. Messages with what 0 draw the whole comments list and what 1 appends the
	 * single Comments in obj; any other value is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// obtainMessage() with no arguments leaves what at 0, so every bulk-load send in
			// onCreate ends here.
			case 0:
				for (Comments c : comments)
					commentContainer.addView(addCommentConatiner(c));
				break;
			case 1:
				commentContainer
						.addView(addCommentConatiner((Comments) msg.obj));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_layout);
		// Must come after setContentView, because init looks up views, and before anything below,
		// because it sets newsFeed and type.
		init();

		headerText.setText(Html.fromHtml("<b>Post Your Comment</b>"));

		profileImage.setImageUrl("https://graph.facebook.com/"
				+ newsFeed.getFrom().getId() + "/picture",
				R.drawable.portrait);

		String story = newsFeed.getStory();
		// An empty story shows only the author's name in bold; otherwise Utils.splitByName builds
		// the HTML from the name and the story.
		if (!story.equals(""))
			name_or_story.setText(Html.fromHtml(Utils.splitByName(newsFeed
					.getFrom().getName(), newsFeed.getStory())));
		else
			name_or_story.setText(Html.fromHtml("<b>"
					+ newsFeed.getFrom().getName() + "</b>"));

		createdTime.setText(newsFeed.getCreatedTime());

		if (!newsFeed.getMessage().equals("")) {
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(newsFeed.getMessage());
		} else
			messageText.setVisibility(View.GONE);

		if (type.equals("photo")) {
			holder.photoContainer.setVisibility(View.VISIBLE);
			// Every "_s" in the picture URL is replaced by "_n", and Utils.formUrl is then applied
			// twice.
			photoView.setImageUrl(Utils.formUrl(Utils.formUrl(newsFeed
					.getPictureUrl().replace("_s", "_n"))));
		} else if (type.equals("status")) {
			// A status about liking or commenting on a photo still shows a picture, taken from
			// getStatusPictureUrl.
			if (story.contains("likes a photo")
					|| story.contains("commented on a photo")) {
				holder.photoContainer.setVisibility(View.VISIBLE);
				photoView.setImageUrl(newsFeed.getStatusPictureUrl());
			}
		} else if (type.equals("link")) {
			holder.linkContainer.setVisibility(View.VISIBLE);
			linkImage.setImageUrl(newsFeed.getPictureUrl());
			linkName.setText(newsFeed.getName());
			linkDescription.setText(newsFeed.getDescription());
		}

		// Photo-activity stories take their comments from the first attached photo; all other
		// stories use the feed's own comments, or the server's copy when the feed holds fewer.
		if (!(story.contains("likes a photo") || story
				.contains("commented on a photo"))) {
			// For example, 3 held comments with a count of 10 triggers the request, while 10 of 10
			// reuses the held list without a network call.
			if (newsFeed.getComments().size() < newsFeed.getCommentCount()) {
				asynRunner.request(newsFeed.getFeedId() + "/comments",
						new BaseRequestListener() {
							@Override
							public void onComplete(String response, Object state) {
								// A Graph error reply ({"error": ...}) only shows a toast. The
								// callback runs off the UI thread, hence runOnUiThread.
								if (!response.startsWith("{\"error\"")) {
									try {
										JSONArray array = new JSONObject(
												response).getJSONArray("data");

										if (array != null) {
											// A new list replaces comments. Each entry in "data"
											// becomes one Comments, built from its id, the author
											// name and id under "from", its message and its
											// created_time.
											comments = new ArrayList<Comments>();
											for (int i = 0; i < array.length(); i++) {
												comment = new Comments();
												comment.setCommentId(array
														.optJSONObject(i)
														.optString("id"));
												comment.setName(array
														.optJSONObject(i)
														.optJSONObject("from")
														.optString("name"));
												comment.setUserId(array
														.optJSONObject(i)
														.optJSONObject("from")
														.optString("id"));
												comment.setMessage(array
														.optJSONObject(i)
														.optString("message"));
												comment.setCreatedTime(array
														.optJSONObject(i)
														.optString(
																"created_time"));
												comments.add(comment);
											}
											// Sent once after the loop, so the handler draws the
											// full list in one pass.
											Message msg = handler
													.obtainMessage();
											msg.sendToTarget();
										}
									} catch (JSONException e) {
										Log.v(TAG, e.toString());
									}
								} else {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													CommentActivity.this,
													"Sorry, some error occured...",
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
			} else {
				comments = newsFeed.getComments();
				Message msg = handler.obtainMessage();
				msg.sendToTarget();
			}
		} else {
			// Nothing is drawn when the feed has no photos, or when the first photo's comment list
			// is null or empty.
			if (newsFeed.getPhotos().size() != 0) {
				comments = newsFeed.getPhotos().get(0).getComments();
				if (comments != null && comments.size() > 0) {
					Message msg = handler.obtainMessage();
					msg.sendToTarget();
				}
			}
		}

		postBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commentText = editComment.getText().toString();
				String postId = newsFeed.getFeedId();
				String graphPath = null;
				// Photo stories post to the id returned by Utils.getId(postId) rather than to the
				// feed id itself.
				if (newsFeed.getStory().contains("likes a photo")
						|| newsFeed.getStory().contains("commented on a photo"))
					graphPath = Utils.getId(postId) + "/comments";
				else
					graphPath = postId + "/comments";

				Bundle params = new Bundle();
				// The token and the typed text are sent as request parameters; the trailing null
				// is the state object handed back to the listener.
				params.putString("access_token", fb.getAccessToken());
				params.putString("message", commentText);
				// Sent off the UI thread; the reply is handled back on it.
				asynRunner.request(graphPath, params, "POST", new BaseRequestListener() {
					@Override
					public void onComplete(final String response, Object state) {
						Log.v(TAG, "Comment Response: " + response);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Any reply containing "error" anywhere counts as a failure and
								// shows the permissions toast.
								if (!response.contains("error")) {
									commentPosted = true;
									addNewComment(response);
									Toast.makeText(CommentActivity.this,
											"Successfully postted !", Toast.LENGTH_SHORT)
											.show();
								} else
									Toast
											.makeText(CommentActivity.this,
													"Your post failed due to the lack of related permissions!",
													Toast.LENGTH_SHORT).show();
							}
						});
					}
				}, null);
			}
		});
	}

	/**
	 * Besides binding views, init reads the Facebook session from ActivityShareDataHelper and
	 * loads the font from assets. It also sizes the photo view to the full display width and 60%
	 * of its height; a 480x800 display, for example, gives 480x480.
	 */
	public void init() {
		display = getWindowManager().getDefaultDisplay();
		sp = getSharedPreferences("currentuser", MODE_PRIVATE);
		fb = ActivityShareDataHelper.getFacebook();
		asynRunner = new AsyncFacebookRunner(fb);
		commentTectContainer = ActivityShareDataHelper.getCommentTextView();
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/girl.ttf");
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		commentPosted = false;
		headerText = (TextView) findViewById(R.id.header_text);
		headerText.setTypeface(typeFace);
		profileImage = (SmartImageView) findViewById(R.id.comment_profile_image);
		name_or_story = (TextView) findViewById(R.id.comment_story_or_name);
		name_or_story.setTypeface(typeFace);
		createdTime = (TextView) findViewById(R.id.comment_created_time);
		// The type is read right after the feed and decides which hidden block onCreate reveals.
		newsFeed = getIntent().getParcelableExtra("feed");
		type = newsFeed.getType();
		photoView = (SmartImageView) findViewById(R.id.comment_photo_show);
		params = photoView.getLayoutParams();
		params.width = display.getWidth();
		params.height = (int) (display.getHeight() * 0.6);
		photoView.setLayoutParams(params);

		editComment = (EditText) findViewById(R.id.edit_comment);
		postBtn = (Button) findViewById(R.id.comment_post_btn);
		messageText = (TextView) findViewById(R.id.comment_message);
		messageText.setTypeface(typeFace);

		linkImage = (SmartImageView) findViewById(R.id.comment_link_pic_show);
		linkName = (TextView) findViewById(R.id.comment_link_name_text);
		linkName.setTypeface(typeFace);
		linkDescription = (TextView) findViewById(R.id.comment_link_description);
		linkDescription.setTypeface(typeFace);

		commentContainer = (LinearLayout) findViewById(R.id.comment_activity_comment_list);

		holder = new HiddenViewHolder();
		holder.photoContainer = (RelativeLayout) findViewById(R.id.commment_photo_status);
		holder.linkContainer = (RelativeLayout) findViewById(R.id.comment_link_container);

		holder.photoContainer.setVisibility(View.GONE);
		holder.linkContainer.setVisibility(View.GONE);
	}

	/**
	 * The reply supplies only the new comment's id. The time is set to now in UTC; the name and id
	 * come from the "currentuser" preferences, and the text comes from commentText as captured at
	 * click time.
	 */
	public void addNewComment(String response) {
		Comments comment = new Comments();
		try {
			JSONObject object = new JSONObject(response);
			comment.setCommentId(object.optString("id"));
			comment.setCreatedTime(DateConvertor(new Date()));
			comment.setName(sp.getString("name", ""));
			comment.setMessage(commentText);
			comment.setUserId(sp.getString("id", ""));
			// update to news Feed
			newsFeed.addComments(comment);
			// update to Home
			ActivityShareDataHelper.setNewUpdateComment(newsFeed);

			// what 1 with the comment in obj appends only this row, instead of redrawing the list.
			Message msg = handler.obtainMessage();
			msg.obj = comment;
			msg.what = 1;
			msg.sendToTarget();

		} catch (JSONException e) {
			Log.v(TAG, e.toString());
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Utils.updateComment receives the typed text on every back press, whether or not it was
		// posted, and even when it is null.
		Utils.updateComment = commentText;
		// Only after a successful post, and only if a shared container exists, does it get a new
		// entry: a bold name, the text and a gray timestamp, then a 1-pixel black line, followed
		// by the update broadcast.
		if(commentTectContainer!=null && commentText != null && commentPosted){
			commentTectContainer.setVisibility(View.VISIBLE);
			TextView tv = new TextView(CommentActivity.this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(params);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setTextSize(12F);
			tv.setText(Html.fromHtml("<b>" + sp.getString("name", "") + ": </b><br/>" + commentText + "<br/>" + "<font color=gray>" + Utils.DateConvertor(new Date()) + "</font>"));
			TextView lineView = new TextView(CommentActivity.this);
			lineView.setBackgroundColor(getResources().getColor(R.color.black));
			lineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
			commentTectContainer.addView(tv);
			commentTectContainer.addView(lineView);
			Intent intent = new Intent();
			intent.setAction("com.vallaren.facetalk.new.comment.update");
			sendBroadcast(intent);
		}
	}

	/**
	 * Gives the Graph timestamp shape in UTC: the pattern's "+0000" is literal text and the space
	 * becomes "T", so a time of 14:07:09 UTC ends as "...T14:07:09+0000".
	 */
	public String DateConvertor(Date date) {
		SimpleDateFormat fm = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss+0000");
		fm.setTimeZone(TimeZone.getTimeZone("UTC"));
		String fDate = fm.format(date);
		fDate = fDate.replace(" ", "T");
		return fDate;
	}

	/**
	 * Inflates a row with no parent and fills it with the author's Graph picture (portrait
	 * placeholder), name, message and time, all in the custom typeface. It then appends a 1-pixel
	 * divider.
	 */
	public RelativeLayout addCommentConatiner(Comments c) {
		RelativeLayout itemContainer = (RelativeLayout) inflater.inflate(
				R.layout.comment_listview_item_view, null);

		SmartImageView profileImage = (SmartImageView) itemContainer
				.findViewById(R.id.comment_listview_profile_image);
		profileImage.setImageUrl("https://graph.facebook.com/" + c.getUserId()
				+ "/picture", R.drawable.portrait);

		((TextView) itemContainer.findViewById(R.id.comment_user_name))
				.setText(c.getName());
		((TextView) itemContainer.findViewById(R.id.comment_user_name))
				.setTypeface(typeFace);

		((TextView) itemContainer.findViewById(R.id.comment_listview_message))
				.setText(c.getMessage());
		((TextView) itemContainer.findViewById(R.id.comment_listview_message))
				.setTypeface(typeFace);

		((TextView) itemContainer
				.findViewById(R.id.comment_listview_created_time))
				.setText(c.getCreatedTime());
		((TextView) itemContainer
				.findViewById(R.id.comment_listview_created_time))
				.setTypeface(typeFace);

		View lineView = new View(this);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						1));
		// The rule is placed on rp, the params passed to addView at the end; the params set on the
		// next line are replaced when the view is added.
		rp.addRule(RelativeLayout.BELOW, R.id.comment_listview_created_time);
		lineView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 1));
		lineView.setBackgroundColor(getResources().getColor(R.color.divier));

		itemContainer.addView(lineView, rp);
		return itemContainer;
	}

}
