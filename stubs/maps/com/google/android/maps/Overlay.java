/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: a layer
 * on the map. It draws nothing. Written for this project; not the add-on's code.
 */
package com.google.android.maps;

public abstract class Overlay {
	/** Called by MapView for a tap at point; true takes the tap. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
