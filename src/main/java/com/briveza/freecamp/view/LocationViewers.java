/*
 * Builds a vertical layout around one MyMapView, adds a my-location overlay, and polls every 100
 * ms until the map has a nonzero span and a first fix has arrived. Once both hold, getBound starts
 * a GetLocationData fetch for the visible bounds, and the change listener calls getBound again
 * after each pan or zoom.
 */
package com.briveza.freecamp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.briveza.freecamp.R;

//####################################################################
// LocationViewers
//####################################################################
public class LocationViewers extends LinearLayout {
	// ################## MEMBERS #####################################
	public static MyMapView mapView = null;
    private MyLocationOverlay myLocation;
	private Drawable mydrawable;
	private Context mycontext;
	private Handler updateHandler = new Handler();
	/**
	 * This flag is static, so every instance shares it. It is 0 until the first location fix and 1
	 * after it; getBound fetches sites only when it is 1, and init resets it to 0.
	 */
	private static int located = 0;  
	/**
	 * The task reposts itself every 100 ms until the map is laid out and located. The pass where
	 * both conditions hold is the one that starts the first fetch, so the polling then stops.
	 */
	private Runnable waitForMapTimeTask = new Runnable() {
		public void run() {
			boolean laidOut = getBound();
			if (!laidOut || located==0)
				updateHandler.postDelayed(waitForMapTimeTask,100);
		}
	};

	// ################## CONSTRUCTORS ################################
	public LocationViewers(Context context) {
		super(context);
		init(context);
	}

	public LocationViewers(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	// ######################## METHODS ###############################
	public void init(Context cntxt) {
		mycontext = cntxt;
		located = 0;
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		String mapAPIKey = getResources().getString(R.string.map_api_key);
		// This assigns the static field, so a later LocationViewers replaces the map that every
		// instance returns from getMapView.
		mapView = new MyMapView(getContext(), mapAPIKey); 
		mapView.setEnabled(true);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		mapView.setOnChangeListener(new MapViewChangeListener());
        addView(mapView);
        mapView.getController().setZoom(10);

		myLocation = new MyLocationOverlay(cntxt, mapView);
		myLocation.enableCompass();
		myLocation.enableMyLocation();

		// On the first fix the map jumps to the user's position and sets located, which lets the
		// next poll or map change start a fetch.
		myLocation.runOnFirstFix(new Runnable() {	    
			public void run() {
				mapView.getController().animateTo(myLocation.getMyLocation());
				mapView.getController().stopAnimation(true);
				mapView.postInvalidate();
				located = 1;
			}
		});
		mapView.getOverlays().add(myLocation);

		mydrawable = getResources().getDrawable(R.drawable.bubble);	
		updateHandler.postDelayed(waitForMapTimeTask, 100);
	}

	private boolean getBound() {
		boolean res = true;
		int mLatSpan = mapView.getLatitudeSpan();
		int mLngSpan = mapView.getLongitudeSpan();

		// A zero span means the map has not been measured yet, so no bounds can be computed.
		if (mLatSpan == 0 || mLngSpan == 0) res = false;
        else if (located == 1) {
			GetLocationData getLocationDataTask = new GetLocationData(mapView, mycontext, mydrawable);
			GeoPoint mcenter = mapView.getMapCenter();

			// The arguments run min longitude, min latitude, max longitude, max latitude, in
			// microdegrees, matching getJSONfromURL. For example, a center latitude of 40,000,000
			// with a span of 200,000 gives 39,900,000 to 40,100,000. Each new task cancels the
			// previous one.
			getLocationDataTask.execute(
					(mcenter.getLongitudeE6()-mapView.getLongitudeSpan()/2),
					(mcenter.getLatitudeE6()-mapView.getLatitudeSpan()/2),
					(mcenter.getLongitudeE6()+mapView.getLongitudeSpan()/2),
					(mcenter.getLatitudeE6()+mapView.getLatitudeSpan()/2));
		}
		return res;
	}

	public MapView getMapView() {
		return mapView;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The screen is closed: the poll, compass and GPS updates stop, so they no longer hold the activity.
		updateHandler.removeCallbacks(waitForMapTimeTask);
		myLocation.disableCompass();
		myLocation.disableMyLocation();
		super.onDetachedFromWindow();
	}

	private class MapViewChangeListener implements MyMapView.OnChangeListener {
		public void onChange(MapView vw, GeoPoint newp, GeoPoint oldp,
				int newz, int oldz) {
			// Notifications where neither the center nor the zoom changed are skipped, so no
			// redundant fetch starts.
			if(!newp.equals(oldp) || newz != oldz) {
				getBound();
			}
		}
	}
}
