/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: moves
 * and zooms its MapView at once, with no animation. Written for this project; not the add-on's code.
 */
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/**
	 * Unlike the add-on, the level is not clamped to 1–21 and is not returned.
	 */
	public void setZoom(int zoomLevel) {
		map.zoom = zoomLevel;
		map.invalidate();
	}

	public void animateTo(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	/** animateTo has already jumped to its point, so nothing is left to stop. */
	public void stopAnimation(boolean jumpToFinish) {
	}
}
