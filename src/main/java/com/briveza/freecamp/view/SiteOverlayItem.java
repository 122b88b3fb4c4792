/*
 * A map marker that carries a camp site's name, address, facility, phone and website alongside its
 * point. MarkerItemizedOverlay reads these values back through the getters when it builds the
 * site's dialog.
 */
package com.briveza.freecamp.view;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class SiteOverlayItem extends OverlayItem {
	// ################## MEMBERS #####################################
	private String name;
	private String address;
	private String facility;
	private String phone;
	private String website;

	// ################## CONSTRUCTORS ################################
	public SiteOverlayItem(GeoPoint pt, String name, String address,
			String facility, String phone, String website) {
		// Title and snippet are left empty; the site details live only in this class's own fields.
		super(pt, "", "");
		this.name = name;
		this.address = address;
		this.facility = facility;
		this.phone = phone;
		this.website = website;
	}

	// ################ METHODS #######################################
	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getFacility() {
		return facility;
	}

	public String getPhone() {
		return phone;
	}

	public String getWebsite() {
		return website;
	}
}
