/*
 * Models a trip with a name, privacy flag, owner, companions, itineraries and matching trips; only
 * id, name, private and last_update are trip table columns, and the rest lives in memory. The JSON
 * constructor hands itineraries to Itinerary.parseArray with this trip's id and sorts them by
 * start time. It parses matches recursively into more Trip objects and reads the owner's hometown
 * from the same owner object. The query helpers then scan the itinerary list for dates, positions,
 * cities and match counts.
 */
package com.sysarex.gonnago.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "trip")
public class Trip{
	
	@DatabaseField(columnName = "id", id=true)
	private int id;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "private")
	private boolean isPrivate;
	@DatabaseField(columnName = "last_update")
	private long lastUpdate;
	
	/**
	 * Not a column; it is set by the JSON constructor or by setStatus.
	 */
	private TripStatus status;
	
	private Traveler owner;
	private ArrayList<Traveler> companions;
	private ArrayList<Itinerary> itineraries;
	
	private ArrayList<Trip> matches;
	
	/**
	 * Filled from the owner JSON's location fields, not from a separate key.
	 */
	private LocationItem ownersHometown;
	
	public Trip(){}
	
	/**
	 * A missing status means created. A status string outside the TripStatus names makes valueOf
	 * throw IllegalArgumentException, which parseArray does not catch.
	 */
	public Trip(JSONObject trip) throws JSONException {
		id = trip.getInt("id");
		if (trip.has("status"))
			status = TripStatus.valueOf(trip.getString("status"));
		else
			status = TripStatus.created;
		
		// A deleted trip keeps only its id and status; name, owner and the lists stay null, so
		// callers must check getStatus before using them.
		if (status == TripStatus.deleted)
			return;
		
		name = trip.getString("name");
		// Only the integer 1 marks the trip private; any other value gives false.
		if (trip.has("is_private"))
			isPrivate = trip.getInt("is_private")==1;
		owner = new Traveler(trip.getJSONObject("owner"));
		if (trip.has("last_update"))
			lastUpdate  = trip.getLong("last_update");
		if (trip.has("companions"))
			companions = Traveler.parseArray(trip.getJSONArray("companions"));
		if (trip.has("itineraries")){
			itineraries = Itinerary.parseArray(trip.getJSONArray("itineraries"), id);
			// Sorting by dateFrom ascending makes index 0 the earliest stop, which
			// getStartLatitude and getStartLongitude rely on.
			Comparator compare = new Comparator<Itinerary>() {
				@Override
				public int compare(Itinerary itinerary1, Itinerary itinerary2) {
					return Long.compare(itinerary1.getDateFrom(), itinerary2.getDateFrom());
				}
			};
			if (itineraries.size()>1)
				Collections.sort(itineraries, compare);
		}
		if (trip.has("matches"))
			matches = Trip.parseArray(trip.getJSONArray("matches"));
		
		// The hometown comes from the owner object itself. It must carry city, country, lat and
		// lng, or the whole trip fails to parse.
		setOwnersHometown(LocationItem.parseLocation(trip.getJSONObject("owner")));
	}

	/**
	 * Trips that throw JSONException are printed and skipped.
	 */
	public static ArrayList<Trip> parseArray(JSONArray trips){
		ArrayList<Trip> array = new ArrayList<Trip>();
		for (int i=0; i<trips.length(); i++)
			try {
				Trip tr = new Trip(trips.getJSONObject(i));
				array.add(tr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return array;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public ArrayList<Traveler> getCompanions() {
		if (companions==null)
			companions = new ArrayList<Traveler>();
		return companions;
	}
	
	/**
	 * Scans the companions in order and stops at the first one with that Facebook id.
	 */
	public boolean hasCompanion(long fbId){
		boolean has = false;
		for (Traveler trav : getCompanions()){
			if (trav.getFacebookId()==fbId){
				has=true;
				break;
			}
		}
		return has;
	}

	public void setCompanions(ArrayList<Traveler> companions) {
		this.companions = companions;
	}

	public ArrayList<Itinerary> getItineraries() {
		if (itineraries==null)
			itineraries = new ArrayList<Itinerary>();
		return itineraries;
	}
	
	public Itinerary getItineraryById(int ID){
		Itinerary card = null;
		for (Itinerary itinerary : getItineraries()){
			if (itinerary.getId()==ID){
				card = itinerary;
				break;
			}
		}
		return card;
	}
	
	/**
	 * Returns the first itinerary whose id and matchWith id both equal the arguments, or null if
	 * none does.
	 */
	public Itinerary getItineraryByCompaundId(int ID, int match_with_id){
		Itinerary card = null;
		for (Itinerary itinerary : itineraries){
			if ((itinerary.getId()==ID) && (itinerary.getMatchWith()==match_with_id)){
				card = itinerary;
				break;
			}
		}
		return card;
	}
	
	public Itinerary getItineraryByMatchWithId(int ID){
		Itinerary card = null;
		for (Itinerary itinerary : itineraries){
			if (itinerary.getMatchWith()==ID){
				card = itinerary;
				break;
			}
		}
		return card;
	}

	public void setItineraries(ArrayList<Itinerary> itineraries) {
		this.itineraries = itineraries;
	}

	/**
	 * True once matches is set, even to an empty list.
	 */
	public boolean hasMatches(){
		return matches!=null;
	}
	
	public ArrayList<Trip> getMatches() {
		return matches;
	}

	public void setMatches(ArrayList<Trip> matches) {
		this.matches = matches;
	}

	public Traveler getOwner() {
		return owner;
	}

	public void setOwner(Traveler owner) {
		this.owner = owner;
	}
	
	/**
	 * Returns the latest dateTo among the itineraries. With none, it returns now plus two hours
	 * (2*60*60*1000 = 7200000 ms), which is one hour after the empty-case default of
	 * getMinStartDate.
	 */
	public long getMaxEndDate(){
		long end;
		if (getItineraries()==null || getItineraries().size()==0)
			end = Calendar.getInstance().getTimeInMillis() + 2*60*60*1000;
		else {
			ArrayList<Itinerary> itineraries = getItineraries();
			end = itineraries.get(0).getDateTo();
			for (Itinerary itinerary : itineraries)
				if (itinerary.getDateTo()>end)
					end=itinerary.getDateTo();
		}
		return end;
	}
	
	/**
	 * Returns the earliest dateFrom, scanning every itinerary rather than trusting the sort, since
	 * setItineraries can install an unsorted list. With none, it returns now plus one hour.
	 */
	public long getMinStartDate(){
		long start;
		if (getItineraries()==null || getItineraries().size()==0)
			start = Calendar.getInstance().getTimeInMillis() + 1*60*60*1000;
		else {
			ArrayList<Itinerary> itineraries = getItineraries();
			start = itineraries.get(0).getDateFrom();
			for (Itinerary itinerary : itineraries)
				if (itinerary.getDateFrom()<start)
					start=itinerary.getDateFrom();
		}
		return start;
	}

	/**
	 * The loop does not break, so with duplicate ids the last one wins; the result is null if no
	 * id matches.
	 */
	public Trip getMatchById(int id) {
		Trip trip = null;
		
		for (Trip sTrip : getMatches()){
			if (sTrip.getId()==id)
				trip=sTrip;
		}
		
		return trip;
	}
	
	/**
	 * Needs at least one itinerary, otherwise get(0) throws IndexOutOfBoundsException.
	 */
	public double getStartLatitude(){
		return getItineraries().get(0).getLat();
	}
	
	public double getStartLongitude(){
		return getItineraries().get(0).getLng();
	}

	/**
	 * Only the stored city is lowercased, so the argument must already be lowercase: "par" finds
	 * Paris but "Par" does not. hasCountry below follows the same rule.
	 */
	public boolean hasCity(String city) {
		boolean has = false;
		for (Itinerary card : getItineraries()){
			if (card.getCity().toLowerCase().contains(city)){
				has = true;
				break;
			}
		}
		return has;
	}

	public boolean hasCountry(String country) {
		boolean has = false;
		for (Itinerary card : getItineraries()){
			if (card.getCountry().toLowerCase().contains(country)){
				has = true;
				break;
			}
		}
		return has;
	}
	
	/**
	 * Coordinates are compared with exact double equality, so a nearly equal position does not
	 * match.
	 */
	public Itinerary getItineraryByLatLng(double lat, double lng) {
		Itinerary it = null;
		for (Itinerary card : getItineraries()){
			if ((card.getLat()==lat) && (card.getLng()==lng)){
				it = card;
				break;
			}
		}
		return it;
	}

	/**
	 * Returns the integer mean of matchOn, truncated: values 1, 2 and 2 give 5/3 = 1, and an empty
	 * list gives 0.
	 */
	public int getMatchesAvg() {
		int avg = 0;
		if (getItineraries().size()>0){
			for (Itinerary card : getItineraries())
				avg += card.getMatchOn();
			return avg/getItineraries().size();
		}
		return avg;
	}

	public LocationItem getOwnersHometown() {
		return ownersHometown;
	}

	public void setOwnersHometown(LocationItem ownersHometown) {
		this.ownersHometown = ownersHometown;
	}

	public TripStatus getStatus() {
		return status;
	}

	public void setStatus(TripStatus status) {
		this.status = status;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

}
