/*
 * Shows a full-screen dialog that creates or edits a trip kept in OperativeCache. A trip id of -1
 * makes it build a placeholder Trip with id -1, owned by the current user, and add it to the
 * cached trips; any other id loads the cached trip. setTrip fills the title, privacy toggle and
 * companion tiles, and it runs again whenever the window regains focus. Changes made in the
 * add-friend and travelling-with dialogs opened from here therefore show up. Save posts the name,
 * the companions' Facebook ids, the token and privacy to addTrip or editTrip. Back drops a trip
 * that was never saved (id 0 or -1) from the cache.
 */
package com.sysarex.gonnago.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.model.GraphUser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.LocationItem;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.data.User;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.listeners.OnBackPressedListener;
import com.sysarex.gonnago.my.MyTripActivity;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.widgets.AppActionBar;
import com.sysarex.gonnago.widgets.CardFriendView;
import com.sysarex.gonnago.widgets.CounterButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AddTripDialog extends Dialog {

	/** Контекст, используемый для открытия диалога */
	private Context mContext;

	/** ID диалогового окна. */
	private int mId;

	/** ID поездки. */
	private int mTripId;

	/** ЕditText Название поездки. */
	private EditText title;

	/** tripStatusButton. */
	private ToggleButton tripStatusButton;

	/** Actionbar */
	private AppActionBar mActionBar;

	private LinearLayout mCompanionsLayout;
	/**
	 * Always shown as the add-friend tile.
	 */
	private CardFriendView mFriendFirst;
	/**
	 * Shows the trip's first companion.
	 */
	private CardFriendView mFriendSecond;
	/**
	 * Shows the trip's second companion.
	 */
	private CardFriendView mFriendThird;
	/**
	 * Shows the total companion count and opens the full list.
	 */
	private CounterButton mViewAllButton;

	/**
	 * @param context
	 *            the activity, where dialog was created
	 * @param id
	 *            dialog id
	 */
	public AddTripDialog(Context context, int id, int trip_id) {
		super(context, R.style.Dialog_Fullscreen);

		mContext = context;
		mId = id;
		mTripId = trip_id;
		Log.e("AddTripDialog", "mTripId " + mTripId);

		setCancelable(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_trip_dialog);

		title = (EditText) findViewById(R.id.trip_title);

		mActionBar = (AppActionBar) findViewById(R.id.actionbar);

		mActionBar.setBackPressedListener(new OnBackPressedListener() {

			@Override
			public void onEvent() {

				// Id 0 or -1 means the server never stored this trip, so the placeholder is
				// dropped from the cached list rather than left behind.
				Trip tr = OperativeCache.getTripById(mTripId);
				if (tr != null) {
					if (tr.getId() == 0 || tr.getId() == -1) {
						OperativeCache.getTrips().remove(tr);
					}
				}

				closeDialog();

			}
		});

		Button saveMyTripButton = (Button) findViewById(R.id.save_my_trip_button);

		saveMyTripButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming rejects a title of only spaces as well as an empty one.
				if (title.getText().toString().trim().length() > 0) {
					saveTrip();
				} else {
					title.setError("Can't be empty");
				}
			}
		});

		final TextView tripStatusWorning = (TextView) findViewById(R.id.trip_staus_warning);

		tripStatusButton = (ToggleButton) findViewById(R.id.trip_status);

		tripStatusButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means public; the warning is visible only while the trip is private.
				if (isChecked) {
					tripStatusWorning.setVisibility(View.INVISIBLE);
				} else {
					tripStatusWorning.setVisibility(View.VISIBLE);
				}
			}
		});

		mCompanionsLayout = (LinearLayout) findViewById(R.id.friends_itinerary_card_travelling_with_list_layout);
		mFriendFirst = (CardFriendView) findViewById(R.id.friends_itinerary_card_travelling_with_list_friend1);
		mFriendSecond = (CardFriendView) findViewById(R.id.friends_itinerary_card_travelling_with_list_friend2);
		mFriendThird = (CardFriendView) findViewById(R.id.friends_itinerary_card_travelling_with_list_friend3);
		mViewAllButton = (CounterButton) findViewById(R.id.counter_button);

		mViewAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Typed values are stored in the cached trip first. When focus returns, setTrip
				// reloads the title and toggle from the trip, which would otherwise wipe unsaved
				// input.
				Trip tr = OperativeCache.getTripById(mTripId);
				tr.setName(title.getText().toString());
				tr.setPrivate(!tripStatusButton.isChecked());
				((Activity) mContext).showDialog(DialogFactory.TRAVELLING_WITH_DLG_ID);
				Log.w("AddTripDialog", "viewAllButton");

			}
		});

		// -1 marks a new trip; any other id must already be in the cache.
		if (mTripId != -1) {
			Trip tr = OperativeCache.getTripById(mTripId);
			setTrip(tr);
		} else {
			createEmptyTrip();
		}

	}

	/**
	 * Creates empty trip with initial settings.
	 */
	private void createEmptyTrip() {
		Trip tr = new Trip();
		// Gives the placeholder the same id, -1, that mTripId holds for a new trip, so later
		// getTripById(mTripId) calls use that value.
		tr.setId(-1);
		tr.setCompanions(new ArrayList<Traveler>());
		Traveler td = new Traveler();
		User user = OperativeCache.getUser();
		td.setFacebookId(user.getFacebookId());
		GraphUser facebookUser = OperativeCache.getFacebookUser();
		td.setLastName(facebookUser.getLastName());
		td.setFirstName(facebookUser.getFirstName());
		td.setName(user.getName());
		td.setId(1);
		tr.setOwner(td);

		// The owner's hometown is taken from the cached user's city, country and coordinates.
		LocationItem loc = new LocationItem();
		loc.setCity(user.getCity());
		loc.setCountry(user.getCountry());
		loc.setLat(user.getLat());
		loc.setLng(user.getLng());
		tr.setOwnersHometown(loc);

		tr.setItineraries(new ArrayList<>());

		tr.setPrivate(false);

		// The placeholder joins the cache before any save. Back and a failed add remove it again.
		OperativeCache.getTrips().add(tr);

		setTrip(tr);

	}

	/**
	 * Close this dialog.
	 */
	protected void closeDialog() {
		((Activity) mContext).removeDialog(mId);

	}

	public void setTrip(Trip trip) {
		title.setText(trip.getName());
		final TextView tripStatusWorning = (TextView) findViewById(R.id.trip_staus_warning);
		// The toggle shows the inverse of isPrivate, matching the checked-means-public rule used
		// when saving.
		tripStatusButton.setChecked(!trip.isPrivate());
		if (trip.isPrivate()) {
			tripStatusWorning.setVisibility(View.VISIBLE);
		} else {
			tripStatusWorning.setVisibility(View.INVISIBLE);
		}
		int count = trip.getCompanions().size();
		/* ----- Companions view. */
		View.OnClickListener add_friend_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Trip tr = OperativeCache.getTripById(mTripId);
				tr.setName(title.getText().toString());
				tr.setPrivate(!tripStatusButton.isChecked());
				Log.w("AddTripDialog", "add_friend_listener");
				((Activity) mContext).showDialog(DialogFactory.ADD_FRIEND_DLG_ID);
			}
		};
		// Tiles follow the companion count. With 0, both companion tiles are hidden. With 1, only
		// the second tile shows companion 0. With 5, the tiles show companions 0 and 1 and the
		// counter shows 5.
		switch (count) {
		case 0:
			mFriendSecond.setVisibility(View.GONE);
			mFriendThird.setVisibility(View.GONE);
			break;
		case 1:
			mFriendSecond.setFriend(trip.getCompanions().get(0));
			mFriendSecond.setVisibility(View.VISIBLE);
			mFriendThird.setVisibility(View.GONE);
			break;
		default:
			mFriendSecond.setFriend(trip.getCompanions().get(0));
			mFriendThird.setFriend(trip.getCompanions().get(1));
			mFriendSecond.setVisibility(View.VISIBLE);
			mFriendThird.setVisibility(View.VISIBLE);
			break;
		}

		mViewAllButton.setVisibility(View.VISIBLE);
		mFriendFirst.setVisibility(View.VISIBLE);
		// The first tile is always the add-friend button, whatever the count.
		mFriendFirst.setImageResource(R.drawable.add_friend_button);
		mFriendFirst.setText(mContext.getString(R.string.add_friend));
		mFriendFirst.setOnClickListener(add_friend_listener);
		mViewAllButton.setCount(count);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus returns here after a dialog opened from this one closes, so the companion tiles
		// are rebuilt from the cache. A trip no longer in the cache is skipped.
		if (hasFocus) {
			Log.e("AddTripDialog", "mTripId " + mTripId);
			Trip tr = OperativeCache.getTripById(mTripId);
			if (tr != null) {
				setTrip(tr);
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onBackPressed() {
		// Same cleanup as the action bar's back listener, before the default Back handling.
		Trip tr = OperativeCache.getTripById(mTripId);
		if (tr != null) {
			if (tr.getId() == 0 || tr.getId() == -1) {
				OperativeCache.getTrips().remove(tr);
			}
		}
		closeDialog();
		super.onBackPressed();
	}

	/**
	 * Send request to server for adding(editing) trip
	 */
	protected void saveTrip() {
		RequestParams params = new RequestParams();
		// mTripId -1 takes the add request; any other id is an edit and also sends "id".
		if (mTripId == -1) {
			// если это новая поездка
			Trip tr = OperativeCache.getTripById(mTripId);
			params.put("name", title.getText().toString());
			// Companions go as a JSON array string of Facebook ids; two companions, for example,
			// give a two-element array.
			JSONArray jcompanions = new JSONArray();
			for (Traveler trav : tr.getCompanions()) {
				jcompanions.put(trav.getFacebookId());
			}
			params.put("companions", jcompanions.toString());
			params.put("token", OperativeCache.getToken());
			// The cached trip gets the same name and privacy that are sent.
			tr.setPrivate(!tripStatusButton.isChecked());
			tr.setName(title.getText().toString());
			// Sent as the string "true" or "false", the inverse of the toggle.
			params.put("is_private", String.valueOf(!tripStatusButton.isChecked()));

			GonnaGoHttpClient.addTrip(params, new AsyncHttpResponseHandler() {
				ProgressDialog progress;

				@Override
				public void onSuccess(int statusCode, String content) {
					// The dialog is removed before the reply is parsed, so it closes whether or
					// not the server reports an error.
					closeDialog();
					try {
						GonnaGoAPI api = new GonnaGoAPI(content);
						// On a server error the unsaved placeholder is dropped and the first error
						// message is shown.
						if (api.hasErrors()) {
							Trip tr = OperativeCache.getTripById(mTripId);
							if (tr != null) {
								if (tr.getId() == 0 || tr.getId() == -1) {
									OperativeCache.getTrips().remove(tr);
								}
							}
							Toast.makeText(mContext, api.getErrors().get(0).getMessage(),
									Toast.LENGTH_LONG).show();

						} else { // AddTrip okey
							Trip tr = OperativeCache.getTripById(mTripId);
							if (tr != null) {
								if (api != null) {
									// The server's new id replaces -1 in the cached trip and is
									// passed to MyTripActivity as "trip_id".
									tr.setId(api.getNewTripId());
									// открыть
									Intent mtripmap = new Intent(mContext,
											MyTripActivity.class);
									Bundle b = new Bundle();
									b.putInt("trip_id", tr.getId());
									mtripmap.putExtras(b);
									mContext.startActivity(mtripmap);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// An unparseable reply also drops the trip and shows the network error
						// message.
						OperativeCache.getTrips().remove(OperativeCache.getTripById(mTripId));
						Toast.makeText(mContext, R.string.error_network_not_available, Toast.LENGTH_LONG).show();
					}

					super.onSuccess(statusCode, content);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// A transport failure only logs. The dialog stays open and the placeholder
					// stays in the cache.
					Log.e("addTrip", "onFailure: " + content);
					super.onFailure(error, content);
				}

				@Override
				public void onStart() {
					// The progress dialog appears only while the Activity is not finishing and
					// this dialog is still showing.
					progress = new ProgressDialog(mContext);
					progress.setTitle("Loading");
					if (!progress.isShowing() && !((Activity) mContext).isFinishing()
							&& isShowing()) {
						progress.show();
					}
					super.onStart();
				}

				@Override
				public void onFinish() {
					// the dialog is already closed in onSuccess, so its state is not checked here
					if (progress.isShowing() && !((Activity) mContext).isFinishing()) {
						progress.cancel();
					}
					super.onFinish();
				}
			});

		} else {// editing trip
			// The edit path sends the same fields plus the trip id.
			Trip tr = OperativeCache.getTripById(mTripId);
			params.put("id", String.valueOf(mTripId));
			params.put("name", title.getText().toString());
			JSONArray jcompanions = new JSONArray();
			for (Traveler trav : tr.getCompanions()) {
				jcompanions.put(trav.getFacebookId());
			}
			params.put("companions", jcompanions.toString());
			params.put("token", OperativeCache.getToken());
			tr.setPrivate(!tripStatusButton.isChecked());
			tr.setName(title.getText().toString());
			params.put("is_private", String.valueOf(!tripStatusButton.isChecked()));

			GonnaGoHttpClient.editTrip(params, new AsyncHttpResponseHandler() {
				ProgressDialog progress;

				@Override
				public void onSuccess(int statusCode, String content) {
					// Any success reply closes the dialog. A server error only shows a message,
					// and the cached trip keeps the new name and privacy already set above.
					Log.e("editTrip", "onSuccess: " + content);
					try {
						GonnaGoAPI api = new GonnaGoAPI(content);
						if (api.hasErrors()) {
							Toast.makeText(mContext, api.getErrors().get(0).getMessage(),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					closeDialog();
					super.onSuccess(statusCode, content);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Log.e("editTrip,", "onFailure: " + content);
					super.onFailure(error, content);
				}

				@Override
				public void onStart() {
					progress = new ProgressDialog(mContext);
					progress.setTitle("Loading");
					if (!progress.isShowing() && !((Activity) mContext).isFinishing()
							&& isShowing()) {
						progress.show();
					}
					super.onStart();
				}

				@Override
				public void onFinish() {
					if (progress.isShowing() && !((Activity) mContext).isFinishing()) {
						progress.cancel();
					}
					super.onFinish();
				}
			});

		}
	}

}
