/*
 * Checks how serverTrips turns a server-style JSON array into Trip objects: each entry's status,
 * the owner's name and hometown, the trip companions and the cards sorted by start date. Entries
 * the parser cannot use are left out without failing the whole array.
 */
package com.sysarex.gonnago.data;

import static com.sysarex.gonnago.AppHost.serverTrips;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Trips as the app reads them from a server reply (GonnaGoAPI.getTrips).
 */
@RunWith(RobolectricTestRunner.class)
public class TripParsingTest {

	static final String OWNER = "{'id':1,'facebook_id':100001,'first_name':'Anna','last_name':'Berg',"
			+ "'city':'Paris','country':'France','lat':48.8667,'lng':2.3333}";

	@Test
	public void threeStatusesAndADeletedTripWithOnlyItsId() throws JSONException {
		// The deleted entry has only an id and a status, and it is still parsed into a trip.
		ArrayList<Trip> trips = serverTrips("[{'id':1,'status':'deleted'},"
				+ "{'id':2,'name':'Spring','owner':" + OWNER + "},"
				+ "{'id':3,'status':'updated','name':'Summer','owner':" + OWNER + "}]");

		assertEquals(3, trips.size());
		assertEquals(TripStatus.deleted, trips.get(0).getStatus());
		// An entry with no status field is read as created.
		assertEquals(TripStatus.created, trips.get(1).getStatus());
		assertEquals(TripStatus.updated, trips.get(2).getStatus());
		assertEquals("Anna Berg", trips.get(2).getOwner().getName());
		assertEquals("Paris", trips.get(2).getOwnersHometown().getCity());
	}

	@Test
	public void itinerariesSortedByStartDateAndBadEntriesSkipped() throws JSONException {
		// Trip 4 has no name, the second companion has no id and card 13 has no city.
		ArrayList<Trip> trips = serverTrips("[{'id':4,'owner':" + OWNER + "},"
				+ "{'id':5,'name':'Tour','owner':" + OWNER + ","
				+ "'companions':[{'id':2,'facebook_id':100002,'name':'Ben Cole'},{'facebook_id':100003}],"
				+ "'itineraries':["
				+ "{'id':11,'city':'Rome','country':'Italy','start_date':2000,'end_date':3000,'lat':41.9,'lng':12.48},"
				+ "{'id':12,'city':'Nice','country':'France','start_date':1000,'end_date':1500,'lat':43.7,'lng':7.26},"
				+ "{'id':13,'country':'Spain','start_date':500,'end_date':900,'lat':40.4,'lng':-3.7}]}]");

		// Only the named trip is kept.
		assertEquals(1, trips.size());
		Trip trip = trips.get(0);
		// The companion without an id is left out.
		assertEquals(1, trip.getCompanions().size());
		assertEquals(2, trip.getItineraries().size());
		assertEquals(12, trip.getItineraries().get(0).getId());
		// The earliest remaining card, Nice, comes first, and its start of 1000 seconds reads back
		// as 1000000.
		assertEquals(1000000L, trip.getItineraries().get(0).getDateFrom());
		assertEquals(11, trip.getItineraries().get(1).getId());
	}
}
