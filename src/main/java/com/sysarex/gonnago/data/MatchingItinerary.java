/*
 * Pairs one of the user's itinerary ids with a friend's itinerary id and the match_on value for
 * that pair, all read from a JSON object. parseArray builds the list that MatchingTrip keeps.
 */
package com.sysarex.gonnago.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchingItinerary {

	private int myItineraryId;
	private int friendsItineraryId;
	private int matchOn;
	
	public MatchingItinerary(){
		
	}
	
	/**
	 * All three keys are required; a missing or non-integer one throws JSONException.
	 */
	public MatchingItinerary(JSONObject item) throws JSONException{
		myItineraryId = item.getInt("my_itinerary_id");
		friendsItineraryId = item.getInt("friend_itinerary_id");
		matchOn = item.getInt("match_on");
	}
	

	
	/**
	 * Items that fail to parse are printed and left out, so an array with one bad entry still
	 * yields the rest.
	 */
	public static ArrayList<MatchingItinerary> parseArray(JSONArray array){
		ArrayList<MatchingItinerary> result = new ArrayList<MatchingItinerary>();
		
		for (int i=0; i<array.length(); i++) {
			try {
				MatchingItinerary item = new MatchingItinerary(array.getJSONObject(i));
				result.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}	
	
	
	public int getFriendsItineraryId() {
		return friendsItineraryId;
	}

	public void setFriendsItineraryId(int friendsItineraryId) {
		this.friendsItineraryId = friendsItineraryId;
	}

	public int getMyItineraryId() {
		return myItineraryId;
	}
	public void setMyItineraryId(int myItineraryId) {
		this.myItineraryId = myItineraryId;
	}
	public int getMatchOn() {
		return matchOn;
	}
	public void setMatchOn(int matchOn) {
		this.matchOn = matchOn;
	}
	
	
}
