package com.vallaren.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Finds the user's position: the newest last known fix of the providers, or the latest one its
 * own listener received. Callers stop the updates in onPause and restart them in onResume.
 */
public class LocationHelper {
	private static final String TAG = "LocationHelper";
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 10;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private LocationManager locationManager;
	private Location currentLocation;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.v(TAG, "Location changed: " + location);
			currentLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationHelper(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		updateLocation();
	}

	/**
	 * GPS when enabled, else network, else any other enabled one; GPS when none is enabled, so the
	 * listener is still registered and a later fix reaches it.
	 */
	private String pickProvider() {
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		List<String> enabled = locationManager.getProviders(true);
		for (String name : enabled) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(name)) {
				return name;
			}
		}
		return LocationManager.GPS_PROVIDER;
	}

	/**
	 * @return the newest fix known, or null when there is none
	 */
	public Location getLocation() {
		Location newest = currentLocation;
		for (String name : PROVIDERS) {
			Location location = null;
			try {
				location = locationManager.getLastKnownLocation(name);
			} catch (SecurityException e) {
				Log.v(TAG, e.toString());
			} catch (IllegalArgumentException e) {
				Log.v(TAG, e.toString());
			}
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	public LocationListener getLoactionListener() {
		return locationListener;
	}

	/**
	 * (Re)registers the listener on the provider picked now.
	 */
	public void updateLocation() {
		String provider = pickProvider();
		Log.v(TAG, "Provider: " + provider);
		try {
			locationManager.requestLocationUpdates(provider, MIN_TIME_MS,
					MIN_DISTANCE_M, locationListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			Log.v(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			Log.v(TAG, e.toString());
		}
	}

	public void removeLocationListener() {
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * @return the distance in whole metres (rounded) from the current fix to the given decimal
	 *         degrees; 0 without a fix or when a coordinate is not a number
	 */
	public int getDistanceByGivenCoord(String latitude, String longitude) {
		Location location = getLocation();
		if (location == null || latitude == null || longitude == null) {
			return 0;
		}
		try {
			double lat = Double.parseDouble(latitude.trim());
			double lon = Double.parseDouble(longitude.trim());
			float[] results = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lon,
					results);
			return Math.round(results[0]);
		} catch (NumberFormatException e) {
			Log.v(TAG, e.toString());
			return 0;
		} catch (IllegalArgumentException e) {
			Log.v(TAG, e.toString());
			return 0;
		}
	}
}
