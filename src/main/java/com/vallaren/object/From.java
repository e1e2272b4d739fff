/*
 * Author pair with no setters, set through the constructor and rebuilt from a Parcel in the same
 * name-then-id order it is written.
 */
package com.vallaren.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Author of a feed entry, Graph "from" {id, name}. Travels inside a parcelled NewsFeed.
 */
public class From implements Parcelable {
	/**
	 * No empty-string default here, so a null passed to the constructor stays null and is
	 * parcelled as null.
	 */
	private String name;
	private String id;

	public From(String name, String id) {
		this.name = name;
		this.id = id;
	}

	private From(Parcel in) {
		name = in.readString();
		id = in.readString();
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(id);
	}

	public static final Parcelable.Creator<From> CREATOR = new Parcelable.Creator<From>() {
		@Override
		public From createFromParcel(Parcel source) {
			return new From(source);
		}

		@Override
		public From[] newArray(int size) {
			return new From[size];
		}
	};
}
