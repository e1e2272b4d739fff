package com.vallaren.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A photo of a feed entry or album. name and category are those of the poster ("from"); message is
 * the caption (Graph "name"). comments stays null when the photo has none.
 */
public class Photo implements Parcelable {
	private String id = "";
	private String name = "";
	private String category = "";
	private String message = "";
	private String source = "";
	private String createdTime = "";
	private List<Comments> comments;

	public Photo() {
	}

	private Photo(Parcel in) {
		id = in.readString();
		name = in.readString();
		category = in.readString();
		message = in.readString();
		source = in.readString();
		createdTime = in.readString();
		// a null list was written as -1 and reads back as null
		comments = in.createTypedArrayList(Comments.CREATOR);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public List<Comments> getComments() {
		return comments;
	}

	public void setComments(List<Comments> comments) {
		this.comments = comments;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(category);
		dest.writeString(message);
		dest.writeString(source);
		dest.writeString(createdTime);
		dest.writeTypedList(comments);
	}

	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
		@Override
		public Photo createFromParcel(Parcel source) {
			return new Photo(source);
		}

		@Override
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};
}
