// Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps Android API v2
// (Google Play services are not served here): what a marker is made from. GoogleMap.addMarker copies
// it, so one options object can be changed and added again. The anchor is bottom centre by default.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	/** The stand-in map has no default info window, so the title is shown nowhere. */
	public MarkerOptions title(String title) {
		return this;
	}
}
