/*
 * Models one feed entry and moves it through a Parcel with all nested data. Scalar Strings go as
 * plain strings; the three optional objects (author, place, tagged place) go through writeNullable
 * as a presence flag plus body; the likes, comments and photos lists go as typed lists. The parcel
 * constructor reads the same sequence back, using each nested class's CREATOR, and replaces a null
 * comments or photos list with an empty one so their getters never yield null.
 */
package com.vallaren.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of a Graph feed (me/home or {id}/feed), built by Utils.saveNewsFeed. Parcelable only:
 * being Serializable as well would make putExtra ambiguous. The parcel carries every field,
 * photos with their comments included.
 */
public class NewsFeed implements Parcelable {
	private String feedId = "";
	/**
	 * May be null; writeNullable records that as a 0 flag.
	 */
	private From from;
	private String story = "";
	private String message = "";
	/** link, photo, status, offer, video or checkin */
	private String type = "";
	private String createdTime = "";
	private String pictureUrl = "";
	private String link = "";
	private String name = "";
	private String caption = "";
	private String description = "";
	/** filled by the photo lookup of NewsFeedAdapter */
	private String statusPictureUrl = "";
	private NearbyPlace place;
	/**
	 * Unlike comments and photos this list has no empty default, and a null written list reads
	 * back as null.
	 */
	private List<From> likes;
	/**
	 * Kept apart from likes, so it need not equal likes.size().
	 */
	private int likeCount;
	private List<Comments> comments = new ArrayList<Comments>();
	/** the total count, which can exceed the carried comments */
	private int commentCount;
	private List<Photo> photos = new ArrayList<Photo>();
	private TaggedPlace taggedPlace;

	public NewsFeed() {
	}

	/**
	 * Must read fields in the exact order writeToParcel writes them. For example, with from null
	 * the writer puts 0 and then story; here readInt sees 0, skips From.CREATOR, and the next
	 * readString gets story.
	 */
	private NewsFeed(Parcel in) {
		feedId = in.readString();
		from = in.readInt() != 0 ? From.CREATOR.createFromParcel(in) : null;
		story = in.readString();
		message = in.readString();
		type = in.readString();
		createdTime = in.readString();
		pictureUrl = in.readString();
		link = in.readString();
		name = in.readString();
		caption = in.readString();
		description = in.readString();
		statusPictureUrl = in.readString();
		place = in.readInt() != 0 ? NearbyPlace.CREATOR.createFromParcel(in) : null;
		likes = in.createTypedArrayList(From.CREATOR);
		likeCount = in.readInt();
		// Going through setComments turns a null list (written as -1) into an empty list.
		setComments(in.createTypedArrayList(Comments.CREATOR));
		commentCount = in.readInt();
		photos = in.createTypedArrayList(Photo.CREATOR);
		if (photos == null) {
			photos = new ArrayList<Photo>();
		}
		taggedPlace = in.readInt() != 0 ? TaggedPlace.CREATOR.createFromParcel(in) : null;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public From getFrom() {
		return from;
	}

	public void setFrom(From from) {
		this.from = from;
	}

	public String getStory() {
		return story;
	}

	public void setStory(String story) {
		this.story = story;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatusPictureUrl() {
		return statusPictureUrl;
	}

	public void setStatusPictureUrl(String statusPictureUrl) {
		this.statusPictureUrl = statusPictureUrl;
	}

	/**
	 * @return the place, or null when the entry has none
	 */
	public NearbyPlace getPlace() {
		return place;
	}

	public void setPlace(NearbyPlace place) {
		this.place = place;
	}

	/**
	 * @return the likers, or null when the entry has no likes
	 */
	public List<From> getLikes() {
		return likes;
	}

	public void setLikes(List<From> likes) {
		this.likes = likes;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	/**
	 * @return the carried comments, never null
	 */
	public List<Comments> getComments() {
		return comments;
	}

	public void setComments(List<Comments> comments) {
		// A null argument becomes a fresh empty list, keeping getComments non-null and addComments
		// from failing.
		this.comments = comments != null ? comments : new ArrayList<Comments>();
	}

	/**
	 * Appends a comment and counts it.
	 */
	public void addComments(Comments comment) {
		// Both the list and the total grow by one: with 2 carried and commentCount 5, adding gives
		// 3 and 6. A later setCommentCount replaces the total outright.
		comments.add(comment);
		commentCount++;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	/**
	 * @return the photos, never null
	 */
	public List<Photo> getPhotos() {
		return photos;
	}

	public void addPhotos(Photo photo) {
		// No matching counter here; the photo count is just the list size.
		photos.add(photo);
	}

	public TaggedPlace getTaggedPlace() {
		return taggedPlace;
	}

	public void setTaggedPlace(TaggedPlace taggedPlace) {
		this.taggedPlace = taggedPlace;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any new field must be added here and in the parcel constructor at the same position, or
		// every value after it is read into the wrong field.
		dest.writeString(feedId);
		writeNullable(dest, from, flags);
		dest.writeString(story);
		dest.writeString(message);
		dest.writeString(type);
		dest.writeString(createdTime);
		dest.writeString(pictureUrl);
		dest.writeString(link);
		dest.writeString(name);
		dest.writeString(caption);
		dest.writeString(description);
		dest.writeString(statusPictureUrl);
		writeNullable(dest, place, flags);
		dest.writeTypedList(likes);
		dest.writeInt(likeCount);
		dest.writeTypedList(comments);
		dest.writeInt(commentCount);
		dest.writeTypedList(photos);
		writeNullable(dest, taggedPlace, flags);
	}

	/** A presence flag, then the object itself; read back with the class's CREATOR. */
	private static void writeNullable(Parcel dest, Parcelable object, int flags) {
		// Flag 0 means nothing follows; 1 means the object's own fields follow, written inline
		// without a class name, so the reader must know which CREATOR to use.
		if (object == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			object.writeToParcel(dest, flags);
		}
	}

	/**
	 * Lets a NewsFeed go into an Intent extra or a Parcel and come back as a full copy.
	 */
	public static final Parcelable.Creator<NewsFeed> CREATOR = new Parcelable.Creator<NewsFeed>() {
		@Override
		public NewsFeed createFromParcel(Parcel source) {
			return new NewsFeed(source);
		}

		@Override
		public NewsFeed[] newArray(int size) {
			return new NewsFeed[size];
		}
	};
}
