/*
 * Opens the main layout as the app's map screen, and can warn in a dialog that the camp sites need
 * a network connection.
 */
package com.briveza.freecamp;

import android.app.AlertDialog;
import android.os.Bundle;

import com.google.android.maps.MapActivity;

//####################################################################
// CampmapActivity: the start, showing the map of the camp sites
//####################################################################
public class CampmapActivity extends MapActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	/* Tells the user that the sites can't be loaded without a network */
	public void networkAlert() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("No network");
		dialog.setMessage("The camp sites can't be loaded without a network connection.");
		// A null listener still lets OK close the dialog, since AlertDialog buttons dismiss it
		// themselves.
		dialog.setPositiveButton("OK", null);
		dialog.show();
	}
}
