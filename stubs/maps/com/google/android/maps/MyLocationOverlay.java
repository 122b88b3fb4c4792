/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: the
 * user's location from LocationManager's GPS provider. It draws nothing and has no compass.
 * Written for this project; not the add-on's code.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final List<Runnable> onFirstFix = new ArrayList<Runnable>();
	private GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void enableCompass() {
	}

	public void disableCompass() {
	}

	/**
	 * Returns nothing; the add-on's version returns whether it could enable a provider.
	 */
	public void enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** Runs runnable now if a fix is known, else on the first fix. */
	public void runOnFirstFix(Runnable runnable) {
		// Returns nothing; the add-on's version returns true when it ran the runnable at once.
		if (myLocation != null) runnable.run();
		else onFirstFix.add(runnable);
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
				(int) Math.round(location.getLongitude() * 1E6));
		for (Runnable runnable : onFirstFix) runnable.run();
		onFirstFix.clear();
	}
}
