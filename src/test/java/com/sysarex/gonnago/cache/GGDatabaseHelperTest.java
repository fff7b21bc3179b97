/*
 * Checks the local cache kept by GGDatabaseHelper on the Robolectric application. Trips are parsed
 * by serverTrips from a server-style JSON array, written with putTrips and read back with
 * getTrips, and a later put whose entry has status deleted removes that trip. One test deletes one
 * of two trips and checks which owner location rows survive. The friends test stores two lists in
 * turn with putFBFriends, then checks that only the second is read back.
 */
package com.sysarex.gonnago.cache;

import static com.sysarex.gonnago.AppHost.serverTrips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.model.GraphUser;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local cache as the trip and friends repositories fill it and the dashboard reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class GGDatabaseHelperTest {

	/**
	 * Single-quoted JSON for one trip: an owner with a hometown, one trip-level companion and two
	 * cards, of which only the Rome card has a companion of its own. Dates are in seconds.
	 */
	static final String TRIP = "{'id':5,'name':'Tour','is_private':0,'last_update':77,"
			+ "'owner':{'id':1,'facebook_id':100001,'first_name':'Anna','last_name':'Berg',"
			+ "'city':'Paris','country':'France','lat':48.8667,'lng':2.3333},"
			+ "'companions':[{'id':2,'facebook_id':100002,'name':'Ben Cole'}],"
			+ "'itineraries':["
			+ "{'id':11,'city':'Nice','country':'France','start_date':1000,'end_date':1500,'lat':43.7,'lng':7.26},"
			+ "{'id':12,'city':'Rome','country':'Italy','start_date':2000,'end_date':3000,'lat':41.9,'lng':12.48,"
			+ "'companions':[{'id':3,'facebook_id':100003,'name':'Clara Diaz'}]}]}";

	/**
	 * Built on the Robolectric application when the test instance is created.
	 */
	final GGDatabaseHelper db = new GGDatabaseHelper(RuntimeEnvironment.getApplication());

	@Test
	public void serverTripIsReadBackWithOwnerCompanionsAndCardsUntilDeleted() throws JSONException {
		// putTrips reports success with true, and the tests expect it on every write.
		assertTrue(db.putTrips(serverTrips("[" + TRIP + "]")));

		ArrayList<Trip> trips = db.getTrips();
		assertEquals(1, trips.size());
		Trip trip = trips.get(0);
		assertEquals("Tour", trip.getName());
		assertEquals(77L, trip.getLastUpdate());
		Traveler owner = trip.getOwner();
		assertEquals("Anna Berg", owner.getName());
		assertEquals(100001L, owner.getFacebookId());
		assertEquals("Paris", trip.getOwnersHometown().getCity());
		assertTrue(trip.hasCompanion(100002L));
		assertEquals(1, trip.getCompanions().size());

		assertEquals(2, trip.getItineraries().size());
		Itinerary rome = trip.getItineraryById(12);
		assertEquals("Italy", rome.getCountry());
		// The card's start_date of 2000 seconds comes back as 2000000, so dates are read back in
		// milliseconds.
		assertEquals(2000000L, rome.getDateFrom());
		assertEquals(1, rome.getCompanions().size());
		assertEquals("Clara Diaz", rome.getCompanions().get(0).getName());
		// The Nice card lists no companions, so the trip-level companion is not copied onto cards
		// that have none.
		assertEquals(0, trip.getItineraryById(11).getCompanions().size());

		// A deleted entry carries only its id and status, and that is enough for the cache to drop
		// the whole trip.
		assertTrue(db.putTrips(serverTrips("[{'id':5,'status':'deleted'}]")));
		assertTrue(db.getTrips().isEmpty());
	}

	@Test
	public void deletingATripKeepsTheHometownOfAnOwnerWhoseIdIsTheTripsId() throws Exception {
		String evasTrip = "{'id':6,'name':'Coast','owner':{'id':5,'facebook_id':100005,'first_name':'Eva','last_name':'Fischer',"
				+ "'city':'Lisbon','country':'Portugal','lat':38.72,'lng':-9.13}}";
		// The second trip's owner has id 5, which equals the first trip's id.
		assertTrue(db.putTrips(serverTrips("[" + TRIP + "," + evasTrip + "]")));
		assertTrue(db.putTrips(serverTrips("[{'id':5,'status':'deleted'}]")));

		ArrayList<Trip> trips = db.getTrips();
		assertEquals(1, trips.size());
		assertEquals("Lisbon", trips.get(0).getOwnersHometown().getCity());
		// The deleted trip's owner had id 1, and no location row under that id remains, while the
		// Lisbon hometown of the owner with id 5 is still read back.
		assertNull(db.getLocationDataDao().queryForId(1));
	}

	@Test
	public void fbFriendsListReplacesTheStoredOne() {
		FBFriend ida = new FBFriend(graphUser("{'id':'100009','name':'Ida Holm','first_name':'Ida','last_name':'Holm'}"));
		ArrayList<FBFriend> friends = new ArrayList<FBFriend>();
		friends.add(ida);
		friends.add(new FBFriend(graphUser("{'id':'100005','name':'Eva Ek','first_name':'Eva','last_name':'Ek'}")));
		// The first list holds both friends.
		assertTrue(db.putFBFriends(friends));
		// Index 1 is the second friend added, so the second write holds the first friend plus a
		// new one.
		friends.remove(1);
		// This id is larger than an int can hold, and installed is set to true only for this
		// friend.
		friends.add(new FBFriend(graphUser("{'id':'100004512345678','name':'Ben Cole','first_name':'Ben','last_name':'Cole','installed':true}")));
		assertTrue(db.putFBFriends(friends));

		ArrayList<FBFriend> stored = db.getFBFriends();
		// Two rows, not three, means the second write replaced the first list instead of adding to
		// it.
		assertEquals(2, stored.size());
		// The read-back order is not relied on, so the new friend is found by its id.
		FBFriend ben = stored.get(0).getId() == 100004512345678L ? stored.get(0) : stored.get(1);
		assertEquals("Ben Cole", ben.getName());
		assertEquals("Ben", ben.getFirst_name());
		assertEquals("Cole", ben.getLast_name());
		assertTrue(ben.isInstalled());
		// The other friend's JSON has no installed field and is read back as not installed.
		assertFalse((ben == stored.get(0) ? stored.get(1) : stored.get(0)).isInstalled());
	}

	/** A friend as the Facebook friends request hands it to FBFriendsRepository. */
	static GraphUser graphUser(String json) {
		try {
			// Quotes are swapped so JSONObject gets strict JSON, and a parse failure is rethrown
			// unchecked so that callers need no throws clause.
			return new GraphUser(new JSONObject(json.replace('\'', '"')));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
