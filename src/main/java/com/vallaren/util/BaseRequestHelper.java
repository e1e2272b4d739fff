/*
 * Turns a JSON reply into an Android Message posted to the given Handler, and chooses the message
 * layout by the type of the bound view. An image view gets photo fields and its comment list (what
 * 0). A text view gets the post author, message, place fields and like count (what 1). The view
 * and row position travel in obj and arg1, so the handler can match each reply to its row. Replies
 * starting with an error object, replies that fail to parse and other view types send nothing.
 */
package com.vallaren.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.vallaren.miniworld.BaseRequestListener;
import com.vallaren.object.Comments;
import com.vallaren.views.SmartImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one request and is bound to the handler, view and row position given at
 * construction.
 */
public class BaseRequestHelper extends BaseRequestListener {
	private Handler handler;
	private View view;
	private int position;

	public BaseRequestHelper(Handler handler, View view, int position) {
		this.handler = handler;
		this.view = view;
		this.position = position;
	}

	/**
	 * Parses the reply once and fills one Bundle, whose keys depend on the branch taken; the
	 * result reaches the caller only as the sent Message.
	 */
	public void onComplete(final String response, final Object state) {

		// A Graph error reply ({"error": ...}) is dropped and no Message is sent.
		if (!response.startsWith("{\"error\"")) {
			JSONObject jObject;

			try {
				jObject = new JSONObject(response);
				Bundle bundle = new Bundle();
				// The image check runs before the text check, so a view matching both types takes
				// this branch.
				if (view instanceof SmartImageView && jObject != null) {
					Message msg = handler.obtainMessage();
					msg.what = 0;
					bundle.putString("name", jObject.optJSONObject("from")
							.optString("name"));
					bundle.putString("category", jObject
							.optJSONObject("from").optString("category"));
					bundle.putString("id",
							jObject.optJSONObject("from").optString("id"));
					// For a photo, the caption comes from "name" and the image address from
					// "source"; optString gives "" for a missing key, never null.
					bundle.putString("message", jObject.optString("name"));
					bundle.putString("url", jObject.optString("source"));
					JSONArray jsonArray = null;
					if (jObject.optJSONObject("comments") != null) {
						jsonArray = jObject.optJSONObject("comments")
								.optJSONArray("data");
					}

					// The "comments" key is put only for a non-empty data array, so the handler
					// must allow it to be absent.
					if (jsonArray != null) {
						if (jsonArray.length() > 0) {
							ArrayList<Comments> list = new ArrayList<Comments>();
							// Builds one Comments per element, keeping the reply's order, with its
							// id, author name and id, text and creation time.
							for (int i = 0; i < jsonArray.length(); i++) {
								Comments comments = new Comments();
								comments.setCommentId(jsonArray
										.optJSONObject(i).optString("id"));
								comments.setName(jsonArray.optJSONObject(i)
										.optJSONObject("from").optString("name"));
								comments.setUserId(jsonArray.optJSONObject(i)
										.optJSONObject("from")
										.optString("id"));
								comments.setMessage(jsonArray.optJSONObject(i)
										.optString("message"));
								comments.setCreatedTime(jsonArray
										.optJSONObject(i)
										.optString("created_time"));
								list.add(comments);
							}
							bundle.putParcelableArrayList("comments", list);
						}

					}
					// Carrying the view and position lets the handler update the right row even
					// after the list has scrolled.
					msg.obj = view;
					msg.arg1 = position;
					msg.setData(bundle);
					msg.sendToTarget();
				} else if (view instanceof TextView && jObject != null) {

					Message msg = handler.obtainMessage();
					Map<String, String> map = new HashMap<String, String>();
					msg.what = 1;
					msg.arg1 = position;
					bundle.putString("postuser", jObject.optJSONObject("from")
							.optString("name"));
					bundle.putString("postuserid", jObject
							.optJSONObject("from").optString("id"));
					bundle.putString("message", jObject.optString("message"));
					// A post without a place, such as a plain status, gets empty place fields.
					if (jObject.optJSONObject("place") == null)
						jObject.put("place", new JSONObject().put("location", new JSONObject()));
					// Every place field reads "" when the reply had no place, because of the empty
					// objects put in just above.
					map.put("placeId", jObject.optJSONObject("place")
							.optString("id"));
					map.put("placename", jObject.optJSONObject("place")
							.optString("name"));
					map.put("street", jObject.optJSONObject("place")
							.optJSONObject("location").optString("street"));
					map.put("city", jObject.optJSONObject("place")
							.optJSONObject("location").optString("city"));
					map.put("country", jObject.optJSONObject("place")
							.optJSONObject("location").optString("country"));
					map.put("zip", jObject.optJSONObject("place")
							.optJSONObject("location").optString("zip"));
					map.put("latitude", jObject.optJSONObject("place")
							.optJSONObject("location").optString("latitude"));
					map.put("longitude", jObject.optJSONObject("place")
							.optJSONObject("location").optString("longitude"));
					// The like count is the size of likes.data in this reply only, for example 3
					// when that array holds 3 entries, and 0 when there is no likes object.
					int likeCount = 0;
					if (jObject.optJSONObject("likes") != null) {
						likeCount = jObject.optJSONObject("likes")
								.optJSONArray("data").length();
					}
					bundle.putInt("likecount", likeCount);
					// The place map is stored as serialized bytes under "placemap"; the handler
					// must deserialize it back into a Map.
					bundle.putByteArray("placemap", map2ByteArray(map));
					msg.obj = view;
					msg.setData(bundle);
					msg.sendToTarget();

				}
			} catch (JSONException e) {

				// A parse failure is only logged, and no message is sent for this row.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Serializes the map with Java object serialization, so a reader needs ObjectInputStream and a
	 * cast to Map. The flush in finally pushes buffered bytes into baos before toByteArray copies
	 * them.
	 */
	public byte[] map2ByteArray(Map<String, String> map) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(map);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				oos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return baos.toByteArray();
	}
};
