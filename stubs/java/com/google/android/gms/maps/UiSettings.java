// Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps Android API v2 (Google Play
// services are not served here). The stand-in map view draws no zoom controls, so turning them off
// changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
