/*
 * Describes another traveler's trip that matches one of the user's, holding its id, its owner and
 * the itinerary pairs that match. Match builds these from each entry of its matches array.
 */
package com.sysarex.gonnago.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchingTrip {

	private Traveler owner;
	private int tripId;
	private ArrayList<MatchingItinerary> matchingItineraries;
	
	
	public MatchingTrip(){
		
	}
	
	/**
	 * Requires id, owner and itineraries. The itineraries array goes to
	 * MatchingItinerary.parseArray, which skips its own bad entries without failing this trip.
	 */
	public MatchingTrip(JSONObject item) throws JSONException{
		tripId = item.getInt("id");
		owner = new Traveler(item.getJSONObject("owner"));
		matchingItineraries = MatchingItinerary.parseArray(item.getJSONArray("itineraries"));
	}
	

	
	/**
	 * Skips and prints entries that throw, so one malformed trip does not drop the whole list.
	 */
	public static ArrayList<MatchingTrip> parseArray(JSONArray array){
		ArrayList<MatchingTrip> result = new ArrayList<MatchingTrip>();
		
		for (int i=0; i<array.length(); i++) {
			try {
				MatchingTrip item = new MatchingTrip(array.getJSONObject(i));
				result.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}	
	
	
	public Traveler getOwner() {
		return owner;
	}


	public void setOwner(Traveler owner) {
		this.owner = owner;
	}


	public int getTripId() {
		return tripId;
	}
	public void setTripId(int tripId) {
		this.tripId = tripId;
	}
	public ArrayList<MatchingItinerary> getMatchingItineraries() {
		return matchingItineraries;
	}
	public void setMatchingItineraries(
			ArrayList<MatchingItinerary> matchingItineraries) {
		this.matchingItineraries = matchingItineraries;
	}
	
	
}
