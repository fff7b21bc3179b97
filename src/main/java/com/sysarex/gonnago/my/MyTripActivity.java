/*
 * Shows one trip of the signed-in user as a small map above a stack of itinerary cards, with two
 * slide-in panels for viewing and editing a card. onCreate inflates the layout after a short
 * background delay, then setView wires the action bar, buttons and map, and getTrip asks the
 * server for the trip. The answer is merged into OperativeCache, setTrip picks the cached trip by
 * the intent's trip_id, and addCards rebuilds the card stack and creates the panels the first
 * time. A panel opens by sliding to just below the title and closes by sliding down by the screen
 * height, and the map fragment is hidden while one is open. Saves, deletes and companion changes
 * go to the server through GonnaGoHttpClient, and their handlers rebuild the stack with addCards
 * (deletes only on success).
 */
package com.sysarex.gonnago.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.sysarex.gonnago.BaseFragmentActivity;
import com.sysarex.gonnago.MapActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.listeners.OnEditPressedListener;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.utils.text.TextFormatters;
import com.sysarex.gonnago.widgets.AppActionBar;
import com.sysarex.gonnago.widgets.EditCardView;
import com.sysarex.gonnago.widgets.EditCardView.OnEditCardClickListener;
import com.sysarex.gonnago.widgets.MyItinereryCardView;
import com.sysarex.gonnago.widgets.MyItinereryCardView.OnCardClickListener;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTripActivity extends BaseFragmentActivity {
	/**
	 * Map of the small map fragment, set in setView and used for the camera and for opening the
	 * full map.
	 */
	private GoogleMap mMap;
	
	/**
	 * Pixel sizes filled by setDisplayParams on a background thread. cardFullTranslation is the
	 * display height, used as the translation that pushes a panel off screen.
	 */
	int cardHiddenHeight;
	int cardNormalHeight;
	int cardFullTranslation;
	/**
	 * First read from the action bar in setView, then replaced by the friends_trip_title dimension
	 * once setDisplayParams runs; panels open at titleHeight+2.
	 */
	int titleHeight;
	private RelativeLayout mCardsLayout;
	/**
	 * Detail panel for one itinerary. It and editCard stay null until the first addCards, and that
	 * null check is what makes addCardViews run only once.
	 */
	private MyItinereryCardView card;
	private EditCardView editCard;
	private ArrayList<Long> fbFriendsIds;
	private AppActionBar bar;
	/**
	 * Loading dialog shown in onCreate; it is cancelled when the panels are first created or when
	 * loading the trip fails.
	 */
	private ProgressDialog progress;
	private LayoutInflater mLayoutInflater;
	private RelativeLayout mainView;
	private Trip mTrip;

	/**
	 * up is how many cards the "more" control has collapsed to the hidden height at the top. toUp
	 * is how many cards fit at normal height; 0 means it has not been computed yet.
	 */
	int up = 0;
	int toUp = 0;
	/**
	 * Set when a companion dialog is opened from the detail panel, so that the next time the
	 * window gets focus the open itinerary is sent to the server.
	 */
	private boolean toUpdate;
	/**
	 * Failed getTrip requests so far; it is never reset, so the limit covers the whole life of the
	 * activity.
	 */
	private int retries;
	
	
	/**
	 * No views exist until the background task ends: the layout is inflated and set only in
	 * onPostExecute, after a 100 ms sleep and the inflater lookup. Until then bar, card and mTrip
	 * are null, which is why later callbacks check them.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e("MyTripActivity", "onCreate s");
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				SystemClock.sleep(100);
				if (mLayoutInflater == null){
					mLayoutInflater = (LayoutInflater) getSystemService (Activity.LAYOUT_INFLATER_SERVICE);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				progress = new ProgressDialog(MyTripActivity.this);
				progress.setTitle(R.string.loading);
				progress.setCancelable(false);
				// The isFinishing check keeps the dialog from being shown on an activity that is
				// already closing.
				if (progress!=null && !progress.isShowing() && !isFinishing()){
					progress.show();
				}
				mainView = (RelativeLayout)mLayoutInflater.inflate(R.layout.activity_my_trip, null); 
				setContentView(mainView);
				setView();
			}
		}.execute();
	}

	/**
	 * Must run after setContentView, because every view here is looked up with findViewById. It
	 * ends by starting the trip request.
	 */
	private void setView() {
		bar = (AppActionBar)findViewById(R.id.action_bar);
		bar.setActivity(this);
		titleHeight = bar.getHeight();
		toUpdate = false;
		
		bar.setEditPressedListener(new OnEditPressedListener() {
			
			@Override
			public void onEvent() {
				// Opens the add-trip dialog for this trip, passing its id.
				Bundle extras = new Bundle();
				extras.putInt("trip_id", mTrip.getId());
				showDialog(DialogFactory.ADD_TRIP_DLG_ID, extras);
			}
		});
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.small_my_map)).getMap();
		mCardsLayout = (RelativeLayout) findViewById(R.id.my_trip_cards_list);
		setDisplayParams();
		findViewById(R.id.my_trip_cards_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mTrip is set only after the server answers, so adding a card before then just
				// shows a toast.
				if (mTrip!=null){
					addCard();
				} else {
					Toast.makeText(MyTripActivity.this,"Please wait. Still loading.",Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.my_trip_cards_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTrip();
			}
		});
		mMap.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				// The full map opens only when the trip has at least one itinerary.
				if (mTrip!=null && mTrip.getItineraries().size()>0){
					Intent mapIntent = new Intent(getApplicationContext(), MapActivity.class);
					Bundle b = new Bundle();
					b.putInt("trip_id", mTrip.getId());
					mapIntent.putExtras(b);
					startActivity(mapIntent);
				}
						
			}
		});
		getTrip();
	}

	/**
	 * Resource and display sizes are read in the background, and toUp is computed in onPostExecute
	 * from the laid-out heights. Example: list 1200 px, bottom bar 100, hidden height 20, normal
	 * height 100 gives (1200-100-20*15)/100 = 8 cards, with integer division rounding down.
	 */
	private void setDisplayParams() {
		new AsyncTask<Void, Void, Void>(){
			@SuppressWarnings("deprecation")
			protected Void doInBackground(Void... params) {
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
				cardHiddenHeight = getResources().getDimensionPixelSize(R.dimen.cards_list_card_hidden);
				cardNormalHeight = getResources().getDimensionPixelSize(R.dimen.cards_list_card_normal);
				cardFullTranslation = display.getHeight();
				titleHeight = getResources().getDimensionPixelSize(R.dimen.friends_trip_title);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (toUp==0){
					int botH = findViewById(R.id.my_trip_cards_rl).getHeight();
					int mainH = findViewById(R.id.my_trip_cards_list).getHeight();
					toUp = (mainH-botH-cardHiddenHeight*15)/cardNormalHeight;
				}
			}
		}.execute();
	}

	/**
	 * Sends one JSON object under "trips": the intent's trip_id plus a "friends" array holding
	 * each cached Facebook friend id followed by the user's own Facebook id, with the session
	 * token alongside. onFailure calls this again to retry.
	 */
	private void getTrip() {
		RequestParams params = new RequestParams();
		int tripId = getIntent().getExtras().getInt("trip_id");
		try {
			JSONObject tripp = new JSONObject();
			tripp.put("trip_id", tripId);
			JSONArray frnds = new JSONArray();
			for (FBFriend userF : OperativeCache.getFbFriends()) {
				frnds.put(userF.getId());
			};
			frnds.put(OperativeCache.getUser().getFacebookId());
			tripp.put("friends", frnds);
			params.put("trips", new JSONArray().put(tripp).toString());
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("token", OperativeCache.getToken());
		GonnaGoHttpClient.getTrips(params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				// A failure sends the same request again at once, a few times, and then the screen
				// closes as it does for an empty answer.
				if (retries++ < Constants.RETRIES) {
					getTrip();
				} else {
					progress.cancel();
					Toast.makeText(MyTripActivity.this,"Server error.",Toast.LENGTH_LONG).show();
					finish();
				}
				super.onFailure(error, content);
			}
			
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.e("getTrips", "onSuccess: "+content);
				try {
					GonnaGoAPI api = new GonnaGoAPI(content);
					// Only the first returned trip is used. Its itineraries are copied into the
					// cached trip with the same id, and setTrip then reads from the cache. An
					// empty or unreadable result shows a toast and closes the activity.
					if (api.getTrips().size()>0){
						Trip trip = api.getTrips().get(0);
						// Relies on OperativeCache already holding a trip with this id.
						Trip tripOC = OperativeCache.getTripById(trip.getId());
						tripOC.setItineraries(trip.getItineraries());
						setTrip();
						// The title comes from the server's copy of the trip.
						bar.setTitle(trip.getName());
					} else {
						progress.cancel();
						Toast.makeText(MyTripActivity.this,"Server error.",Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					progress.cancel();
					Toast.makeText(MyTripActivity.this,"Server error.",Toast.LENGTH_LONG).show();
					finish();
				};
				super.onSuccess(statusCode, content);
			}
		});
	}

	/**
	 * The background step looks through the cached trips for the intent's trip_id; if several
	 * match, the last one wins, and with no match mTrip keeps its old value. onPostExecute
	 * rebuilds the cards and, when there are itineraries, centres the map on the first one at zoom
	 * 5.
	 */
	private void setTrip() {
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				int tripId = getIntent().getExtras().getInt("trip_id");
				ArrayList<Trip> trips = OperativeCache.getTrips();

				for (Trip tripOC : trips) {
					if (tripOC.getId()==tripId){
						mTrip = tripOC;
						}
				}
				fbFriendsIds = new ArrayList<Long>();
				ArrayList<FBFriend> fbFriends = OperativeCache.getFbFriends();
				for (FBFriend graphUser : fbFriends) {
					fbFriendsIds.add(Long.valueOf(graphUser.getId()));
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				addCards();
				
				if (mTrip.getItineraries().size()>0){
					final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mTrip.getItineraries().get(0).getLat(),mTrip.getItineraries().get(0).getLng()), 5);
					mMap.animateCamera(cameraUpdate);
		        	mMap.getUiSettings().setZoomControlsEnabled(false);
				}
			}
		
		}.execute();
		
	}
	
	/**
	 * An itinerary id of 0 marks a new card and takes the add path; any other id is sent as "id"
	 * and takes the edit path. Dates go from milliseconds to seconds, e.g. 1,500,000,000,000 ms
	 * becomes "1500000000".
	 */
	private void saveCard(Itinerary itinerary) {
		RequestParams params = new RequestParams();
		if (itinerary.getId()!=0){
			params.put("id", String.valueOf(itinerary.getId()));
		}
		params.put("trip_id", String.valueOf(mTrip.getId()));
		params.put("lat", String.valueOf(itinerary.getLat()));
		params.put("lng", String.valueOf(itinerary.getLng()));
		params.put("city", String.valueOf(itinerary.getCity()));
		params.put("country", String.valueOf(itinerary.getCountry()));
		params.put("start_date", String.valueOf(itinerary.getDateFrom()/1000));
		params.put("end_date", String.valueOf(itinerary.getDateTo()/1000));
		params.put("token",OperativeCache.getToken());
		
		if (itinerary.getId()==0){
			// This handler keeps its own progress dialog, separate from the activity's loading
			// dialog.
			GonnaGoHttpClient.addCard(params, new AsyncHttpResponseHandler(){
				private ProgressDialog progress;
				
				@Override
				public void onStart() {
					progress = new ProgressDialog(MyTripActivity.this);
					progress.setTitle("Loading");
					if (!progress.isShowing() && !isFinishing()){
						progress.show();
					}
					super.onStart();
				}
				
				@Override
				public void onFinish() {
					if (progress.isShowing() && !isFinishing()){
						progress.cancel();
					}
					// onFinish runs after success or failure: the edit panel is cleared, slid off,
					// its map removed, and the stack rebuilt.
					editCard.nullIds();
					ViewPropertyAnimator.animate(editCard).translationY(cardFullTranslation).setDuration(300).setListener(null);
					editCard.removeMap();
					addCards();
					super.onFinish();
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					Log.e("addCard", "onFailure: "+ content);
					super.onFailure(error, content);
				}
				
				@Override
				public void onSuccess(int statusCode, String content) {
					Log.e("addCard", "onSuccess: "+content);
					try {
						GonnaGoAPI api = new GonnaGoAPI(content);
						if (api.hasErrors()){
							Toast.makeText(MyTripActivity.this,api.getErrors().get(0).getMessage(),Toast.LENGTH_LONG).show();
						} else {
							// The itinerary held under id 0 takes its new id, so editing it again
							// changes this card.
							mTrip.getItineraryById(0).setId(api.getNewTripId());
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onSuccess(statusCode, content);
				}
			});
		} else {
			// Only the edit path sends the companion ids; a new card is added without them.
			params.put("companions", itinerary.getCompanionsIds());
			GonnaGoHttpClient.editCard(params, new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(Throwable error, String content) {
					Log.e("addCard", "onFailure: "+ content);
					super.onFailure(error, content);
				}
				
				@Override
				public void onSuccess(int statusCode, String content) {
					Log.e("addCard", "onSuccess: "+content);
					try {
						GonnaGoAPI api = new GonnaGoAPI(content);
						if (api.hasErrors()){
							Toast.makeText(MyTripActivity.this,api.getErrors().get(0).getMessage(),Toast.LENGTH_LONG).show();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onSuccess(statusCode, content);
				}

				@Override
				public void onFinish() {
					// Refreshes the open detail panel from mTrip for the same card before
					// rebuilding the stack.
					card.setTrip(mTrip, card.getCardId());
					addCards();
					super.onFinish();
				}
				
			});
		}
		
		// The edit panel is slid off as soon as the request is queued, without waiting for the
		// answer.
		ViewPropertyAnimator.animate(editCard).translationY(cardFullTranslation).alpha(1).setDuration(300).setListener(null);
	}
	/**
	 * Both share actions open the same dialog; onCreateDialog fills in the current trip and card
	 * ids.
	 */
	protected void shareCard() {
		showDialog(DialogFactory.SHARE_DLG_ID);
	}

	protected void shareTrip() {
		showDialog(DialogFactory.SHARE_DLG_ID);
	}
	
	/**
	 * Rebuilds the whole stack on each call. The background step only hands over the itinerary
	 * list, and all view work happens in onPostExecute.
	 */
	private void addCards() {
		new AsyncTask<Void, Void, ArrayList<Itinerary>>(){

			@Override
			protected ArrayList<Itinerary> doInBackground(Void... params) {
				return mTrip.getItineraries();
			}
			
			@Override
			@SuppressLint("NewApi")
			protected void onPostExecute(final ArrayList<Itinerary> result) {

				mCardsLayout.removeAllViews();
				final int tCompanions = mTrip.getCompanions().size();
				
				for (int i = 0; i < result.size(); i++) {
					final RelativeLayout child = (RelativeLayout)mLayoutInflater.inflate(R.layout.my_card_small, null);
					// Each card gets the id i+4000, so later code finds the i-th card with
					// findViewById(i+4000).
					child.setId(i + 4000);
					mCardsLayout.addView(child);

					// Cards are twice the step height and each is moved down cardNormalHeight*i,
					// so they overlap. With a 100 px step, card 3 sits at 300 px.
					child.getLayoutParams().height = cardNormalHeight * 2;
					ViewPropertyAnimator.animate(mCardsLayout.findViewById(i + 4000)).translationY(cardNormalHeight * i).alpha(1).setDuration(100).setListener(null);

					// The tag holds the itinerary id; the click listener reads it to open the
					// detail panel on that itinerary.
					child.setTag(result.get(i).getId());
					
					final TextView city = (TextView)child.findViewById(R.id.my_itinerary_card_title_city);
					final TextView country = (TextView)child.findViewById(R.id.my_itinerary_card_title_country);
					final TextView dates = (TextView)child.findViewById(R.id.my_itinerary_card_title_dates);
					final TextView friends = (TextView)child.findViewById(R.id.my_itinerary_card_title_friends);
					final ImageView mark = (ImageView)child.findViewById(R.id.my_itinerary_card_title_mark);
					final ImageView hometown = (ImageView)child.findViewById(R.id.my_itinerary_card_title_hometown);

					mark.setVisibility(View.INVISIBLE);
					hometown.setVisibility(View.INVISIBLE);
					
					final String start_date = (String) DateFormat.format("dd MMM", new Date(result.get(i).getDateFrom()));
					final String finish_date = (String) DateFormat.format("dd MMM", new Date(result.get(i).getDateTo()));
					
					city.setText(result.get(i).getCity() + ", ");
					country.setText(result.get(i).getCountry());
					// When both dates format the same, e.g. "05 Mar", only one is shown.
					if (!start_date.equals(finish_date)){
						dates.setText(start_date + " - " + finish_date);
					} else {
						dates.setText(start_date);
					}
					
					// A font that fails to load is logged and the card keeps its default font.
					try {
						TextFormatters.setFont(city, R.raw.enzoot_bold, getApplicationContext());
						TextFormatters.setFont(country, R.raw.enzoot_medi, getApplicationContext());
						TextFormatters.setFont(dates, R.raw.enzoot_medi, getApplicationContext());
						TextFormatters.setFont(friends, R.raw.enzoot_bold, getApplicationContext());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// The count adds the trip's companions to the itinerary's own: 2 trip
					// companions and 3 itinerary companions show "5".
					friends.setText(String.valueOf((result.get(i).getCompanions().size()+tCompanions)));
					
					child.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v){
							card.setTrip(mTrip,(Integer) v.getTag());
							ViewPropertyAnimator.animate(card).translationY(titleHeight+2).alpha(1).setDuration(300).setListener(null);
							disableMap();
							// An empty listener makes the panel clickable, so taps on it are
							// consumed instead of reaching the cards beneath.
							card.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									
								}
							});
						}
					});
				}
				if (card==null && editCard==null){
					addCardViews();
				}
				
				TextView more = (TextView) findViewById(R.id.my_trip_cards_list_more);
				// When every card fits at normal height the control shows "x" and does nothing;
				// otherwise setUpText sets its label.
				if (result.size()<=toUp){
					more.setText("x");
					more.setClickable(false);
				} else {
					setUpText();
					more.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Example with 20 cards and toUp 8: the first tap has 12 left, so up
							// becomes 8, cards 0 to 8 sit at i*hidden height, and later cards at
							// 8*hidden+(i-8)*normal. The next tap has 4 left, fewer than 8, so up
							// becomes 8+4+1 = 13. The third tap has -1 left, so all cards return
							// to normal spacing and up resets to 0.
							int left = mTrip.getItineraries().size()-toUp-up;
							if (left>0){
								if (left>=toUp){
									up+=toUp;
								} else {
									up+=left+1;
								}	
								for (int i = 0; i < mCardsLayout.getChildCount(); i++) {
									if (i<=up){
										ViewPropertyAnimator.animate(mCardsLayout.findViewById(i + 4000)).translationY(cardHiddenHeight * i).alpha(1).setDuration(100).setListener(null);
									} else {
										int translation = up*cardHiddenHeight + (i-up)*cardNormalHeight; 
										ViewPropertyAnimator.animate(mCardsLayout.findViewById(i + 4000)).translationY(translation).alpha(1).setDuration(100).setListener(null);
									}
		
								}
							} else {
								for (int i = 0; i < mCardsLayout.getChildCount(); i++) {
									ViewPropertyAnimator.animate(mCardsLayout.findViewById(i + 4000)).translationY(cardNormalHeight * i).alpha(1).setDuration(100).setListener(null);
								}					
								up = 0;
							}
							setUpText();
						}
					});
				}
				

			}
			
		}.execute();
	}
	
	/**
	 * Both panels are added hidden and moved off screen, then made visible after a 300 ms
	 * background sleep. A trip with no itineraries opens the edit panel for a new card at once,
	 * and the first load ends here by cancelling the loading dialog.
	 */
	private void addCardViews() {
		card = new MyItinereryCardView(this);
		card.setVisibility(View.INVISIBLE);
		mainView.addView(card);
		editCard = new EditCardView(this);
		editCard.setVisibility(View.INVISIBLE);
		mainView.addView(editCard);
		ViewPropertyAnimator.animate(card).translationY(cardFullTranslation).setListener(null);
		ViewPropertyAnimator.animate(editCard).translationY(cardFullTranslation).setListener(null);
		
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				SystemClock.sleep(300);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				card.setVisibility(View.VISIBLE);
				editCard.setVisibility(View.VISIBLE);
			}
		}.execute();
		
		if (mTrip.getItineraries().size()==0){
			findViewById(R.id.my_trip_cards_add).performClick();
		}
		progress.cancel();
		
		card.setOnCardClickListener(new OnCardClickListener() {
					@Override
					public void onDragControlClick() {
						// nullIds clears the panel before it slides off, which also stops
						// onWindowFocusChanged from refreshing it.
						card.nullIds();
						ViewPropertyAnimator.animate(card).translationY(cardFullTranslation).setDuration(300).setListener(null);
						enableMap();
					}
					@Override
					public void onAllMatchesClick() {
						// onCreateDialog reads card.getCardId(), so the dialog refers to the card
						// now open.
						showDialog(DialogFactory.MATCHING_FRIENDS_DLG_ID);	
					}
					@Override
					public void onAllCompanionsClick() {
						showDialog(DialogFactory.TRAVELLING_WITH_DLG_ID);
						// Setting toUpdate makes onWindowFocusChanged send this itinerary once the
						// window has focus again.
						toUpdate = true;
					}
					@Override
					public void onShareClick() {
						shareCard();
					}
					@Override
					public void onAddClick() {
						toUpdate = true;
						showDialog(DialogFactory.ADD_FRIEND_DLG_ID);
					}
					@Override
					public void onEditClick() {
						// The edit panel opens on the same itinerary as the detail panel.
						editCard.setTrip(mTrip, card.getCardId());
						ViewPropertyAnimator.animate(editCard).translationY(titleHeight+2).alpha(1).setDuration(300).setListener(null);
						disableMap();
					}
				});
		
		editCard.setOnEditCardClickListener(new OnEditCardClickListener() {
					@Override
					public void onDragControlClick() {
						editCard.nullIds();
						ViewPropertyAnimator.animate(editCard).translationY(cardFullTranslation).setDuration(300).setListener(null);
						enableMap();
					}
					@Override
					public void onSaveClick(Itinerary itinerary) {
						// saveCard decides between adding and editing by the itinerary's id.
						saveCard(itinerary);
						enableMap();
					}
					@Override
					public void onDeleteClick() {
						// The detail panel slides off at once. The local list changes only after
						// the server confirms, and a failure leaves it untouched and shows a
						// toast.
						ViewPropertyAnimator.animate(card).translationY(cardFullTranslation).setDuration(300).setListener(null);
						GonnaGoHttpClient.deleteCard(card.getCardId(), new AsyncHttpResponseHandler(){
							private ProgressDialog progress;
							
							@Override
							public void onStart() {
								progress = new ProgressDialog(MyTripActivity.this);
								progress.setTitle("Loading");
								if (!progress.isShowing() && !isFinishing()){
									progress.show();
								}
								super.onStart();
							}
							
							@Override
							public void onFinish() {
								if (progress.isShowing() && !isFinishing()){
									progress.cancel();
								}
								super.onFinish();
							}

							@Override
							public void onSuccess(String content) {
								Log.e("deleteCard onSuccess","content: "+content);
								// Removes the itinerary by the id of the card that is open, then
								// rebuilds the stack.
								mTrip.getItineraries().remove(mTrip.getItineraryById(card.getCardId()));
								card.nullIds();
								addCards();
								super.onSuccess(content);
							}
							
							@Override
							public void onFailure(Throwable error, String content) {
								Log.e("deleteCard onFailure","content: "+content);
								Toast.makeText(MyTripActivity.this,"Server error. Please try again later.",Toast.LENGTH_LONG).show();
								super.onFailure(error);
							}
						});
					}
				});
	}

	/**
	 * Shows "+N" for the cards still below, or "^" when none are left, meaning the next tap resets
	 * the stack. Example: 20 cards, toUp 8, up 8 gives "+4".
	 */
	private void setUpText() {
		int size = mTrip.getItineraries().size();
		
		TextView more = (TextView) findViewById(R.id.my_trip_cards_list_more);
		int left = size-toUp-up;
		if (left>0){
			more.setText("+"+(left));
		} else {
			more.setText("^");
		}
	}
	
	/**
	 * Card id 0 opens the edit panel for a new itinerary, which saveCard then adds rather than
	 * edits.
	 */
	protected void addCard() {
		disableMap();
		editCard.setTrip(mTrip, 0);
		ViewPropertyAnimator.animate(editCard).translationY(titleHeight+2).alpha(1).setDuration(300).setListener(null);
	}

	/**
	 * When focus returns and a card is open, the detail panel is refreshed from mTrip. If toUpdate
	 * is set it is cleared first, so the open itinerary, companions included, is sent as one edit
	 * and the stack is rebuilt when the request ends.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (card!=null && card.getTripId()!=0 && card.getCardId()!=0 ){
				card.setTrip(mTrip, card.getCardId());
				if (toUpdate){
					toUpdate = false;
					RequestParams params = new RequestParams();
					Itinerary itinerary = mTrip.getItineraryById(card.getCardId());
					params.put("id", String.valueOf(itinerary.getId()));
					params.put("trip_id", String.valueOf(mTrip.getId()));
					params.put("lat", String.valueOf(itinerary.getLat()));
					params.put("lng", String.valueOf(itinerary.getLng()));
					params.put("city", String.valueOf(itinerary.getCity()));
					params.put("country", String.valueOf(itinerary.getCountry()));
					params.put("start_date", String.valueOf(itinerary.getDateFrom()/1000));
					params.put("end_date", String.valueOf(itinerary.getDateTo()/1000));
					params.put("token",OperativeCache.getToken());
					params.put("companions", itinerary.getCompanionsIds());

					GonnaGoHttpClient.editCard(params, new AsyncHttpResponseHandler(){
						@Override
						public void onFailure(Throwable error, String content) {
							Log.e("addCard", "onFailure: "+ content);
							super.onFailure(error, content);
						}
						
						@Override
						public void onSuccess(int statusCode, String content) {
							Log.e("addCard", "onSuccess: "+content);
							super.onSuccess(statusCode, content);
						}
						@Override
						public void onFinish() {
							addCards();
							super.onFinish();
						}
					});
				}
			}
			// Both checks are needed because focus can arrive before the layout exists or before
			// the trip has loaded.
			if (mTrip!=null && bar!=null){
				bar.setTitle(mTrip.getName());
			} 
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android creates a dialog once per id and reuses it until the dialog removes itself as it
		// closes, so these extras are the trip and card current when it is shown. Both mTrip and
		// card must already be set.
		Bundle extras = new Bundle();
		extras.putInt("trip_id", mTrip.getId());
		extras.putInt("card_id", card.getCardId());
		return DialogFactory.getDialogById(id, this, extras);
	};
	
	
	 /**
	  * disableMap hides the small map fragment while a panel is open, and enableMap shows it
	  * again.
	  */
	 void disableMap() {
		getSupportFragmentManager().beginTransaction().hide((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.small_my_map)).commit();
	 }
	 
	 void enableMap() {
		getSupportFragmentManager().beginTransaction().show((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.small_my_map)).commit();
	 }

	 /**
	  * On every resume the screen closes if OperativeCache.logout is set.
	  */
	 @Override
		protected void onResume() {
			if (OperativeCache.logout){
				finish();
			}
			super.onResume();
		}
}
