/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: a map
 * with a centre and a zoom level, no tiles. At zoom z the world's 360 degrees span 256 * 2^z
 * pixels, across and up alike. A drag moves the centre; a tap goes to the overlays, the last added
 * first. Written for this project; not the add-on's code.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private float lastX, lastY;
	private boolean dragged;

	/** The key is for the add-on's tile server, which this stand-in doesn't call. */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	/** No controls are shown: zooms go through getController().setZoom. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() * microdegreesPerPixel());
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * microdegreesPerPixel());
	}

	/**
	 * Latitude scales linearly here, unlike the add-on's Mercator map, where a degree of latitude
	 * spans more pixels the farther it lies from the equator.
	 */
	private double microdegreesPerPixel() {
		return 360E6 / (256L << zoom);
	}

	Point toPixels(GeoPoint point) {
		double scale = microdegreesPerPixel();
		return new Point((int) Math.round(getWidth() / 2 + (point.getLongitudeE6() - center.getLongitudeE6()) / scale),
				(int) Math.round(getHeight() / 2 - (point.getLatitudeE6() - center.getLatitudeE6()) / scale));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double scale = microdegreesPerPixel();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			dragged = true;
			center = new GeoPoint((int) (center.getLatitudeE6() + (event.getY() - lastY) * scale),
					(int) (center.getLongitudeE6() - (event.getX() - lastX) * scale));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (dragged) break;
			GeoPoint tapped = new GeoPoint((int) (center.getLatitudeE6() + (getHeight() / 2 - event.getY()) * scale),
					(int) (center.getLongitudeE6() + (event.getX() - getWidth() / 2) * scale));
			for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(tapped, this); i--);
			break;
		default:
			return super.onTouchEvent(event);
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
