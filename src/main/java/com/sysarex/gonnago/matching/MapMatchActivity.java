/*
 * Shows on a map how an owner's trip and one of its matched trips overlap. onCreate picks the
 * owner trip from the OperativeCache list chosen by the launching tab, takes the matched trip from
 * it by id, and draws each trip as a polyline and its stops as markers. A matched stop gets a
 * percentage balloon that is recorded in the markers map. The info window adapter and the click
 * listeners share mCurrentMarker and that map: they swap a balloon for a dot while its tooltip is
 * open and put the balloon back afterwards. Tapping a tooltip opens the share dialog built in
 * onCreateDialog.
 */
package com.sysarex.gonnago.matching;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.utils.text.CustomTypefaceSpan;
import com.sysarex.gonnago.utils.text.Replacer;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MapMatchActivity extends FragmentActivity {
	
	private GoogleMap mMap;
	/**
	 * mOwnerTrip is the trip found in the cache, and mMatcherTrip is one of its matches, selected
	 * by the match_id extra.
	 */
	private Trip mOwnerTrip, mMatcher,mMatcherTrip;
	private ArrayList<Itinerary> mMatcherItineraries;
	/**
	 * Holds the TYPE constant of the launching tab. It decides which cache is read, whether the
	 * owner's line and dots are drawn, and how the second half of the tooltip is filled.
	 */
	private int mMatchType;
	/**
	 * Dot icon built once by getCircleIcon and reused for every unmatched stop and for any balloon
	 * whose tooltip is open.
	 */
	private BitmapDescriptor mSimpleIcon;
	/**
	 * Balloon marker whose tooltip is currently open. getInfoWindow sets it and a map click clears
	 * it; it is only ever set to a marker that has an entry in markers.
	 */
	protected Marker mCurrentMarker;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_match);
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		
		// Get extras.
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so absent extras arrive as id 0 and type 0
		// rather than failing here.
		int tripId = bundle.getInt("trip_id");
		int matchId = bundle.getInt("match_id");
		mMatchType = bundle.getInt("match_type");

		// Retrieve trip matches from cached data.
		// Two sets of data are imported: trip's owner and mMatcherTrip
		switch(mMatchType) {
			case FriendsTripsFragment.TYPE:
				mOwnerTrip = OperativeCache.getFriendsMatchById(tripId);
				break;
			case HometownFragment.TYPE:
				mOwnerTrip = OperativeCache.getHometownMatchById(tripId);
				break;
			default:
				mOwnerTrip = OperativeCache.getMyMatchById(tripId);
				break;
		}
		// finish() does not end onCreate, so the else branch is what keeps the drawing code from
		// running on a null trip.
		if (mOwnerTrip == null) {
			Toast.makeText(this, "Trip receiving error", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Retrieve match from trip owner's cached matches, using the ID passed in extras.
			mMatcherTrip = mOwnerTrip.getMatchById(matchId);
			
			// In all cases: focus on match's initial destination.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
					mMatcherTrip.getStartLatitude(), mMatcherTrip.getStartLongitude()),
					5);
			mMap.animateCamera(cameraUpdate);
			mMap.getUiSettings().setZoomControlsEnabled(false);

			mMap.setInfoWindowAdapter(matchToolTipAdapter);
			mMap.setOnMapClickListener(onMapClickListener);
			mMap.setOnMarkerClickListener(onMarkerClickListener);
			mMap.setOnInfoWindowClickListener(onInfoWindowClickListener);
			// For hometown matches only the matched trip is drawn. The owner's list is replaced by
			// an empty one, so drawMarkers adds only matcher markers.
			if (mMatchType != HometownFragment.TYPE) {
				// Draw both lines.
				drawItineraryLine(mMatcherTrip, R.id.map_match_user2_placeholder, R.id.map_match_user2_image, R.id.map_match_user2_name, R.color.map_blue);
				drawItineraryLine(mOwnerTrip, R.id.map_match_user1_placeholder, R.id.map_match_user1_image, R.id.map_match_user1_name, R.color.map_red);
				drawMarkers(mOwnerTrip.getItineraries(), mMatcherTrip.getItineraries());
			} else {
				// Draw only one line.
				drawItineraryLine(mMatcherTrip, R.id.map_match_user2_placeholder, R.id.map_match_user2_image, R.id.map_match_user2_name, R.color.map_blue);
				drawMarkers(new ArrayList<Itinerary>(), mMatcherTrip.getItineraries());
			}
		}
	}

	/**
	 * Draw markers on the map.
	 */
	private void drawMarkers(ArrayList<Itinerary> ownerItineraries, ArrayList<Itinerary> matcherItineraries) {
		BitmapDescriptor bmpDesc = getCircleIcon();
		// One MarkerOptions is shared by every dot; position() changes it in place, so each
		// addMarker call uses the position set just before it.
		MarkerOptions markerOptions = new MarkerOptions().icon(bmpDesc).anchor(0.5f, 0.5f);
		Itinerary itinerary;
		Marker marker;
		// First draw all matcher's markers.
		for (Itinerary matcherItinerary : matcherItineraries) {
			Log.w("MapMatchActivity", "match: " + matcherItinerary.getCity() + " has: "
					+ matcherItinerary.hasMatch() + " has: " + matcherItinerary.getMatchWith());
			// A matched stop looks up the owner's itinerary named by getMatchWith. It gets a
			// balloon anchored near the bottom (0.9 of the icon's height), so the bubble sits
			// above the point, not centred on it.
			if (matcherItinerary.hasMatch()) {
				// Matched itinerary. Draw bubble.
				itinerary = mOwnerTrip.getItineraryById(matcherItinerary.getMatchWith());
				LatLng positions = new LatLng(matcherItinerary.getLat(), matcherItinerary.getLng());
				
				marker = mMap.addMarker(new MarkerOptions().position(positions).anchor(0.5f, 0.9f));
				prepareMarker(itinerary, matcherItinerary, marker);
			} else {
				// Non matched itinerary. Draw circle.
				LatLng positions = new LatLng(matcherItinerary.getLat(), matcherItinerary.getLng());
				marker = mMap.addMarker(markerOptions.position(positions));
			}
		}
		// Owner dots are added after the matcher markers so they are drawn on top.
		if (mMatchType != HometownFragment.TYPE) {
			// Draw unmatch owner markers in second position (above everything).
			for (Itinerary ownerItinerary : ownerItineraries) {
				Log.w("MapMatchActivity", "owner: " + ownerItinerary.getCity());
				// Finds the matcher stop paired with this owner stop. If both are at the same
				// coordinates, that balloon already marks the point, so no dot is added; a pair at
				// different coordinates still gets a dot. The comparison is exact double equality.
				itinerary = mMatcherTrip.getItineraryByMatchWithId(ownerItinerary.getId());
				if (itinerary != null) {
					if (itinerary.getLat() != ownerItinerary.getLat() || itinerary.getLng() != ownerItinerary.getLng()) {
						LatLng positions = new LatLng(ownerItinerary.getLat(), ownerItinerary.getLng());
						marker = mMap.addMarker(markerOptions.position(positions));
					}
				} else {
					// Non matched itinerary. Draw circle.
					LatLng positions = new LatLng(ownerItinerary.getLat(), ownerItinerary.getLng());
					marker = mMap.addMarker(markerOptions.position(positions));
				}
				
			}
		}
	}

	/**
	 * Get the icon to represent a non matched itinerary point.
	 * @return
	 */
	private BitmapDescriptor getCircleIcon() {
		// Decoded lazily on first use and then kept for the life of the activity.
		if (mSimpleIcon == null) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map_dot);
			mSimpleIcon = BitmapDescriptorFactory.fromBitmap(bmp);
		}
		return mSimpleIcon;
	}

	/**
	 * Returns a bubble icon to put on the map depending on the matchOn % 
	 * @param matchOn
	 * @return
	 */
	private BitmapDescriptor getBalloonIcon(int matchOn) {
		// Renders the balloon layout off screen: set the text (matchOn 75 becomes "75%"), measure,
		// lay out at the measured size and draw into a new ARGB bitmap. Each call creates a
		// separate icon, so every balloon carries its own percentage.
		View balloon = getLayoutInflater().inflate(R.layout.map_match_percent, null);
		TextView percent = (TextView) balloon.findViewById(R.id.baloon_percent);
		percent.setText(String.valueOf(matchOn) + "%");
		
		balloon.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Bitmap bmp = Bitmap.createBitmap(balloon.getMeasuredWidth(), balloon.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		balloon.layout(0, 0, balloon.getMeasuredWidth(), balloon.getMeasuredHeight());
		balloon.draw(c);
		BitmapDescriptor percentBmpDesc = BitmapDescriptorFactory.fromBitmap(bmp);
		
		return percentBmpDesc;
	}

	/**
	 * Shows the trip owner's header (placeholder made visible, photo, name) and adds a polyline of
	 * the given colour. The line is a closed loop from the owner's hometown through the
	 * itineraries in list order and back: hometown H with stops A and B gives H, A, B, H. A
	 * failure to set the font is only logged, so the line is still drawn.
	 */
	private void drawItineraryLine(Trip trip, int placeId, int userId, int textId, int color) {
		Traveler user = trip.getOwner();
		PolylineOptions lineOptions = new PolylineOptions();
		lineOptions.color(getResources().getColor(color));
		lineOptions.width(5);
		
		LinearLayout place = (LinearLayout) findViewById(placeId);
		ImageView userImage = (ImageView) findViewById(userId);
		TextView userName = (TextView) findViewById(textId);

		place.setVisibility(View.VISIBLE);
		OperativeCache.getImageFetcher().loadImage(user.getFacebookImageLink(),	userImage);
		userName.setText(user.getName());
		try {
			TextFormatters.setFont(userName, R.raw.enzoot_bold, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		LatLng start = new LatLng(trip.getOwnersHometown().getLat(), trip.getOwnersHometown().getLng());
		lineOptions.add(start);

		LatLng position;
		for (Itinerary itinerary : trip.getItineraries()) {
			position = new LatLng(itinerary.getLat(), itinerary.getLng());
			lineOptions.add(position);
		}

		LatLng end = new LatLng(trip.getOwnersHometown().getLat(), trip.getOwnersHometown().getLng());
		lineOptions.add(end);

		mMap.addPolyline(lineOptions);
	}

	/**
	 * Provide tooltip information to a specific marker.
	 * @param ownerItinerary
	 * @param matcherItinerary
	 * @param marker
	 */
	private void prepareMarker(Itinerary ownerItinerary, Itinerary matcherItinerary, Marker marker) {
		// Swaps the marker to its balloon and records both itineraries plus that icon. The stored
		// icon is what the listeners restore after getInfoWindow replaces it with a dot. Only
		// balloon markers are put in markers, so lookups for dots return null.
		BitmapDescriptor icon = getBalloonIcon(matcherItinerary.getMatchOn());
		marker.setIcon(icon);
		ItineraryMarker mark = new ItineraryMarker();
		mark.ownerItinerary = ownerItinerary;
		mark.matcherItinerary = matcherItinerary;
		mark.icon = icon;
		markers.put(marker, mark);
	}
	
	/**
	 * Keyed by Marker. It is filled only by prepareMarker and read by the adapter and all three
	 * listeners.
	 */
	HashMap<Marker, ItineraryMarker> markers = new HashMap<Marker, MapMatchActivity.ItineraryMarker>();
	class ItineraryMarker {
		BitmapDescriptor icon;
		Itinerary matcherItinerary, ownerItinerary;
	}
	
	/**
	 * When a different marker is tapped while a balloon's tooltip is open, the previous marker
	 * gets its balloon icon and bottom anchor back. Returning false keeps the map's default
	 * behaviour of centring and opening the info window, which calls getInfoWindow and sets
	 * mCurrentMarker again.
	 */
	private OnMarkerClickListener onMarkerClickListener = new OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			ItineraryMarker old_mark;
			if (mCurrentMarker != null) {
				Log.w("OnMarkerClickListener", "eq: " + mCurrentMarker.equals(marker));
				if (!mCurrentMarker.equals(marker)) {
					old_mark = markers.get(mCurrentMarker);
					mCurrentMarker.setIcon(old_mark.icon);
					mCurrentMarker.setAnchor(0.5f, 0.9f);
				}
			}
			return false;
		}
	};
	
	/**
	 * Tapping empty map restores the open balloon and clears mCurrentMarker. With no current
	 * marker, HashMap.get(null) returns null and nothing happens.
	 */
	private OnMapClickListener onMapClickListener = new OnMapClickListener() {
		
		@Override
		public void onMapClick(LatLng arg0) {
			ItineraryMarker mark = markers.get(mCurrentMarker);
			Log.w("OnMapClickListener", "clic: " + mark);
			if (mark != null) {
				Marker marker = mCurrentMarker;
				marker.setIcon(mark.icon);
				marker.setAnchor(0.5f, 0.9f);
				mCurrentMarker = null;
			}
		}
	};
	
	/**
	 * Only markers with an entry in markers, which are the balloons, open the share dialog.
	 */
	private OnInfoWindowClickListener onInfoWindowClickListener = new OnInfoWindowClickListener() {
		
		@Override
		public void onInfoWindowClick(Marker marker) {
			ItineraryMarker mark = markers.get(marker);
			if (mark != null) {
				MapMatchActivity.this.showDialog(DialogFactory.SHARE_DLG_ID);
			}
		}
	};
	
	/**
	 * Returning a view from getInfoWindow replaces the whole info window frame. Returning null
	 * from both methods leaves the marker with the map's default window.
	 */
	InfoWindowAdapter matchToolTipAdapter = new InfoWindowAdapter() {
		private View window;
		@Override
		public View getInfoContents(Marker marker) {
			// Useless, see getInfoWindow
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			ItineraryMarker mark = markers.get(marker);
			// Dots have no entry in markers, so they get no custom tooltip and mCurrentMarker is
			// left unchanged.
			if (mark == null) {
				return null;
			}
			
			// While its tooltip is shown, the balloon is replaced by the centred dot; onMapClick
			// or a tap on another marker puts it back.
			mCurrentMarker = marker;
			mCurrentMarker.setIcon(getCircleIcon());
			mCurrentMarker.setAnchor(0.5f, 0.5f);
			
			Log.w("InfoWindowAdapter", "show: " + mark);
			
			// A fresh view is inflated on every call, and the field keeps only the latest one.
			window = getLayoutInflater().inflate(R.layout.map_match_overlay, null);

			String city = mark.matcherItinerary.getCity();
			String country = mark.matcherItinerary.getCountry();
			
			Typeface bold_font = TextFormatters.getTypeface(R.raw.enzoot_bold, MapMatchActivity.this);
			Typeface medi_font = TextFormatters.getTypeface(R.raw.enzoot_medi, MapMatchActivity.this);
			
			CharSequence text;
			Traveler owner = mOwnerTrip.getOwner(), matcher = mMatcherTrip.getOwner();
			TextView cityText = (TextView) window.findViewById(R.id.baloon_city);
			ImageView ownerImage = (ImageView) window.findViewById(R.id.baloon_user2_image);
			ImageView matcherImage = (ImageView) window.findViewById(R.id.baloon_user1_image);
			TextView ownerText = (TextView) window.findViewById(R.id.baloon_user2_text);
			TextView matcherText = (TextView) window.findViewById(R.id.baloon_user1_text);
			
			// Highlight text inside the tags #...#
			text = getString(R.string.map_match_overlay_location);
			text = Replacer.replace(text, "city", String.valueOf(city));
			text = TextFormatters.setSpanBetweenTokens(text, "#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
			text = Replacer.replace(text, "country", String.valueOf(country));
			text = TextFormatters.setSpanBetweenTokens(text, "#", new CustomTypefaceSpan("", medi_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
			cityText.setText(text);
			
			renderMatcherText(matcher, mark.matcherItinerary, matcherImage, matcherText, bold_font, medi_font);
			
			// The matcher always fills the user1 views. The owner fills user2 with the "my"
			// template from the my-trips tab and with the matcher template from the friends tab.
			// From the hometown tab the user2 half and its divider are hidden.
			if (mMatchType == MyTripsFrafment.TYPE) {
				// form My matches tab.
				renderOwnerText(owner, mark.ownerItinerary, ownerImage, ownerText, bold_font, medi_font);
			} else if (mMatchType == FriendsTripsFragment.TYPE) {
				// from Friends tab.
				renderMatcherText(owner, mark.ownerItinerary, ownerImage, ownerText, bold_font, medi_font);
			} else if (mMatchType == HometownFragment.TYPE) {
				// from Hometown tab. Hide the other
				LinearLayout user2Holder = (LinearLayout) window.findViewById(R.id.baloon_user2_placeholder);
				user2Holder.setVisibility(View.GONE);
				ImageView matcherDivider = (ImageView) window.findViewById(R.id.baloon_user2_divider);
				matcherDivider.setVisibility(View.GONE);
			}
			
			
			
			return window;
		}
	};


	/**
	 * Renders matches text and photo into the overlayed textview and image.
	 * @param matcher
	 * @param matcherItinerary
	 * @param matcherImage
	 * @param matcherText
	 * @param bold_font
	 * @param medi_font
	 */
	public void renderMatcherText(Traveler matcher, Itinerary matcherItinerary,
			ImageView matcherImage, TextView matcherText, Typeface bold_font, Typeface medi_font) {
		
		// Loads the traveler's photo and fills in the name. The start and end dates are formatted
		// as "dd MMM" and upper-cased, so in an English locale the 5th of March becomes "05 MAR".
		// Each date replaces its "#from#" or "#to#" placeholder still wrapped in #, so the
		// following span pass makes it bold and red.
		OperativeCache.getImageFetcher().loadImage(matcher.getFacebookImageLink(), matcherImage);
		
		CharSequence matcherInfo = getString(R.string.map_match_overlay_matcher_text);
		String format;
		matcherInfo = Replacer.replace(matcherInfo, "name", matcher.getName());
		matcherInfo = TextFormatters.setSpanBetweenTokens(matcherInfo, "#", new CustomTypefaceSpan("", bold_font));
		format = DateFormat.format("dd MMM", new Date(matcherItinerary.getDateFrom())).toString().toUpperCase();
		matcherInfo = Replacer.replace(matcherInfo, "#from#", "#" + format + "#");
		matcherInfo = TextFormatters.setSpanBetweenTokens(matcherInfo, "#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
		format = DateFormat.format("dd MMM", new Date(matcherItinerary.getDateTo())).toString().toUpperCase();
		matcherInfo = Replacer.replace(matcherInfo, "#to#", "#" + format + "#");
		matcherInfo = TextFormatters.setSpanBetweenTokens(matcherInfo, "#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
		
		matcherText.setText(matcherInfo);
	}

	/**
	 * Renders "my" itinerary text.
	 * @param owner
	 * @param ownerItinerary
	 * @param ownerImage
	 * @param ownerText
	 * @param bold_font
	 * @param medi_font
	 */
	protected void renderOwnerText(Traveler owner, Itinerary ownerItinerary,
			ImageView ownerImage, TextView ownerText, Typeface bold_font, Typeface medi_font) {
		
		// Same steps as renderMatcherText, except that no name is substituted, because this
		// template describes the viewer's own stop.
		OperativeCache.getImageFetcher().loadImage(owner.getFacebookImageLink(), ownerImage);
		
		CharSequence ownerInfo = getString(R.string.map_match_overlay_my_text);
		String format;
		ownerInfo = TextFormatters.setSpanBetweenTokens(ownerInfo, "#", new CustomTypefaceSpan("", bold_font));
		format = DateFormat.format("dd MMM", new Date(ownerItinerary.getDateFrom())).toString().toUpperCase();
		ownerInfo = Replacer.replace(ownerInfo, "#from#", "#" + format + "#");
		ownerInfo = TextFormatters.setSpanBetweenTokens(ownerInfo, "#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
		format = DateFormat.format("dd MMM", new Date(ownerItinerary.getDateTo())).toString().toUpperCase();
		ownerInfo = Replacer.replace(ownerInfo, "#to#", "#" + format + "#");
		ownerInfo = TextFormatters.setSpanBetweenTokens(ownerInfo, "#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
		
		ownerText.setText(ownerInfo);
	}
	
	/**
	 * Passes the owner trip id and card_id 0 to DialogFactory. The legacy showDialog path calls
	 * this only the first time for each dialog id and then reuses that dialog, so these extras are
	 * built once.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Bundle extras = new Bundle();
		extras.putInt("trip_id", mOwnerTrip.getId());
		extras.putInt("card_id", 0);
		return DialogFactory.getDialogById(id, this, extras);
	}

}
