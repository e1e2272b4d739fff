package com.vallaren.util;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Map markers sharing one drawable, anchored at its bottom centre.
 */
public class CustomItemsOverlay extends ItemizedOverlay<OverlayItem> {
	private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

	public CustomItemsOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	public void addOverlayItem(OverlayItem item) {
		overlayItems.add(item);
		populate();
	}

	/**
	 * Adds a marker at the given microdegrees, titled, without a snippet.
	 */
	public void addOverlayItem(int latitudeE6, int longitudeE6, String title) {
		addOverlayItem(new OverlayItem(new GeoPoint(latitudeE6, longitudeE6), title, null));
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlayItems.get(i);
	}

	@Override
	public int size() {
		return overlayItems.size();
	}
}
