/*
 * Shows one trip on a map: the trip id comes from the intent extras and is looked up in
 * OperativeCache. A red polyline runs from the owner's hometown through each itinerary stop and
 * back home, and a scaled dot marker is placed at each stop. Each Marker is paired in the markers
 * map with a CustomMarker holding preformatted city, dates and companion-count text. When a marker
 * is tapped, the info window adapter reads that map to fill a custom balloon view. The camera
 * zooms to the first stop.
 */
package com.sysarex.gonnago;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MapActivity extends FragmentActivity
{
	private GoogleMap mMap;
	/**
	 * Keyed by the Marker objects returned from addMarker in onCreate and read back by the info
	 * window adapter; a marker not found here gives null, which the adapter covers with
	 * placeholder text.
	 */
	HashMap<Marker, CustomMarker> markers = new HashMap<Marker, CustomMarker>();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		// Get a handle to the Map Fragment
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, so a missing id is looked up as trip 0.
		int tripId = bundle.getInt("trip_id");
		
		// draw the polyline
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(getResources().getColor(R.color.map_red));
		polylineOptions.width(8);
		
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map_dot);
        // Scales the dot by 1.5 on each side, truncating, so a 15x15 bitmap becomes 22x22; this
        // one descriptor is shared by every marker.
        BitmapDescriptor bmpDesc =  BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * 1.5), (int) (bmp.getHeight() * 1.5), false));

		// The trip with this id must be in OperativeCache. If several match, the last one wins. If
		// none match, there is nothing to draw and the screen closes.
		Trip trip = null;
		ArrayList<Trip> trips = OperativeCache.getTrips();
		for(Trip tripOC : trips)
		{
			if(tripOC.getId() == tripId)
			{
				trip = tripOC;
			}
		}
		if(trip == null)
		{
			finish();
			return;
		}
		
		// add the hometown to the polyline
		LatLng start = new LatLng(trip.getOwnersHometown().getLat(), trip.getOwnersHometown().getLng()); 
		// Starting the line at the hometown makes the drawn route begin at home before the first
		// stop.
		polylineOptions.add(start);
		
		// add markers
		for(Itinerary itinerary : trip.getItineraries())
		{
			LatLng position = new LatLng(itinerary.getLat(), itinerary.getLng());
			polylineOptions.add(position);
			Marker marker = mMap.addMarker(new MarkerOptions().position(position).title(itinerary.getCity()).icon(bmpDesc));
			
			CustomMarker mark = new CustomMarker();
			// Centers the dot icon on the coordinate instead of the default bottom-center anchor.
			marker.setAnchor(0.5f, 0.5f);
			mark.city = itinerary.getCity();
			
			Calendar dateFrom = Calendar.getInstance();
			Calendar dateTo = Calendar.getInstance();
			dateFrom.setTimeInMillis(itinerary.getDateFrom());
			dateTo.setTimeInMillis(itinerary.getDateTo());
			
			// Built from local-time Calendars with US English short month names, e.g. 3 June to 10
			// June gives "3 Jun - 10 Jun".
			mark.dates = dateFrom.get(Calendar.DAY_OF_MONTH) + " " + dateFrom.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " - " + dateTo.get(Calendar.DAY_OF_MONTH) + " " + dateTo.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
			// Trip-wide companions plus this stop's own companions, with no deduplication, e.g. 2
			// + 1 gives "3".
			mark.friends = String.valueOf(trip.getCompanions().size() + itinerary.getCompanions().size());
			
			markers.put(marker, mark);
		}
	
		// add hometown again
		LatLng end = new LatLng(trip.getOwnersHometown().getLat(), trip.getOwnersHometown().getLng()); 
		// Closes the loop back to the hometown; with no itineraries the line holds only two
		// identical points.
		polylineOptions.add(end);
		
		// complete polyline
		mMap.addPolyline(polylineOptions);
		
		// zoom to first location
		if(trip.getItineraries().size() > 0)
		{
			LatLng zoomPosition = new LatLng(trip.getItineraries().get(0).getLat(), trip.getItineraries().get(0).getLng());
		    // Zoom level 5 frames a wide area around the first stop rather than a street view.
		    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(zoomPosition, 5);
		    mMap.animateCamera(cameraUpdate);
		}
		
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() 
		{
            // Inflated once and reused for every marker, so each call overwrites the previous
            // texts.
            private final View window = getLayoutInflater().inflate(R.layout.map_overlay, null);

            @Override
            public View getInfoWindow(Marker marker) 
            {
            	CustomMarker mark = markers.get(marker);
                TextView cityTV = ((TextView) window.findViewById(R.id.baloon_city));
                TextView datesTV = ((TextView) window.findViewById(R.id.baloon_dates));
                TextView friendsTV = ((TextView) window.findViewById(R.id.baloon_friends));
                // Font loading failures are only printed; the balloon is still returned with the
                // default font.
                try
                {
                	TextFormatters.setFont(cityTV, R.raw.enzoot_bold, getApplicationContext());
                    TextFormatters.setFont(datesTV, R.raw.enzoot_medi, getApplicationContext());
                    TextFormatters.setFont(friendsTV, R.raw.enzoot_bold, getApplicationContext());
                }
                catch(Exception e) {e.printStackTrace();}
                
                if(mark != null)
                {
	                cityTV.setText(mark.city);
	                datesTV.setText(mark.dates);
	                friendsTV.setText(mark.friends);
                }
                else
                {
                	cityTV.setText("unknown");
	                datesTV.setText("unknown");
	                friendsTV.setText("0");
                }

                return window;
            }

            // The Maps API calls this only when getInfoWindow returns null, which this adapter
            // never does.
            @Override
            public View getInfoContents(Marker marker) 
            {
                return null;
            }
        });
	}
	
	/**
	 * Holds display strings prepared once when each marker is created, so a tap needs no
	 * formatting.
	 */
	class CustomMarker
	{
		String city;
		String dates;
		String friends;
	}
}
