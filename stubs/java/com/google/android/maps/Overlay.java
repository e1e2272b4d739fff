// Stand-in for the Google Maps v1 add-on class com.google.android.maps.Overlay (the add-on is not
// served on Maven): it keeps what the code sets and draws nothing.
package com.google.android.maps;

/**
 * Something shown over a map. This stand-in draws nothing.
 */
public abstract class Overlay {

	public Overlay() {
	}
}
