/*
 * Loads one trip, whose id comes from the "trip_id" intent extra, and shows it as a friend's
 * profile trip with the owner's name and photo, a small map and a stack of itinerary cards.
 * Control runs onCreate, then setView, which starts setDisplayParams and getTrip. A successful
 * getTrip merges the server trip into OperativeCache, then setTrip reads it back into mTrip and
 * calls addCards. The card dimension fields, toUp and up are shared between these steps and the
 * "more" label's click handler, which pages the card stack. Tapping a card slides a detail card
 * into view, and the share and list buttons open DialogFactory dialogs.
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
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.sysarex.gonnago.MapActivity;
import com.sysarex.gonnago.R;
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
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsProfileTripActivity extends FragmentActivity {

	private GoogleMap mMap;

	private LayoutInflater mLayoutInflater;

	private ProgressDialog progress;

	/**
	 * Pixel sizes set by setDisplayParams: cardFullTranslation is the display height, used to push
	 * the detail card fully off screen, and titleHeight is where a shown detail card stops.
	 */
	int cardFullTranslation, cardHiddenHeight, cardNormalHeight,
			titleHeight;

	private RelativeLayout mainView;

	private RelativeLayout mCardsLayout;
	private Trip mTrip;
	private FriendsItinereryCardView card;
	
	/**
	 * Number of cards that fit before the "more" label starts paging; computed only while it is
	 * still 0.
	 */
	private int toUp = 0;
	
	/**
	 * Count of cards squeezed to hidden spacing by the "more" label; 0 means every card uses
	 * normal spacing.
	 */
	int up = 0;

	/**
	 * Counts failed getTrip requests over the activity's lifetime; it is not reset after a
	 * success.
	 */
	private int retries;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dummy);
		// The layout inflater is fetched off the UI thread, and the progress dialog and real
		// layout are set up in onPostExecute on the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				mLayoutInflater = getLayoutInflater();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				progress = new ProgressDialog(FriendsProfileTripActivity.this);
				progress.setTitle(R.string.loading);
				progress.setCancelable(false);

				if (progress != null && !progress.isShowing() && !isFinishing())
					progress.show();

				// setView must run after this layout becomes the content view, because it finds
				// its views by id in it.
				mainView = (RelativeLayout) mLayoutInflater.inflate(
						R.layout.activity_friends_profile_trip, null);

				setContentView(mainView);

				setView();
			}
		}.execute();

	}

	protected void setView() {

		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.small_map)).getMap();

		mCardsLayout = (RelativeLayout) findViewById(R.id.friends_trip_cards_list);
		card = (FriendsItinereryCardView) findViewById(R.id.friends_trip_card_details);

		TextView share = (TextView) findViewById(R.id.friends_trip_share);
		TextView back = (TextView) findViewById(R.id.friends_trip_back);

		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				showShareDialog();
			}
		});
		
		setDisplayParams();

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back does nothing until the trip and its owner are loaded; it then reopens the
				// owner's profile by Facebook id and closes this screen.
				if (mTrip != null && mTrip.getOwner() != null) {
					Intent intent = new Intent(FriendsProfileTripActivity.this, FriendsProfileActivity.class);
					Bundle b = new Bundle();
					b.putLong("fb_id", mTrip.getOwner().getFacebookId());
					intent.putExtras(b);
					finish();
					startActivity(intent);
				}
			}
		});

		card.setVisibility(View.VISIBLE);

		card.setOnCardClickListener(new FriendsItinereryCardView.OnCardClickListener() {

		
			// The drag control hides the detail card by sliding it down by the full display
			// height.
			@Override
			public void onDragControlClick() {
				card.nullIds();
				
				ViewPropertyAnimator.animate(card)
				.translationY(cardFullTranslation).alpha(1)
				.setDuration(300).setListener(null);
				
				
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
			public void onMapClick(LatLng arg0) {

				// Map taps are ignored until mTrip is set; afterwards they open the full map for
				// this trip's id.
				if (mTrip == null) return;
				Intent intent = new Intent(getApplicationContext(),
						MapActivity.class);
				Bundle b = new Bundle();
				b.putInt("trip_id", mTrip.getId());
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		getTrip();
	}

	private void getTrip() {
		RequestParams params = new RequestParams();
		// The request body is a JSON array with one object, e.g.
		// [{"trip_id":12,"friends":[id1,id2]}], holding the cached Facebook friends' ids beside
		// the trip id.
		int tripId = getIntent().getExtras().getInt("trip_id");

		try {
			JSONObject tripp = new JSONObject();
			tripp.put("trip_id", tripId);

			JSONArray frnds = new JSONArray();
			for (FBFriend userF : OperativeCache.getFbFriends()) {
				frnds.put(userF.getId());
			}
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
			public void onFinish() {

				super.onFinish();
			}

			@Override
			public void onFailure(Throwable error, String content) {

				Log.e("getTrips", "onFailure: " + content);

				// A failure sends the same request again a few times, then the screen closes.
				if (retries++ < Constants.RETRIES) getTrip(); else {
					progress.cancel();
					Toast.makeText(FriendsProfileTripActivity.this, "Error receiving trip", Toast.LENGTH_LONG).show();
					finish();
				}

				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(int statusCode, String content) {

				Log.e("getTrips", "onSuccess: " + content);

				try {

					// Only the first trip in the response is used, and an empty list closes the
					// screen just as a parse error does.
					GonnaGoAPI api = new GonnaGoAPI(content);

					if (api.getTrips().size() > 0) {

						Trip trip = api.getTrips().get(0);

						Trip tripOC = OperativeCache.getTripById(trip.getId());

						// A trip already in the cache keeps its object and gets only the new
						// itineraries; otherwise the parsed trip is appended. Either way setTrip
						// then finds it by id.
						if (tripOC == null) {
							// Add new trip
							OperativeCache.getTrips().add(trip);
						} else {
							tripOC.setItineraries(trip.getItineraries());
						}

						setTrip();

						if (progress != null && progress.isShowing()
								&& !isFinishing())
							progress.cancel();

					} else {
						progress.cancel();
						Toast.makeText(FriendsProfileTripActivity.this,
								"Error receiving trip", Toast.LENGTH_LONG)
								.show();

						finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					progress.cancel();
					Toast.makeText(FriendsProfileTripActivity.this, "Error receiving trip", Toast.LENGTH_LONG).show();
					finish();
				}

				super.onSuccess(statusCode, content);
			}
		});

	}

	private void setDisplayParams() {
		
		// Dimensions are read in the background, while toUp needs measured view heights and is
		// computed in onPostExecute on the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				cardHiddenHeight = getResources()
						.getDimensionPixelSize(R.dimen.cards_list_card_hidden);
				cardNormalHeight = getResources()
						.getDimensionPixelSize(R.dimen.cards_list_card_normal);
				cardFullTranslation = display.getHeight();
				titleHeight = getResources()
						.getDimensionPixelSize(R.dimen.friends_trip_title);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				// Example: list height 1200, bottom area 200, hidden height 20 and normal height
				// 100 give toUp = (1200 - 200 - 20 * 15) / 100 = 7.
				if (toUp == 0) {
					int botH = findViewById(R.id.friend_trip_cards_rl).getHeight();
					int mainH = findViewById(R.id.friends_trip_cards_list).getHeight();
					toUp = (mainH - botH - cardHiddenHeight * 15) / cardNormalHeight;
				}
				
				
				// The detail card starts hidden below the screen, one display height down.
				ViewPropertyAnimator.animate(card)
				.translationY(cardFullTranslation).alpha(1)
				.setListener(null);
			}
		}.execute();
	}

	private void setTrip() {

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				int tripId = getIntent().getExtras().getInt("trip_id");

				ArrayList<Trip> trips = OperativeCache.getTrips();
				// No break, so if the cache held two trips with this id the last one would win.
				for (Trip tripOC : trips) {

					if (tripOC.getId() == tripId) {
						mTrip = tripOC;
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				TextView name = (TextView) findViewById(R.id.friends_trip_name);
				TextView title = (TextView) findViewById(R.id.friends_trip_trip_name);
				ImageView image = (ImageView) findViewById(R.id.friends_trip_image);

				name.setText(mTrip.getOwner().getName());
				title.setText(mTrip.getName());

				String data = mTrip.getOwner().getFacebookImageLink();

				OperativeCache.getImageFetcher().loadImage(data, image);

				addCards();

				// With at least one itinerary the camera centres on the first one at zoom 5;
				// otherwise the map keeps its default view.
				if (mTrip.getItineraries().size() > 0) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
							new LatLng(mTrip.getItineraries().get(0).getLat(),
									mTrip.getItineraries().get(0).getLng()), 5);

					mMap.animateCamera(cameraUpdate);

					mMap.getUiSettings().setZoomControlsEnabled(false);
				}

			}
		}.execute();
	}

	protected void showShareDialog() {

		showDialog(DialogFactory.SHARE_DLG_ID);
	}

	private void addCards() {

		Log.e("", "titleHeight" + titleHeight);
		Log.e("", "cardFullTranslation" + cardFullTranslation);

		// The background step only waits 500 ms and returns the trip's itinerary list, so the
		// cards are built after that delay.
		new AsyncTask<Void, Void, ArrayList<Itinerary>>() {
			@Override
			protected ArrayList<Itinerary> doInBackground(Void... params) {
				SystemClock.sleep(500);
				return mTrip.getItineraries();
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(ArrayList<Itinerary> result) {

				for (int i = 0; i < result.size(); i++) {

					// Each card is twice the normal height but offset by only one normal height,
					// so consecutive cards overlap; card i sits at cardNormalHeight * i.
					RelativeLayout child = (RelativeLayout) mLayoutInflater
							.inflate(R.layout.itinerary_card_small, null);

					// Card views get ids 4000 + index so they can be looked up by position
					child.setId(i + 4000);

					mCardsLayout.addView(child);

					child.getLayoutParams().height = cardNormalHeight * 2;
					

					ViewPropertyAnimator
							.animate(mCardsLayout.findViewById(i + 4000))
							.translationY(cardNormalHeight * i).alpha(1)
							.setDuration(100).setListener(null);

					// The tag holds the itinerary id that the click handler passes to the detail
					// card.
					child.setTag(result.get(i).getId());

					TextView city = (TextView) child
							.findViewById(R.id.friends_itinerary_card_title_city);
					TextView country = (TextView) child
							.findViewById(R.id.friends_itinerary_card_title_country);
					TextView dates = (TextView) child
							.findViewById(R.id.friends_itinerary_card_title_dates);

					// getDateFrom and getDateTo are treated as epoch milliseconds; since "dd MMM"
					// has no year, two dates with the same day and month show as one.
					String start_date = (String) DateFormat.format("dd MMM",
							new Date(result.get(i).getDateFrom()));
					String finish_date = (String) DateFormat
							.format("dd MMM", new Date(result.get(i).getDateTo()));

					city.setText(result.get(i).getCity()+", ");
					country.setText(result.get(i).getCountry());

					if (!start_date.equals(finish_date)) {
						dates.setText(start_date + " - " + finish_date);
					} else {
						dates.setText(start_date);
					}

					try {
						TextFormatters.setFont(city, R.raw.enzoot_bold,
								getApplicationContext());
						
						TextFormatters.setFont(country, R.raw.enzoot_medi,
								getApplicationContext());
						
						TextFormatters.setFont(dates, R.raw.enzoot_medi,
								getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
					}

					child.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// The detail card is filled with this card's itinerary and slides up
							// to just below the title.
							card.setTrip(mTrip, (Integer) v.getTag());

							ViewPropertyAnimator.animate(card)
									.translationY(titleHeight).alpha(1)
									.setDuration(300).setListener(null);

							card.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.e("", "asd");
								}
							});
						}
					});
				}

				TextView more = (TextView) findViewById(R.id.friends_trip_cards_list_more);
				// When every card fits within toUp the label shows "x" and stays inert; otherwise
				// it shows the remaining count and pages on click.
				if (result.size() <= toUp) {
					more.setText("x");
					more.setClickable(false);
				} else {
					setUpText();
					
					more.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.e("", "toUp = "+ toUp);
							
							// Example with 20 itineraries and toUp 7: the first click has left 13,
							// so up becomes 7 and the label shows "+6". The next has left 6, so up
							// becomes 14 and the label shows "^". The third has left -1, so the
							// stack resets with up 0.
							int left = mTrip.getItineraries().size()-toUp-up;
							
							if (left > 0) {
								
								if (left >= toUp) {
									up = up + toUp;
								} else {
									up = up + left + 1;
								}
								
								for (int i = 0; i < mCardsLayout.getChildCount(); i++) {
									
									// Cards up to index up are collapsed to hidden spacing; later
									// cards follow at normal spacing after the collapsed block.
									if (i <= up) {
										
										ViewPropertyAnimator
										.animate(mCardsLayout.findViewById(i + 4000))
										.translationY(cardHiddenHeight * i).alpha(1)
										.setDuration(100).setListener(null);
					
										
									} else {
										int translation = up * cardHiddenHeight + (i - up) * cardNormalHeight;
										ViewPropertyAnimator
										.animate(mCardsLayout.findViewById(i + 4000))
										.translationY(translation).alpha(1)
										.setDuration(100).setListener(null);
									}
								}
								
							} else {
								// Nothing is left to reveal, so every card returns to normal
								// spacing and paging starts over.
								for (int i = 0; i < mCardsLayout.getChildCount(); i++) {
									ViewPropertyAnimator
									.animate(mCardsLayout.findViewById(i + 4000))
									.translationY(cardNormalHeight * i).alpha(1)
									.setDuration(100).setListener(null);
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
	 * Shows how many itineraries lie beyond the visible and collapsed cards as "+n", or "^" when
	 * none remain, which the next click treats as a reset.
	 */
	private void setUpText() {

		int size = mTrip.getItineraries().size();
		TextView more = (TextView) findViewById(R.id.friends_trip_cards_list_more);
		
		int value = size-toUp-up;
		if (value > 0) {
			more.setText("+"+(value));
		} else {
			more.setText("^");
		}

	}

	/**
	 * Every dialog built here gets the current trip id and the detail card's id, and DialogFactory
	 * picks the dialog by id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Bundle extras = new Bundle();

		extras.putInt("trip_id", mTrip.getId());
		extras.putInt("card_id", card.getCardId());

		return DialogFactory.getDialogById(id, this, extras);

	}

}
