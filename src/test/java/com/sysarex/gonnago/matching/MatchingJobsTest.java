/*
 * Drives the matching screens end to end under Robolectric: a fake GonnaGoServer held by AppHost
 * is seeded with trips and cards, then the test logs in as Anna and follows the activities her
 * taps start. The helpers share the per-test host. openMatchingTrips and openMyCardWithAMatch must
 * run after host is built, since they read host.server and the friend cache it fills. The tests
 * check the three matching tabs, the match map and its balloon, retries of failing requests and
 * the empty states.
 */
package com.sysarex.gonnago.matching;

import static com.sysarex.gonnago.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.gms.maps.model.Marker;
import com.sysarex.gonnago.AppHost;
import com.sysarex.gonnago.DummyActivity;
import com.sysarex.gonnago.MapCardMatchActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.dialogs.AddTripDialog;
import com.sysarex.gonnago.dialogs.SocialSharingDialog;
import com.sysarex.gonnago.my.MyTripActivity;
import com.sysarex.gonnago.my.MyTripsActivity;
import com.sysarex.gonnago.server.GonnaGoServer;
import com.sysarex.gonnago.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MatchingJobsTest {

	/**
	 * Assigned at the start of each test before any helper runs, so every test gets its own fake
	 * server and request counts.
	 */
	private AppHost host;

	/** Noon (UTC) of that day next year, in epoch seconds, so the trips are upcoming. */
	static long day(int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Calendar months are zero-based, hence month - 1; for day(5, 10) this sets 10 May of next
		// year at 12:00 UTC, so the date stays ahead of now whatever today is.
		c.set(c.get(Calendar.YEAR) + 1, month - 1, dayOfMonth, 12, 0, 0);
		// Integer division drops the milliseconds that getInstance took from the current time, so
		// the same arguments give the same seconds.
		return c.getTimeInMillis() / 1000;
	}

	/** Logs in as Anna, waits for her Facebook friends, and opens the menu's "Matching trips". */
	private FragmentActivity openMatchingTrips() {
		Activity dashboard = host.logIn();
		// The matching lists are built only after Anna's friends are cached, so opening the menu
		// sooner would race the friend load.
		host.waitFor(() -> com.sysarex.gonnago.cache.OperativeCache.getFbFriends().size() > 0);
		host.menu(dashboard).findViewById(R.id.menu_matching_trips).performClick();
		return host.follow(MatchingTripsActivity.class);
	}

	/** Selects the tab and waits until its fragment has filled its list. */
	private ExpandableListView tab(FragmentActivity matching, int index, String tag) {
		// What a tap on the tab does: Robolectric's TabHost keeps the indicators out of its TabWidget.
		((TabHost) matching.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		// Polls until the fragment under that tag exists, has a view and has set an adapter on its
		// list; before that, the lookup below would be null.
		host.waitFor(() -> {
			android.support.v4.app.Fragment f = matching.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null
					&& ((ExpandableListView) f.getView().findViewById(R.id.expandable_list)).getExpandableListAdapter() != null;
		});
		return (ExpandableListView) matching.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.expandable_list);
	}

	/** A tap on a row of the list, by its flat position. */
	private static void tapRow(ExpandableListView list, int position) {
		// performItemClick needs a row view, so one is built from the adapter with no view to
		// recycle; the id comes from the same adapter so listeners keyed on ids see the real row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	private static void touch(View view, float x, float y) {
		// Passing x again as the last argument makes the gesture end where it starts, a tap rather
		// than the swipe used in TripJobsTest.
		AppHost.touch(view, x, y, x);
	}

	@Test
	public void matchingTripsListsMyFriendsAndHometownMatchesAndShowsAMatchOnTheMap() throws Exception {
		host = new AppHost(AppHost.ANNA);
		GonnaGoServer s = host.server;
		GonnaGoServer.Trip mine = s.addTrip(AppHost.ANNA, "Spring in Paris", false);
		s.addCard(mine, "Paris", day(5, 10), day(5, 20));
		GonnaGoServer.Trip clarasParis = s.addTrip(AppHost.CLARA, "Paris in early May", false);
		s.addCard(clarasParis, "Paris", day(5, 1), day(5, 12));
		GonnaGoServer.Trip bensParis = s.addTrip(AppHost.BEN, "Paris in May", false);
		s.addCard(bensParis, "Paris", day(5, 15), day(5, 25));
		GonnaGoServer.Trip bensRome = s.addTrip(AppHost.BEN, "Roman days", false);
		s.addCard(bensRome, "Rome", day(6, 1), day(6, 5));
		GonnaGoServer.Trip clarasRome = s.addTrip(AppHost.CLARA, "Rome with friends", false);
		s.addCard(clarasRome, "Rome", day(6, 1), day(6, 5));
		FragmentActivity matching = openMatchingTrips();

		// My trips: my Paris trip, matched by Ben's for 6 of his 11 days, then by Clara's for 3 of her 12.
		ExpandableListView my = tab(matching, 0, "my_trips");
		// Anna has one Paris trip, so one group; Ben overlaps her 15 to 20 May, 6 of his 11 days,
		// about 55%, and Clara 10 to 12 May, 3 of her 12, 25%, so Ben's child is expected first.
		ExpandableListAdapter adapter = my.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals(mine.id, adapter.getGroupId(0));
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals(bensParis.id, adapter.getChildId(0, 0));
		assertEquals(clarasParis.id, adapter.getChildId(0, 1));
		View row = adapter.getChildView(0, 0, true, null, my);
		assertEquals("Ben Cole", text(row, R.id.matching_trip_subitem_name));
		assertEquals("55%", text(row, R.id.matching_ring_text));

		// The footer opens the new trip dialog.
		tapRow(my, my.getCount() - 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AddTripDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// The match on the map: both travellers, one 55% balloon on Paris.
		tapRow(my, 0);
		// Position 0 is the group row; once it is open, flat position 1 is its first child, Ben's
		// trip.
		tapRow(my, 1);
		MapMatchActivity map = host.follow(MapMatchActivity.class);
		assertEquals("Anna Berg", text(map, R.id.map_match_user1_name));
		assertEquals("Ben Cole", text(map, R.id.map_match_user2_name));
		assertEquals(1, map.markers.size());
		MapMatchActivity.ItineraryMarker balloon = map.markers.values().iterator().next();
		assertEquals(55, balloon.matcherItinerary.getMatchOn());
		ViewGroup mapView = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// A tap just above the map centre, where the test expects Paris's balloon to be drawn.
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f - 5;
		touch(mapView, x, y);
		assertEquals("Paris, France", text(mapView, R.id.baloon_city));
		String from = "from " + android.text.format.DateFormat.format("dd MMM", day(5, 15) * 1000L).toString().toUpperCase();
		assertEquals("Ben Cole will be there " + from + " to " + android.text.format.DateFormat.format("dd MMM", day(5, 25) * 1000L).toString().toUpperCase(),
				text(mapView, R.id.baloon_user1_text));
		assertTrue(text(mapView, R.id.baloon_user2_text).startsWith("You will be there from "));
		Marker selected = map.mCurrentMarker;
		assertNotSame(balloon.icon, selected.getIcon());
		// A tap elsewhere puts the balloon back; a tap on the shown overlay opens the share dialog.
		touch(mapView, 5, mapView.getHeight() - 5);
		assertSame(balloon.icon, selected.getIcon());
		touch(mapView, x, y);
		// The first child of the map's view is taken as the info window now shown; tapping its
		// centre opens sharing.
		View window = mapView.getChildAt(0);
		touch(mapView, window.getLeft() + window.getWidth() / 2f, window.getTop() + window.getHeight() / 2f);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SocialSharingDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Friends: the two Rome trips, each matched with the other.
		ExpandableListView friends = tab(matching, 1, "friends_trips");
		adapter = friends.getExpandableListAdapter();
		// Each group has exactly one child, so group id maps to child id; comparing with the
		// two-entry map below also fails if any other trip shows up as a group.
		Map<Long, Long> pairs = new HashMap<Long, Long>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			assertEquals(1, adapter.getChildrenCount(g));
			pairs.put(adapter.getGroupId(g), adapter.getChildId(g, 0));
		}
		Map<Long, Long> rome = new HashMap<Long, Long>();
		rome.put((long) bensRome.id, (long) clarasRome.id);
		rome.put((long) clarasRome.id, (long) bensRome.id);
		assertEquals(rome, pairs);

		// Hometown: the friends' trips with a card in Paris.
		ExpandableListView hometown = tab(matching, 2, "hometown");
		adapter = hometown.getExpandableListAdapter();
		Map<Long, String> owners = new HashMap<Long, String>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			owners.put(adapter.getGroupId(g), text(adapter.getGroupView(g, true, null, hometown), R.id.matching_trip_item_name));
		assertEquals("Clara Diaz", owners.get((long) clarasParis.id));
		assertEquals("Ben Cole", owners.get((long) bensParis.id));
		assertEquals(2, owners.size());
		// Its map shows Clara's route only, a full balloon on her Paris card.
		tapRow(hometown, adapter.getGroupId(0) == clarasParis.id ? 1 : 3);
		map = host.follow(MapMatchActivity.class);
		assertEquals("Clara Diaz", text(map, R.id.map_match_user2_name));
		// With a hometown match only one traveller's route is shown, so the first user's
		// placeholder is hidden.
		assertEquals(View.GONE, map.findViewById(R.id.map_match_user1_placeholder).getVisibility());
		assertEquals(100, map.markers.values().iterator().next().matcherItinerary.getMatchOn());
	}

	/** Anna in Paris while Ben is there: from My trips, her trip with its card open. */
	private Activity openMyCardWithAMatch() throws Exception {
		host = new AppHost(AppHost.ANNA);
		GonnaGoServer.Trip mine = host.server.addTrip(AppHost.ANNA, "Spring in Paris", false);
		host.server.addCard(mine, "Paris", day(5, 10), day(5, 20));
		host.server.addCard(host.server.addTrip(AppHost.BEN, "Paris in May", false), "Paris", day(5, 15), day(5, 25));
		Activity dashboard = host.logIn();
		host.waitFor(() -> com.sysarex.gonnago.cache.OperativeCache.getFbFriends().size() > 0);
		host.menu(dashboard).findViewById(R.id.menu_my_trips).performClick();
		ListView trips = (ListView) host.follow(MyTripsActivity.class).findViewById(R.id.my_trips_list);
		host.waitFor(() -> trips.getAdapter() != null && trips.getAdapter().getCount() == 1);
		trips.performItemClick(trips.getAdapter().getView(0, null, trips), 0, trips.getAdapter().getItemId(0));
		// Tapping a row first starts DummyActivity, which then starts MyTripActivity; following
		// them in this order keeps the host's activity chain in step.
		host.follow(DummyActivity.class);
		Activity trip = host.follow(MyTripActivity.class);
		// 4000 is the id the trip screen gives its card view; it appears only after the trip has
		// loaded asynchronously.
		host.waitFor(() -> trip.findViewById(4000) != null);
		trip.findViewById(4000).performClick();
		return trip;
	}

	@Test
	public void aMatchOnMyCardShowsBothTripsAndTheMatchingPlaceOnTheMap() throws Exception {
		openMyCardWithAMatch().findViewById(R.id.friends_itinerary_card_matching_friend).performClick();
		MapCardMatchActivity map = host.follow(MapCardMatchActivity.class);
		// The wait for the placeholder to become visible covers the match request the card view
		// sends before the names are filled in.
		host.waitFor(() -> map.findViewById(R.id.map_match_user1_placeholder).getVisibility() == View.VISIBLE);
		assertEquals("Anna Berg", text(map, R.id.map_match_user1_name));
		assertEquals("Ben Cole", text(map, R.id.map_match_user2_name));
		ViewGroup mapView = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 5);
		assertEquals("Paris, France", text(mapView, R.id.baloon_city));
		assertTrue(text(mapView, R.id.baloon_user1_text).startsWith("Ben Cole will be there from "));
		assertTrue(text(mapView, R.id.baloon_user2_text).startsWith("You will be there from "));
	}

	@Test
	public void aMatchTheServerFailsToSendIsAskedThreeTimesMoreThenTheMapClosesWithAMessage() throws Exception {
		Activity trip = openMyCardWithAMatch();
		// Every request to this path now fails; the fake server counts requests per path.
		host.server.failing = "/api/match";
		trip.findViewById(R.id.friends_itinerary_card_matching_friend).performClick();
		MapCardMatchActivity map = host.follow(MapCardMatchActivity.class);
		host.waitFor(map::isFinishing);
		// One first request plus Constants.RETRIES retries, then the activity finishes with a
		// toast.
		assertEquals(1 + Constants.RETRIES, (int) host.server.requests.get("/api/match"));
		assertEquals("Server error. Please try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTripWithManyMatchesOfEqualAveragesListsThemAll() throws Exception {
		host = new AppHost(AppHost.ANNA);
		host.server.addCard(host.server.addTrip(AppHost.ANNA, "Spring in Paris", false), "Paris", day(5, 1), day(5, 11));
		// Ben's trips in Paris, each matching all 11 days: 1 for 11 days (100%), 0 for 20 (55%)
		for (char average : "10010010100100110001000001110100".toCharArray())
			host.server.addCard(host.server.addTrip(AppHost.BEN, "Paris", false), "Paris", day(5, 1), day(5, average == '1' ? 11 : 20));
		ExpandableListView my = tab(openMatchingTrips(), 0, "my_trips");
		// All 32 must be listed, so matches with equal percentages are neither merged nor dropped.
		assertEquals(32, my.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void failingMatchesEndTheLoadingInsteadOfRetryingForever() throws Exception {
		host = new AppHost(AppHost.ANNA);
		FragmentActivity matching = openMatchingTrips();
		tab(matching, 0, "my_trips");
		// The dialog shown for the first tab is kept so the wait below can tell the second tab's
		// dialog apart from it.
		Dialog myTabs = ShadowDialog.getLatestDialog();
		host.server.failing = "/api/matches";
		((TabHost) matching.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Passes once a new dialog has appeared and been dismissed, that is, the failed load ended
		// the loading rather than retrying without end.
		host.waitFor(() -> ShadowDialog.getLatestDialog() != myTabs && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withNoMatchesEachTabShowsItsEmptyState() throws Exception {
		host = new AppHost(AppHost.ANNA);
		// Trips that match none: the server sends them, with no matches.
		host.server.addCard(host.server.addTrip(AppHost.ANNA, "Alone", false), "Tokyo", day(5, 1), day(5, 3));
		// Ben's Oslo dates match Anna's Tokyo dates but the cities differ, so no tab gets a match.
		host.server.addCard(host.server.addTrip(AppHost.BEN, "Elsewhere", false), "Oslo", day(5, 1), day(5, 3));
		FragmentActivity matching = openMatchingTrips();
		String[] tags = { "my_trips", "friends_trips", "hometown" };
		for (int i = 0; i < tags.length; i++) {
			ExpandableListView list = tab(matching, i, tags[i]);
			assertEquals(0, list.getExpandableListAdapter().getGroupCount());
			// The empty view is a sibling of the list under its parent, so it is looked up there
			// rather than in the activity.
			assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.expandable_empty).getVisibility());
		}
	}
}
