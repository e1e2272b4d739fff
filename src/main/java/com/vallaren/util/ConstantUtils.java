/*
 * Holds shared constants: request codes, a broadcast action, page size, app identifiers and the
 * permission list, local database and cache names, Graph API and chat endpoints, and the friend
 * table's column names.
 */
package com.vallaren.util;

public class ConstantUtils {
	/**
	 * The request codes run consecutively from 3020 to 3026 and must stay distinct so results can
	 * be told apart.
	 */
	public static final int STATUS = 3020;
	public static final int PHOTO_PICKED_WITH_DATA = 3021;
	public static final int POST_ON_FRIEND = 3022;
	public static final int CAMERA_WITH_DATA = 3023;
	public static final int LOCATION_RESULT = 3024;
	public static final int LOCATION_WITH_FRIEND = 3025;
	public static final int CHECKIN_WITH_FRIEND = 3026;
	/**
	 * The action string for the comment update broadcast; sender and receiver must use this exact
	 * value.
	 */
	public static final String UPDATE_COMMENT = "com.vallaren.facetalk.new.comment.update";
	/**
	 * The number of items requested per page.
	 */
	public static final int LIMIT_COUNT = 25;

	public static final String APID = "YOUR_APID";
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String[] PERMISSION = {"offline_access", "publish_stream",
			"user_photos", "publish_checkins", "photo_upload",
			"read_stream", "read_mailbox", "friends_activities",
			"friends_groups", "friends_photos", "friends_questions",
			"friends_status", "read_friendlists", "friends_online_presence",
			"manage_notifications", "read_requests", "publish_stream",
			"publish_actions"
	};

	/**
	 * This must equal DataBaseHelper.DB_NAME so that both refer to the same database file.
	 */
	public static final String DB_NAME = "facetalk.db";
	public static final String FRIEND_TABLE = "friend";
	public static final String DISK_CACHE_PATH = "/web_image_cache/";
	/**
	 * Ends in a slash, so a path can be appended directly.
	 */
	public static final String BASE_URL = "https://graph.facebook.com/";

	public static final String HOST = "chat.facebook.com";
	/**
	 * 5222 is the standard XMPP client port.
	 */
	public static final int PORT = 5222;
	/**
	 * This suffix is appended to a user id to form a chat address.
	 */
	public static final String CHAT_BASE_URL = "@chat.facebook.com"; 

	/**
	 * These column names must match the friend table created in DataBaseHelper.
	 */
	public static final class FriendTableColumns {
		public static final String id = "id";
		public static final String name = "name";
		public static final String type = "type";
	}
}
