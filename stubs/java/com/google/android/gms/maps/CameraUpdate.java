// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps Android API v2 (Google Play
// services are not served here): where the camera goes, centre and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
