/*
 * Calls Utils' static helpers directly on fixed inputs: the home and friend feed cursors that
 * saveNewsFeed stores, ISO time parsing, id splitting, URL cleanup and story bolding.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.vallaren.util.Utils;

import java.util.TimeZone;

import org.junit.Test;

/** The Utils rules under the feed jobs that the job tests do not reach. */
public class UtilsTest extends AppTestBase {

	@Test
	public void homeAndFriendCursorsAreKeptApart() {
		String item = "{\"data\": [{\"id\": \"1_2\", \"created_time\": \"2012-10-01T12:00:00+0000\"}]";
		// The first save carries a paging next URL and a true third argument, and fills the home
		// cursor read by setParams.
		Utils.saveNewsFeed(item + ", \"paging\": {\"next\": \"http://x/me/home?limit=25&until=1349000000\"}}",
				false, true, false);
		// no paging: the cursor is the last item's time less one second
		Utils.saveNewsFeed(item + "}", false, false, false);

		// The home cursor keeps limit=25 and until=1349000000 from the next URL; the friend save
		// after it leaves them unchanged.
		Bundle home = Utils.setParams("limit", "until");
		assertEquals("25", home.getString("limit"));
		assertEquals("1349000000", home.getString("until"));
		// The item time 2012-10-01T12:00:00 UTC is 1349092800, and 1349092800 minus 1 gives
		// 1349092799.
		assertEquals("1349092799", Utils.setParticularFriendParams("limit", "until").getString("until"));
	}

	@Test
	public void graphTimesBecomeSinceValuesAndLocalDisplayTimes() {
		TimeZone zone = TimeZone.getDefault();
		// A fixed GMT+8 zone makes the display time certain; the finally block restores the zone
		// for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		try {
			// The since value is one second past the item time: 1349092800 plus 1. The display
			// time is 12:00 UTC moved to 20:00 in GMT+8, and empty or null input gives "".
			assertEquals("1349092801", Utils.parseISO2UTC("2012-10-01T12:00:00+0000"));
			assertEquals("2012-10-01 20:00", Utils.parseISO2GMT("2012-10-01T12:00:00+0000"));
			assertEquals("", Utils.parseISO2GMT(""));
			assertEquals("", Utils.parseISO2GMT(null));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void idsAlbumsPictureUrlsAndStoryNames() {
		// getId keeps the part after the underscore, or the whole id when there is none.
		assertEquals("5", Utils.getId("100_5"));
		assertEquals("5", Utils.getId("5"));
		assertEquals("", Utils.getAlbumsFromLink("http://example.com/article"));
		String proxy = "http://x/safe_image.php?d=1&url=http%3A%2F%2Fcdn%2Fs130x130%2Fp_n.jpg";
		// formUrl takes the decoded url parameter and drops the s130x130 size segment, and
		// applying it twice gives the same result.
		assertEquals("http://cdn/p_n.jpg", Utils.formUrl(proxy));
		assertEquals("http://cdn/p_n.jpg", Utils.formUrl(Utils.formUrl(proxy)));
		assertEquals("", Utils.formUrl(""));
		// The name is wrapped in bold only when the story contains it.
		assertEquals("<b>Ann Lee</b> likes a photo.", Utils.splitByName("Ann Lee", "Ann Lee likes a photo."));
		assertEquals("Bob likes a photo.", Utils.splitByName("Ann Lee", "Bob likes a photo."));
	}
}
