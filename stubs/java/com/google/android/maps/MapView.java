// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapView (the add-on is not
// served on Maven): it keeps what the code sets and draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty view that keeps its overlays, flags and controller state (centre, zoom, span).
 */
public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();
	private boolean builtInZoomControls;
	private boolean streetView;

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// no children: nothing to lay out
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	/** Not in the Maps v1 API: reads back setBuiltInZoomControls. */
	public boolean isBuiltInZoomControls() {
		return builtInZoomControls;
	}

	public void setStreetView(boolean on) {
		streetView = on;
	}

	public boolean isStreetView() {
		return streetView;
	}

	public GeoPoint getMapCenter() {
		return controller.getCenter();
	}

	public int getZoomLevel() {
		return controller.getZoom();
	}

	/** The latitude span last given to zoomToSpan, in microdegrees. */
	public int getLatitudeSpan() {
		return controller.getLatSpanE6();
	}

	/** The longitude span last given to zoomToSpan, in microdegrees. */
	public int getLongitudeSpan() {
		return controller.getLonSpanE6();
	}
}
