/*
 * Holds the address, coordinates, poster, message and like count of a tagged place and flattens
 * them to a Parcel, nested in a NewsFeed behind a presence flag.
 */
package com.vallaren.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place a status was tagged at, looked up by BaseRequestHelper and stored on the NewsFeed.
 */
public class TaggedPlace implements Parcelable {
	/**
	 * Every String starts empty, so an unset field parcels as "" rather than null.
	 */
	private String poster = "";
	private String placeId = "";
	private String message = "";
	private String placeName = "";
	private String street = "";
	private String city = "";
	private String country = "";
	private String zip = "";
	/**
	 * Coordinates are kept as text, unparsed and unchecked here.
	 */
	private String latitude = "";
	private String longitude = "";
	private int likeCount;

	public TaggedPlace() {
	}

	/**
	 * Reads ten Strings, then the int, in writeToParcel's order; the two methods must change
	 * together.
	 */
	private TaggedPlace(Parcel in) {
		poster = in.readString();
		placeId = in.readString();
		message = in.readString();
		placeName = in.readString();
		street = in.readString();
		city = in.readString();
		country = in.readString();
		zip = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		likeCount = in.readInt();
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	/**
	 * Several fields, such as placeId, street, city, country, zip and the coordinates, are only
	 * set: they leave the object through the parcel alone.
	 */
	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes poster first and likeCount last; if street and city were swapped here but not in
		// the constructor, the reader would put the city text into street.
		dest.writeString(poster);
		dest.writeString(placeId);
		dest.writeString(message);
		dest.writeString(placeName);
		dest.writeString(street);
		dest.writeString(city);
		dest.writeString(country);
		dest.writeString(zip);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeInt(likeCount);
	}

	/**
	 * NewsFeed's parcel constructor calls this after a nonzero flag.
	 */
	public static final Parcelable.Creator<TaggedPlace> CREATOR = new Parcelable.Creator<TaggedPlace>() {
		@Override
		public TaggedPlace createFromParcel(Parcel source) {
			return new TaggedPlace(source);
		}

		@Override
		public TaggedPlace[] newArray(int size) {
			return new TaggedPlace[size];
		}
	};
}
