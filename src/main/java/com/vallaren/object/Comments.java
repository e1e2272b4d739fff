/*
 * Carries one comment's id, author name and id, text and time, and flattens them into a Parcel so
 * lists of comments can travel inside parcelled feed entries and photos.
 */
package com.vallaren.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One comment of a feed entry or photo. createdTime is the Graph ISO time.
 */
public class Comments implements Parcelable {
	private String commentId = "";
	private String name = "";
	private String userId = "";
	private String message = "";
	private String createdTime = "";

	public Comments() {
	}

	/**
	 * Reads the five Strings in exactly the order writeToParcel wrote them; swapping two lines on
	 * either side would put, say, the message into name.
	 */
	private Comments(Parcel in) {
		commentId = in.readString();
		name = in.readString();
		userId = in.readString();
		message = in.readString();
		createdTime = in.readString();
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * 0: the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(commentId);
		dest.writeString(name);
		dest.writeString(userId);
		dest.writeString(message);
		dest.writeString(createdTime);
	}

	/**
	 * Unmarshalling code such as createTypedArrayList(Comments.CREATOR) in NewsFeed and Photo uses
	 * this to rebuild each element.
	 */
	public static final Parcelable.Creator<Comments> CREATOR = new Parcelable.Creator<Comments>() {
		@Override
		public Comments createFromParcel(Parcel source) {
			return new Comments(source);
		}

		@Override
		public Comments[] newArray(int size) {
			return new Comments[size];
		}
	};
}
