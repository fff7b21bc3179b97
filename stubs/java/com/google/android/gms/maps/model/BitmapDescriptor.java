// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps Android API v2
// (Google Play services are not served here): the bitmap a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Stand-in only: the map view draws this bitmap. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
