/*
 * Stores a city, country and coordinates as a row of the location table keyed by ownerId, and
 * converts between that row and JSON. parseLocation reads the app's own flat JSON. parseGMaps
 * reads a geocoding result with address_components and geometry.location. toString writes the four
 * fields back out as a JSON string.
 */
package com.sysarex.gonnago.data;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "location")
public class LocationItem {
	
	@DatabaseField(columnName = "city")
	private String mCity;
	@DatabaseField(columnName = "country")
	private String mCountry;
	@DatabaseField(columnName = "lat")
	private double mLat;
	@DatabaseField(columnName = "lng")
	private double mLng;
	@DatabaseField(id=true)
	private int ownerId;
	
	/**
	 * Leaves ownerId at 0; a missing key throws, and no item is returned.
	 */
	public static LocationItem parseLocation (JSONObject locationJSON) throws JSONException{
		LocationItem loc = new LocationItem();
		loc.setCity(locationJSON.getString("city"));
		loc.setCountry(locationJSON.getString("country"));
		loc.setLat(locationJSON.getDouble("lat"));
		loc.setLng(locationJSON.getDouble("lng"));
		return loc;
	}

	
	/**
	 * Fills the fields in place rather than returning a new item; if a JSONException occurs, any
	 * fields already set stay set.
	 */
	public void parseGMaps(JSONObject result){
		Log.w("LocationItem","result: "+result);
		try {
			JSONArray comp = result.getJSONArray("address_components");
			JSONObject component;
			for (int i = 0; i<comp.length(); i++){
				component = comp.getJSONObject(i);
				// The types array is matched as its JSON text, so any type name containing the
				// word counts, and a later matching component overwrites an earlier one.
				if (component.getJSONArray("types").toString().contains("country")){
					mCountry = component.getString("long_name");
				}
				if (component.getJSONArray("types").toString().contains("locality")){
					mCity = component.getString("long_name");
				}
				// The first-level administrative area stands in for the city only while none is
				// set yet, and a later locality component still overwrites it.
				if ((mCity==null) && (component.getJSONArray("types").toString().contains("administrative_area_level_1")))
					mCity = component.getString("long_name"); 
			}
			JSONObject geom = result.getJSONObject("geometry").getJSONObject("location");
			mLat = geom.getDouble("lat");
			mLng = geom.getDouble("lng");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public String toString(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("country", mCountry);
			obj.put("city", mCity);
			obj.put("lng", mLng);
			obj.put("lat", mLat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	/**
	 * For example, Paris and France give "Paris, France"; an unset part shows as "null".
	 */
	public String getLocationName(){
		return mCity+", "+mCountry;
	}
	
	public String getCity(){
		return mCity;
	}
	
	public String getCountry(){
		return mCountry;
	}
	
	public double getLat(){
		return mLat;
	}
	
	public void setLat(double lat){
		mLat = lat;
	}
	
	public double getLng(){
		return mLng;
	}
	
	public void setLng(double lng){
		mLng = lng;
	}
	
	public void setCountry(String country){
		mCountry = country;
	}
	
	public void setCity(String city){
		mCity = city;
	}


	public int getOwnerId() {
		return ownerId;
	}


	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}
}
