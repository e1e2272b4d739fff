// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapView (the add-on is not
// served on Maven): it keeps what the code sets and draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty view that keeps its overlays and its controller's centre.
 */
public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
		// no zoom controls to show
	}

	public void setStreetView(boolean on) {
		// no street view to show
	}

	public GeoPoint getMapCenter() {
		return controller.getCenter();
	}
}
