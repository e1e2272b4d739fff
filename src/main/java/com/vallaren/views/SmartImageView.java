/*
 * setImageUrl shows the fallback at once, then hands a WebImage to a shared pool of four daemon
 * threads and posts the result back to the main looper. WebImage first tries a disk file named by
 * the URL's MD5; otherwise it downloads the picture, decodes it and stores the bytes through a
 * temp file. requestCount, compared on the UI thread, drops results for a view that has since been
 * given another URL.
 */
package com.vallaren.views;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.vallaren.util.ConstantUtils;

/**
 * An ImageView that loads its picture from a URL off the UI thread, through a disk cache in
 * cacheDir/web_image_cache/. The fallback shows while loading and when loading fails; only the
 * URL set last on a view is shown.
 */
public class SmartImageView extends ImageView {
	private static final String TAG = "SmartImageView";
	/**
	 * The pool is shared by all views and runs four loads at once. Its threads are daemons, so
	 * they never keep the process alive.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(4, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	/** Counts setImageUrl calls on this view (UI thread only); a load shows only if still last. */
	private int requestCount;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		setImageUrl(url, null);
	}

	public void setImageUrl(String url, final Integer fallbackResource) {
		// The count rises before the empty-URL return, so clearing a view also cancels the display
		// of any pending load.
		final int request = ++requestCount;
		if (fallbackResource != null) {
			setImageResource(fallbackResource);
		} else {
			setImageDrawable(null);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		final SmartImage image = new WebImage(url);
		final Context context = getContext().getApplicationContext() != null
				? getContext().getApplicationContext() : getContext();
		POOL.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = image.getBitmap(context);
				// Views are touched only on the main thread, which is also the only place
				// requestCount is read and written.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (request != requestCount) {
							return;
						}
						if (bitmap != null) {
							setImageBitmap(bitmap);
						} else if (fallbackResource != null) {
							setImageResource(fallbackResource);
						}
					}
				});
			}
		});
	}

	/** A picture from the web, kept on disk under a name made from the URL. */
	private static class WebImage implements SmartImage {
		private final String url;

		WebImage(String url) {
			this.url = url;
		}

		public Bitmap getBitmap(Context context) {
			File dir = new File(context.getCacheDir().getAbsolutePath()
					+ ConstantUtils.DISK_CACHE_PATH);
			File file = new File(dir, fileName(url));
			if (file.isFile()) {
				// A cached file that decodes is given a new modification time, which marks it as
				// recently used.
				Bitmap cached = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (cached != null) {
					file.setLastModified(System.currentTimeMillis());
					return cached;
				}
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(15000);
				// Any status other than 200 gives null, so the fallback stays.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.v(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
					return null;
				}
				InputStream in = conn.getInputStream();
				// The whole body is buffered so the same bytes can be both decoded and written to
				// disk.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				byte[] data = bytes.toByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Only bytes that decode are cached. They are written to a .tmp file and renamed,
				// so a half-written file is never read under the final name.
				if (bitmap != null) {
					dir.mkdirs();
					File temp = new File(dir, file.getName() + ".tmp");
					FileOutputStream out = new FileOutputStream(temp);
					out.write(data);
					out.close();
					temp.renameTo(file);
				}
				return bitmap;
			} catch (Exception e) {
				// a bad URL, an unreachable host or a failed write: the fallback stays
				Log.v(TAG, "cannot load " + url + ": " + e);
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		/**
		 * The name is the URL's UTF-8 MD5 as 32 lowercase hex digits. If MD5 fails, the hex of
		 * hashCode is used.
		 */
		private static String fileName(String url) {
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
				StringBuilder name = new StringBuilder();
				for (byte b : digest) {
					// Masking with 0xff turns a byte such as -1 into 255, printed as "ff".
					name.append(String.format("%02x", b & 0xff));
				}
				return name.toString();
			} catch (Exception e) {
				return Integer.toHexString(url.hashCode());
			}
		}
	}
}
