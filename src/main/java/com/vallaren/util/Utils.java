package com.vallaren.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.vallaren.object.Comments;
import com.vallaren.object.From;
import com.vallaren.object.NearbyPlace;
import com.vallaren.object.NewsFeed;

/**
 * Static helpers: network and storage checks, the image cache folder, feed parsing with the
 * "until" cursors for older pages, Graph time conversions and small string and bitmap helpers.
 */
public class Utils {
	private static final String TAG = "Utils";
	private static final String DISPLAY_PATTERN = "yyyy-MM-dd HH:mm";
	private static final Pattern UNTIL = Pattern.compile("[?&]until=([^&#]*)");
	private static final Pattern URL_PARAM = Pattern.compile("[?&]url=([^&#]*)");
	private static final Pattern ALBUM = Pattern.compile("[?&;]set=a\\.([^.&#]+)");
	private static final Pattern THUMB_SEGMENT = Pattern
			.compile("/(?:[spc]\\d+x\\d+|c\\d+\\.\\d+\\.\\d+\\.\\d+)(?=/)");

	/** Last comment text CommentActivity had when back was pressed; written, never read. */
	public static String updateComment;

	/** Cursors for the next older page: of the home feed and of the friend wall last loaded. */
	private static volatile String homeUntil;
	private static volatile String friendUntil;

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isSDExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Size of the files in dir, in MB; 0 if the folder is missing. */
	public static double getCacheSize(String dir) {
		return folderBytes(new File(dir)) / (1024.0 * 1024.0);
	}

	private static long folderBytes(File dir) {
		long total = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				total += f.isDirectory() ? folderBytes(f) : f.length();
			}
		}
		return total;
	}

	/** Deletes the oldest files of dir until at least fraction of its bytes are gone. */
	public static void clearPartOfCache(String dir, double fraction) {
		File[] files = new File(dir).listFiles();
		if (files == null || fraction <= 0) {
			return;
		}
		List<File> list = new ArrayList<File>();
		long total = 0;
		for (File f : files) {
			if (f.isFile()) {
				list.add(f);
				total += f.length();
			}
		}
		File[] sorted = list.toArray(new File[list.size()]);
		Arrays.sort(sorted, new FileLastModifSort());
		double target = fraction * total;
		long removed = 0;
		for (File f : sorted) {
			if (removed >= target) {
				break;
			}
			long length = f.length();
			if (f.delete()) {
				removed += length;
			}
		}
		Log.v(TAG, "cache trimmed by " + removed + " of " + total + " bytes");
	}

	/** Deletes every file under dir; the folder itself stays. */
	public static void clearCache(String dir) {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					clearCache(f.getAbsolutePath());
				}
				f.delete();
			}
		}
	}

	/**
	 * Parses a me/home or {id}/feed response, newest first as given. Returns null when data[] is
	 * empty and an empty list when there is no data[] at all. A load that is not a refresh records
	 * the cursor for the next older page, of the home feed (isHome) or of the friend wall.
	 */
	public static List<NewsFeed> saveNewsFeed(String response, boolean isRefresh, boolean isHome,
			boolean unused) {
		List<NewsFeed> feeds = new ArrayList<NewsFeed>();
		if (response == null) {
			return feeds;
		}
		JSONObject json;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) {
			Log.v(TAG, e.toString());
			return feeds;
		}
		JSONArray data = json.optJSONArray("data");
		if (data == null) {
			return feeds;
		}
		if (data.length() == 0) {
			return null;
		}
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			if (item != null) {
				feeds.add(parseFeed(item));
			}
		}
		if (!isRefresh && feeds.size() > 0) {
			String until = null;
			JSONObject paging = json.optJSONObject("paging");
			if (paging != null) {
				Matcher m = UNTIL.matcher(str(paging, "next"));
				if (m.find() && m.group(1).length() > 0) {
					until = decode(m.group(1));
				}
			}
			if (until == null) {
				Date last = parseDate(feeds.get(feeds.size() - 1).getCreatedTime());
				if (last != null) {
					until = String.valueOf(last.getTime() / 1000 - 1);
				}
			}
			if (until != null) {
				if (isHome) {
					homeUntil = until;
				} else {
					friendUntil = until;
				}
			}
		}
		return feeds;
	}

	private static NewsFeed parseFeed(JSONObject item) {
		NewsFeed feed = new NewsFeed();
		feed.setFeedId(str(item, "id"));
		JSONObject from = item.optJSONObject("from");
		feed.setFrom(from == null ? new From("", "") : new From(str(from, "name"), str(from, "id")));
		feed.setStory(str(item, "story"));
		feed.setMessage(str(item, "message"));
		feed.setType(str(item, "type"));
		feed.setCreatedTime(str(item, "created_time"));
		feed.setPictureUrl(str(item, "picture"));
		feed.setLink(str(item, "link"));
		feed.setName(str(item, "name"));
		feed.setCaption(str(item, "caption"));
		feed.setDescription(str(item, "description"));

		JSONObject place = item.optJSONObject("place");
		if (place != null) {
			NearbyPlace nearbyPlace = new NearbyPlace();
			nearbyPlace.setId(str(place, "id"));
			nearbyPlace.setName(str(place, "name"));
			JSONObject location = place.optJSONObject("location");
			if (location != null) {
				nearbyPlace.setLatitude(str(location, "latitude"));
				nearbyPlace.setLongitude(str(location, "longitude"));
			}
			feed.setPlace(nearbyPlace);
		}

		JSONObject likes = item.optJSONObject("likes");
		if (likes != null) {
			List<From> likers = new ArrayList<From>();
			JSONArray likeData = likes.optJSONArray("data");
			for (int i = 0; likeData != null && i < likeData.length(); i++) {
				JSONObject liker = likeData.optJSONObject(i);
				if (liker != null) {
					likers.add(new From(str(liker, "name"), str(liker, "id")));
				}
			}
			feed.setLikes(likers);
			feed.setLikeCount(likes.has("count") ? likes.optInt("count") : likers.size());
		}

		JSONObject comments = item.optJSONObject("comments");
		if (comments != null) {
			List<Comments> list = new ArrayList<Comments>();
			JSONArray commentData = comments.optJSONArray("data");
			for (int i = 0; commentData != null && i < commentData.length(); i++) {
				JSONObject c = commentData.optJSONObject(i);
				if (c == null) {
					continue;
				}
				Comments comment = new Comments();
				comment.setCommentId(str(c, "id"));
				JSONObject author = c.optJSONObject("from");
				if (author != null) {
					comment.setName(str(author, "name"));
					comment.setUserId(str(author, "id"));
				}
				comment.setMessage(str(c, "message"));
				comment.setCreatedTime(str(c, "created_time"));
				list.add(comment);
			}
			feed.setComments(list);
			feed.setCommentCount(comments.has("count") ? comments.optInt("count") : list.size());
		}
		return feed;
	}

	/** The value as text, "" when absent or JSON null. */
	private static String str(JSONObject obj, String key) {
		return obj.isNull(key) ? "" : obj.optString(key, "");
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** Parameters for the next older page of the home feed. */
	public static Bundle setParams(String limitKey, String untilKey) {
		return pageParams(limitKey, untilKey, homeUntil);
	}

	/** Parameters for the next older page of the friend wall loaded last. */
	public static Bundle setParticularFriendParams(String limitKey, String untilKey) {
		return pageParams(limitKey, untilKey, friendUntil);
	}

	private static Bundle pageParams(String limitKey, String untilKey, String until) {
		Bundle bundle = new Bundle();
		bundle.putString(limitKey, String.valueOf(ConstantUtils.LIMIT_COUNT));
		if (until != null) {
			bundle.putString(untilKey, until);
		}
		return bundle;
	}

	/** Graph time to Unix seconds + 1, the "since" that skips the newest item shown. */
	public static String parseISO2UTC(String iso) {
		Date date = parseDate(iso);
		return date == null ? "" : String.valueOf(date.getTime() / 1000 + 1);
	}

	/** Graph time to "yyyy-MM-dd HH:mm" in the device's time zone; "" if it cannot be read. */
	public static String parseISO2GMT(String iso) {
		Date date = parseDate(iso);
		return date == null ? "" : DateConvertor(date);
	}

	public static String DateConvertor(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(DISPLAY_PATTERN, Locale.US).format(date);
	}

	private static Date parseDate(String iso) {
		if (iso == null || iso.trim().length() == 0) {
			return null;
		}
		// Graph times end in "+0000"
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setLenient(false);
		try {
			return format.parse(iso.trim());
		} catch (ParseException e) {
			Log.v(TAG, "unreadable time: " + iso);
			return null;
		}
	}

	/** "actor_object" to "object"; an id without "_" comes back whole. */
	public static String getId(String feedId) {
		if (feedId == null) {
			return "";
		}
		int index = feedId.indexOf('_');
		return index >= 0 ? feedId.substring(index + 1) : feedId;
	}

	/** The album id in a photo link's "set=a.<albumId>.<n>.<owner>"; "" if absent. */
	public static String getAlbumsFromLink(String link) {
		if (link == null) {
			return "";
		}
		Matcher m = ALBUM.matcher(link);
		return m.find() ? m.group(1) : "";
	}

	/** A large-image URL: a proxy's inner url= value, thumbnail-size path segments dropped. */
	public static String formUrl(String url) {
		if (url == null || url.length() == 0) {
			return "";
		}
		String result = url;
		Matcher m = URL_PARAM.matcher(result);
		if (m.find() && m.group(1).length() > 0) {
			result = decode(m.group(1));
		}
		return THUMB_SEGMENT.matcher(result).replaceAll("");
	}

	/** Puts the name in bold inside the story, ready for Html.fromHtml. */
	public static String splitByName(String name, String story) {
		if (story == null) {
			return "";
		}
		if (name == null || name.length() == 0) {
			return story;
		}
		int index = story.indexOf(name);
		if (index < 0) {
			return story;
		}
		return story.substring(0, index) + "<b>" + name + "</b>"
				+ story.substring(index + name.length());
	}

	public static void setAnimationOnImageView(ImageView imageView) {
		ScaleAnimation scale = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(400);
		imageView.startAnimation(scale);
	}

	/** Measures a view that may have no parent or LayoutParams (then taken as WRAP_CONTENT). */
	public static void measureView(View view) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int heightSpec = p.height > 0
				? View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
	}

	/** Decodes a file with the largest power-of-two sample size keeping both sides >= req. */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqWidth
				&& options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** JPEG bytes (quality 90) for the "source" upload. */
	public static byte[] Bitmap2ByteArray(Bitmap bitmap) {
		if (bitmap == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
