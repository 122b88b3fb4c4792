/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: the
 * activity that a MapView belongs to. Written for this project; not the add-on's code.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * No abstract isRouteDisplayed, unlike the add-on.
 */
public abstract class MapActivity extends Activity {
}
