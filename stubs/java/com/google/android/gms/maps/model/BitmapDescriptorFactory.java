// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Google Maps Android
// API v2 (Google Play services are not served here): marker icons from bitmaps.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
