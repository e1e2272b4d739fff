/*
 * Holds process-wide state as static fields on the Application subclass, so one activity can store
 * a value and another can read it without passing it through intents. It keeps the feed item whose
 * comment is being updated and its list position, a comment container view, the Facebook session,
 * the screen size and a Handler. Each setter only assigns its field; the position setter also
 * logs. Until something sets them, the fields keep the Java defaults of null and 0.
 */
package com.vallaren.miniworld;

import android.app.Application;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import com.facebook.android.Facebook;
import com.vallaren.object.NewsFeed;

public class ActivityShareDataHelper extends Application {

	/**
	 * Every field is public as well as having accessors, so code can assign it directly and skip
	 * the setters, including the position logging.
	 */
	public static NewsFeed newUpdateComment;
	private static final String TAG = "ActivityShareDataHelper";
	public static int commentUpdatePosition;
	public static LinearLayout commentTextViewContainer;
	public static Facebook facebook;
	public static int screenWidth;
	public static int screenHeight;
	public static Handler handler;

	/**
	 * Unlike the other accessors this one is an instance method, but it reads the same static
	 * field that the static setHandler writes.
	 */
	public Handler getHandler() {
		return handler;
	}
	public static void setHandler(Handler newHandler) {
		handler = newHandler;
	}
	public static LinearLayout getCommentTextView() {
		return commentTextViewContainer;
	}
	public static void setCommentTextView(LinearLayout commentTextView) {
		commentTextViewContainer = commentTextView;
	}
	public static NewsFeed getNewUpdateComment() {
		return newUpdateComment;
	}
	public static void setNewUpdateComment(NewsFeed newUpdateComment) {
		ActivityShareDataHelper.newUpdateComment = newUpdateComment;
	}
	public static int getCommentUpdatePosition() {
		return commentUpdatePosition;
	}
	/**
	 * Logs each position change at verbose level, which traces which row a comment update targets.
	 */
	public static void setCommentUpdatePosition(int commentUpdatePosition) {
		ActivityShareDataHelper.commentUpdatePosition = commentUpdatePosition;
		Log.v(TAG, "Position: "+commentUpdatePosition);
	}
	public static Facebook getFacebook() {
		return facebook;
	}
	public static void setFacebook(Facebook facebook) {
		ActivityShareDataHelper.facebook = facebook;
	}
	public static int getScreenWidth() {
		return screenWidth;
	}
	public static void setScreenWidth(int screenWidth) {
		ActivityShareDataHelper.screenWidth = screenWidth;
	}
	public static int getScreenHeight() {
		return screenHeight;
	}
	public static void setScreenHeight(int screenHeight) {
		ActivityShareDataHelper.screenHeight = screenHeight;
	}
}
