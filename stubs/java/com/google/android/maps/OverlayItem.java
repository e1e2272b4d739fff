// Stand-in for the Google Maps v1 add-on class com.google.android.maps.OverlayItem (the add-on is
// not served on Maven): it keeps what the code sets and draws nothing.
package com.google.android.maps;

/**
 * A marked point with a title and a snippet.
 */
public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
