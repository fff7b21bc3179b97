/*
 * A card for adding or editing one stop of a trip. It holds a location field that is resolved
 * through an asynchronous geolocation search, two date buttons that open date pickers, and save,
 * cancel, delete and drag-control buttons. The host must call setTrip before use. setTrip records
 * the trip and card ids, shows the map fragment owned by the hosting FragmentActivity, and either
 * loads the existing itinerary or proposes dates after the trip's last end date. The search, the
 * pickers and save share the fields location, dateFrom and dateTo. Save writes them into the
 * itinerary held in OperativeCache and passes it to the listener.
 */
package com.sysarex.gonnago.widgets;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.LocationItem;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCardView extends RelativeLayout {
	
	/**
	 * Must be set before any button is clicked, because the click handlers call it directly.
	 */
	OnEditCardClickListener mOnEditCardClickListener;

	public interface OnEditCardClickListener {
		public void onSaveClick(Itinerary itinerary);

		public void onDragControlClick();

		public void onDeleteClick();
	}

	private Context mContext;
	private LayoutInflater mInflater;

	private LinearLayout mCardView;

	private Button mDateFromButton;
	private Button mDateToButton;
	private Button mSaveButton;
	private Button mCancelButton;
	private Button mDeleteButton;

	private GoogleMap mMap;
	private EditText locationInput;

	/**
	 * Both dates are epoch milliseconds. A value of 0 makes a picker open on today's date instead.
	 */
	private long dateFrom;
	private long dateTo;

	/**
	 * Stays null until a search succeeds or setTrip loads an existing itinerary. Save stores
	 * nothing while it is null.
	 */
	private LocationItem location;
	/**
	 * Holds the results of the last search. It is reused, and cleared at the start of each
	 * successful response.
	 */
	private ArrayList<LocationItem> locations;

	/**
	 * A cardId of 0 means a new itinerary. Any other value is the id of an existing itinerary
	 * within the trip tripId.
	 */
	private int tripId, cardId;

	public EditCardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		inflateLayout();
	}

	public EditCardView(Context context) {
		super(context);

		mContext = context;

		inflateLayout();
	}

	private void inflateLayout() {
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCardView = (LinearLayout) mInflater.inflate(R.layout.edit_card_view,
				null);
		this.addView(mCardView);
		setViews();
	}

	@SuppressLint("NewApi")
	private void setViews() {
		

		locations = new ArrayList<LocationItem>();

		// The map fragment is looked up in the activity's fragment manager, not inside this view.
		// This requires the context to be a FragmentActivity.
		mMap = ((SupportMapFragment) ((FragmentActivity) mContext)
				.getSupportFragmentManager().findFragmentById(R.id.edit_card_map)).getMap();

		locationInput = (EditText) mCardView
				.findViewById(R.id.edit_card_location);
		// The listener consumes Enter and Delete, which it handles itself; other keys reach the
		// EditText.
		locationInput.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter, acted on at key release, drops focus, starts a search for the typed text
				// and hides the soft keyboard.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					v.clearFocus();
					searchLocation(locationInput.getText().toString());
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(locationInput.getWindowToken(),
							0);
				}
				// Delete is consumed, so deletion is done by hand here
				if ((keyCode == KeyEvent.KEYCODE_DEL)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					// With a selection, the whole range is removed and the caret is placed at its
					// start. Otherwise the character before the caret is removed: "Rome" with the
					// caret at 4 becomes "Rom" with the caret at 3. With the caret at 0, nothing
					// changes.
					int from = locationInput.getSelectionStart();
					int to = locationInput.getSelectionEnd();
					String inputText = locationInput.getText().toString();
					if (from != to) {
						locationInput.setText(inputText.substring(0, from)
								+ inputText.substring(to, inputText.length()));
						locationInput.setSelection(from);
					} else {
						if ((to - 1) >= 0) {
							locationInput.setText(inputText.substring(0, to - 1)
									+ inputText.substring(to, inputText.length()));
							locationInput.setSelection(to - 1);
						}
					}
				}
				// Both key-down and key-up events of Enter and Delete are consumed, so these keys
				// act only once, on release.
				return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DEL;
			}
		});

		// Giving the card a click listener makes it clickable, so taps on empty parts of the card
		// are consumed by the card.
		mCardView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

			}
		});
		mCardView.findViewById(R.id.friends_itinerary_card_drag_control).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						((FragmentActivity) mContext).getSupportFragmentManager()
								.beginTransaction()
								.hide(((SupportMapFragment) ((FragmentActivity) mContext)
										.getSupportFragmentManager()
										.findFragmentById(R.id.edit_card_map)))
								.commit();

						mOnEditCardClickListener.onDragControlClick();
						locationInput.clearFocus();
					}
				});

		mDateFromButton = (Button) findViewById(R.id.edit_card_date_from);
		mDateToButton = (Button) findViewById(R.id.edit_card_date_to);
		mSaveButton = (Button) findViewById(R.id.edit_card_save);
		mCancelButton = (Button) findViewById(R.id.edit_card_cancel);
		mDeleteButton = (Button) findViewById(R.id.edit_card_delete);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				((FragmentActivity) mContext).getSupportFragmentManager()
						.beginTransaction()
						.hide(((SupportMapFragment) ((FragmentActivity) mContext)
								.getSupportFragmentManager()
								.findFragmentById(R.id.edit_card_map)))
						.commit();
				
				mOnEditCardClickListener.onDragControlClick();
				mOnEditCardClickListener.onDeleteClick();				
			}
		});
		
		if (cardId == 0)
			mDateToButton.setClickable(false);
		mDateFromButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// A new search starts when no location is resolved, or when the whole typed text
				// is contained in neither the city nor the country. For example, "Rome, Italy" is
				// not contained in "Rome", so it searches again.
				String locationString = locationInput.getText().toString();

				if (location == null) {
					searchLocation(locationString);
				} else if (!location.getCountry().contains(locationString)
						&& !location.getCity().contains(locationString)) {
					searchLocation(locationString);
				}

				Calendar calendar = Calendar.getInstance();
				if (dateFrom != 0)
					calendar.setTimeInMillis(dateFrom);

				DatePickerDialog picker = new DatePickerDialog(mContext,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

								mDateToButton.setClickable(true);

								// Calendar.getInstance keeps the current time of day, so only the
								// date fields come from the picker.
								Calendar calendar = Calendar.getInstance();
								calendar.set(year, monthOfYear, dayOfMonth);

								String dateText = (String) DateFormat.format(
										"dd MMM", new Date(calendar.getTimeInMillis()));
								mDateFromButton.setText("From: " + dateText);
								dateFrom = calendar.getTimeInMillis();

								Calendar calendarTo = Calendar.getInstance();
								// Picking a From date always resets To to exactly one day later.
								// For example, 10 May at 14:00 plus 86,400,000 ms gives 11 May at
								// 14:00.
								calendarTo.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
								String dateToText = (String) DateFormat.format(
										"dd MMM", new Date(calendarTo.getTimeInMillis()));
								mDateToButton.setText("To: " + dateToText);
								dateTo = calendarTo.getTimeInMillis();

							}
						}, calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DAY_OF_MONTH));
				picker.show();
			}
		});

		mDateToButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String locationString = locationInput.getText().toString();

				if (location == null) {
					searchLocation(locationString);
				} else if (!location.getCountry().contains(locationString)
						&& !location.getCity().contains(locationString)) {
					searchLocation(locationString);
				}

				Calendar calendar = Calendar.getInstance();
				if (dateTo != 0)
					calendar.setTimeInMillis(dateTo);

				DatePickerDialog picker = new DatePickerDialog(mContext,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

								Calendar calendar = Calendar.getInstance();
								calendar.set(year, monthOfYear, dayOfMonth);
								// The chosen day is accepted only if it falls strictly after
								// dateFrom. Otherwise dateTo and the button text stay unchanged,
								// with no message.
								if (dateFrom < calendar.getTimeInMillis()) {
									String dateText = (String) DateFormat
											.format("dd MMM",
													new Date(calendar
															.getTimeInMillis()));
									mDateToButton.setText("To: " + dateText);
									dateTo = calendar.getTimeInMillis();
								}
							}
						}, calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DAY_OF_MONTH));
				picker.show();
			}
		});

		mSaveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Itinerary itinerary;
				// In edit mode the itinerary object is fetched from OperativeCache and changed in
				// place. Otherwise a fresh one is built.
				if (cardId != 0)
					itinerary = OperativeCache.getTripById(tripId)
							.getItineraryById(cardId);
				else
					itinerary = new Itinerary();

				// Without a resolved location nothing is stored, the listener is not called and a
				// message asks for a city; focus is still cleared.
				if (location != null) {
					itinerary.setCity(location.getCity());
					itinerary.setCountry(location
							.getCountry());
					itinerary.setLat(location.getLat());
					itinerary.setLng(location
							.getLng());
					itinerary.setDateFrom(dateFrom);
					itinerary.setDateTo(dateTo);
					if (cardId == 0) {
						// A new itinerary joins the cached trip only here. A new card that is
						// cancelled, or saved without a location, adds nothing.
						OperativeCache.getTripById(tripId).getItineraries().add(itinerary);
					}
					mOnEditCardClickListener.onSaveClick(itinerary);
				} else
					Toast.makeText(mContext, "Please enter the name of a city", Toast.LENGTH_SHORT).show();
				locationInput.clearFocus();
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				((FragmentActivity) mContext).getSupportFragmentManager()
						.beginTransaction()
						.hide(((SupportMapFragment) ((FragmentActivity) mContext)
								.getSupportFragmentManager()
								.findFragmentById(R.id.edit_card_map)))
						.commit();
				mOnEditCardClickListener.onDragControlClick();
				locationInput.clearFocus();
			}
		});

	}

	public void setTrip(Trip trip, int cardId) {

		// Only the id is kept. Save later looks the trip up again in OperativeCache by this id.
		tripId = trip.getId();

		this.cardId = cardId;

		((FragmentActivity) mContext).getSupportFragmentManager()
				.beginTransaction()
				.show(((SupportMapFragment) ((FragmentActivity) mContext)
						.getSupportFragmentManager()
						.findFragmentById(R.id.edit_card_map)))
				.commit();

		// The delete button is shown and enabled only when editing an existing itinerary.
		if (this.cardId != 0) {
			mDeleteButton.setVisibility(VISIBLE);
			mDeleteButton.setClickable(true);
			// Edit
			Itinerary item = trip.getItineraryById(cardId);

			// A LocationItem is rebuilt from the stored itinerary, so save works without a new
			// search.
			location = new LocationItem();
			location.setLat(item.getLat());
			location.setLng(item.getLng());
			location.setCity(item.getCity());
			location.setCountry(item.getCountry());

			dateFrom = item.getDateFrom();
			dateTo = item.getDateTo();

			String df = (String) DateFormat.format("dd MMM", new Date(dateFrom));
			String dt = (String) DateFormat.format("dd MMM", new Date(dateTo));
			mDateFromButton.setText("From: " + df);
			mDateToButton.setText("To: " + dt);

			// This text reads "City, Country". Because the date buttons test it against the city
			// and the country separately, clicking one of them after loading starts a new search.
			locationInput.setText(item.getCity() + ", " + item.getCountry());

			// The camera centres on the stored coordinates at zoom level 5, the same level the
			// search uses.
			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newLatLngZoom(new LatLng(item.getLat(), item
							.getLng()), 5);
			mMap.animateCamera(cameraUpdate);

		} else {
			mDeleteButton.setVisibility(INVISIBLE);
			mDeleteButton.setClickable(false);
			// New
			dateFrom = trip.getMaxEndDate() + (24 * 60 * 60 * 1000);
			dateTo = trip.getMaxEndDate() + (24 * 60 * 60 * 1000) * 2;
			String df = (String) DateFormat.format("dd MMM", new Date(dateFrom));
			String dt = (String) DateFormat.format("dd MMM", new Date(dateTo));
			
			mDateFromButton.setText("From: " + df);
			mDateToButton.setText("To: " + dt);

			// The field and location are cleared, so save is refused until a search resolves a
			// place.
			locationInput.setText(null);
			location = null;
		}

	}
	
	public int getTripId() {
		return tripId;
	}
	public int getCardId() {
		return cardId;
	}
	
	/**
	 * With both ids reset to 0, the next save treats the card as new and looks up trip 0, unless
	 * setTrip runs again first.
	 */
	public void nullIds() {
		tripId = cardId = 0;
	}

	public void setOnEditCardClickListener(
			OnEditCardClickListener mOnEditCardClickListener) {
		this.mOnEditCardClickListener = mOnEditCardClickListener;
	}
	
	/**
	 * The parameter shadows the location field, which is why the handler writes
	 * EditCardView.this.location. The results arrive asynchronously, after this method has
	 * returned.
	 */
	private void searchLocation(String location) {
		GonnaGoHttpClient.getGeolocationData(location,
				new AsyncHttpResponseHandler() {
			ProgressDialog progress;
			@Override
			public void onStart() {
				// A progress dialog that cannot be cancelled blocks the screen from the request's
				// start until onFinish.
				progress = new ProgressDialog(mContext);
				progress.setCancelable(false);
				progress.show();
				super.onStart();
			}
			@Override
			public void onFinish() {
				progress.cancel();
				super.onFinish();
			}
					@Override
					public void onSuccess(String content) {
						try {
							locations.clear();
							JSONArray jarr = new JSONObject(content)
							.getJSONArray("results");
							for (int i = 0; i < jarr.length(); i++) {
								LocationItem l = new LocationItem();
								l.parseGMaps(jarr.getJSONObject(i));
								// Results without a city are dropped, so a country-only match
								// counts as no result.
								if (l.getCity() != null)
									locations.add(l);
							}
							// The first remaining result becomes the location, and its name
							// replaces the typed text.
							if (locations.size() > 0) {
								locationInput.setText(locations.get(0)
										.getLocationName());
								CameraUpdate cameraUpdate = CameraUpdateFactory
										.newLatLngZoom(
												new LatLng(locations.get(0)
														.getLat(), locations
														.get(0).getLng()), 5);
								mMap.animateCamera(cameraUpdate);
								EditCardView.this.location = locations.get(0);
								InputMethodManager imm = (InputMethodManager) mContext
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(locationInput
										.getWindowToken(), 0);
							} else {
								// Fall back to a country's capital
								getCapital(locationInput.getText().toString());
								if (locations.size() > 0) {
									locationInput.setText(locations
											.get(0)
											.getLocationName());
									CameraUpdate cameraUpdate = CameraUpdateFactory
											.newLatLngZoom(new LatLng(locations
													.get(0).getLat(), locations
													.get(0).getLng()), 5);
									mMap.animateCamera(cameraUpdate);
									EditCardView.this.location = locations
											.get(0);
									InputMethodManager imm = (InputMethodManager) mContext
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											locationInput.getWindowToken(), 0);
								} else {
									Toast.makeText(mContext, "Please enter the name of a city", Toast.LENGTH_SHORT).show();
								}

							}
						} catch (JSONException e) {
							// If the response cannot be parsed, the error is only logged and the
							// previous location is kept.
							e.printStackTrace();
						}
						super.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// A failed request is only logged. The user sees no message and location
						// stays as it was.
						Log.e("getGeolocationData", "err = " + content);
						super.onFailure(error, content);
					}
				});
	}
	
	/**
	 * Linear scan of the bundled countries JSON. The first entry whose whole JSON text contains
	 * the query, ignoring case, wins, so a match on any field counts. An empty query matches none.
	 */
	private void getCapital(String location) {
		// The whole bundled countries file is read and parsed again on every call.
		String countries = TextFormatters.readRawTextFile(mContext, R.raw.countries);
		try {
			JSONArray jarr = new JSONArray(countries);
			for (int i = 0; i < jarr.length(); i++) {
				try {
					JSONObject jobj = jarr.getJSONObject(i);
					if (location.length() > 0 && jobj.toString().toLowerCase().contains(location.toLowerCase())) {
						LocationItem loc = LocationItem.parseLocation(jobj);
						locations.add(loc);
						// The scan stops at the first match, so at most one entry is appended to
						// locations.
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	ItineraryCardMatchingFriendView friendMatch;
	
	/**
	 * Hides the map fragment only. Unlike cancel, it does not notify the listener or clear focus.
	 */
	public void removeMap() {
		((FragmentActivity) mContext).getSupportFragmentManager()
		.beginTransaction()
		.hide(((SupportMapFragment) ((FragmentActivity) mContext)
				.getSupportFragmentManager()
				.findFragmentById(R.id.edit_card_map)))
		.commit();
	}

}
