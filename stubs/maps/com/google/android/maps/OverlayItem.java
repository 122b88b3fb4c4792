/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: one
 * marker's point. Written for this project; not the add-on's code.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;

	/** Title and snippet are not kept: nothing here shows them. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
