// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapController (the add-on
// is not served on Maven): it keeps what the code sets and draws nothing.
package com.google.android.maps;

/**
 * Keeps the centre; MapView reads it back. Zoom and span have nothing to show.
 */
public class MapController {
	private GeoPoint center = new GeoPoint(0, 0);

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

	public int setZoom(int zoomLevel) {
		return zoomLevel;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
	}

	/** Not in the Maps v1 API (MapView.getMapCenter is): the point last set or animated to. */
	public GeoPoint getCenter() {
		return center;
	}
}
