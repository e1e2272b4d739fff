/*
 * Puts the user's position from the "latitude" and "longitude" extras, and the places from
 * "nearbyplaces", on a MapView as two overlays, then centers and zooms the map. A LocationHelper
 * is created in init, its update is requested in onResume, and updates for its listener are
 * removed in onPause.
 */
package com.vallaren.miniworld;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.vallaren.object.NearbyPlace;
import com.vallaren.util.CustomItemsOverlay;
import com.vallaren.util.LocationHelper;

import java.util.ArrayList;
import java.util.List;

public class LocationMapActivity extends MapActivity {
	private final String TAG = "LocationMapActivity";
	private double myLatitude, myLongitude;

	private MapView mapView;
	private MapController mapController;
	private ArrayList<NearbyPlace> places;

	private LocationHelper helper;
	private LocationManager locationManager;
	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_map_layout);
		init();
		mapView.setBuiltInZoomControls(true);
		mapView.setStreetView(true);
		List<Overlay> mapOverlays = mapView.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.nearby_loc_icon);
		CustomItemsOverlay itemizedOverlay = new CustomItemsOverlay(drawable);
		CustomItemsOverlay myLocationOverlay = new CustomItemsOverlay(this.getResources()
				.getDrawable(R.drawable.insertlocation));
		// GeoPoint takes integer microdegrees, so 59.3293 becomes 59329300; the same scaling is
		// applied to each place below.
		GeoPoint point = new GeoPoint((int) (myLatitude * 1E6),
				(int) (myLongitude * 1E6));
		OverlayItem overlayitem = new OverlayItem(point, "You are here", null);
		myLocationOverlay.addOverlayItem(overlayitem);
		for (int i = 0; i < places.size(); i++) {
			// Place coordinates are stored as strings and parsed here; one that does not parse
			// throws from onCreate.
			itemizedOverlay
					.addOverlayItem((int) (Double.parseDouble(places.get(i)
							.getLatitude()) * 1E6), (int) (Double
							.parseDouble(places.get(i).getLongitude()) * 1E6),
							places.get(i).getName());
		}
		mapOverlays.add(myLocationOverlay);
		mapOverlays.add(itemizedOverlay);
		mapController = mapView.getController();
		mapController.setCenter(point);
		mapController.animateTo(point);
		// The fixed zoom is applied first, then zoomToSpan fits the span of the places overlay
		// only, which does not include the "You are here" marker.
		mapController.setZoom(6);
		mapController.zoomToSpan(itemizedOverlay.getLatSpanE6(),
				itemizedOverlay.getLonSpanE6());
		mapView.invalidate();
	}

	private void init() {
		// Missing extras default to 0, which puts the user's marker at latitude 0, longitude 0.
		myLatitude = getIntent().getDoubleExtra("latitude", 0);
		myLongitude = getIntent().getDoubleExtra("longitude", 0);
		Log.v(TAG, "Lat: " + myLatitude + " Log: " + myLongitude);
		places = getIntent().getParcelableArrayListExtra("nearbyplaces");
		mapView = (MapView) findViewById(R.id.mapView);

		helper = new LocationHelper(this);
		locationManager = helper.getLocationManager();
		location = helper.getLocation();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops updates for the helper's listener while paused; onResume asks the helper to update
		// again.
		locationManager.removeUpdates(helper.getLoactionListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		helper.updateLocation();
	}

}
