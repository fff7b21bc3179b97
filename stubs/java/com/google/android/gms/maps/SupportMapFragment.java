// Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps Android API v2
// (Google Play services are not served here): a support Fragment, declared in layouts with
// <fragment class="com.google.android.gms.maps.SupportMapFragment">, whose view is the stand-in
// GoogleMap's view. getMap() is usable at once.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().makeView(inflater.getContext());
	}
}
