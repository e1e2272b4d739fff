package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.vallaren.object.Comments;
import com.vallaren.object.NewsFeed;
import com.vallaren.object.Photo;
import com.vallaren.object.TaggedPlace;
import com.vallaren.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A feed travels between screens in a parcel: every field a screen reads must survive it. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	@Test
	public void parcelledFeedKeepsPlaceLikesCommentsPhotosAndTaggedPlace() {
		NewsFeed feed = Utils.saveNewsFeed("{\"data\":[{\"id\":\"1_2\",\"from\":{\"id\":\"1\",\"name\":\"Ann\"},"
				+ "\"type\":\"status\",\"story\":\"Ann likes a photo.\",\"created_time\":\"2012-10-01T12:00:00+0000\","
				+ "\"place\":{\"id\":\"3\",\"name\":\"Cafe\",\"location\":{\"latitude\":31.2,\"longitude\":121.4}},"
				+ "\"likes\":{\"data\":[{\"id\":\"2\",\"name\":\"Bob\"}],\"count\":5},"
				+ "\"comments\":{\"data\":[{\"id\":\"c\",\"from\":{\"id\":\"2\",\"name\":\"Bob\"},\"message\":\"Hi\"}],\"count\":4}}]}",
				true, true, false).get(0);
		Photo photo = new Photo();
		photo.setSource("http://x/p.png");
		List<Comments> photoComments = new ArrayList<Comments>();
		Comments comment = new Comments();
		comment.setMessage("Nice");
		photoComments.add(comment);
		photo.setComments(photoComments);
		feed.addPhotos(photo);
		TaggedPlace tagged = new TaggedPlace();
		tagged.setPoster("Bob");
		feed.setTaggedPlace(tagged);

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(feed, 0);
		parcel.setDataPosition(0);
		NewsFeed copy = parcel.readParcelable(NewsFeed.class.getClassLoader());

		assertEquals("Ann", copy.getFrom().getName());
		assertEquals("Ann likes a photo.", copy.getStory());
		assertEquals("Cafe", copy.getPlace().getName());
		assertEquals("31.2", copy.getPlace().getLatitude());
		assertEquals(5, copy.getLikeCount());
		assertEquals(1, copy.getLikes().size());
		assertEquals(4, copy.getCommentCount());
		assertEquals("Hi", copy.getComments().get(0).getMessage());
		assertEquals("Nice", copy.getPhotos().get(0).getComments().get(0).getMessage());
		assertEquals("http://x/p.png", copy.getPhotos().get(0).getSource());
		assertEquals("Bob", copy.getTaggedPlace().getPoster());
		assertEquals("", copy.getLink());
	}
}
