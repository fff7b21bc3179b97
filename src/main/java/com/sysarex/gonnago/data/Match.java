/*
 * Groups the user's own trip, by id and name, with other travelers' trips that match it. It is
 * parsed from a JSON object whose matches array becomes MatchingTrip items, and each of those
 * carries MatchingItinerary pairs.
 */
package com.sysarex.gonnago.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Match {
	
	private Traveler owner;
	private int myTripId;
	private String name;
	
	/**
	 * Null when the empty constructor is used, until setMatchingTrips is called.
	 */
	private ArrayList<MatchingTrip> matchingTrips;
	
	public Match(){
		
	}
	
	/**
	 * id, name, owner and matches are all required; a missing one throws, and parseArray then
	 * drops that item.
	 */
	public Match(JSONObject item) throws JSONException{
		myTripId = item.getInt("id");
		name = item.getString("name");
		owner = new Traveler(item.getJSONObject("owner"));
		matchingTrips = MatchingTrip.parseArray(item.getJSONArray("matches"));
	}

	
	/**
	 * Bad items are printed and skipped, so the list keeps only fully parsed matches.
	 */
	public static ArrayList<Match> parseArray(JSONArray array){
		ArrayList<Match> result = new ArrayList<Match>();
		
		for (int i=0; i<array.length(); i++) {
			try {
				Match item = new Match(array.getJSONObject(i));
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


	public int getMyTripId() {
		return myTripId;
	}
	public void setMyTripId(int myTripId) {
		this.myTripId = myTripId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}


	public ArrayList<MatchingTrip> getMatchingTrips() {
		return matchingTrips;
	}


	public void setMatchingTrips(ArrayList<MatchingTrip> matchingTrips) {
		this.matchingTrips = matchingTrips;
	}
	
	
}
