// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapActivity (the add-on is
// not served on Maven): it keeps what the code sets and draws nothing.
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * @return whether the activity shows route information (the Maps terms asked for it)
	 */
	protected abstract boolean isRouteDisplayed();
}
