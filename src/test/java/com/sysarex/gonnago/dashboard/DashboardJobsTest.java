/*
 * Exercises the dashboard's four tabs, a friend's trip screen and a friend's profile for a
 * signed-in user, driving the app through AppHost and adding trips and cards to its GonnaGoServer.
 * Each test seeds trips, then dashboardWithTabs logs in and shows tab 0. tab switches tabs and
 * waits until the tab's fragment has a view, and rows reads the shown list back as trip names,
 * optionally prefixed by their section header. openTrip goes from a Date-tab row through
 * FriendsDummyActivity to FriendsTripActivity and waits for every card. Setting server.failing to
 * an API path makes requests to it fail, so the retry and close-on-error paths can be checked.
 */
package com.sysarex.gonnago.dashboard;

import static com.sysarex.gonnago.AppHost.text;
import static com.sysarex.gonnago.AppHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sysarex.gonnago.AppHost;
import com.sysarex.gonnago.MapActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.dialogs.FriendsTravellingWithDialog;
import com.sysarex.gonnago.server.GonnaGoServer;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.widgets.FriendDashboardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 4-6: the dashboard tabs over the friends' trips, a friend's trip, a friend's profile. Anna
 * is signed in; Ben and Clara (her friends) and she have trips on the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

	/**
	 * Seconds in a day, because the server's dates are epoch seconds.
	 */
	static final long DAY = 24 * 60 * 60;
	AppHost host;
	/**
	 * Set by seed and kept so that later steps can open these trips and compare their ids.
	 */
	GonnaGoServer.Trip summer, tokyo;

	/** Days from now, in the server's epoch seconds. */
	static long day(int days) {
		// days * DAY is int times long, so it is computed as a long. For example, day(14) is now
		// plus 1209600 seconds.
		return Calendar.getInstance().getTimeInMillis() / 1000 + days * DAY;
	}

	/**
	 * Ben: an upcoming trip (Rome with three companions, then Paris, added the other way round) and a
	 * past one; Clara: Tokyo; Anna: Rome, two of her four days there overlapping Ben's Rome card.
	 */
	void seed() throws Exception {
		host = new AppHost(AppHost.ANNA);
		GonnaGoServer s = host.server;
		summer = s.addTrip(AppHost.BEN, "Summer tour", false);
		s.addCard(summer, "Paris", day(14), day(16));
		// Rome is added after Paris but starts earlier, so it comes first once cards are sorted by
		// start date. One of its three companions is a bare Facebook id rather than an AppHost
		// constant.
		s.addCard(summer, "Rome", day(10), day(12)).companions.addAll(Arrays.asList(AppHost.CLARA, 100004L, AppHost.EVA));
		GonnaGoServer.Trip winter = s.addTrip(AppHost.BEN, "Winter tour", false);
		// The winter trip has already ended, so it is missing from the dashboard tabs but still
		// appears on the owner's profile.
		s.addCard(winter, "Berlin", day(-40), day(-38));
		s.addCard(winter, "Madrid", day(-36), day(-34));
		tokyo = s.addTrip(AppHost.CLARA, "Tokyo lights", false);
		s.addCard(tokyo, "Tokyo", day(3), day(6));
		GonnaGoServer.Trip mine = s.addTrip(AppHost.ANNA, "Rome again", false);
		// This card covers days 11 to 14 and overlaps the Rome card on the summer trip, which
		// covers days 10 to 12, on days 11 and 12.
		s.addCard(mine, "Rome", day(11), day(14));
	}

	/** The rows of the shown tab, each as "header: trip name", or the trip name when it has no header. */
	static List<String> rows(Activity dashboard, boolean headers) {
		// The rows are read from the adapter, so rows off screen are counted as well.
		ListView list = (ListView) dashboard.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FriendDashboardView row = row(list, i);
			TextView title = (TextView) row.findViewById(R.id.friends_dashboard_layout_title);
			// A row counts as headed only when its title view has a positive layout height. Other
			// rows contribute just the trip name.
			rows.add((headers && title.getLayoutParams().height > 0 ? title.getText() + ": " : "") + row.getTrip().getName());
		}
		return rows;
	}

	/** Row i of a list, as its adapter makes it for the list. */
	static FriendDashboardView row(ListView list, int i) {
		// Passing null as the recycled view makes the adapter build a fresh row on every call, so
		// two calls for the same index return different views.
		return (FriendDashboardView) list.getAdapter().getView(i, null, list).findViewById(R.id.dashboard_list_item);
	}

	/**
	 * Logs in and waits for the tabs, showing the Date tab. Robolectric's TabHost neither selects the
	 * first tab added nor puts the indicators in the TabWidget, so the tabs are selected as the
	 * indicators' click listener does.
	 */
	Activity dashboardWithTabs() {
		Activity dashboard = host.logIn();
		// The tab host has a current tag only once its tabs have been added.
		host.waitFor(() -> ((TabHost) dashboard.findViewById(android.R.id.tabhost)).getCurrentTabTag() != null);
		tab(dashboard, 0);
		return dashboard;
	}

	void tab(Activity dashboard, int index) {
		TabHost tabs = (TabHost) dashboard.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(index);
		FragmentManager fm = ((FragmentActivity) dashboard).getSupportFragmentManager();
		// Waits until the fragment tagged with the current tab exists and has a view, because rows
		// and the filter field are read from that view.
		host.waitFor(() -> fm.findFragmentByTag(tabs.getCurrentTabTag()) != null && fm.findFragmentByTag(tabs.getCurrentTabTag()).getView() != null);
	}

	/** From the dashboard's Date tab, the row of that trip, then the trip screen with its cards. */
	Activity openTrip(GonnaGoServer.Trip trip) {
		Activity dashboard = dashboardWithTabs();
		ListView list = (ListView) dashboard.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (row(list, i).getTrip().getId() == trip.id)
				row(list, i).performClick();
		// The click first starts FriendsDummyActivity, which then starts the trip screen.
		host.follow(FriendsDummyActivity.class);
		Activity screen = host.follow(FriendsTripActivity.class);
		// The cards container may be missing until the screen is laid out, so both null and a
		// short count keep the wait going.
		host.waitFor(() -> cards(screen) != null && cards(screen).getChildCount() == trip.cards.size());
		return screen;
	}

	static ViewGroup cards(Activity screen) {
		return (ViewGroup) screen.findViewById(R.id.friends_trip_cards_list);
	}

	static String dates(int from, int to) {
		// Seconds are turned into milliseconds for DateFormat, giving the text a card shows for
		// its dates.
		return DateFormat.format("dd MMM", day(from) * 1000) + " - " + DateFormat.format("dd MMM", day(to) * 1000);
	}

	@Test
	public void dashboardTabsListUpcomingTripsByDateKeywordPlaceAndFriend() throws Exception {
		seed();
		Activity dashboard = dashboardWithTabs();
		// The Date tab lists the three upcoming trips by first start: Tokyo on day 3, the summer
		// trip on day 10 through its Rome card, and Rome again on day 11.
		host.waitFor(() -> rows(dashboard, false).size() == 3);
		assertEquals(Arrays.asList("Tokyo lights", "Summer tour", "Rome again"), rows(dashboard, false));

		tab(dashboard, 1);
		EditText filter = (EditText) dashboard.findViewById(R.id.dashboard_filter_string_et);
		// The keyword tab shows the same three trips, here in name order.
		assertEquals(Arrays.asList("Rome again", "Summer tour", "Tokyo lights"), rows(dashboard, false));
		// The filter ignores case and matches card cities as well as trip names, so the summer
		// trip's Rome card brings it in.
		filter.setText("rome");
		assertEquals(Arrays.asList("Rome again", "Summer tour"), rows(dashboard, false));
		filter.setText("Summer");
		assertEquals(Arrays.asList("Summer tour"), rows(dashboard, false));
		filter.setText("berlin"); // Ben's past trip: not on the tab
		assertEquals(Arrays.asList(), rows(dashboard, false));
		// A friend's name also matches, bringing in that friend's trip.
		filter.setText("clara");
		assertEquals(Arrays.asList("Tokyo lights"), rows(dashboard, false));

		tab(dashboard, 2);
		// The Place tab shows an empty filter field, yet going back to tab 1 shows the earlier
		// text again.
		assertEquals("", filter.getText().toString());
		// A trip gets one row per country of its cards, grouped by country. Only the first row of
		// each group carries the header, so the second Italy row has none.
		assertEquals(Arrays.asList("France: Summer tour", "Italy: Summer tour", "Rome again", "Japan: Tokyo lights"), rows(dashboard, true));
		tab(dashboard, 3);
		// One group per owner, headed by the owner's full name, and the signed-in user's own trip
		// is included.
		assertEquals(Arrays.asList("Anna Berg: Rome again", "Ben Cole: Summer tour", "Clara Diaz: Tokyo lights"), rows(dashboard, true));
		tab(dashboard, 1);
		assertEquals("clara", filter.getText().toString());
		assertEquals(Arrays.asList("Tokyo lights"), rows(dashboard, false));
	}

	@Test
	public void withNoTripsTheTabsAreEmpty() throws Exception {
		host = new AppHost(AppHost.ANNA);
		Activity dashboard = dashboardWithTabs();
		for (int tab = 0; tab < 4; tab++) {
			tab(dashboard, tab);
			// With no trips at all, every tab's adapter is empty.
			assertEquals(0, ((ListView) dashboard.findViewById(R.id.list)).getAdapter().getCount());
		}
	}

	@Test
	public void aFailingTripsRequestIsSentAgainAFewTimesThenTheTabsShow() throws Exception {
		host = new AppHost(AppHost.ANNA);
		host.server.failing = "/api/trips";
		dashboardWithTabs();
		// One first request plus Constants.RETRIES repeats, after which the tabs still come up.
		assertEquals(1 + Constants.RETRIES, (int) host.server.requests.get("/api/trips"));
	}

	@Test
	public void aFirstTripMonthsAheadIsHeadedByItsMonth() throws Exception {
		host = new AppHost(AppHost.ANNA);
		host.server.addCard(host.server.addTrip(AppHost.BEN, "Far ahead", false), "Oslo", day(70), day(72));
		Activity dashboard = dashboardWithTabs();
		host.waitFor(() -> rows(dashboard, false).size() == 1);
		// A lone trip 70 days out is headed by the full name of its month.
		assertEquals(Arrays.asList(DateFormat.format("MMMM", day(70) * 1000) + ": Far ahead"), rows(dashboard, true));
	}

	@Test
	public void theDateTabHeadsEachWeekOnce() throws Exception {
		host = new AppHost(AppHost.ANNA);
		Calendar week = Calendar.getInstance();
		// Moves to the first day of the current week in the default locale. Setting noon keeps the
		// offsets below clear of day boundaries.
		week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
		week.set(Calendar.HOUR_OF_DAY, 12);
		long noon = week.getTimeInMillis() / 1000; // the first day of this week, at noon
		String[] names = { "Ten days before", "Three days before", "First day", "Eight days after" };
		int[] days = { -10, -3, 0, 8 };
		for (int i = 0; i < names.length; i++)
			host.server.addCard(host.server.addTrip(AppHost.BEN, names[i], false), "Oslo", noon + days[i] * DAY, day(30));
		Activity dashboard = dashboardWithTabs();
		host.waitFor(() -> rows(dashboard, false).size() == 4);
		// Each week group carries its label only once, and anything before the previous week falls
		// under Earlier.
		assertEquals(Arrays.asList("Earlier: Ten days before", "Previous week: Three days before", "This week: First day", "Next week: Eight days after"),
				rows(dashboard, true));
	}

	@Test
	public void theFilterTakesLettersTypedOnAHardwareKeyboard() throws Exception {
		seed();
		Activity dashboard = dashboardWithTabs();
		tab(dashboard, 1);
		EditText filter = (EditText) dashboard.findViewById(R.id.dashboard_filter_string_et);
		for (int key : new int[] { KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K }) {
			// Each letter is sent as a key down followed by a key up, as a hardware keyboard does.
			filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals("tok", filter.getText().toString());
		assertEquals(Arrays.asList("Tokyo lights"), rows(dashboard, false));
	}

	@Test
	public void aFriendsTripThatCannotBeLoadedClosesAfterAFewTries() throws Exception {
		seed();
		Activity dashboard = dashboardWithTabs();
		host.waitFor(() -> rows(dashboard, false).size() == 3);
		// The trips path fails only after the dashboard has its rows, so only the trip screen's
		// own request fails.
		host.server.failing = "/api/trips";
		row((ListView) dashboard.findViewById(R.id.list), 0).performClick();
		host.follow(FriendsDummyActivity.class);
		Activity screen = host.follow(FriendsTripActivity.class);
		host.waitFor(screen::isFinishing);
		// The screen closes without leaving its dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aTripOfManyFriendsTripsStartingOnTheSameDaysListsThemAll() throws Exception {
		host = new AppHost(AppHost.ANNA);
		// enough trips for the sort to merge runs, starting on three days in turn
		for (int i = 0; i < 32; i++)
			host.server.addCard(host.server.addTrip(AppHost.BEN, "Trip " + i, false), "Rome", day(10 + i % 3), day(20));
		// The first trip in the server's map order is opened.
		Activity screen = openTrip(host.server.trips.values().iterator().next());
		// The left list holds all 32 trips, including the one opened, so none is lost when start
		// days tie.
		assertEquals(32, ((ListView) screen.findViewById(R.id.friends_trip_left_list)).getAdapter().getCount());
	}

	/** The trip as the local cache gives it back at the next start. */
	static Trip cached(GonnaGoServer.Trip trip) {
		// Read straight from the cache's database each time, so the result reflects the latest
		// sync. Returns null while the trip is not cached.
		for (Trip t : OperativeCache.getDatabase().getTrips())
			if (t.getId() == trip.id)
				return t;
		return null;
	}

	@Test
	public void syncedTripsAreCachedWithCardsInDateOrderAndEachCompanionOnce() throws Exception {
		seed();
		dashboardWithTabs();
		host.server.addCard(summer, "Lisbon", day(8), day(9));
		// Fetches the trips again so that the new card reaches the cache.
		OperativeCache.getTripsRepository().getServerTrips();
		host.waitFor(() -> {
			Trip cached = cached(summer);
			return cached != null && cached.getItineraries().size() == 3;
		});
		List<String> cities = new ArrayList<String>();
		for (Itinerary card : cached(summer).getItineraries())
			cities.add(card.getCity());
		// Cards are cached by start day: Lisbon on day 8, Rome on day 10, Paris on day 14.
		assertEquals(Arrays.asList("Lisbon", "Rome", "Paris"), cities);
		// The Rome card keeps exactly its three companions after the second sync.
		assertEquals(3, cached(summer).getItineraries().get(1).getCompanions().size());
	}

	@Test
	public void friendsTripShowsItsCardsCompanionsMatchFriendsMapAndShare() throws Exception {
		seed();
		Activity screen = openTrip(summer);
		assertEquals("Ben Cole", text(screen, R.id.friends_trip_name));
		assertEquals("Summer tour", text(screen, R.id.friends_trip_trip_name));
		// The Rome card is shown first although it was added second.
		View rome = cards(screen).getChildAt(0);
		// The city title carries a trailing comma and space.
		assertEquals("Rome, ", text(rome, R.id.friends_itinerary_card_title_city));
		assertEquals("Paris, ", text(cards(screen).getChildAt(1), R.id.friends_itinerary_card_title_city));

		// Clicking a card fills the details panel with that card.
		rome.performClick();
		View card = screen.findViewById(R.id.friends_trip_card_details);
		assertEquals(dates(10, 12), text(card, R.id.friends_itinerary_card_title_dates));
		assertEquals("Anna Berg", text(card, R.id.matching_name));
		// The signed-in user's Rome card covers days 11 to 14, and two of those four days overlap,
		// giving 50%.
		assertEquals("50%", text(card, R.id.matching_ring_text));
		card.findViewById(R.id.friends_itinerary_card_travelling_with_show_all).performClick();
		Dialog companions = ShadowDialog.getLatestDialog();
		assertTrue(companions instanceof FriendsTravellingWithDialog);
		// The dialog's grid shows all three companions, including the one known only by its id.
		assertEquals(3, ((GridView) companions.findViewById(R.id.trawelling_with_grid)).getAdapter().getCount());
		companions.findViewById(R.id.trawelling_with_close_button).performClick();

		ListView friends = (ListView) screen.findViewById(R.id.friends_trip_left_list);
		assertEquals(3, friends.getAdapter().getCount());
		// The left list starts with Tokyo, the earliest upcoming trip.
		assertEquals(tokyo.id, friends.getAdapter().getItemId(0));

		touch(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.small_map).getView(), 5, 5, 5);
		// A touch on the small map starts MapActivity with the shown trip's id as trip_id.
		assertEquals(summer.id, host.started(MapActivity.class).getIntExtra("trip_id", 0));
	}

	@Test
	public void friendsProfileShowsKilometresAndTripsAndATripsCards() throws Exception {
		seed();
		Activity trip = openTrip(summer);
		trip.findViewById(R.id.friends_trip_title).performClick();
		Activity profile = host.follow(FriendsProfileActivity.class);
		// Rome-Paris 1106 km, Berlin-Madrid 1865 km
		host.waitFor(() -> text(profile, R.id.my_trips_km).equals("2,972"));
		ListView list = (ListView) profile.findViewById(R.id.my_trips_list);
		assertEquals(2, list.getAdapter().getCount());
		// The profile lists the upcoming trip before the past one.
		assertEquals(summer.id, list.getAdapter().getItemId(0));

		// The click is made on the list itself with no row view, choosing position 1, which is the
		// past winter trip.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		Activity past = host.follow(FriendsProfileTripActivity.class);
		host.waitFor(() -> cards(past) != null && cards(past).getChildCount() == 2);
		assertEquals("Winter tour", text(past, R.id.friends_trip_trip_name));
		assertEquals("Berlin, ", text(cards(past).getChildAt(0), R.id.friends_itinerary_card_title_city));
		// The past trip's cards come in start order, Berlin before Madrid.
		assertEquals("Madrid, ", text(cards(past).getChildAt(1), R.id.friends_itinerary_card_title_city));
	}

	/** From Summer tour's screen, the list of trips on Ben's profile. */
	ListView profileTrips() {
		// Clicking the trip title opens the owner's profile.
		openTrip(summer).findViewById(R.id.friends_trip_title).performClick();
		return (ListView) host.follow(FriendsProfileActivity.class).findViewById(R.id.my_trips_list);
	}

	@Test
	public void aProfileTripThatCannotBeLoadedClosesAfterAFewTries() throws Exception {
		seed();
		ListView list = profileTrips();
		host.server.failing = "/api/trips";
		// The profile list is already loaded, and the failing path only affects the trip screen
		// opened from it.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		Activity screen = host.follow(FriendsProfileTripActivity.class);
		host.waitFor(screen::isFinishing);
		// The screen closes with this toast and without leaving its dialog showing.
		assertEquals("Error receiving trip", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCardsMatchesOpenedAfterAnotherCardsShowTheirOwn() throws Exception {
		seed();
		// This trip covers the same days as the summer trip's Paris card, so that card has its own
		// match.
		host.server.addCard(host.server.addTrip(AppHost.CLARA, "Paris too", false), "Paris", day(14), day(16));
		ListView list = profileTrips();
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		Activity screen = host.follow(FriendsProfileTripActivity.class);
		host.waitFor(() -> cards(screen) != null && cards(screen).getChildCount() == 2);
		View card = screen.findViewById(R.id.friends_trip_card_details);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			cards(screen).getChildAt(i).performClick();
			// Opens the full match list for the card clicked just before.
			card.findViewById(R.id.friends_itinerary_card_matches_see_all_matches).performClick();
			Dialog matches = ShadowDialog.getLatestDialog();
			shown.add(((Trip) ((ListView) matches.findViewById(R.id.matches_list)).getAdapter().getItem(0)).getName());
			// Closes the dialog as the back key would before the next card is tried.
			matches.onBackPressed();
			host.waitFor(() -> !matches.isShowing());
			shadowOf(Looper.getMainLooper()).idle(); // its dismiss listener runs before the next tap
		}
		// Each card's dialog shows that card's own first match, not the one from the card opened
		// before.
		assertEquals(Arrays.asList("Rome again", "Paris too"), shown);
	}
}
