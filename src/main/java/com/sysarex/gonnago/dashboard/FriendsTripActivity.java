/*
 * Shows one trip of a friend, found by the "trip_id" extra, as a small map, a left list of other
 * upcoming trips and a stack of itinerary cards with a detail card that slides over them. onCreate
 * builds the real layout after a short delay and setView wires the views and calls getTrip, which
 * posts the trip id with the cached Facebook friend ids and copies the returned itineraries into
 * the cached trip. On success setTrip picks that cached trip as mTrip, fills the header and list
 * and calls addCards. The card fields toUp and up are shared between addCards, its "more" button
 * and setUpText.
 */
package com.sysarex.gonnago.dashboard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.sysarex.gonnago.BaseFragmentActivity;
import com.sysarex.gonnago.MapActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.FriendsTripFriendsAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.utils.text.TextFormatters;
import com.sysarex.gonnago.widgets.FriendsItinereryCardView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsTripActivity extends BaseFragmentActivity {
	
	private RelativeLayout mainView;
	private FriendsItinereryCardView card;
	private Trip mTrip;
	private RelativeLayout mCardsLayout;
	private LayoutInflater mLayoutInflater;
	private ProgressDialog progress;
	private GoogleMap mMap;
	/**
	 * Pixel height of a card once the "more" button has folded it, read from resources in
	 * setDisplayParams.
	 */
	int cardHiddenHeight;
	/**
	 * Pixel step between unfolded cards; each small card is also laid out at twice this height, so
	 * neighbours overlap.
	 */
	int cardNormalHeight;
	/**
	 * Full display height, used as a translation that moves the detail card off the bottom of the
	 * screen.
	 */
	int cardFullTranslation;
	
	/**
	 * How many cards fit before the "more" button is needed; computed once in setDisplayParams
	 * while it is still 0.
	 */
	int toUp=0;
	/**
	 * How many cards are currently folded to the hidden height; reset to 0 when the stack is
	 * unfolded.
	 */
	int up=0;
	int titleHeight;
	/**
	 * Failed trip requests so far; compared with Constants.RETRIES before another request is sent.
	 */
	private int retries;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// A placeholder layout is shown first; the real one is set about 100 ms later in
		// onPostExecute.
		setContentView(R.layout.dummy);
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				
			}
			@Override
			protected Void doInBackground(Void... params) {
				
				SystemClock.sleep(100);
				mLayoutInflater = getLayoutInflater();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				progress = new ProgressDialog(FriendsTripActivity.this);
				progress.setTitle(R.string.loading);
				progress.setCancelable(false);
				// This dialog cannot be cancelled by the user and is dismissed when getTrip's
				// request ends.
				if(progress!=null && !progress.isShowing() && !isFinishing()) progress.show();
				// Inflated with a null parent, so the layout's root params are only applied by the
				// following setContentView.
				mainView = (RelativeLayout) mLayoutInflater.inflate(R.layout.activity_friends_trip, null);
				
				setContentView(mainView);
				setView();
				
			}
			
		}.execute((Void)null);
	}
	
	protected void setView() {
		mLayoutInflater = getLayoutInflater();
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.small_map))
				.getMap();
		mCardsLayout	= (RelativeLayout) findViewById(R.id.friends_trip_cards_list);
		card 			= (FriendsItinereryCardView) findViewById(R.id.friends_trip_card_details);
		TextView share = (TextView) findViewById(R.id.friends_trip_share);
		TextView back = (TextView) findViewById(R.id.friends_trip_back);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});
		// Must run after the card view is found, since its onPostExecute animates and shows the
		// card.
		setDisplayParams();
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mTrip == null) return;
				Intent profileIntent = new Intent(FriendsTripActivity.this, FriendsProfileActivity.class);
				Bundle b = new Bundle();
				b.putLong("fb_id", mTrip.getOwner().getFacebookId());
				profileIntent.putExtras(b);			
				// The profile screen replaces this one instead of stacking above it.
				finish();
				startActivity(profileIntent);
			}
		});
		
		findViewById(R.id.friends_trip_left_menu_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleHeight = FriendsTripActivity.this.getResources()
				.getDimensionPixelSize(R.dimen.friends_trip_title);
		findViewById(R.id.friends_trip_title).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mTrip == null) return;
				Intent profileIntent = new Intent(FriendsTripActivity.this, FriendsProfileActivity.class);
				Bundle b = new Bundle();
				b.putLong("fb_id", mTrip.getOwner().getFacebookId());
				profileIntent.putExtras(b);			
				finish();
				startActivity(profileIntent);
				
			}
		});
		// The detail card reports its own controls here; the dialogs it opens are built in
		// onCreateDialog from mTrip and the card's current id.
		card.setOnCardClickListener(new FriendsItinereryCardView.OnCardClickListener() {
			@Override
			public void onDragControlClick() {
				// The card's ids are cleared before it slides down out of view by
				// cardFullTranslation, after which the map fragment is shown again.
				card.nullIds();
				ViewPropertyAnimator.animate(card)
				.translationY(cardFullTranslation)
				.alpha(1).setDuration(300)
				.setListener(null);
				enableMap();
			}
			
			@Override
			public void onAllMatchesClick() {
				showDialog(DialogFactory.MATCHING_FRIENDS_DLG_ID);
			}
			
			@Override
			public void onAllCompanionsClick() {
				showDialog(DialogFactory.FRIENDS_TRAVELLING_WITH_DLG_ID);
			}
			
			@Override
			public void onShareClick() {
				showShareDialog();
			}
		});
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng point) {
				  if (mTrip == null) return;
				  Intent intent = new Intent(getApplicationContext(), MapActivity.class);
			      Bundle bundle = new Bundle();
			      bundle.putInt("trip_id", mTrip.getId());
			      intent.putExtras(bundle);
			      startActivity(intent);
				
			}
		});
		// Started last, once every listener is set, because its success path reads views and mMap
		// through setTrip.
		getTrip();
	}
	
	private void getTrip() {
		RequestParams rp = new RequestParams();
		// The screen cannot work without a "trip_id" extra; a missing extras bundle throws here.
		int tripId = getIntent().getExtras().getInt("trip_id");
		try {
			// The "trips" parameter is a JSON array holding one object: the trip id and the ids of
			// all cached Facebook friends.
			JSONObject tripp = new JSONObject();
			tripp.put("trip_id", tripId);
			JSONArray    frnds = new JSONArray();
			for (FBFriend userF : OperativeCache.getFbFriends()) {
				frnds.put(userF.getId());
			}
			tripp.put("friends",     frnds);
			
			rp.put("trips", 	new JSONArray().put(tripp).toString());
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The token is added even when building the JSON failed, so the request is still sent,
		// just without "trips".
		rp.put("token",		OperativeCache.getToken());
		
		GonnaGoHttpClient.getTrips(rp, new AsyncHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
			}
			@Override
			public void onFailure(Throwable error, String content) {
				// retry a few times, then give up and close the screen
				if (retries++ < Constants.RETRIES) getTrip(); else {
					// After Constants.RETRIES further attempts fail, the progress dialog is
					// closed, a network error is shown and the screen finishes.
					progress.cancel();
					Toast.makeText(FriendsTripActivity.this, R.string.error_network_not_available, Toast.LENGTH_LONG).show();
					finish();
				}
				super.onFailure(error, content);
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					// Only the first returned trip is used; its itineraries replace those of the
					// cached trip with the same id, and the cached object is what setTrip reads.
					GonnaGoAPI api = new GonnaGoAPI(content);
					if(api.getTrips().size()>0){
						Trip trip = api.getTrips().get(0);
						Trip tripOC = OperativeCache.getTripById(trip.getId());
						if(tripOC != null){
							tripOC.setItineraries(trip.getItineraries());
							setTrip();
						}else{
							// A trip the server returns but the cache does not hold cannot be
							// shown, so the screen closes.
							progress.cancel();
							finish();
						}
					}else{
						progress.cancel();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					progress.cancel();
					finish();
				}
				// Closes the dialog on the paths that did not finish the screen, including the
				// setTrip path.
				if(progress!=null && progress.isShowing() && !isFinishing()) progress.cancel();
				super.onSuccess(statusCode, content);
			}
			
		});
	}
	private void setDisplayParams() {
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
			
				// Resource sizes and the display height are read off the main thread and used in
				// onPostExecute and by later card animations.
				Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				cardHiddenHeight = FriendsTripActivity.this.getResources()
						.getDimensionPixelSize(R.dimen.cards_list_card_hidden);
				cardNormalHeight = FriendsTripActivity.this.getResources()
						.getDimensionPixelSize(R.dimen.cards_list_card_normal);
				cardFullTranslation = d.getHeight();
				titleHeight = FriendsTripActivity.this.getResources()
						.getDimensionPixelSize(R.dimen.friends_trip_title);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(toUp ==0){
					int botH = findViewById(R.id.friend_trip_cards_rl).getHeight();
					int mainH = findViewById(R.id.friends_trip_cards_list).getHeight();
					// Space left for the stack, less fifteen folded cards, divided by the unfolded
					// step, using integer division. Example: mainH 1000, botH 100, hidden 20 and
					// normal 50 give (1000 - 100 - 300) / 50 = 12.
					toUp = (mainH-botH-cardHiddenHeight*15)/cardNormalHeight;
				}
				
				// The detail card is moved off screen first, and only made visible about 100 ms
				// later, so it does not flash over the map.
				ViewPropertyAnimator.animate(card)
				.translationY(cardFullTranslation)
				.alpha(1).setListener(null);
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						
						SystemClock.sleep(100);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						
						card.setVisibility(View.VISIBLE);
					}
					
				}.execute((Void)null);
			}
			
		}.execute((Void)null);

	}
	private void setTrip() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Scans the cache for the requested id; with duplicates the last match wins, and
				// with none mTrip keeps its previous value.
				int tripId = getIntent().getExtras().getInt("trip_id");
				ArrayList<Trip> trips = OperativeCache.getTrips();
				for (Trip tripOC : trips) {
					if (tripOC.getId() == tripId)
						mTrip = tripOC;
				}
				
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				ListView list	= (ListView) findViewById(R.id.friends_trip_left_list);
				Bundle bundle 	= getIntent().getExtras();
				int tripId 		= bundle.getInt("trip_id");
				ArrayList<Trip> tData = OperativeCache.getTrips();
				ArrayList<Trip> dataFiltered = new ArrayList<Trip>();
				// The left list keeps only trips with at least one itinerary whose latest end date
				// is after now, the same rule the keyword tab uses.
				long date = Calendar.getInstance().getTimeInMillis();
				for (Trip trip : tData) {
					if(trip.getItineraries().size()>0 && trip.getMaxEndDate()>date){
						dataFiltered.add(trip);
					}
				}
				Comparator<Trip> comparator = new Comparator<Trip>() {

					@Override
					public int compare(Trip lhs, Trip rhs) {
						// Sorts ascending by earliest start date; equal dates keep their order.
						return Long.compare(lhs.getMinStartDate(), rhs.getMinStartDate());
					}
				};
				Collections.sort(dataFiltered, comparator);
				FriendsTripFriendsAdapter adapter = new FriendsTripFriendsAdapter(
						getApplicationContext(), dataFiltered, tripId);
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long rowId) {
						
						int id = ((Trip)parent.getItemAtPosition(position)).getId();
						// Picking another trip closes this screen and opens a fresh one for that
						// id rather than reloading in place.
						finish();
						Intent intent = new Intent(FriendsTripActivity.this,FriendsTripActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("trip_id", id);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				TextView name 		= (TextView) findViewById(R.id.friends_trip_name);
				TextView tripName 	= (TextView) findViewById(R.id.friends_trip_trip_name);
				ImageView image 	= (ImageView) findViewById(R.id.friends_trip_image);
				name.setText(mTrip.getOwner().getName());
				tripName.setText(mTrip.getName());
				String data = mTrip.getOwner().getFacebookImageLink();
				OperativeCache.getImageFetcher().loadImage(data, image);
				// Cards are built from mTrip's itineraries, which getTrip has just replaced with
				// the server's copy.
				addCards();
				if(mTrip.getItineraries().size()>0){
					// The map zooms to level 5 on the first itinerary; a trip without itineraries
					// leaves the camera where it is.
					LatLng zoomPosition = new LatLng (mTrip.getItineraries().get(0).getLat(), mTrip.getItineraries().get(0).getLng());
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(zoomPosition, 5);
					mMap.animateCamera(cameraUpdate);
					mMap.getUiSettings().setZoomControlsEnabled(false);
				}
			}
			
		}.execute((Void)null);
	}
	
	protected void showShareDialog() {
		showDialog(DialogFactory.SHARE_DLG_ID);
	}

	private void addCards() {
		
		new AsyncTask<Void, Void, ArrayList<Itinerary>>() {
			@Override
			protected ArrayList<Itinerary> doInBackground(Void... params) {
				// The half-second wait runs before the cards are built; the list returned is
				// mTrip's own itinerary list.
				SystemClock.sleep(500);
				return mTrip.getItineraries();
			}
			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute( final ArrayList<Itinerary> result) {
				
				
				for(int i=0;i<result.size();i++){
					RelativeLayout child = (RelativeLayout) mLayoutInflater.inflate(R.layout.itinerary_card_small, null);
					// Ids from 4000 upward let later code find each card by its index with
					// findViewById(i + 4000).
					child.setId(i+4000);
					
					mCardsLayout.addView(child);
					child.getLayoutParams().height = cardNormalHeight*2;
					// Card i starts at cardNormalHeight * i, so a stack of cards overlaps like a
					// fanned deck.
					ViewPropertyAnimator.animate(mCardsLayout.findViewById(i+4000))
					.translationY(cardNormalHeight*i)
					.alpha(1).setDuration(100)
					.setListener(null);
					// The itinerary id kept in the tag tells the detail card which itinerary to
					// show when this card is tapped.
					child.setTag(Integer.valueOf(result.get(i).getId()));
					TextView city 		= (TextView) child.findViewById(R.id.friends_itinerary_card_title_city);
					TextView country 	= (TextView) child.findViewById(R.id.friends_itinerary_card_title_country);
					TextView dates 		= (TextView) child.findViewById(R.id.friends_itinerary_card_title_dates);
					String start_date = (String) DateFormat.format("dd MMM", new Date(result.get(i).getDateFrom()));
					String finish_date= (String) DateFormat.format("dd MMM", new Date(result.get(i).getDateTo()));
					city.setText(result.get(i).getCity()+", ");
					country.setText(result.get(i).getCountry());
					// Same day and month show one date, so an itinerary from 05 Mar to 05 Mar
					// reads "05 Mar".
					if(!start_date.equals(finish_date))
						dates.setText(start_date + " - " + finish_date);
					else
						dates.setText(start_date);
					
				    try {
						TextFormatters.setFont(city, R.raw.enzoot_bold,getApplicationContext());
						TextFormatters.setFont(country, R.raw.enzoot_medi, getApplicationContext());
						TextFormatters.setFont(dates, R.raw.enzoot_medi, getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
					child.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Fills the detail card, then slides it down to just under the title
							// bar and hides the map fragment.
							card.setTrip(mTrip, (Integer) v.getTag());
							ViewPropertyAnimator.animate(card)
							.translationY(titleHeight)
							.alpha(1).setDuration(300)
							.setListener(null);
							// An empty listener makes the detail card clickable, so its taps are
							// handled by the card itself.
							card.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
								}
							});
							disableMap();
						}
					});
				}
				TextView more = (TextView) findViewById(R.id.friends_trip_cards_list_more);
				// If every card fits, the button shows "x" and does nothing.
				if(result.size()<=toUp){
					more.setText("x");
					more.setClickable(false);
				}else{
					setUpText();
					more.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Example with 20 itineraries and toUp 12: first tap has left 8, less
							// than toUp, so up becomes 9 and cards 0 to 9 fold; setUpText then
							// shows "^". The next tap has left -1, so all cards unfold, up returns
							// to 0 and the text is "+8" again.
							int left = mTrip.getItineraries().size()-toUp-up;
							if(left>0){
								if(left>=toUp){
									up+= toUp;
								}else{
									up+=left+1;
								}
								for (int i = 0; i < mCardsLayout.getChildCount(); i++) {
									if(i<=up){
										ViewPropertyAnimator.animate(mCardsLayout.findViewById(i+4000))
										.translationY(cardHiddenHeight*i)
										.alpha(1).setDuration(100)
										.setListener(null);
									}else{
										// Cards past the folded ones start just below the folded
										// block and keep the unfolded step between them.
										int trans = up*cardHiddenHeight+(i-up)*cardNormalHeight;
										ViewPropertyAnimator.animate(mCardsLayout.findViewById(i+4000))
										.translationY(trans)
										.alpha(1).setDuration(100)
										.setListener(null);
									}
								}
							}else{
								for (int i = 0; i < mCardsLayout.getChildCount(); i++) {
									ViewPropertyAnimator.animate(mCardsLayout.findViewById(i+4000))
									.translationY(cardNormalHeight*i)
									.alpha(1).setDuration(100)
									.setListener(null);
								}
								up = 0;
							}
							setUpText();
						}
					});
				}
			}
			
		}.execute((Void)null);
		
	}
	private void setUpText(){
		int size = mTrip.getItineraries().size();
		TextView more = (TextView) findViewById(R.id.friends_trip_cards_list_more);
		// The count of cards not yet brought into view; zero or less shows "^", meaning the next
		// tap unfolds the stack.
		int value = size-toUp-up;
		if(value>0)
			more.setText("+"+value);
		else
			more.setText("^");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		
		
		Bundle bundle = new Bundle();
		// Before the trip is loaded the bundle stays empty, and DialogFactory receives no trip or
		// card id.
		if(mTrip!=null && card != null){
			bundle.putInt("trip_id", mTrip.getId());
			bundle.putInt("card_id", card.getCardId());
		}
		
		return DialogFactory.getDialogById(id, this, bundle);
	}
	/**
	 * Hides the small map fragment while the detail card covers the stack; enableMap shows it
	 * again.
	 */
	void disableMap() {
		
		getSupportFragmentManager().beginTransaction()
				.hide(getSupportFragmentManager().findFragmentById(R.id.small_map)).commit();
	}
	void enableMap() {
		getSupportFragmentManager().beginTransaction()
								   .show(getSupportFragmentManager().findFragmentById(R.id.small_map)).commit();
	}
	
}
