/*
 * Fills the image cache with twenty 1 MB files, each a minute older than the next, then launches
 * LoadingActivity. The test checks that it starts MainActivity and finishes at once, then waits
 * for the background trim to remove the oldest files down to 15.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The splash trims the image cache while it fades in, then opens the home screen. */
public class SplashTest extends AppTestBase {

	@Test
	public void splashTrimsTheImageCacheOldestFirstAndOpensHome() throws Exception {
		final File cache = new File(app.getCacheDir(), "web_image_cache");
		cache.mkdirs();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 20; i++) {
			File image = new File(cache, "img" + i);
			RandomAccessFile file = new RandomAccessFile(image, "rw");
			file.setLength(1024 * 1024);
			file.close();
			// img0 is 20 minutes old and img19 one minute, so trimming to 15 removes img0 through
			// img4 and keeps img5.
			image.setLastModified(now - (20 - i) * 60000L);
		}

		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();

		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		waitFor("the cache trim", new Callable<Boolean>() {
			public Boolean call() {
				// The trim ends after the splash has already started home, so the count is polled
				// rather than checked at once.
				return cache.list().length <= 15;
			}
		});
		assertEquals(15, cache.list().length);
		assertFalse(new File(cache, "img4").exists());
		assertTrue(new File(cache, "img5").exists());
	}
}
