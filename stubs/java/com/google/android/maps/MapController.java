// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapController (the add-on
// is not served on Maven): it keeps what the code sets and draws nothing.
package com.google.android.maps;

/**
 * Keeps the centre, the zoom level and the last span asked for; MapView reads them back.
 */
public class MapController {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private int latSpanE6;
	private int lonSpanE6;

	MapController() {
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	/**
	 * Moves to the point at once; there is no animation to show.
	 */
	public void animateTo(GeoPoint point) {
		center = point;
	}

	/**
	 * @return the new zoom level, kept between 1 and 21
	 */
	public int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		return zoom;
	}

	/**
	 * Keeps the span to show; the zoom level stays as set.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		this.latSpanE6 = latSpanE6;
		this.lonSpanE6 = lonSpanE6;
	}

	/** Not in the Maps v1 API (MapView.getMapCenter is): the point last set or animated to. */
	public GeoPoint getCenter() {
		return center;
	}

	public int getZoom() {
		return zoom;
	}

	/** Not in the Maps v1 API: the span last given to zoomToSpan, 0 before. */
	public int getLatSpanE6() {
		return latSpanE6;
	}

	public int getLonSpanE6() {
		return lonSpanE6;
	}
}
