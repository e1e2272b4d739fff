// Stand-in for the Google Maps v1 add-on class com.google.android.maps.ItemizedOverlay (the add-on
// is not served on Maven): it keeps what the code sets and draws nothing.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of marked items. Subclasses supply the items through createItem and size and call
 * populate after every change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads every item through createItem and keeps them.
	 */
	protected final void populate() {
		mItems.clear();
		int size = size();
		for (int i = 0; i < size; i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * @return the latitude span of the populated items in microdegrees (max - min), 0 without items
	 */
	public int getLatSpanE6() {
		if (mItems.isEmpty()) {
			return 0;
		}
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (Item item : mItems) {
			int lat = item.getPoint().getLatitudeE6();
			min = Math.min(min, lat);
			max = Math.max(max, lat);
		}
		return max - min;
	}

	/**
	 * @return the longitude span of the populated items in microdegrees (max - min), 0 without items
	 */
	public int getLonSpanE6() {
		if (mItems.isEmpty()) {
			return 0;
		}
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (Item item : mItems) {
			int lon = item.getPoint().getLongitudeE6();
			min = Math.min(min, lon);
			max = Math.max(max, lon);
		}
		return max - min;
	}

	/**
	 * Sets the bounds so that the bottom centre of the marker is the anchor (0, 0).
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		if (balloon == null) {
			return null;
		}
		int width = Math.max(balloon.getIntrinsicWidth(), 0);
		int height = Math.max(balloon.getIntrinsicHeight(), 0);
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}
}
