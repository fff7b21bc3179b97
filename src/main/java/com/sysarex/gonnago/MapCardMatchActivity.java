/*
 * Shows two travelers' matching trips on a map. onCreate takes the map from the layout fragment,
 * then getTrips requests the match for the trip and match ids passed in the intent. On success,
 * the first trip in the response becomes the owner trip and its first match becomes the matcher
 * trip, and setTrips centres the camera and draws each route plus the stop markers. Matched stops
 * get a balloon showing a percentage and are recorded in markers; other stops get a plain dot.
 * Opening a balloon's info window swaps it for the dot and stores it in mCurrentMarker, so a later
 * tap can put the balloon back; tapping that window opens the share dialog.
 */
package com.sysarex.gonnago;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.matching.FriendsTripsFragment;
import com.sysarex.gonnago.matching.HometownFragment;
import com.sysarex.gonnago.matching.MyTripsFrafment;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.utils.text.CustomTypefaceSpan;
import com.sysarex.gonnago.utils.text.Replacer;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class MapCardMatchActivity extends FragmentActivity {

    private GoogleMap mMap;
    private ArrayList<Itinerary> mMatcherItineraries;
    private Trip mOwnerTrip;
    private Trip mMatcherTrip;
    /**
     * Pairs a matcher stop with the owner stop it matches and the balloon icon drawn for it, so
     * the balloon can be restored after the marker was switched to the dot.
     */
    class ItineraryMarker{
        Itinerary ownerItinerary;
        Itinerary matcherItinerary;
        BitmapDescriptor icon;
    }

    /**
     * Only markers for matched stops are keys here; dots are never added, so a null lookup is how
     * the listeners and the adapter tell a dot from a balloon.
     */
    HashMap<Marker, ItineraryMarker> markers = new HashMap<Marker, ItineraryMarker>();
    /**
     * Decides what setTrips, drawMarkers and the info window draw; the Hometown branch shows only
     * the matcher's trip and hides the owner's part of the window.
     */
    private int mMatchType;
    /**
     * Counts failed getMatch requests for this screen and is checked against Constants.RETRIES in
     * onFailure.
     */
    private int retries;
    private Trip mMatcher;
    /**
     * Dot icon decoded on first use by getCircleIcon and then shared by every dot and every
     * selected balloon.
     */
    private BitmapDescriptor mSimpleIcon;
    /**
     * The balloon marker whose info window is open and which currently shows the dot, or null when
     * none is selected.
     */
    protected Marker mCurrentMarker;

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_match);
        // The map must be taken before getTrips, because the response handler ends in setTrips,
        // which draws on mMap.
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        getTrips();
    }

    /**
     * Builds the getMatch request from the intent's trip_id and match_id extras and the cached
     * session token; Bundle.getInt gives 0 for a missing key. A retry from onFailure calls this
     * again and so rebuilds the same request.
     */
    private void getTrips() {
        Bundle bundle = getIntent().getExtras();
        int tripId = bundle.getInt("trip_id");
        int matchId = bundle.getInt("match_id");
        RequestParams params	= new RequestParams();
        params.put("trip_id", String.valueOf(tripId));
        params.put("matching_trip_id", String.valueOf(matchId));
        params.put("token", OperativeCache.getToken());
        GonnaGoHttpClient.getMatch(params, new AsyncHttpResponseHandler(){
        	// Each handler instance owns its own dialog, created in onStart; onFinish and the
        	// error paths cancel it.
        	ProgressDialog progress;
            @Override
            public void onStart() {
                progress = new ProgressDialog(MapCardMatchActivity.this); 
                progress.setTitle("Loading");
                // The isFinishing check keeps a dialog from being shown on an activity that is
                // already closing.
                if(!progress.isShowing() && !isFinishing())
                    progress.show();
                super.onStart();
            }

            @Override
            public void onFinish() {
                if(progress.isShowing() && !isFinishing())
                    progress.cancel();
                super.onFinish();
            }

            @Override
            public void onFailure(Throwable error) {
                // A failure sends the same request again straight away, Constants.RETRIES times at
                // most and only while the screen is open; then the screen closes with a message.
                // Each retry opens its own progress dialog.
                if (retries++ < Constants.RETRIES && !isFinishing()) {
                    getTrips();
                } else {
                    progress.cancel();
                    Toast.makeText(MapCardMatchActivity.this, "Server error. Please try again later.", Toast.LENGTH_LONG).show();
                    finish();
                }
                super.onFailure(error);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                Log.e("getMatch", "content: " + content);
                try {
					GonnaGoAPI api = new GonnaGoAPI(content);
					if(!api.hasErrors() && api.getTrips().size() > 0){
						mOwnerTrip = api.getTrips().get(0);
						mMatcherTrip = mOwnerTrip.getMatches().get(0);
						// This path always sets MyTripsFrafment.TYPE, so after a successful
						// request the info window shows the owner's own dates through
						// renderOwnerText.
						mMatchType = MyTripsFrafment.TYPE;
						setTrips();
					} else {
						progress.cancel();
						Toast.makeText(MapCardMatchActivity.this, "Server error. Please try again later.", Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					progress.cancel();
					Toast.makeText(MapCardMatchActivity.this, "Server error. Please try again later.", Toast.LENGTH_LONG).show();
					finish();
				} catch (Exception e) {
					progress.cancel();
					finish();
				}
                super.onSuccess(statusCode, content);
            }
        });
	}

	/**
	 * Centres the camera at zoom 5 on the matcher trip's start point. The listeners and adapter
	 * are attached only here, once mOwnerTrip and mMatcherTrip exist, because the adapter reads
	 * both.
	 */
	private void setTrips() {
        CameraUpdate cameraUpdate = CameraUpdateFactory
                .newLatLngZoom(new LatLng(mMatcherTrip.getStartLatitude(), mMatcherTrip.getStartLongitude()), 5.0f);
        mMap.animateCamera(cameraUpdate);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setInfoWindowAdapter(matchToolTipAdapter);
        mMap.setOnMapClickListener(onMapClickListener);
        mMap.setOnMarkerClickListener(onMarkerClickListener);
        mMap.setOnInfoWindowClickListener(onInfoWindowClickListener );
		// Outside the Hometown type, both routes are drawn: the matcher's in blue and the owner's
		// in red. Hometown draws only the matcher route and gives drawMarkers an empty owner list.
		if(mMatchType != HometownFragment.TYPE){
			drawItineraryLine(mMatcherTrip, R.id.map_match_user2_placeholder, R.id.map_match_user2_image, R.id.map_match_user2_name, R.color.map_blue);
			drawItineraryLine(mOwnerTrip, R.id.map_match_user1_placeholder, R.id.map_match_user1_image, R.id.map_match_user1_name, R.color.map_red);
            drawMarkers(mOwnerTrip.getItineraries(), mMatcherTrip.getItineraries());
		}
		else{
            drawItineraryLine(mMatcherTrip, R.id.map_match_user2_placeholder, R.id.map_match_user2_image, R.id.map_match_user2_name, R.color.map_blue);
            drawMarkers(new ArrayList<Itinerary>(), mMatcherTrip.getItineraries());
		}
	}

	/**
	 * Walks the matcher stops first. A matched stop gets a balloon anchored near its bottom tip
	 * (0.5, 0.9), linked to the owner stop whose id equals getMatchWith; an unmatched stop gets a
	 * centred dot. Owner stops then get dots, except one matched at exactly the same coordinates,
	 * which its balloon already covers. For example, owner stop 7 and a matcher stop matched with
	 * 7 at the same point give one balloon; if the matcher stop lies elsewhere, the owner point
	 * gets a dot as well.
	 */
	private void drawMarkers(ArrayList<Itinerary> ownerItineraries, ArrayList<Itinerary> matcherItineraries) {
    	BitmapDescriptor bmpDesc = getCircleIcon();
		LatLng positions;
		// One MarkerOptions serves for all dots; only its position changes, and each addMarker
		// call takes the position set just before it.
		MarkerOptions markerOptions = new MarkerOptions().icon(bmpDesc).anchor(0.5f, 0.5f);
        for(Itinerary matcherItinerary: matcherItineraries ){
            Log.w("MapMatchActivity", "match: " + matcherItinerary.getCity() + " has: " + matcherItinerary.hasMatch() + " has: " + matcherItinerary.getMatchWith());
            if(matcherItinerary.hasMatch()){
                Itinerary ownerItinerary = mOwnerTrip.getItineraryById(matcherItinerary.getMatchWith());
                positions = new LatLng(matcherItinerary.getLat(), matcherItinerary.getLng());
                Marker marker = mMap.addMarker(new MarkerOptions().position(positions).anchor(0.5f, 0.9f));
                prepareMarker(ownerItinerary, matcherItinerary, marker);
            } else{
                positions = new LatLng(matcherItinerary.getLat(), matcherItinerary.getLng());
                mMap.addMarker(markerOptions.position(positions));
            }
        }

        if(mMatchType != HometownFragment.TYPE){
            for(Itinerary ownerItinerary: ownerItineraries ){
                Log.w("MapMatchActivity", "owner: " + ownerItinerary.getCity());
                Itinerary matcherItinerary = mMatcherTrip.getItineraryByMatchWithId(ownerItinerary.getId());
                if(matcherItinerary != null){
                    // Coordinates are compared exactly as doubles, so the owner's dot is skipped
                    // only at identical points.
                    if(matcherItinerary.getLat() != ownerItinerary.getLat() || matcherItinerary.getLng() != ownerItinerary.getLng()){
                        positions = new LatLng(ownerItinerary.getLat(), ownerItinerary.getLng());
                        mMap.addMarker(markerOptions.position(positions));
                    }
                } else{
                    positions = new LatLng(ownerItinerary.getLat(), ownerItinerary.getLng());
                    mMap.addMarker(markerOptions.position(positions));
                }
            }
        }
	}

	/**
	 * Decodes map_dot once and keeps the descriptor in mSimpleIcon, so repeated calls from
	 * drawMarkers and the adapter reuse one bitmap.
	 */
	private BitmapDescriptor getCircleIcon() {
		if(mSimpleIcon == null){
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map_dot);
	    	mSimpleIcon = BitmapDescriptorFactory.fromBitmap(bmp);
		}
    	return mSimpleIcon;
	}

	/**
	 * Renders the balloon layout offscreen: it inflates the layout, writes the percent (75 becomes
	 * "75%"), measures it, lays it out at the measured size and draws it into an ARGB bitmap of
	 * that size. Each call makes a new bitmap, so there is one per matched stop.
	 */
	private BitmapDescriptor getBalloonIcon(int matchOn ){
        View info = getLayoutInflater().inflate(R.layout.map_match_percent, null);
        TextView percent = (TextView) info.findViewById(R.id.baloon_percent);
        percent.setText(matchOn + "%");
        info.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        Bitmap bmp = Bitmap.createBitmap(info.getMeasuredWidth(), info.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        info.layout(0, 0, info.getMeasuredWidth(), info.getMeasuredHeight());
        info.draw(c);
        BitmapDescriptor percentBmpDesc = BitmapDescriptorFactory.fromBitmap(bmp);
        return percentBmpDesc;
    }

	/**
	 * Shows the traveler's photo and name in the given header slot, then draws a closed route of
	 * width 5 in the given colour: hometown, each stop in list order, then hometown again. A trip
	 * with stops A and B gives four points: home, A, B, home.
	 */
	private void drawItineraryLine(Trip trip, int placeId, int userId, int textId, int color) {
        Traveler user = trip.getOwner();
        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.color(getResources().getColor(color));
        lineOptions.width(5);

        LinearLayout place = (LinearLayout) findViewById(placeId);
		ImageView userImage = (ImageView) findViewById(userId);
		TextView userName = (TextView) findViewById(textId) ;

        place.setVisibility(View.VISIBLE);
        OperativeCache.getImageFetcher().loadImage(user.getFacebookImageLink(), userImage);
        userName.setText(user.getName());
        // A font failure is only logged; the name keeps the default font.
        try {
            TextFormatters.setFont(userName, R.raw.enzoot_bold, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LatLng positions = new LatLng(trip.getOwnersHometown().getLat(), trip.getOwnersHometown().getLng());
        lineOptions.add(positions);

        for(Itinerary itinerary: trip.getItineraries()){
            positions = new LatLng(itinerary.getLat(), itinerary.getLng());
            lineOptions.add(positions);
        }
        positions = new LatLng(trip.getOwnersHometown().getLat(), trip.getOwnersHometown().getLng());
        lineOptions.add(positions);

        mMap.addPolyline(lineOptions);
    }

	/**
	 * Replaces the marker's default icon with a balloon carrying the matcher stop's match
	 * percentage, and records both stops and that icon for the listeners and the adapter.
	 */
	private void prepareMarker(Itinerary ownerItinerary, Itinerary matcherItinerary, Marker marker){
        BitmapDescriptor icon = getBalloonIcon(matcherItinerary.getMatchOn());
        marker.setIcon(icon);
        ItineraryMarker mark	= new ItineraryMarker();
        mark.ownerItinerary = ownerItinerary;
        mark.matcherItinerary = matcherItinerary;
        mark.icon = icon;
        this.markers.put(marker, mark);
    }

	/**
	 * Returns false so the map keeps its default handling, which opens the info window through
	 * matchToolTipAdapter. If a different balloon was selected, its balloon icon and tip anchor
	 * come back first.
	 */
	private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(final Marker marker) {
			if(mCurrentMarker != null){
                Log.w("OnMarkerClickListener" , "eq: " + mCurrentMarker.equals(marker));
                if(!mCurrentMarker.equals(marker)){
                    // restore the balloon icon of the previously selected marker
                    ItineraryMarker old_mark = markers.get(mCurrentMarker);
                    mCurrentMarker.setIcon(old_mark.icon);
                    mCurrentMarker.setAnchor(0.5f, 0.9f);
                }
            }
            return false;
		}
	};
	
	/**
	 * A tap on empty map gives the selected balloon back its icon and tip anchor, then clears
	 * mCurrentMarker. With nothing selected, markers.get(null) on the HashMap returns null and
	 * nothing changes.
	 */
	private GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            ItineraryMarker mark	= markers.get(mCurrentMarker);
            Log.w("OnMapClickListener", "clic: "+ mark);
            if(mark != null){
                Marker marker	= mCurrentMarker;
                marker.setIcon(mark.icon);
                marker.setAnchor(0.5f, 0.9f);
                mCurrentMarker = null;
            }
        }
    };
	
	private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		
		public void onInfoWindowClick(Marker marker) {
            ItineraryMarker mark	= markers.get(marker);
            // Only balloon markers open the share dialog. Taps on a dot's window are ignored.
            if(mark != null)
                showDialog(DialogFactory.SHARE_DLG_ID);
		}
	};

    /**
     * Builds a custom window only for balloon markers; for dots it returns null. Because the icon
     * swap happens here, a balloon turns into a centred dot whenever its window is drawn, and
     * mCurrentMarker is set for the click listeners to undo later.
     */
    GoogleMap.InfoWindowAdapter matchToolTipAdapter			= new GoogleMap.InfoWindowAdapter() {

        // Holds the view inflated most recently for a balloon.
        private View window;

        @Override
        public View getInfoWindow(Marker arg0) {
        	ItineraryMarker mark	= markers.get(arg0);
        	View v	= null;
    		if(mark == null){
    			v	= null;
    		}
    		else{
    			mCurrentMarker = arg0;
                mCurrentMarker.setIcon(getCircleIcon());
                mCurrentMarker.setAnchor(0.5f, 0.5f);
        		Log.w("InfoWindowAdapter", "show: " + mark);
    			v = window =  getLayoutInflater().inflate(R.layout.map_match_overlay, null);
    			
        		String city				= mark.matcherItinerary.getCity();
        		String country			= mark.matcherItinerary.getCountry();
        		Typeface bold_font		= TextFormatters.getTypeface(R.raw.enzoot_bold, MapCardMatchActivity.this);
        		Typeface medi_font		= TextFormatters.getTypeface(R.raw.enzoot_medi, MapCardMatchActivity.this);
        		Traveler owner			= mOwnerTrip.getOwner();
        		Traveler matcher		= mMatcherTrip.getOwner();
        		
        		TextView cityText		= (TextView) window.findViewById(R.id.baloon_city) ;
        		ImageView ownerImage	= (ImageView) window.findViewById(R.id.baloon_user2_image);
        		ImageView matcherImage	= (ImageView) window.findViewById(R.id.baloon_user1_image) ;
        		TextView ownerText		= (TextView) window.findViewById(R.id.baloon_user2_text) ;
        		TextView matcherText	= (TextView) window.findViewById(R.id.baloon_user1_text) ;

        		// Two passes build the title. The first fills in the city and the second the
        		// country, and each styles the text between "#" tokens in red, in the bold and the
        		// medium typeface respectively.
        		CharSequence title	= TextFormatters.setSpanBetweenTokens(Replacer.replace(getString(R.string.map_match_overlay_location), "city", String.valueOf(city)), "#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
        		title	= TextFormatters.setSpanBetweenTokens(Replacer.replace(title, "country", String.valueOf(country)), "#", new CustomTypefaceSpan("", medi_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
        		cityText.setText(title);
        		
        		renderMatcherText(matcher, mark.matcherItinerary, matcherImage, matcherText, bold_font, medi_font);

        		// The matcher always fills the user1 slots and the owner the user2 slots. MyTrips
        		// shows the owner's own template, FriendsTrips describes the owner by name with
        		// the matcher template, and Hometown hides the owner slot and its divider.
        		if(mMatchType == MyTripsFrafment.TYPE){
        			renderOwnerText(owner, mark.ownerItinerary, ownerImage, ownerText, bold_font, medi_font);
        		}
        		else if(mMatchType == FriendsTripsFragment.TYPE){
        			renderMatcherText(owner, mark.ownerItinerary, ownerImage, ownerText, bold_font, medi_font);
        		}else if(mMatchType == HometownFragment.TYPE){
        			LinearLayout place = (LinearLayout) window.findViewById(R.id.baloon_user2_placeholder);
					place.setVisibility(View.GONE);
					ImageView divider = (ImageView) window.findViewById(R.id.baloon_user2_divider);
					divider.setVisibility(View.GONE);
        		}
    		}
        	return v;
        }

		@Override
        public View getInfoContents(Marker arg0) {
            return null;
        }
    };

    /**
     * Loads the photo and fills the matcher template: first the name, then the from and to dates.
     * Each date is formatted "dd MMM", uppercased and wrapped in "#" so the following pass styles
     * it bold and red; a date of 5 March becomes "#05 MAR#".
     */
    public void renderMatcherText(Traveler matcher, Itinerary matcherItinerary, ImageView matcherImage, TextView matcherText, Typeface bold_font, Typeface medi_font){
    	OperativeCache.getImageFetcher().loadImage(matcher.getFacebookImageLink(), matcherImage);

    	CharSequence matcherInfo	= TextFormatters.setSpanBetweenTokens(Replacer.replace(getString(R.string.map_match_overlay_matcher_text) ,"name", matcher.getName() ), "#", new CustomTypefaceSpan("", bold_font));
    	matcherInfo	= TextFormatters.setSpanBetweenTokens(Replacer.replace(matcherInfo, "#from#" , "#" + android.text.format.DateFormat.format("dd MMM", new Date(matcherItinerary.getDateFrom())).toString().toUpperCase() + "#" ),
    			"#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
    	matcherInfo	= TextFormatters.setSpanBetweenTokens(Replacer.replace(matcherInfo, "#to#" , "#" + android.text.format.DateFormat.format("dd MMM", new Date(matcherItinerary.getDateTo())).toString().toUpperCase() + "#" ),
				"#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
    	matcherText.setText(matcherInfo);
    }

    /**
     * Works like renderMatcherText, but starts from the owner's template, which takes no name, so
     * only the date placeholders are replaced.
     */
    protected void renderOwnerText(Traveler owner, Itinerary ownerItinerary, ImageView ownerImage, TextView ownerText, Typeface bold_font, Typeface medi_font) {
		OperativeCache.getImageFetcher().loadImage(owner.getFacebookImageLink(), ownerImage);
    	CharSequence ownerInfo	= TextFormatters.setSpanBetweenTokens(getString(R.string.map_match_overlay_my_text), "#", new CustomTypefaceSpan("", bold_font));
    	
    	ownerInfo	= TextFormatters.setSpanBetweenTokens(	Replacer.replace(ownerInfo, "#from#" , "#" + android.text.format.DateFormat.format("dd MMM", new Date(ownerItinerary.getDateFrom())).toString().toUpperCase() + "#"), 
    															"#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
    	ownerInfo	= TextFormatters.setSpanBetweenTokens(	Replacer.replace(ownerInfo, "#to#" , "#" + android.text.format.DateFormat.format("dd MMM", new Date(ownerItinerary.getDateTo())).toString().toUpperCase() + "#"),
					"#", new CustomTypefaceSpan("", bold_font), new ForegroundColorSpan(getResources().getColor(R.color.map_red)));
		ownerText.setText(ownerInfo);
	}

    /**
     * Runs for showDialog(SHARE_DLG_ID) and passes the owner trip id with card_id 0 to
     * DialogFactory. Managed dialogs are created once per id, so these extras reflect the trip at
     * the first share.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	Bundle extras	= new Bundle();
    	extras.putInt("trip_id", mOwnerTrip.getId() );
    	extras.putInt("card_id", 0);
    	
		return DialogFactory.getDialogById(id, MapCardMatchActivity.this, extras);
	}
}
