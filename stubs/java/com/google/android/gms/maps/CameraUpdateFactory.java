// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps Android API v2
// (Google Play services are not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
