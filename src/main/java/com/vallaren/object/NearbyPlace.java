/*
 * Describes one nearby place (id, name, subtext, coordinates, check-in count) and flattens it to a
 * Parcel, alone or nested inside a NewsFeed, where a presence flag precedes it.
 */
package com.vallaren.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place near the user. Latitude and longitude are decimal degrees kept as Strings, as the
 * Graph/FQL answers give them; callers parse them with Double.parseDouble.
 */
public class NearbyPlace implements Parcelable {
	private String id = "";
	private String name = "";
	private String subText = "";
	/**
	 * The empty default is not a number: LocationHelper.getDistanceByGivenCoord catches the parse
	 * failure and returns 0 for a place without coordinates.
	 */
	private String latitude = "";
	private String longitude = "";
	private int checkinCount;

	public NearbyPlace() {
	}

	/**
	 * Field order must match writeToParcel: five Strings, then the int count; reading the int
	 * earlier would misalign every later value.
	 */
	private NearbyPlace(Parcel in) {
		id = in.readString();
		name = in.readString();
		subText = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		checkinCount = in.readInt();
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

	public String getSubText() {
		return subText;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * Set-only; the value still travels in the parcel.
	 */
	public void setCheckinCount(int checkinCount) {
		this.checkinCount = checkinCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(subText);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeInt(checkinCount);
	}

	/**
	 * Used directly by NewsFeed's parcel constructor after it has read a nonzero presence flag.
	 */
	public static final Parcelable.Creator<NearbyPlace> CREATOR = new Parcelable.Creator<NearbyPlace>() {
		@Override
		public NearbyPlace createFromParcel(Parcel source) {
			return new NearbyPlace(source);
		}

		@Override
		public NearbyPlace[] newArray(int size) {
			return new NearbyPlace[size];
		}
	};
}
