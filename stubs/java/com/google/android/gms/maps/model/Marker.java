// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API v2 (Google Play
// services are not served here): a marker on the stand-in map. It keeps a copy of the options it was
// made from; GoogleMap hands this very object to its listeners and info window adapter.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private BitmapDescriptor icon;
	private float anchorU;
	private float anchorV;

	/** Stand-in only: GoogleMap.addMarker makes each marker from the options' state at that moment. */
	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Stand-in only: the map view draws the marker with this icon (null: a plain dot). */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	/** Stand-in only: the horizontal anchor, 0 left to 1 right of the icon. */
	public float getAnchorU() {
		return anchorU;
	}

	/** Stand-in only: the vertical anchor, 0 top to 1 bottom of the icon. */
	public float getAnchorV() {
		return anchorV;
	}
}
