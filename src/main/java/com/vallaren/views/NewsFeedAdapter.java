/*
 * Binds a list of NewsFeed items to list rows: getView inflates news_feed_item once per row,
 * caches its child views in a ViewHolder and then refills them for whichever feed the row now
 * shows. The feed's type (and, for status feeds, its story text) chooses one container to show.
 * The others are hidden, and nested children are reached by fixed child indexes. Photo and
 * tagged-place status stories missing their data start a background request through
 * AsyncFacebookRunner and BaseRequestHelper, and the results come back through handler, which
 * stores them on the feed. The shared prepended counter lets those late results find their feed
 * after prependList has shifted the list. fb is set only through setFaceBook and is read by those
 * requests and by the like/unlike clicks.
 */
package com.vallaren.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.vallaren.miniworld.ActivityShareDataHelper;
import com.vallaren.miniworld.CommentActivity;
import com.vallaren.miniworld.FriendProfileActivity;
import com.vallaren.miniworld.PhotoShowActvity;
import com.vallaren.miniworld.R;
import com.vallaren.object.Comments;
import com.vallaren.object.NewsFeed;
import com.vallaren.object.Photo;
import com.vallaren.object.TaggedPlace;
import com.vallaren.util.BaseRequestHelper;
import com.vallaren.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The adapter and its inner listeners share the caller's feed list, context and fb. Rows and click
 * handlers look feeds up by list position, so list changes should go through addList, editList and
 * prependList.
 */
public class NewsFeedAdapter extends BaseAdapter{
	
	private static final String TAG = "NewsFeedAdapter";
	/**
	 * Used to inflate layouts, load the font and start activities. LikeBtnListener casts it to
	 * Activity, so like clicks need an Activity context.
	 */
	private Context context; 
	/**
	 * The caller's own list, stored as given and not copied. addList, editList and prependList
	 * change it in place, and getCount and getView read it directly.
	 */
	private List<NewsFeed> newFeeds;
	private LayoutInflater inflater;
	private Display display;
	private Facebook fb;
	/**
	 * Loaded once in the constructor and set on the name, story, message, place and link text
	 * views each time a row is bound.
	 */
	private Typeface typeFace;
	
	/**
	 * Width for the large photo views and the comment divider lines, taken as 90% of the display
	 * width. Example: a 720-pixel-wide display gives (int)(0.9*720) = 648.
	 */
	private int imageWidth = 0;
    /**
     * Height for the large photo views, taken as 80% of the display width (not its height).
     * Example: a 720-pixel-wide display gives 576.
     */
    private int imageHeight = 0;
	// Feeds prepended so far; a request keeps its position less this, as feeds move down.
	private int prepended = 0;
	

	/**
	 * These scratch fields are overwritten on every getView and setCommentView call and keep only
	 * the values of the most recent call. comments holds the list of the row being bound.
	 */
	LinearLayout commentContainer;
	List<Comments> comments;
	TextView textView;
	TextView lineView;
	
	/**
	 * Runs on the looper of the thread that builds the adapter, so request results come back here
	 * before they touch any view. msg.arg1 is the feed position less the feeds prepended before
	 * the request, msg.obj is the view to fill (filled only while its tag is still that feed), and
	 * msg.what picks the payload: 0 for a photo, 1 for a tagged place.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The helper given to AsyncFacebookRunner in getView fills the Bundle under the keys
			// read below.
			switch(msg.what) {
			case 0:
				Photo photo = new Photo();
				photo.setName(msg.getData().getString("name"));
				photo.setCategory(msg.getData().getString("category"));
				photo.setId(msg.getData().getString("id"));
				photo.setMessage(msg.getData().getString("message"));
				photo.setSource(msg.getData().getString("url"));
				List<Comments> list = msg.getData().getParcelableArrayList("comments");
				photo.setComments(list);
				// The position sent with the request had the then-current prepended subtracted,
				// and the current prepended is added back here. Example: a request from position 5
				// with prepended 2 carries 3. If four more feeds are prepended meanwhile
				// (prepended 6), the index is 9, where that feed now sits.
				NewsFeed feed = newFeeds.get(msg.arg1 + prepended);
				feed.addPhotos(photo);
				
				// The row may have been recycled for another feed while the request ran. The image
				// is set only if the view's tag is still this feed, but the feed itself is updated
				// either way.
				if(((View)msg.obj).getTag() == feed)
					((SmartImageView)msg.obj).setImageUrl(msg.getData().getString("url"));
				
				// With the URL stored, a later getView for this feed loads the image straight away
				// instead of sending the request again.
				feed.setStatusPictureUrl(msg.getData().getString("url"));			
				break;
			case 1:
				Bundle bundle = msg.getData();
				int pos = msg.arg1 + prepended;
				// The place fields arrive as a serialized Map<String, String> in a byte array,
				// decoded by byteArray2Map.
				Map<String, String> placeMap = byteArray2Map(bundle.getByteArray("placemap"));
				TaggedPlace taggedPlace = new TaggedPlace();
				taggedPlace.setPoster(bundle.getString("postuser"));
				taggedPlace.setPlaceId(bundle.getString("postuserid"));
				taggedPlace.setMessage(bundle.getString("message"));
				taggedPlace.setPlaceId(placeMap.get("placeId"));
				taggedPlace.setPlaceName(placeMap.get("placename"));
				taggedPlace.setStreet(placeMap.get("street"));
				taggedPlace.setCity(placeMap.get("city"));
				taggedPlace.setCountry(placeMap.get("country"));
				taggedPlace.setZip(placeMap.get("zip"));
				taggedPlace.setLatitude(placeMap.get("latitude"));
				taggedPlace.setLongitude(placeMap.get("longitude"));
				
				taggedPlace.setLikeCount(bundle.getInt("likecount"));
				// Stored before the tag check, so even when the row has moved on, the next getView
				// for this feed takes the already-loaded branch and sends no new request.
				newFeeds.get(pos).setTaggedPlace(taggedPlace);	
				if(((View)msg.obj).getTag() != newFeeds.get(pos))
					break;

				int likeCount = newFeeds.get(pos).getTaggedPlace().getLikeCount();
				// The same three wordings as the loaded branch in getView. Example: likeCount 5
				// with a poster other than the feed's sender gives "msg with Sender and 4 others
				// at Place". The same poster gives "msg with 4 others at Place". A likeCount of 2
				// or less gives "msg at Place".
				if(likeCount > 2 && !(newFeeds.get(pos).getFrom().getName().equals(newFeeds.get(pos).getTaggedPlace().getPoster()))) {
					((TextView)msg.obj).setText(newFeeds.get(pos).getTaggedPlace().getMessage() + " " + 
							Html.fromHtml("<font color=gray>with</font>") + " " + 
							newFeeds.get(pos).getFrom().getName() + " " +
							Html.fromHtml("<font color=gray>and</font>") + " " + (likeCount-1) + " others " + 
							Html.fromHtml("<font color=gray> at </font>") + 
							newFeeds.get(pos).getTaggedPlace().getPlaceName());
				} else if(likeCount > 2 && newFeeds.get(pos).getFrom().getName().equals(newFeeds.get(pos).getTaggedPlace().getPoster())){
					((TextView)msg.obj).setText(newFeeds.get(pos).getTaggedPlace().getMessage() + " " + 
							Html.fromHtml("<br/><font color=gray>with</font>") + " " + (likeCount-1) + " others " + 
							Html.fromHtml("<font color=gray> at </font>") + " " +
							newFeeds.get(pos).getTaggedPlace().getPlaceName());
				} else {
					((TextView)msg.obj).setText(newFeeds.get(pos).getTaggedPlace().getMessage()  + " " + 
							Html.fromHtml("<br/><font color=gray> at </font>") + " " +
							newFeeds.get(pos).getTaggedPlace().getPlaceName());
				}
				break;
			default:
				break;
			}			
		}
	};
	
	/**
	 * context must be able to reach the window service and the assets, since both are used here
	 * before any row is built.
	 */
	public NewsFeedAdapter(Context context, List<NewsFeed> newFeeds) {
		this.context = context;
		this.newFeeds = newFeeds;
		inflater = LayoutInflater.from(context);
		
		// get screen display
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		// Both image sizes come from the display width, so photos keep the same 9:8 shape in
		// either orientation.
		imageWidth = (int)(0.9 * display.getWidth());
		imageHeight = (int)(0.8 * display.getWidth());
		
		// Screen size is published through ActivityShareDataHelper's static setters so other
		// classes can read it without a Display.
		ActivityShareDataHelper.setScreenWidth(display.getWidth());
		ActivityShareDataHelper.setScreenHeight(display.getHeight());
		
		typeFace = Typeface.createFromAsset(context.getAssets() ,"fonts/girl.ttf");
	}
	
	/**
	 * Needed before any status request or like/unlike click, because those read fb. The
	 * constructor does not set it.
	 */
	public void setFaceBook(Facebook facebook) {
		fb = facebook;
	}

	/**
	 * Reads the live list. None of the list-changing methods here calls notifyDataSetChanged, so
	 * callers must call it after changing the list.
	 */
	public int getCount() {
		return newFeeds.size();
	}

	public Object getItem(int position) {
		return newFeeds.get(position);
	}

	/**
	 * The id is the position, so ids shift when feeds are prepended.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every branch sets the visibility of all seven type containers, because a recycled row may
	 * still show another type's container. The branch is chosen by getType(), and status feeds are
	 * further split by story text.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A new row caches its child views in a ViewHolder, stored as the row's tag. The feed tags
		// set later go on inner views, not on the row.
		if(convertView == null) {
			holder = new ViewHolder();
			
			// Inflated with a null parent, so the item layout's root layout parameters are not
			// applied against the list.
			convertView = inflater.inflate(R.layout.news_feed_item, null);
			
			holder.userProfilePhotoView = (SmartImageView) convertView.findViewById(R.id.user_profile_image);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.nameView.setTypeface(typeFace);
			holder.storyView = (TextView) convertView.findViewById(R.id.story);
			holder.storyView.setTypeface(typeFace);
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			holder.messageView = (TextView) convertView.findViewById(R.id.message);
			holder.messageView.setTypeface(typeFace);
			
			holder.taggedPlaceTextForPhoto = (TextView) convertView.findViewById(R.id.tagged_place_for_photo);
			holder.taggedPlaceTextForPhoto.setTypeface(typeFace);
			holder.statusContainer = (RelativeLayout) convertView.findViewById(R.id.status_container);
			holder.linkDetailContainer = (RelativeLayout) convertView.findViewById(R.id.link_pic_text_container);
			holder.linkImageDetailContainer = (RelativeLayout) convertView.findViewById(R.id.link_image_desciption_container);
			holder.photoContainer = (RelativeLayout) convertView.findViewById(R.id.photo_container);
			holder.offerContainer = (RelativeLayout) convertView.findViewById(R.id.offer_container);
			holder.videoContainer = (RelativeLayout) convertView.findViewById(R.id.video_container);
			holder.checkinContainer = (RelativeLayout) convertView.findViewById(R.id.checkin_container);
			holder.commentContainer = (RelativeLayout) convertView.findViewById(R.id.comment_container);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
			// The story branch below hides nameView, so a recycled row gets it back before
			// rebinding.
			if(holder.nameView.getVisibility() == View.GONE) {
				holder.nameView.setVisibility(View.VISIBLE);
			}
		}
		// Only the photo and status branches set the place line and its listener. Clearing both
		// here stops a recycled row from showing or opening the previous feed's place.
		holder.taggedPlaceTextForPhoto.setVisibility(View.GONE);
		holder.taggedPlaceTextForPhoto.setOnClickListener(null);
		holder.timeView.setText(Utils.parseISO2GMT(newFeeds.get(position).getCreatedTime()));
		// An empty message hides the view. getMessage() has to return a non-null string because
		// equals is called on it.
		if(!newFeeds.get(position).getMessage().equals("")) {
			holder.messageView.setVisibility(View.VISIBLE);
			holder.messageView.setText(newFeeds.get(position).getMessage());
		} else {
			holder.messageView.setVisibility(View.GONE);
		}
		// The profile image URL is built from the sender's id, with R.drawable.portrait passed
		// along as well.
		holder.userProfilePhotoView.setImageUrl("https://graph.facebook.com/" + newFeeds.get(position).getFrom().getId() + "/picture", R.drawable.portrait);
		
		// The listener reads the feed at click time by the position the row was bound with, and
		// sends it as the "friend" extra to FriendProfileActivity.
		holder.userProfilePhotoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, FriendProfileActivity.class);
				intent.putExtra("friend", newFeeds.get(position));
				context.startActivity(intent);
			}
		});
		
		// Kept in fields so every branch below can read them. They are reassigned on each call.
		story = newFeeds.get(position).getStory();
		type = newFeeds.get(position).getType();
		comments = newFeeds.get(position).getComments();
		
		// An empty story shows the sender's name in bold. Otherwise the story text goes through
		// Utils.splitByName and is rendered as HTML.
		if(story.equals("")) {
			holder.nameView.setVisibility(View.VISIBLE);
			holder.storyView.setVisibility(View.GONE);
			holder.nameView.setText(Html.fromHtml("<b>" + newFeeds.get(position).getFrom().getName() + "</b>"));
		} else {
			holder.nameView.setVisibility(View.GONE);
			holder.storyView.setVisibility(View.VISIBLE);
			holder.storyView.setText(Html.fromHtml(Utils.splitByName(newFeeds.get(position).getFrom().getName(), newFeeds.get(position).getStory())));
		}
		
		// In the link container, child 0 holds title (0), image (1) and description (2), and child
		// 1 is the place block with image (0) and text (1). Child 2 is the action bar with the
		// Comment button (0), the Like button (1) and the comment list (2).
		if(type.equals("link")){
			holder.statusContainer.setVisibility(View.GONE);
			holder.photoContainer.setVisibility(View.GONE);
			holder.offerContainer.setVisibility(View.GONE);
			holder.videoContainer.setVisibility(View.GONE);
			holder.checkinContainer.setVisibility(View.GONE);
			holder.commentContainer.setVisibility(View.GONE);
			holder.linkDetailContainer.setVisibility(View.VISIBLE);
			holder.linkDetailContainer.setOnClickListener(null);
			// Only when picture, name and description are all empty is the whole preview block
			// hidden. Otherwise the title is shown even if empty.
			if(newFeeds.get(position).getPictureUrl().equals("") && newFeeds.get(position).getName().equals("") && newFeeds.get(position).getDescription().equals("")) {
				holder.linkImageDetailContainer.setVisibility(View.GONE);
			} else {
				holder.linkImageDetailContainer.setVisibility(View.VISIBLE);
				
				if(newFeeds.get(position).getPictureUrl().equals("")) {
					((SmartImageView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(0))).getChildAt(1))).setVisibility(View.GONE);
				}else {
					((SmartImageView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(0))).getChildAt(1))).setVisibility(View.VISIBLE);
					((SmartImageView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(0))).getChildAt(1))).setImageUrl(newFeeds.get(position).getPictureUrl());
				}
				((TextView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(0))).getChildAt(0))).setText(Html.fromHtml("<b>" + newFeeds.get(position).getName() + "</b>"));
				((TextView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(0))).getChildAt(0))).setTypeface(typeFace);
				// An empty description falls back to the caption, so the third line is never left
				// unset from a previous row.
				if(newFeeds.get(position).getDescription().equals("")) {
					((TextView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(0))).getChildAt(2))).setText(newFeeds.get(position).getCaption());
				} else {
					((TextView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(0))).getChildAt(2))).setText(newFeeds.get(position).getDescription());
				}
				((TextView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(0))).getChildAt(2))).setTypeface(typeFace);
				// The click listener is set only when there is a link; a recycled row's old one was
				// cleared above.
				if(!newFeeds.get(position).getLink().equals("")) {
					holder.linkDetailContainer.setOnClickListener(new LinkWebClickListener(newFeeds.get(position).getLink()));
				}
			}
			
			// the place that the user was at when updating this status
			if(newFeeds.get(position).getPlace() != null) {
				// The place block's image gets the feed's picture URL, and its text reads "At "
				// plus the place name.
				holder.linkDetailContainer.getChildAt(1).setVisibility(View.VISIBLE);
				
				((SmartImageView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(1))).getChildAt(0))).setImageUrl(newFeeds.get(position).getPictureUrl());
				((TextView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(1))).getChildAt(1))).setTypeface(typeFace);
				((TextView) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(1))).getChildAt(1))).setText("At " + newFeeds.get(position).getPlace().getName());
			}else {
				holder.linkDetailContainer.getChildAt(1).setVisibility(View.GONE);
			}
			// set up comment layout
			((LinearLayout) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(2))).setVisibility(View.GONE);
			((LinearLayout) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(2))).removeAllViews();
			// The comment list is cleared and hidden first, so a recycled row never shows another
			// feed's comments. It is refilled only when the feed has a list, and the button count
			// comes from getCommentCount().
			if(comments != null) {
				((LinearLayout) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(2))).setVisibility(View.VISIBLE);
				((LinearLayout) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(2))).addView(setCommentView(comments));
				((Button) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(0))).setText("Comment (" + newFeeds.get(position).getCommentCount() + ")");
			}else {
				((Button) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(0))).setText("Comment (0)");
			}
			// Like counts use getLikeCount() when getLikes() is non-null. Both buttons then get
			// new listeners bound to this feed, its id, its count and the row's own views.
			if(newFeeds.get(position).getLikes() != null) {
				((Button) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(1))).setText("Like (" + newFeeds.get(position).getLikeCount() + ")");
			}else {
				((Button) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(1))).setText("Like (0)");		
			}
			
			((Button) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(0))).setOnClickListener(new CommentBtnListener(newFeeds.get(position),
					(LinearLayout) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(2)), position));
			((Button) (((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(1))).setOnClickListener(new LikeBtnListener(newFeeds.get(position).getFeedId(), 
					newFeeds.get(position).getLikeCount(), (Button)(((RelativeLayout) (holder.linkDetailContainer.getChildAt(2))).getChildAt(1))));
		}else if(type.equals("photo")) {
			// In the photo container, child 0 is the large image and child 1 the action bar
			// (Comment 0, Like 1, comment list 2).
			holder.linkDetailContainer.setVisibility(View.GONE);
			holder.statusContainer.setVisibility(View.GONE);
			holder.offerContainer.setVisibility(View.GONE);
			holder.videoContainer.setVisibility(View.GONE);
			holder.commentContainer.setVisibility(View.GONE);
			holder.checkinContainer.setVisibility(View.GONE);
			holder.photoContainer.setVisibility(View.VISIBLE);
			((RelativeLayout)holder.photoContainer.getChildAt(1)).getChildAt(2).setVisibility(View.GONE);
			
			// The same LayoutParams object is changed and set back, so the image takes the size
			// computed in the constructor.
			ViewGroup.LayoutParams params = holder.photoContainer.getChildAt(0).getLayoutParams();
			params.width = imageWidth;
			params.height = imageHeight;
			holder.photoContainer.getChildAt(0).setLayoutParams(params);
			
			// The tappable place line is shown only with a place, and it gets a link listener only
			// when the link is non-empty.
			if(newFeeds.get(position).getPlace() != null) {
				holder.taggedPlaceTextForPhoto.setVisibility(View.VISIBLE);
				holder.taggedPlaceTextForPhoto.setText(Html.fromHtml("<b>" + newFeeds.get(position).getFrom().getName() + "</b>" +
						" at <u>" + newFeeds.get(position).getPlace().getName() + "</u>"));
				
				if(!newFeeds.get(position).getLink().equals("")) {
					holder.taggedPlaceTextForPhoto.setOnClickListener(new LinkWebClickListener(newFeeds.get(position).getLink()));
				}
			}
			((LinearLayout)(((RelativeLayout)holder.photoContainer.getChildAt(1)).getChildAt(2))).setVisibility(View.GONE);
			((LinearLayout)(((RelativeLayout)holder.photoContainer.getChildAt(1)).getChildAt(2))).removeAllViews();
			// The comment list is cleared and refilled as in the link branch.
			if(comments != null) {
				((LinearLayout)(((RelativeLayout)holder.photoContainer.getChildAt(1)).getChildAt(2))).setVisibility(View.VISIBLE);
				((LinearLayout)(((RelativeLayout)holder.photoContainer.getChildAt(1)).getChildAt(2))).addView(setCommentView(comments));
				((Button)((RelativeLayout)(holder.photoContainer.getChildAt(1))).getChildAt(0)).setText("Comment (" + newFeeds.get(position).getCommentCount() + ")");
			} else {
				((Button)((RelativeLayout)(holder.photoContainer.getChildAt(1))).getChildAt(0)).setText("Comment (0)");
			}
			// After the buttons are bound, the image URL is built by replacing "_s" with "_n" in
			// the picture URL and passing it to Utils.formUrl. Tapping the image opens
			// PhotoShowActvity for this feed.
			if(newFeeds.get(position).getLikes() != null) {
				((Button)((RelativeLayout)(holder.photoContainer.getChildAt(1))).getChildAt(1)).setText("Like (" + newFeeds.get(position).getLikeCount() + ")");
			} else {
				((Button)((RelativeLayout)(holder.photoContainer.getChildAt(1))).getChildAt(1)).setText("Like (0)");
			}
			((Button)((RelativeLayout)(holder.photoContainer.getChildAt(1))).getChildAt(0)).setOnClickListener(new CommentBtnListener(newFeeds.get(position), 
					(LinearLayout)(((RelativeLayout)holder.photoContainer.getChildAt(1)).getChildAt(2)),
					position));
			((Button)((RelativeLayout)(holder.photoContainer.getChildAt(1))).getChildAt(1)).setOnClickListener(new LikeBtnListener(
					newFeeds.get(position).getFeedId(), newFeeds.get(position).getLikeCount(), (Button)((RelativeLayout)(holder.photoContainer.getChildAt(1))).getChildAt(1)));

			((SmartImageView)holder.photoContainer.getChildAt(0)).setImageUrl(Utils.formUrl(newFeeds.get(position).getPictureUrl().replace("_s", "_n")));
			((SmartImageView)holder.photoContainer.getChildAt(0)).setOnClickListener(new photoImageViewClickListener(newFeeds.get(position)));
		}else if(type.equals("status")) { // stories about a photo, "was tagged at", "likes a link", or a plain status
			// statusContainer child 0 is the photo story (image 0, action bar 1), child 1 the
			// tagged-place text and child 2 the liked-link block. Each sub-branch shows exactly
			// one of them, or hides the container.
			holder.linkDetailContainer.setVisibility(View.GONE);
			holder.photoContainer.setVisibility(View.GONE);
			holder.offerContainer.setVisibility(View.GONE);
			holder.videoContainer.setVisibility(View.GONE);
			holder.checkinContainer.setVisibility(View.GONE);
			holder.commentContainer.setVisibility(View.GONE);
			((LinearLayout)(((RelativeLayout)((RelativeLayout)holder.statusContainer.getChildAt(0)).getChildAt(1))).getChildAt(2)).setVisibility(View.GONE);
			
			// The place line is shown for every status story, including those that go on to the
			// other sub-branches.
			if(newFeeds.get(position).getPlace() != null) {
				holder.taggedPlaceTextForPhoto.setVisibility(View.VISIBLE);
				holder.taggedPlaceTextForPhoto.setText(Html.fromHtml("<b>" + newFeeds.get(position).getFrom().getName() + "</b>" +
						" at <u>" + newFeeds.get(position).getPlace().getName() + "</u>"));
				if(!newFeeds.get(position).getLink().equals("")) {
					holder.taggedPlaceTextForPhoto.setOnClickListener(new LinkWebClickListener(newFeeds.get(position).getLink()));
				}
			}
			// Matched on the story's English text, so only stories with these exact phrases get
			// the photo layout.
			if(story.contains("likes a photo") || story.contains("commented on a photo") || story.contains("commented on her own photo") || story.contains("commented on his own photo")) {
				holder.statusContainer.setVisibility(View.VISIBLE);
				holder.statusContainer.getChildAt(0).setVisibility(View.VISIBLE);
				holder.statusContainer.getChildAt(1).setVisibility(View.GONE);
				holder.statusContainer.getChildAt(2).setVisibility(View.GONE);
				
				// The photo story's image is sized like the photo branch's image.
				ViewGroup.LayoutParams params = ((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(0).getLayoutParams();
				params.width = imageWidth;
				params.height = imageHeight;
				((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(0).setLayoutParams(params);
				
				((LinearLayout)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(2)).removeAllViews();
				((LinearLayout)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(2)).setVisibility(View.GONE);
				// These buttons are labelled "Comment" and "Like" without counts. The Like
				// listener below still starts from getLikeCount(), and "Like" matches its like
				// branch.
				if(comments != null) {
					((LinearLayout)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(2)).setVisibility(View.VISIBLE);
					((LinearLayout)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(2)).addView(setCommentView(comments));
				}
				
				((Button)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(0)).setText("Comment");
				((Button)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(1)).setText("Like");
				
				((RelativeLayout)holder.statusContainer.getChildAt(0)).getChildAt(0).setTag(newFeeds.get(position));
				// The feed is set as the image view's tag just before this. With no cached picture
				// URL, the post id from Utils.getId is requested, and the view and position -
				// prepended go with it, so handler case 0 can fill the view later. Example:
				// position 7 with prepended 3 sends 4.
				if(newFeeds.get(position).getStatusPictureUrl().equals("")) {
					new AsyncFacebookRunner(fb).request(Utils.getId(newFeeds.get(position).getFeedId()), 
							new BaseRequestHelper(handler, ((SmartImageView)(((RelativeLayout)holder.statusContainer.getChildAt(0))).getChildAt(0)), position - prepended){
						@Override
						public void onComplete(String response, Object state) {
							super.onComplete(response, state);
						}
					});
				} else {
					((SmartImageView)(((RelativeLayout)holder.statusContainer.getChildAt(0))).getChildAt(0)).setImageUrl(newFeeds.get(position).getStatusPictureUrl());
				}
				((SmartImageView)(((RelativeLayout)holder.statusContainer.getChildAt(0))).getChildAt(0)).setOnClickListener(new photoImageViewClickListener(newFeeds.get(position)));
				
				((Button)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(0)).setOnClickListener(new CommentBtnListener(newFeeds.get(position), 
						((LinearLayout)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(2)), 
						position));
				((Button)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(1)).setOnClickListener(new LikeBtnListener(
						Utils.getId(newFeeds.get(position).getFeedId()), 
						newFeeds.get(position).getLikeCount(), 
						((Button)(((RelativeLayout)(((RelativeLayout)(holder.statusContainer.getChildAt(0))).getChildAt(1)))).getChildAt(1))));
			} else if (story.contains("was tagged at")) {
				// Only the tagged-place text (child 1) is shown. Its text view is tagged with the
				// feed before any request, so handler case 1 can check it.
				holder.statusContainer.setVisibility(View.VISIBLE);
				holder.statusContainer.getChildAt(0).setVisibility(View.GONE);
				holder.statusContainer.getChildAt(2).setVisibility(View.GONE);
				holder.statusContainer.getChildAt(1).setVisibility(View.VISIBLE);
				((RelativeLayout)holder.statusContainer.getChildAt(1)).getChildAt(0).setTag(newFeeds.get(position));
				// With no TaggedPlace yet, the post is requested and handler case 1 fills the
				// text. Once it is stored, later binds format it here directly.
				if (newFeeds.get(position).getTaggedPlace() == null) {
					new AsyncFacebookRunner(fb).request(Utils.getId(newFeeds.get(position).getFeedId()), 
							new BaseRequestHelper(handler, (TextView)((RelativeLayout)holder.statusContainer.getChildAt(1)).getChildAt(0), position - prepended){
						@Override
						public void onComplete(String response, Object state) {
							super.onComplete(response, state);
						}
					});
				} else {
					// The same wording rules as handler case 1. Example: likeCount 3 with a
					// different poster gives "msg with Sender and 2 others at Place".
					int likeCount = newFeeds.get(position).getTaggedPlace().getLikeCount();
					if(likeCount > 2 && !(newFeeds.get(position).getFrom().getName().equals(newFeeds.get(position).getTaggedPlace().getPoster()))) {
						((TextView)(((RelativeLayout)holder.statusContainer.getChildAt(1))).getChildAt(0)).setText(newFeeds.get(position).getTaggedPlace().getMessage() + " " + 
								Html.fromHtml("<font color=gray>with</font>") + " " + 
								newFeeds.get(position).getFrom().getName() + " " +
								Html.fromHtml("<font color=gray>and</font>") + " " + (likeCount-1) + " others " +
								Html.fromHtml("<font color=gray> at </font>") + " "+
								newFeeds.get(position).getTaggedPlace().getPlaceName());
					} else if(likeCount > 2 && newFeeds.get(position).getFrom().getName().equals(newFeeds.get(position).getTaggedPlace().getPoster())){
						((TextView)(((RelativeLayout)holder.statusContainer.getChildAt(1))).getChildAt(0)).setText(newFeeds.get(position).getTaggedPlace().getMessage()  + 
								Html.fromHtml("<br/><font color=gray>with</font>") + " " + (likeCount-1) + " others " + 
								Html.fromHtml("<font color=gray> at </font>") + " "+
								newFeeds.get(position).getTaggedPlace().getPlaceName());
					} else {
						((TextView)(((RelativeLayout)holder.statusContainer.getChildAt(1))).getChildAt(0)).setText(newFeeds.get(position).getTaggedPlace().getMessage()  + " " + 
								Html.fromHtml("<br/><font color=gray> at </font>") + " "+
								newFeeds.get(position).getTaggedPlace().getPlaceName());
					}
				}
			} else if (story.contains("likes a link")) {
				// Only the liked-link block (child 2) is shown. It gets its listener only when the
				// link is non-empty.
				holder.statusContainer.setVisibility(View.VISIBLE);
				holder.statusContainer.getChildAt(0).setVisibility(View.GONE);
				holder.statusContainer.getChildAt(1).setVisibility(View.GONE);
				holder.statusContainer.getChildAt(2).setVisibility(View.VISIBLE);
				
				Log.v(TAG, "Link: " + newFeeds.get(position).getLink());
				// With no link the whole status container is hidden, so the row shows only the
				// name, message and time.
				if(!newFeeds.get(position).getLink().equals("")) {
					holder.statusContainer.getChildAt(2).setOnClickListener(new LinkWebClickListener(newFeeds.get(position).getLink()));
				} else {
					holder.statusContainer.setVisibility(View.GONE);
				}
				
			} else {
				// A plain status uses the shared comment container: child 0 the comment list,
				// child 1 the Comment button, child 2 the Like button.
				holder.statusContainer.setVisibility(View.GONE);
				holder.commentContainer.setVisibility(View.VISIBLE);
				((LinearLayout)(holder.commentContainer.getChildAt(0))).removeAllViews();
				holder.commentContainer.getChildAt(0).setVisibility(View.GONE);
				if(comments != null) {
					((Button)(holder.commentContainer.getChildAt(1))).setText("Comment (" + newFeeds.get(position).getCommentCount() + ")");
					holder.commentContainer.getChildAt(0).setVisibility(View.VISIBLE);
					((LinearLayout)(holder.commentContainer.getChildAt(0))).addView(setCommentView(newFeeds.get(position).getComments()));
				} else {
					((Button)(holder.commentContainer.getChildAt(1))).setText("Comment (0)");
				}
				if(newFeeds.get(position).getLikes() != null) {
					((Button)(holder.commentContainer.getChildAt(2))).setText("Like (" + newFeeds.get(position).getLikeCount() + ")");
				} else {
					((Button)(holder.commentContainer.getChildAt(2))).setText("Like (0)");
				}
				
				((Button)(holder.commentContainer.getChildAt(1))).setOnClickListener(new CommentBtnListener(newFeeds.get(position), 
						(LinearLayout)(holder.commentContainer.getChildAt(0)), 
						position));
				((Button)(holder.commentContainer.getChildAt(2))).setOnClickListener(new LikeBtnListener(newFeeds.get(position).getFeedId(), 
						newFeeds.get(position).getLikeCount(), (Button)(holder.commentContainer.getChildAt(2))));
			}
		}else if(type.equals("offer")) {
			// Offer rows show the offer container plus the shared comment container.
			holder.linkDetailContainer.setVisibility(View.GONE);
			holder.photoContainer.setVisibility(View.GONE);
			holder.statusContainer.setVisibility(View.GONE);
			holder.videoContainer.setVisibility(View.GONE);
			holder.checkinContainer.setVisibility(View.GONE);
			holder.commentContainer.setVisibility(View.VISIBLE);
			holder.offerContainer.setVisibility(View.VISIBLE);
			((SmartImageView)holder.offerContainer.getChildAt(0)).setImageUrl(newFeeds.get(position).getPictureUrl().replace("_n", "_s"));
			((TextView)holder.offerContainer.getChildAt(1)).setText(Html.fromHtml("<b>" + newFeeds.get(position).getName() + "</b>"));
			((TextView)holder.offerContainer.getChildAt(1)).setTypeface(typeFace);
			
			((LinearLayout)holder.commentContainer.getChildAt(0)).removeAllViews();
			holder.commentContainer.getChildAt(0).setVisibility(View.GONE);
			if(comments != null) {
				((LinearLayout)holder.commentContainer.getChildAt(0)).removeAllViews();
				((Button)holder.commentContainer.getChildAt(1)).setText("Comment (" + newFeeds.get(position).getCommentCount() + ")");
				holder.commentContainer.getChildAt(0).setVisibility(View.VISIBLE);
				((LinearLayout)holder.commentContainer.getChildAt(0)).addView(setCommentView(newFeeds.get(position).getComments()));
			} else {
				((Button)holder.commentContainer.getChildAt(1)).setText("Comment (0)");
			}
			// Here the like label counts the elements of getLikes(), while the like listener still
			// starts from getLikeCount().
			if(newFeeds.get(position).getLikes() != null) {
				((Button)holder.commentContainer.getChildAt(2)).setText("Like (" + newFeeds.get(position).getLikes().size() + ")");
			} else {
				((Button)holder.commentContainer.getChildAt(2)).setText("Like (0)");
			}
			((Button)holder.commentContainer.getChildAt(1)).setOnClickListener(new CommentBtnListener(newFeeds.get(position), 
					(LinearLayout)holder.commentContainer.getChildAt(0), 
					position));
			((Button)holder.commentContainer.getChildAt(2)).setOnClickListener(new LikeBtnListener(newFeeds.get(position).getFeedId(), 
					newFeeds.get(position).getLikeCount(), (Button)holder.commentContainer.getChildAt(2)));
			
		}else if(type.equals("video")) {
			// Video rows show the name, thumbnail and description, with the shared comment
			// container below.
			holder.linkDetailContainer.setVisibility(View.GONE);
			holder.photoContainer.setVisibility(View.GONE);
			holder.statusContainer.setVisibility(View.GONE);
			holder.offerContainer.setVisibility(View.GONE);
			holder.commentContainer.setVisibility(View.VISIBLE);
			holder.checkinContainer.setVisibility(View.GONE);
			holder.videoContainer.setVisibility(View.VISIBLE);
			
			((TextView)holder.videoContainer.getChildAt(0)).setText(newFeeds.get(position).getName());
			((SmartImageView)holder.videoContainer.getChildAt(1)).setImageUrl(newFeeds.get(position).getPictureUrl());
			((TextView)holder.videoContainer.getChildAt(2)).setText(newFeeds.get(position).getDescription());
			
			((LinearLayout)holder.commentContainer.getChildAt(0)).removeAllViews();
			holder.commentContainer.getChildAt(0).setVisibility(View.GONE);
			if(comments != null) {
				((LinearLayout)holder.commentContainer.getChildAt(0)).removeAllViews();
				((Button)holder.commentContainer.getChildAt(1)).setText("Comment (" + newFeeds.get(position).getCommentCount() + ")");
				holder.commentContainer.getChildAt(0).setVisibility(View.VISIBLE);
				((LinearLayout)holder.commentContainer.getChildAt(0)).addView(setCommentView(newFeeds.get(position).getComments()));
			} else {
				((Button)holder.commentContainer.getChildAt(1)).setText("Comment (0)");
			}
			if(newFeeds.get(position).getLikes() != null) {
				((Button)holder.commentContainer.getChildAt(2)).setText("Like (" + newFeeds.get(position).getLikes().size() + ")");
			} else {
				((Button)holder.commentContainer.getChildAt(2)).setText("Like (0)");
			}
			
			((Button)holder.commentContainer.getChildAt(1)).setOnClickListener(new CommentBtnListener(newFeeds.get(position), 
					(LinearLayout)holder.commentContainer.getChildAt(0), 
					position));
			((Button)holder.commentContainer.getChildAt(2)).setOnClickListener(new LikeBtnListener(newFeeds.get(position).getFeedId(), 
					newFeeds.get(position).getLikeCount(), (Button)holder.commentContainer.getChildAt(2)));
			// The listener is set even for an empty link, and LinkWebClickListener then shows a
			// toast instead of opening anything.
			holder.videoContainer.setOnClickListener(new LinkWebClickListener(newFeeds.get(position).getLink()));
		}else if(type.equals("checkin")) {
			// Check-in rows read getPlace().getName() without a null check, then bind the caption
			// block to open the feed's link.
			holder.linkDetailContainer.setVisibility(View.GONE);
			holder.photoContainer.setVisibility(View.GONE);
			holder.statusContainer.setVisibility(View.GONE);
			holder.offerContainer.setVisibility(View.GONE);
			holder.videoContainer.setVisibility(View.GONE);
			holder.checkinContainer.setVisibility(View.VISIBLE);
			holder.commentContainer.setVisibility(View.VISIBLE);
			
			((TextView)holder.checkinContainer.getChildAt(0)).setTypeface(typeFace);
			((TextView)holder.checkinContainer.getChildAt(0)).setText(Html.fromHtml("<b>" + newFeeds.get(position).getFrom().getName() + "</b>" +
					" at <u>" + newFeeds.get(position).getPlace().getName() + "</u>"));
			((SmartImageView)((RelativeLayout)holder.checkinContainer.getChildAt(1)).getChildAt(0)).setImageUrl(newFeeds.get(position).getPictureUrl());
			((TextView)((RelativeLayout)holder.checkinContainer.getChildAt(1)).getChildAt(1)).setText(newFeeds.get(position).getCaption());
			((RelativeLayout)holder.checkinContainer.getChildAt(1)).setOnClickListener(new LinkWebClickListener(newFeeds.get(position).getLink()));
			
			((LinearLayout)holder.commentContainer.getChildAt(0)).removeAllViews();
			// The same comment and like binding as the offer and video rows, with the like count
			// taken from getLikes().size().
			holder.commentContainer.getChildAt(0).setVisibility(View.GONE);
			if(comments != null) {
				((LinearLayout)holder.commentContainer.getChildAt(0)).removeAllViews();
				((Button)holder.commentContainer.getChildAt(1)).setText("Comment (" + newFeeds.get(position).getCommentCount() + ")");
				holder.commentContainer.getChildAt(0).setVisibility(View.VISIBLE);
				((LinearLayout)holder.commentContainer.getChildAt(0)).addView(setCommentView(newFeeds.get(position).getComments()));
			} else {
				((Button)holder.commentContainer.getChildAt(1)).setText("Comment (0)");
			}
			if(newFeeds.get(position).getLikes() != null) {
				((Button)holder.commentContainer.getChildAt(2)).setText("Like (" + newFeeds.get(position).getLikes().size() + ")");
			} else {
				((Button)holder.commentContainer.getChildAt(2)).setText("Like (0)");
			}
			
			((Button)holder.commentContainer.getChildAt(1)).setOnClickListener(new CommentBtnListener(newFeeds.get(position), 
					(LinearLayout)holder.commentContainer.getChildAt(0), 
					position));
			((Button)holder.commentContainer.getChildAt(2)).setOnClickListener(new LikeBtnListener(newFeeds.get(position).getFeedId(), 
					newFeeds.get(position).getLikeCount(), (Button)holder.commentContainer.getChildAt(2)));
		}else {
				// Any other type shows only the shared comment and like bar under the name,
				// message and time.
				holder.linkDetailContainer.setVisibility(View.GONE);
				holder.photoContainer.setVisibility(View.GONE);
				holder.statusContainer.setVisibility(View.GONE);
				holder.offerContainer.setVisibility(View.GONE);
				holder.videoContainer.setVisibility(View.GONE);
				holder.checkinContainer.setVisibility(View.GONE);
				holder.commentContainer.setVisibility(View.VISIBLE);
				
				((LinearLayout)holder.commentContainer.getChildAt(0)).removeAllViews();
				holder.commentContainer.getChildAt(0).setVisibility(View.GONE);
				if(comments != null) {
					((Button)holder.commentContainer.getChildAt(1)).setText("Comment (" + newFeeds.get(position).getCommentCount() + ")");
					holder.commentContainer.getChildAt(0).setVisibility(View.VISIBLE);
					((LinearLayout)holder.commentContainer.getChildAt(0)).addView(setCommentView(newFeeds.get(position).getComments()));
				} else {
					((Button)holder.commentContainer.getChildAt(1)).setText("Comment (0)");
				}
				if(newFeeds.get(position).getLikes() != null) {
					((Button)holder.commentContainer.getChildAt(2)).setText("Like (" + newFeeds.get(position).getLikes().size() + ")");
				}else {
					((Button)holder.commentContainer.getChildAt(2)).setText("Like (0)");
				}

				((Button)holder.commentContainer.getChildAt(1)).setOnClickListener(new CommentBtnListener(newFeeds.get(position), 
						(LinearLayout)holder.commentContainer.getChildAt(0), 
						position));
				((Button)holder.commentContainer.getChildAt(2)).setOnClickListener(new LikeBtnListener(newFeeds.get(position).getFeedId(), 
						newFeeds.get(position).getLikeCount(), (Button)holder.commentContainer.getChildAt(2)));
		}
		
		// The row view is returned with its ViewHolder tag in place, ready for reuse.
		return convertView;
	}
	
	/**
	 * Set at the start of each getView call and read by its branches.
	 */
	String story = "";
	String type = "";
	
	/**
	 * Builds a new container from the comment_container layout on each call, so views are never
	 * shared between rows. Each comment adds a text view and then a divider. An empty list gives
	 * an empty container. comments must be non-null, since the for-each loop dereferences it, and
	 * every caller checks this first.
	 */
	public View setCommentView(List<Comments> comments) {
		
		// inflater is set in the constructor, so this only rebuilds it if it has been cleared.
		if(inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		commentContainer = (LinearLayout) inflater.inflate(R.layout.comment_container, null);
		for(Comments comm : comments) {
	    	textView = new TextView(context);
			textView.setTextColor(context.getResources().getColor(R.color.black));
			textView.setTextSize(12);
			// Each entry shows the bold name, the message and the time (gray, via
			// Utils.parseISO2GMT) on three lines.
			textView.setText(Html.fromHtml("<b>" + comm.getName() + ": </b>" + "<br/>" + comm.getMessage() + "<br/>" + "<font color=gray>" + Utils.parseISO2GMT(comm.getCreatedTime())+"</font>"));
			lineView = new TextView(context);
			lineView.setBackgroundColor(context.getResources().getColor(R.color.black));
			// The divider is a black view 1 pixel high and imageWidth wide.
			lineView.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, 1));
			commentContainer.addView(textView);
			commentContainer.addView(lineView);
	    }
	    return commentContainer;
	}
	
	/**
	 * Reads one Java-serialized object from the bytes and casts it to a String map. Stream, I/O
	 * and class-not-found errors are logged and give null. The unchecked cast only checks that the
	 * object is a Map, not the types inside it.
	 */
	public Map<String, String> byteArray2Map(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ObjectInputStream ois;
		Map<String, String> map;
		try {
			ois = new ObjectInputStream(bais);
			map = (Map<String, String>) ois.readObject();
		} catch (StreamCorruptedException e) {
			Log.v(TAG, e.toString());
			map = null;
		} catch (IOException e) {
			Log.v(TAG, e.toString());
			map = null;
		} catch (ClassNotFoundException e) {
			Log.v(TAG, e.toString());
			map = null;
		}
		return map;
	}
	
	/**
	 * Appending leaves existing positions unchanged, so prepended stays the same and pending
	 * requests still match.
	 */
	public void addList(List<NewsFeed> list) {
		newFeeds.addAll(list);
	}
	
	/**
	 * position is the feed's current index, including any prepended feeds.
	 */
	public void editList(int position, NewsFeed feed) {
		newFeeds.set(position, feed);
	}
	
	/**
	 * Inserting at the front shifts every existing feed by list.size(), and prepended grows by the
	 * same amount so pending requests still land on their feed. Example: prepending 10 moves the
	 * feed at 3 to 13.
	 */
	public void prependList(List<NewsFeed> list) {
		Log.v(TAG, "Before List Size: " + newFeeds.size());
		newFeeds.addAll(0, list);
		prepended += list.size();
		Log.v(TAG, "Current List Size: " + newFeeds.size());
	}
	
	/**
	 * Remembers one row's feed, its comment list view and its bind-time position. On click, the
	 * view and position are stored in ActivityShareDataHelper before CommentActivity is started
	 * with the feed as the "feed" extra.
	 */
	public class CommentBtnListener implements View.OnClickListener{
		private LinearLayout commentTextContainer;
		private NewsFeed feed;
		private int position;
		public CommentBtnListener(NewsFeed feed, LinearLayout commentTextView, int position) {
			this.feed = feed;
			this.commentTextContainer = commentTextView;
			this.position = position;
		}
		public void onClick(View v) {
			ActivityShareDataHelper.setCommentTextView(commentTextContainer);
			ActivityShareDataHelper.setCommentUpdatePosition(position);
			Intent intent = new Intent();
			intent.setClass(NewsFeedAdapter.this.context, CommentActivity.class);
			intent.putExtra("feed", feed);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Toggles between like and unlike by the button's current label, and count tracks the number
	 * shown. The Graph API call runs on a new thread while the label changes at once, without
	 * waiting for the response.
	 */
	public class LikeBtnListener implements View.OnClickListener{
		private  String postId;
		private int count;
		private Button btnView;
		public LikeBtnListener(String postId, int count, Button view) {
			this.postId = postId;
			this.btnView = view;
			this.count = count;
		}
		public void onClick(View v) {
			String label = btnView.getText().toString();
			// "Unlike (n)" has a lower-case "like", so contains("Like") is false for it and it
			// falls to the second branch. "Like (n)" and the bare "Like" take this branch.
			if(label.contains("Like")) {
				new Thread(new Runnable(){
					public void run() {
						try {
							// A POST to postId/likes with an empty Bundle, through fb. Failures
							// are only printed, and the label has already changed regardless.
							String response = NewsFeedAdapter.this.fb.request(postId + "/likes", new Bundle(), "POST");
							Log.v(TAG, "Like response: " + response);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
				((Activity) NewsFeedAdapter.this.context).runOnUiThread(new Runnable(){
					public void run() {
						btnView.setText("Unlike (" + (count + 1) + ")");
						count++;
					}
				});
			} else if (label.contains("Unlike")) {
				new Thread(new Runnable(){
					public void run() {
						// The unlike is sent as a GET carrying the access token and method=DELETE
						// in the query string.
						String postURl = "https://graph.facebook.com/" + postId + "/likes" + "?access_token=" + fb.getAccessToken();
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet dislikePost = new HttpGet(postURl + "&method=DELETE");
						HttpResponse httpResponse;
						try {
							httpResponse = httpClient.execute(dislikePost);
							HttpEntity entity = httpResponse.getEntity();
							String response = EntityUtils.toString(entity);
							Log.v(TAG, "Unlike response: " + response);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// The client's connection manager is shut down in finally, whether or
							// not the request succeeded.
							httpClient.getConnectionManager().shutdown();
						}
					}
				}).start();
				((Activity) NewsFeedAdapter.this.context).runOnUiThread(new Runnable(){
					public void run() {
						// Example: count 5 sets "Like (4)" and count becomes 4, so repeated taps
						// move between the two labels.
						btnView.setText("Like (" + (count - 1) + ")");
						count--;
					}
				});
			}
		}
	}
	
	/**
	 * Holds one URL and opens it with an ACTION_VIEW intent through the adapter's context.
	 */
	public class LinkWebClickListener implements View.OnClickListener{
		private String url;
		public LinkWebClickListener(String url) {
			this.url = url;
		}
		public void onClick(View view) {
			// A null or empty URL shows the toast. Any other string is handed to ACTION_VIEW.
			if(url != null && !url.equals("")) {
				  Log.v(TAG, "Url: " + url);
			      Intent browseIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			      context.startActivity(browseIntent);
			} else {
				Toast.makeText(NewsFeedAdapter.this.context, "Sorry, the url is not proper...",
				           Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Opens PhotoShowActvity for a feed. The "newsfeed" extra is added only when the feed is
	 * non-null, so a null feed still starts the activity without it.
	 */
	public class photoImageViewClickListener implements View.OnClickListener {
		
		private NewsFeed newsFeed;
		
		public photoImageViewClickListener(NewsFeed newsFeed) {
			this.newsFeed = newsFeed;
		}
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(context, PhotoShowActvity.class);
			if(newsFeed != null) {
				intent.putExtra("newsfeed", newsFeed);
			}
			context.startActivity(intent);
		}
	}
}
