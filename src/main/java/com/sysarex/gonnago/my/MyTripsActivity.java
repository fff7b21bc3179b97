package com.sysarex.gonnago.my;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.sysarex.gonnago.BaseFragmentActivity;
import com.sysarex.gonnago.DummyActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.MyTripsListAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.dashboard.FriendsProfileActivity;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.listeners.OnPlusPressedListener;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.utils.text.TextFormatters;
import com.sysarex.gonnago.widgets.AppActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

/**
 * The user's trips: own upcoming ones, trips the user is tagged on as a companion, then own
 * previous ones. A row opens the trip; swiping it left shows its delete button.
 */
public class MyTripsActivity extends BaseFragmentActivity {

	private MyTripsListAdapter adapter;
	private long fb_id;
	private TextView km;
	private ListView list;
	private int deleteWidth;
	/**
	 * The row whose delete button is showing, if any.
	 */
	private View deleteRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_trips);
		fb_id = OperativeCache.getUser().getFacebookId();

		AppActionBar ab = (AppActionBar) findViewById(R.id.action_bar);
		ab.setActivity(this);
		ab.setNotifications(OperativeCache.getNotifications().size());
		ab.setPlusPressedListener(new OnPlusPressedListener() {

			@Override
			public void onEvent() {
				showDialog(DialogFactory.ADD_TRIP_DLG_ID);
			}
		});

		ImageView image = (ImageView) findViewById(R.id.my_trip_avatar);
		OperativeCache.getImageFetcher().loadImage(TextFormatters.getFacebookImageUrl(fb_id), image);

		km = (TextView) findViewById(R.id.my_trips_km);
		TextView kmText = (TextView) findViewById(R.id.my_trips_km_text);

		try {
			TextFormatters.setFont(km, R.raw.enzoot_lght, getApplicationContext());
			TextFormatters.setFont(kmText, R.raw.enzoot_bold, getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		list = (ListView) findViewById(R.id.my_trips_list);
		deleteWidth = getResources().getDimensionPixelSize(R.dimen.my_trip_delete_width);
		setListListeners();

		setList();
		calculateKM();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Bundle bundle = new Bundle();
		// The plus button adds a new trip, and the companion dialogs opened from it edit that
		// trip, which waits in the cache under id -1.
		bundle.putInt("trip_id", -1);
		return DialogFactory.getDialogById(id, this, bundle);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Rebuilding on focus gain shows trips added or changed on other screens and dialogs.
		if (hasFocus) {
			setList();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private void setList() {
		ArrayList<Trip> tripsAll = OperativeCache.getTrips();

		ArrayList<Trip> tripsPrev = new ArrayList<Trip>();
		ArrayList<Trip> tripsNext = new ArrayList<Trip>();
		ArrayList<Trip> tripsTagged = new ArrayList<Trip>();
		ArrayList<Trip> tripsMy = new ArrayList<Trip>();

		long time = Calendar.getInstance().getTimeInMillis();

		for (Trip trip : tripsAll) {
			// The unsaved trip of an open add-trip dialog is not listed.
			if (trip.getId() == -1) {
				continue;
			}
			if (trip.getOwner().getFacebookId() == fb_id) {
				if (trip.getMaxEndDate() < time) {
					tripsPrev.add(trip);
				} else {
					tripsNext.add(trip);
				}
			} else if (trip.hasCompanion(fb_id)) {
				tripsTagged.add(trip);
			}
		}
		// Ascending by earliest start date.
		Comparator<Trip> comparator = new Comparator<Trip>() {

			@Override
			public int compare(Trip lhs, Trip rhs) {
				return Long.compare(lhs.getMinStartDate(), rhs.getMinStartDate());
			}
		};
		Collections.sort(tripsNext, comparator);
		Collections.sort(tripsTagged, comparator);
		Collections.sort(tripsPrev, comparator);

		// The order MyTripsListAdapter puts its section titles in.
		tripsMy.addAll(tripsNext);
		tripsMy.addAll(tripsTagged);
		tripsMy.addAll(tripsPrev);

		deleteRow = null;
		adapter = new MyTripsListAdapter(getApplicationContext(), tripsMy);
		list.setAdapter(adapter);
		showEmpty();
	}

	/**
	 * With no trips left the list gives way to the hint to create one.
	 */
	private void showEmpty() {
		boolean empty = adapter.getCount() == 0;
		list.setVisibility(empty ? View.GONE : View.VISIBLE);
		findViewById(R.id.my_trips_no_trip_layout).setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	private void setListListeners() {
		// The listeners read the adapter field at click time, so positions always map through the
		// most recently built list.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(getApplicationContext(), DummyActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("trip_id", adapter.getItem(arg2).getId());
				intent.putExtras(extras);
				startActivity(intent);
			}
		});

		// A swipe left over at least half the delete button's width shows that button on the row;
		// a swipe right or a scroll hides it again.
		list.setOnTouchListener(new View.OnTouchListener() {
			private float downX;
			private int downPosition;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downPosition = list.pointToPosition((int) event.getX(), (int) event.getY());
					break;
				case MotionEvent.ACTION_UP:
					float deltaX = event.getX() - downX;
					if (downPosition != ListView.INVALID_POSITION && Math.abs(deltaX) > deleteWidth / 2) {
						hideDelete();
						if (deltaX < 0) {
							showDelete(list.getChildAt(downPosition - list.getFirstVisiblePosition()),
									adapter.getItem(downPosition));
						}
						// The swipe is not a click on the row.
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
					break;
				}
				return false;
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideDelete();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Slides the row aside to uncover its delete button, which deletes this trip.
	 */
	private void showDelete(View row, final Trip trip) {
		deleteRow = row;
		ViewPropertyAnimator.animate(row.findViewById(R.id.my_trip_list_item_layout_main))
				.translationX(-deleteWidth).setDuration(300).setListener(null);
		View delete = row.findViewById(R.id.my_trip_list_item_delete);
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideDelete();
				deleteTrip(trip);
			}
		});
	}

	private void hideDelete() {
		if (deleteRow != null) {
			ViewPropertyAnimator.animate(deleteRow.findViewById(R.id.my_trip_list_item_layout_main))
					.translationX(0).setDuration(300).setListener(null);
			View delete = deleteRow.findViewById(R.id.my_trip_list_item_delete);
			delete.setVisibility(View.INVISIBLE);
			delete.setOnClickListener(null);
			deleteRow = null;
		}
	}

	private void deleteTrip(final Trip trip) {
		GonnaGoHttpClient.deleteTrip(trip.getId(), new AsyncHttpResponseHandler() {
			private ProgressDialog progress;

			@Override
			public void onStart() {
				progress = new ProgressDialog(MyTripsActivity.this);
				progress.setTitle("Loading");
				if (!progress.isShowing() && !isFinishing()) {
					progress.show();
				}
				super.onStart();
			}

			@Override
			public void onFinish() {
				if (progress.isShowing() && !isFinishing()) {
					progress.cancel();
				}
				super.onFinish();
			}

			@Override
			public void onSuccess(String content) {
				Log.e("deleteTrip onSuccess", "content: " + content);
				try {
					GonnaGoAPI api = new GonnaGoAPI(content);
					if (api.hasErrors()) {
						Toast.makeText(MyTripsActivity.this, api.getErrors().get(0).getMessage(), Toast.LENGTH_LONG).show();
					} else {
						// The trip leaves the cache and the list only once the server confirms.
						OperativeCache.getTrips().remove(trip);
						adapter.remove(trip);
						showEmpty();
						calculateKM();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.e("deleteTrip onFailure", "content: " + content);
				Toast.makeText(MyTripsActivity.this, "Server error. Please try again later.", Toast.LENGTH_LONG).show();
				super.onFailure(error, content);
			}
		});
	}

	private void calculateKM() {

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				// Placeholder shown until the background sum finishes.
				km.setText(" - ");
			}

			@Override
			protected Integer doInBackground(Void... params) {
				float metres = 0f;

				ArrayList<Trip> trips = OperativeCache.getTrips();
				for (Trip trip : trips) {
					if (trip.getOwner().getFacebookId() == fb_id) {
						ArrayList<Itinerary> its = trip.getItineraries();
						// Distance is summed over consecutive itineraries in list order, as on a
						// friend's profile.
						for (int i = 1; i < its.size(); i++) {
							metres += FriendsProfileActivity.distance(its.get(i - 1).getLat(), its.get(i - 1).getLng(), its.get(i).getLat(), its.get(i).getLng());
						}
					}
				}

				return ((int) metres) / 1000;
			}

			@Override
			protected void onPostExecute(Integer result) {
				OperativeCache.setKmTravelled(result);
				km.setText(TextFormatters.kmFormatter(result));
			}
		}.execute();
	}
}
