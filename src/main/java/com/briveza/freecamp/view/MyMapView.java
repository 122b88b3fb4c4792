/*
 * Lets a listener follow the map's moves and zooms. Each draw passes the current centre and zoom
 * beside those of the draw before, starting from the values the map had at construction.
 */
package com.briveza.freecamp.view;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

//####################################################################
// MyMapView: a MapView that tells a listener when it is drawn
//####################################################################
public class MyMapView extends MapView {
	public interface OnChangeListener {
		public void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom);
	}

	// ################## MEMBERS #####################################
	private OnChangeListener mListener;
	private GeoPoint mOldCenter;
	private int mOldZoom;

	// ################## CONSTRUCTORS ################################
	public MyMapView(Context context, String apiKey) {
		super(context, apiKey);
		mOldCenter = getMapCenter();
		mOldZoom = getZoomLevel();
	}

	// ######################## METHODS ###############################
	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	/* Runs on every frame: the listener gets the centre and zoom with those of the frame before */
	@Override
	public void computeScroll() {
		super.computeScroll();
		GeoPoint center = getMapCenter();
		int zoom = getZoomLevel();
		// Called even when nothing changed, so comparing the values is left to the listener.
		if (mListener != null) mListener.onChange(this, center, mOldCenter, zoom, mOldZoom);
		// Advances with or without a listener, so a listener set later compares against the last
		// draw, not against construction.
		mOldCenter = center;
		mOldZoom = zoom;
	}
}
