package com.sysarex.gonnago.my;

import static com.sysarex.gonnago.AppHost.text;
import static com.sysarex.gonnago.AppHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.sysarex.gonnago.AppHost;
import com.sysarex.gonnago.DummyActivity;
import com.sysarex.gonnago.MapActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.server.GonnaGoServer;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.widgets.CardFriendCheckView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The jobs of the user's own trips: the list, a trip and its cards, and the trip's map. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

	private static final long DAY = 24 * 60 * 60, NOW = System.currentTimeMillis() / 1000;

	private AppHost host;

	/** Logs in and opens My trips from the slide-out menu, once the trips are in the cache. */
	private MyTripsActivity openMyTrips(int trips) {
		Activity dashboard = host.logIn();
		host.waitFor(() -> OperativeCache.getTrips().size() == trips);
		host.menu(dashboard).findViewById(R.id.menu_my_trips).performClick();
		return host.follow(MyTripsActivity.class);
	}

	/** Lets the clock run on to the next frames, which lay out and draw the windows. */
	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits until the trip screen has loaded the trip and built its cards and card overlays. */
	private MyTripActivity loaded(MyTripActivity trip) {
		host.waitFor(() -> trip.findViewById(R.id.edit_card_save) != null);
		return trip;
	}

	private static List<String> rowNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(text(list.getAdapter().getView(i, null, list), R.id.my_trip_list_item_trip_name));
		return names;
	}

	@Test
	public void myTripsListsUpcomingTaggedAndPreviousTripsDeletesAndOpensThem() throws Exception {
		host = new AppHost(AppHost.ANNA);
		GonnaGoServer.Trip old = host.server.addTrip(AppHost.ANNA, "Old", false);
		host.server.addCard(old, "Rome", NOW - 60 * DAY, NOW - 58 * DAY);
		host.server.addCard(old, "Madrid", NOW - 57 * DAY, NOW - 55 * DAY);
		host.server.addCard(host.server.addTrip(AppHost.BEN, "Ben's", false, AppHost.ANNA), "Berlin", NOW + 5 * DAY, NOW + 6 * DAY);
		GonnaGoServer.Trip next = host.server.addTrip(AppHost.ANNA, "Next", false);
		host.server.addCard(next, "Lisbon", NOW + 10 * DAY, NOW + 12 * DAY);
		host.server.addCard(next, "Madrid", NOW + 12 * DAY, NOW + 14 * DAY);
		MyTripsActivity my = openMyTrips(3);

		ListView list = (ListView) my.findViewById(R.id.my_trips_list);
		assertEquals(Arrays.asList("Next", "Ben's", "Old"), rowNames(list));
		// Rome to Madrid is about 1,365 km, Lisbon to Madrid about 500 km.
		TextView km = (TextView) my.findViewById(R.id.my_trips_km);
		host.waitFor(() -> km.getText().toString().matches("1,8\\d\\d"));

		// A swipe left on the upcoming trip uncovers its delete button.
		frame();
		View row = list.getChildAt(0);
		touch(list, list.getWidth() - 10, row.getTop() + row.getHeight() / 2f, 10);
		row.findViewById(R.id.my_trip_list_item_delete).performClick();
		host.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Ben's", "Old"), rowNames(list));
		assertNull(host.server.trips.get(next.id));
		assertNull(OperativeCache.getTripById(next.id));
		host.waitFor(() -> km.getText().toString().matches("1,3\\d\\d"));

		// A row opens its trip.
		assertEquals("Rome, ", text(openTrip(my, 1).findViewById(4000), R.id.my_itinerary_card_title_city));
	}

	/**
	 * In the add-friend dialog, checks that friend and adds; the dialog closes (Robolectric's
	 * removeDialog leaves it shown) and, as the system does, the window below gets the focus back.
	 */
	private void addFriend(String name, Window.Callback below) {
		Dialog add = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) add.findViewById(R.id.add_friend_grid);
		frame();
		for (int i = 0; i < grid.getChildCount(); i++) {
			CardFriendCheckView friend = (CardFriendCheckView) grid.getChildAt(i).findViewById(R.id.card_friend_view);
			if (friend.getFBUser().getName().equals(name))
				friend.performClick();
		}
		add.findViewById(R.id.add_trip_add_button).performClick();
		below.onWindowFocusChanged(true);
	}

	/** In the companions dialog, adds that friend through the add cell, then closes the dialog. */
	private GridView addCompanion(String name) {
		Dialog with = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) with.findViewById(R.id.trawelling_with_grid);
		grid.performItemClick(null, 0, 0);
		addFriend(name, with);
		with.findViewById(R.id.trawelling_with_close_button).performClick();
		return grid;
	}

	@Test
	public void withNoTripANamedTripWithCompanionsAndPrivacyIsSavedAndOpensThenItsNameAndCompanionsAreEdited() throws Exception {
		host = new AppHost(AppHost.ANNA);
		MyTripsActivity my = openMyTrips(0);
		// With no trip My trips shows its empty state.
		assertEquals(View.GONE, my.findViewById(R.id.my_trips_list).getVisibility());
		assertEquals(View.VISIBLE, my.findViewById(R.id.my_trips_no_trip_layout).getVisibility());
		my.findViewById(R.id.plus_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A blank name is refused on the field, and nothing is sent.
		EditText title = (EditText) dialog.findViewById(R.id.trip_title);
		title.setText("  ");
		dialog.findViewById(R.id.save_my_trip_button).performClick();
		frame();
		assertNotNull(title.getError());
		assertTrue(host.server.trips.isEmpty());
		title.setText("Summer");
		// Ben, through all companions and their add cell; the grid shows him after that cell.
		dialog.findViewById(R.id.counter_button).performClick();
		GridView grid = addCompanion("Ben Cole");
		assertEquals(2, grid.getAdapter().getCount());
		dialog.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.friends_itinerary_card_travelling_with_list_friend2).getVisibility());
		((ToggleButton) dialog.findViewById(R.id.trip_status)).setChecked(false);
		dialog.findViewById(R.id.save_my_trip_button).performClick();

		MyTripActivity trip = host.follow(MyTripActivity.class);
		GonnaGoServer.Trip saved = host.server.trips.values().iterator().next();
		assertEquals("Summer", saved.name);
		assertTrue(saved.isPrivate);
		assertEquals(Arrays.asList(AppHost.BEN), saved.companions);
		assertEquals(saved.id, trip.getIntent().getExtras().getInt("trip_id"));

		// The action bar's edit button opens the same dialog on the saved trip.
		loaded(trip);
		trip.findViewById(R.id.edit_button).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("Summer", ((EditText) edit.findViewById(R.id.trip_title)).getText().toString());
		((EditText) edit.findViewById(R.id.trip_title)).setText("Summer in Rome");
		edit.findViewById(R.id.friends_itinerary_card_travelling_with_list_friend1).performClick();
		addFriend("Clara Diaz", edit);
		edit.findViewById(R.id.save_my_trip_button).performClick();
		host.waitFor(() -> "Summer in Rome".equals(saved.name));
		assertEquals(Arrays.asList(AppHost.BEN, AppHost.CLARA), saved.companions);
		assertTrue(saved.isPrivate);
	}

	/** Opens the row of My trips at that position: the loading screen, then the trip. */
	private MyTripActivity openTrip(MyTripsActivity my, int position) {
		ListView list = (ListView) my.findViewById(R.id.my_trips_list);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		host.follow(DummyActivity.class);
		return loaded(host.follow(MyTripActivity.class));
	}

	/** Picks the date that many days from today in the date picker that button opens. */
	private static void pickDate(Activity activity, int button, int days) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, days);
		activity.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long days(GonnaGoServer.Card card) {
		return Math.round((card.end - card.start) / (double) DAY);
	}

	@Test
	public void aCardIsAddedEditedGivenCompanionsAndDeletedAndShowsItsMatches() throws Exception {
		host = new AppHost(AppHost.ANNA);
		GonnaGoServer.Trip summer = host.server.addTrip(AppHost.ANNA, "Summer", false);
		GonnaGoServer.Card rome = host.server.addCard(summer, "Rome", NOW + 10 * DAY, NOW + 13 * DAY);
		host.server.addCard(host.server.addTrip(AppHost.BEN, "Ben in Rome", false), "Rome", NOW + 11 * DAY, NOW + 15 * DAY);
		host.server.addCard(host.server.addTrip(AppHost.CLARA, "Clara in Rome", false), "Rome", NOW + 13 * DAY, NOW + 20 * DAY);
		MyTripActivity trip = openTrip(openMyTrips(3), 0);

		// The Rome card shows its first match, Ben there with her 3 of his 5 days, and lists both.
		trip.findViewById(4000).performClick();
		assertEquals("60%", text(trip.findViewById(4000).getRootView(), R.id.matching_ring_text));
		trip.findViewById(R.id.friends_itinerary_card_matches_see_all_matches).performClick();
		assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.matches_list)).getAdapter().getCount());
		trip.findViewById(R.id.friends_itinerary_card_drag_control).performClick();

		// A new card: the place, found on Enter, and its dates.
		trip.findViewById(R.id.my_trip_cards_add).performClick();
		EditText place = (EditText) trip.findViewById(R.id.edit_card_location);
		place.setText("madrid");
		place.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		place.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		host.waitFor(() -> place.getText().toString().equals("Madrid, Spain"));
		pickDate(trip, R.id.edit_card_date_from, 30);
		pickDate(trip, R.id.edit_card_date_to, 33);
		trip.findViewById(R.id.edit_card_save).performClick();
		host.waitFor(() -> summer.cards.size() == 2 && trip.findViewById(4001) != null);
		GonnaGoServer.Card madrid = summer.cards.get(1);
		assertEquals("Madrid", madrid.city);
		assertEquals(NOW + 30 * DAY, madrid.start, 600);
		assertEquals(3, days(madrid));
		assertEquals("Madrid, ", text(trip.findViewById(4001), R.id.my_itinerary_card_title_city));

		// Its dates changed in the same visit change that one card.
		trip.findViewById(4001).performClick();
		trip.findViewById(R.id.friends_itinerary_card_title_edit_button).performClick();
		pickDate(trip, R.id.edit_card_date_to, 35);
		trip.findViewById(R.id.edit_card_save).performClick();
		host.waitFor(() -> days(madrid) == 5);
		assertEquals(2, summer.cards.size());

		// Ben travels with her on that card.
		trip.findViewById(R.id.friends_itinerary_card_travelling_with_show_all).performClick();
		addCompanion("Ben Cole");
		trip.onWindowFocusChanged(true);
		host.waitFor(() -> Arrays.asList(AppHost.BEN).equals(madrid.companions));

		// Deleting it removes it on both sides.
		trip.findViewById(R.id.friends_itinerary_card_title_edit_button).performClick();
		trip.findViewById(R.id.edit_card_delete).performClick();
		host.waitFor(() -> trip.findViewById(4001) == null);
		assertEquals(Arrays.asList(rome), summer.cards);
		assertEquals(1, OperativeCache.getTripById(summer.id).getItineraries().size());
	}

	@Test
	public void aTripTheServerFailsToSendIsAskedForAFewTimesThenItsScreenCloses() throws Exception {
		host = new AppHost(AppHost.ANNA);
		host.server.addCard(host.server.addTrip(AppHost.ANNA, "Summer", false), "Rome", NOW + 10 * DAY, NOW + 13 * DAY);
		MyTripsActivity my = openMyTrips(1);
		host.server.failing = "/api/trips";
		int asked = host.server.requests.get("/api/trips");
		ListView list = (ListView) my.findViewById(R.id.my_trips_list);
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		host.follow(DummyActivity.class);
		MyTripActivity trip = host.follow(MyTripActivity.class);
		host.waitFor(trip::isFinishing);
		assertEquals(asked + 1 + Constants.RETRIES, (int) host.server.requests.get("/api/trips"));
		// its loading dialog
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aNewCardWithNoPlaceTakesNoPlaceOnADateAndItsPlaceIsTypedOnKeys() throws Exception {
		host = new AppHost(AppHost.ANNA);
		GonnaGoServer.Trip summer = host.server.addTrip(AppHost.ANNA, "Summer", false);
		host.server.addCard(summer, "Rome", NOW + 10 * DAY, NOW + 13 * DAY);
		MyTripActivity trip = openTrip(openMyTrips(1), 0);
		trip.findViewById(R.id.my_trip_cards_add).performClick();
		EditText place = (EditText) trip.findViewById(R.id.edit_card_location);

		// A date picked with the place left empty looks the empty place up and finds none.
		pickDate(trip, R.id.edit_card_date_from, 30);
		host.waitFor(() -> "Please enter the name of a city".equals(ShadowToast.getTextOfLatestToast()) || place.length() > 0);
		assertEquals("", place.getText().toString());
		trip.findViewById(R.id.edit_card_save).performClick();
		assertEquals(1, OperativeCache.getTripById(summer.id).getItineraries().size());

		// Keys typed in the place field go into it.
		for (int key : new int[] { KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_E }) {
			place.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			place.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals("rome", place.getText().toString());
	}

	@Test
	public void theCompanionsOfACardLeftWithBackAreNotShownForTheNextCard() throws Exception {
		host = new AppHost(AppHost.ANNA);
		GonnaGoServer.Trip summer = host.server.addTrip(AppHost.ANNA, "Summer", false);
		host.server.addCard(summer, "Rome", NOW + 10 * DAY, NOW + 13 * DAY);
		host.server.addCard(summer, "Madrid", NOW + 13 * DAY, NOW + 15 * DAY).companions.add(AppHost.BEN);
		MyTripActivity trip = openTrip(openMyTrips(1), 0);

		trip.findViewById(4000).performClick();
		trip.findViewById(R.id.friends_itinerary_card_travelling_with_show_all).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		trip.findViewById(R.id.friends_itinerary_card_drag_control).performClick();

		// Madrid's companions: the add cell and Ben.
		trip.findViewById(4001).performClick();
		trip.findViewById(R.id.friends_itinerary_card_travelling_with_show_all).performClick();
		assertEquals(2, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.trawelling_with_grid)).getAdapter().getCount());
	}

	@Test
	public void theTripMapShowsTheRouteFromHomeThroughEachCardAndACardsDetailsOnItsMarker() throws Exception {
		host = new AppHost(AppHost.ANNA);
		GonnaGoServer.Trip tour = host.server.addTrip(AppHost.ANNA, "Tour", false, AppHost.BEN);
		GonnaGoServer.Card berlin = host.server.addCard(tour, "Berlin", NOW + 10 * DAY, NOW + 12 * DAY);
		berlin.companions.add(AppHost.CLARA);
		GonnaGoServer.Card prague = host.server.addCard(tour, "Prague", NOW + 12 * DAY, NOW + 14 * DAY);
		MyTripActivity trip = openTrip(openMyTrips(1), 0);

		View small = trip.getSupportFragmentManager().findFragmentById(R.id.small_my_map).getView();
		frame();
		touch(small, 5, 5, 5);
		MapActivity map = host.follow(MapActivity.class);

		SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
		// Paris, her hometown, Berlin, Prague and Paris again.
		List<String> route = new ArrayList<String>();
		for (LatLng point : fragment.getMap().getPolylines().get(0).getPoints())
			route.add(point.latitude + "," + point.longitude);
		assertEquals(Arrays.asList("48.8667,2.3333", berlin.lat + "," + berlin.lng, prague.lat + "," + prague.lng, "48.8667,2.3333"), route);
		assertEquals(2, fragment.getMap().getMarkers().size());

		// The camera is on Berlin, the first card: a tap there shows its balloon.
		View view = fragment.getView();
		frame();
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f);
		assertEquals("Berlin", text(view, R.id.baloon_city));
		assertEquals(String.format(Locale.US, "%1$te %1$tb - %2$te %2$tb", berlin.start * 1000, berlin.end * 1000), text(view, R.id.baloon_dates));
		// Ben on the whole trip and Clara on this card.
		assertEquals("2", text(view, R.id.baloon_friends));

		// a trip that is not in the cache has no route to draw: its map closes
		assertTrue(host.start(new android.content.Intent(host.app, MapActivity.class).putExtra("trip_id", tour.id + 1000)).isFinishing());
	}
}
