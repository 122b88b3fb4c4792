/*
 * Holds the site markers for one map overlay and shows a details dialog when a marker is tapped.
 * Items enter through addOverlay, which calls populate so the base class rebuilds its items
 * through size and createItem. onTap copies the tapped item's fields into an inflated dialog. The
 * dialog's Direction button calls showDirections, which hands the site's coordinates and name to a
 * maps activity.
 */
package com.briveza.freecamp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.briveza.freecamp.R;

import java.util.ArrayList;

public class MarkerItemizedOverlay extends ItemizedOverlay<SiteOverlayItem> {
	// ################## MEMBERS #####################################
	private ArrayList<SiteOverlayItem> mOverlays = new ArrayList<SiteOverlayItem>();
	Context mContext;
	
	// ################## CONSTRUCTORS ################################
	public MarkerItemizedOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom anchors the marker so its bottom center sits on the site's point.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}
	
	// ################## METHODS #####################################
	public void addOverlay(SiteOverlayItem overlay) {
		// An item the list already holds, as judged by equals, is skipped, and no populate runs
		// for it.
		if(!mOverlays.contains(overlay)) {
			mOverlays.add(overlay);
		    // populate must follow every change to the list; otherwise the base class keeps
		    // drawing and tapping its old items.
		    populate();
		}
	}
	
	@Override
	protected SiteOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	/* Dialog interface for the item*/
	@Override
	protected boolean onTap(int index) {
		SiteOverlayItem item = mOverlays.get(index);

		Activity activity = (Activity)mContext;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog,
				(ViewGroup) activity.findViewById(R.id.camp_layout));


		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setView(layout);

        TextView sitenametext = (TextView) layout.findViewById(R.id.sitename);
		sitenametext.setText(item.getName());

		String phonetext = item.getPhone();
		String websitetext = item.getWebsite();
        TextView upgradeview = (TextView) layout.findViewById(R.id.upgrade);

		if (phonetext.length() > 3 || websitetext.length()>8){
            upgradeview.setOnClickListener(upgradeListener);
        } else {
            upgradeview.setVisibility(View.GONE);
        }

		String addresstext = item.getAddress();
		TextView siteaddrtext = (TextView) layout.findViewById(R.id.address);
		// Addresses of 3 characters or fewer, such as "n/a", are hidden instead of shown.
		if (addresstext.length() > 3) {
			siteaddrtext.setText("Address: " + addresstext);
		} else {
			siteaddrtext.setVisibility(View.GONE);
		}
		
		TextView facilitytext = (TextView) layout.findViewById(R.id.facility);
		facilitytext.setText(item.getFacility());

		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		dialog.setPositiveButton("Direction", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
                // The item is looked up again by its index at the moment the button is pressed.
                showDirections(mOverlays.get(index).getPoint(), mOverlays.get(index).getName());
			}
		});
		dialog.setInverseBackgroundForced(true);

		dialog.show();
		// Returning true marks the tap as handled.
		return true;
	}

    private View.OnClickListener upgradeListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.briveza.camp&hl=pt_PT"));
            mContext.startActivity(intent);
        }
    };

    public void showDirections(GeoPoint dst, String name) {
		
        // Coordinates are converted from microdegrees to degrees; for example, latitude 40,123,456
        // becomes 40.123456. The value is a float, so the last digits may round.
        String dststr = String.valueOf(dst.getLatitudeE6()/1e6f) + ',' + String.valueOf(dst.getLongitudeE6()/1e6f);
        // The name's URL characters (& # ? and the like) are encoded so they can't cut the address.
        dststr += "+ (" + Uri.encode(name, " ") + ")";

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                      Uri.parse("http://maps.google.com/maps?f=d&daddr=" + dststr));
		// Pinning the component sends the intent only to that maps activity; if that activity is
		// not installed, startActivity throws ActivityNotFoundException.
		intent.setComponent(new ComponentName("com.google.android.apps.maps","com.google.android.maps.MapsActivity"));
		mContext.startActivity(intent);
	}
}
