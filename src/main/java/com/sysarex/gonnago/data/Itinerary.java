/*
 * Holds one stop of a trip: a city, country, coordinates and a from/to time range. Its tripId ties
 * it to a trip, and it is filled either by the ORM through the empty constructor or from a server
 * JSON object. The JSON constructor pulls nested companions and matching trips through
 * Traveler.parseArray and Trip.parseArray, so a Trip and its itineraries can nest each other
 * through matches. The match fields stay 0 unless the JSON carries them.
 */
package com.sysarex.gonnago.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Itinerary {
	
	@DatabaseField(columnName = "id", id=true)
	private int id;
	@DatabaseField(columnName = "city")
	private String city;
	@DatabaseField(columnName = "country")
	private String country;
	@DatabaseField(columnName = "lng")
	private double lng;
	@DatabaseField(columnName = "lat")
	private double lat;
	@DatabaseField(columnName = "from")
	private long dateFrom;
	@DatabaseField(columnName = "to")
	private long dateTo;
	@DatabaseField(columnName = "trip_id")
	private int tripId;
	
	/**
	 * Not a database column; it is set from JSON or through the setter, and getCompanions creates
	 * it lazily when it is left null.
	 */
	private ArrayList<Traveler>  companions;
	/**
	 * Filled only from the JSON keys match_with_itinerary_id and match_on.
	 */
	private int matchWith;
	/**
	 * A value of 0 here is what hasMatch reads as no match.
	 */
	private int matchOn;
	
	private ArrayList<Trip> matches;
	
	public Itinerary(){}
	
	/**
	 * trip_id comes from the enclosing trip rather than the JSON, so each parsed itinerary is
	 * bound to the trip that parsed it. A missing city, country, start_date, end_date, lng or lat
	 * throws JSONException; the other keys are optional.
	 */
	public Itinerary(JSONObject itinerary, int trip_id) throws JSONException{
		tripId = trip_id;
		companions = new ArrayList<Traveler>();
		
		// With no id key the id stays 0.
		if (itinerary.has("id"))
			id = itinerary.getInt("id");
		
		city = itinerary.getString("city");
		country = itinerary.getString("country");
		// Both dates are scaled by 1000, e.g. 1500000000 becomes 1500000000000, which puts them on
		// the same millisecond scale Trip uses for its default dates.
		dateFrom = itinerary.getLong("start_date") * 1000L;
		dateTo = itinerary.getLong("end_date") * 1000L;
		lng = itinerary.getDouble("lng");
		lat = itinerary.getDouble("lat");
		
		if (itinerary.has("companions"))
			companions = Traveler.parseArray(itinerary.getJSONArray("companions"));
		if (itinerary.has("match_with_itinerary_id"))
			matchWith = itinerary.getInt("match_with_itinerary_id");
		if (itinerary.has("match_on"))
			matchOn = itinerary.getInt("match_on");
		if (itinerary.has("matches"))
			setMatches(Trip.parseArray(itinerary.getJSONArray("matches")));
		
	}
	
	/**
	 * Items that throw JSONException are printed and skipped, so the result can be shorter than
	 * the input but never holds a half-built itinerary.
	 */
	public static ArrayList<Itinerary> parseArray(JSONArray itineraries, int trip_id){
		ArrayList<Itinerary> array = new ArrayList<Itinerary>();
		for (int i=0; i<itineraries.length(); i++)
			try {
				Itinerary itinerary = new Itinerary(itineraries.getJSONObject(i), trip_id);
				array.add(itinerary);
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

	public long getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(long dateFrom) {
		this.dateFrom = dateFrom;
	}

	public long getDateTo() {
		return dateTo;
	}

	public void setDateTo(long dateTo) {
		this.dateTo = dateTo;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public ArrayList<Traveler> getCompanions() {
		if (companions==null)
			companions = new ArrayList<Traveler>();
		return companions;
	}

	public void setCompanions(ArrayList<Traveler> companions) {
		this.companions = companions;
	}
	
	public boolean hasMatch(){
		return matchOn!=0;
	}

	public int getMatchWith() {
		return matchWith;
	}

	public int getMatchOn() {
		return matchOn;
	}

	public void setMatchWith(int matchWith) {
		this.matchWith = matchWith;
	}

	public void setMatchOn(int matchOn) {
		this.matchOn = matchOn;
	}
	
	/**
	 * Builds a JSON array string of companion Facebook ids in list order; with no companions it
	 * returns "[]".
	 */
	public String getCompanionsIds(){
		JSONArray ids = new JSONArray();
		
		for (Traveler trav : getCompanions())
			ids.put(trav.getFacebookId());
		
		return ids.toString();
	}

	/**
	 * Null unless the JSON had a matches key or setMatches was called.
	 */
	public ArrayList<Trip> getMatches() {
		return matches;
	}

	public void setMatches(ArrayList<Trip> matches) {
		this.matches = matches;
	}
}
