// Stand-in for the Google Maps v1 add-on class com.google.android.maps.OverlayItem (the add-on is
// not served on Maven): it keeps what the code sets and draws nothing.
package com.google.android.maps;

/**
 * A marked point with a title; the snippet is not shown.
 */
public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}
}
