/*
 * Holds a friend's id and name and writes both to a Parcel, id first, so a friend can be put in a
 * Parcel and rebuilt.
 */
package com.vallaren.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend row. equals is not overridden: FriendListActivity removes selected friends by identity.
 */
public class Friend implements Parcelable {
	private String id = "";
	private String name = "";

	public Friend() {
	}

	/**
	 * Reads id, then name, matching writeToParcel; a null field written there reads back as null,
	 * not as the empty default.
	 */
	private Friend(Parcel in) {
		id = in.readString();
		name = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	/**
	 * Rebuilds friends for Parcel readers.
	 */
	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		@Override
		public Friend createFromParcel(Parcel source) {
			return new Friend(source);
		}

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};
}
