package com.briveza.freecamp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.briveza.freecamp.CampmapActivity;
import com.briveza.freecamp.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//####################################################################
//GetLocationData
//####################################################################
public class GetLocationData
extends AsyncTask<Integer, Integer, List<OverlayItem>> {
	//************************ FIELDS *****************************
	private MyMapView mView;
	/**
	 * Filled by doInBackground and read again in onPostExecute, which ignores its result argument.
	 * It stays null when the response can't be parsed.
	 */
	private List<OverlayItem> siteslist;
	private MarkerItemizedOverlay overlay;
    /**
     * Static because getJSONfromURL is static. Each new task overwrites it.
     */
    private static String callBackUrl;
	//Static to make sure there's only one task running at a time
	private static GetLocationData current = null;
	private CampmapActivity activity;
	private ProgressBar activityBar;

	//****************** CONSTRUCTORS **************************
	/**
	 * 
	 * @param mymapView
	 * @param context
	 * @param drawable
	 */
	public GetLocationData(MyMapView mymapView, Context context, Drawable drawable) {
		mView = mymapView;
		overlay = new MarkerItemizedOverlay(drawable, context);
        callBackUrl = context.getResources().getString(R.string.call_back_url);
        // The context must be a CampmapActivity, or this cast throws.
        activity = (CampmapActivity) context;
        activityBar = (ProgressBar) activity.findViewById(R.id.marker_progress);
        //Make sure there's only one task running at the same time
		if(current != null) current.cancel(true);
		current = this;
	}

	//***************** method overrides *****************************
	protected void onPreExecute() {
        activityBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected List<OverlayItem> doInBackground(Integer... params) {
		/*Fetch the sites within the given bounds as SiteOverlayItems*/

		int left  	  = params[0];
		int top   	  = params[1];
		int right	  = params[2];
		int bottom	  = params[3];

		JSONArray jres;
		try {
			// The bounds are microdegrees in the order min longitude, min latitude, max longitude,
			// max latitude, which is the order getJSONfromURL expects.
			jres = getJSONfromURL(left, top, right, bottom);
		}
		 catch (Exception e) {
            // doInBackground runs off the UI thread, so the alert is posted to it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.networkAlert();
                }

            });
            // An empty list makes onPostExecute add nothing to the map.
            siteslist = new ArrayList<OverlayItem>();
            return siteslist;
		}

        // A null array (unparseable response) leaves siteslist null with no alert.
        if(jres!=null) this.siteslist = convertToItemizedOverlay(jres);
	    
		return siteslist;
	}

	private List<OverlayItem> convertToItemizedOverlay(JSONArray objectarr) {
		List<OverlayItem> overlaylist = new ArrayList<OverlayItem>();
		Double lat = 0.0;
		Double lng = 0.0;
		String name;
		String address;
		String facility;
		String phone;
		String website;

		for (int i=0; i < objectarr.length(); i++) {
			try {
				JSONObject sitei = objectarr.getJSONObject(i);
				
				lat = sitei.getDouble("lat");
				lng = sitei.getDouble("lng");
				name = sitei.getString("name");
				address = sitei.getString("addr");
				facility = sitei.getString("facility");
				phone = sitei.getString("phone");
				website = sitei.getString("website");

				// Converts degrees to the microdegree ints GeoPoint takes, e.g. 45.123456 becomes
				// 45123456. The cast truncates toward zero.
				GeoPoint point = new GeoPoint((int)(lat*1E6), (int)(lng*1E6));

				SiteOverlayItem nitem = new SiteOverlayItem(point, name, address, facility, phone, website);
				overlaylist.add(nitem);
			} catch (JSONException e) {
				// The first malformed entry ends the loop. Entries before it are kept and the rest
				// are dropped.
				break;
			}
		}
		return overlaylist;
	}

	protected void onPostExecute(List<OverlayItem> result) {
		/*Update the UI after the data has been retrieved*/

        activityBar.setVisibility(View.GONE);
		// Every item here was built as a SiteOverlayItem, which this cast relies on.
		if (siteslist != null && !siteslist.isEmpty()) {
			for(OverlayItem item : siteslist) {
				overlay.addOverlay((SiteOverlayItem)item);
			}
			// Each task has its own overlay, so every fetch that returns sites adds another
			// overlay to the map.
			mView.getOverlays().add(overlay);
		}
		mView.postInvalidate();
		// Only clears the slot if no newer task has taken it.
		if(current==this) current = null;
	}

	//*********************** Network method **********************************

	public static JSONArray getJSONfromURL(int minlng, int minlat, int maxlng, int maxlat) throws Exception {
	    /*Builds the request URL from the bounds and parses the response
	     * into a JSONArray (null if it can't be parsed)*/
		String url =  callBackUrl + "?minlat=" + minlat + "&maxlat=" + maxlat + "&minlng=" + minlng + "&maxlng=" + maxlng;
		InputStream is = null;
	    String result = "";
	    JSONArray jArray = null;
	    //http get

	    try{
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpGet httpget = new HttpGet(url);
	            HttpResponse response = httpclient.execute(httpget);
	            HttpEntity entity = response.getEntity();
	            is = entity.getContent();

	    }catch(Exception e){
	            // Network failures reach doInBackground, which shows the network alert.
	            throw e;
	    }

	    //convert response to string
	    try{
	            // The body is decoded as ISO-8859-1. If reading fails, the stream is closed and the
	            // error reaches doInBackground, which shows the network alert.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	            StringBuilder sb = new StringBuilder();

	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                    // readLine strips line endings, so they are put back.
	                    sb.append(line + "\n");
	            }

	            is.close();
	            result = sb.toString();
	    } catch(Exception e) {
	            is.close();
	            throw e;
	    }

	    //try parse the string to a JSON object
	    try {
	            // On a parse failure jArray stays null, which callers treat as "no sites".
	            jArray = new JSONArray(result);
	    }
	    catch(JSONException e){
	    }

	    return jArray;
	}
}
