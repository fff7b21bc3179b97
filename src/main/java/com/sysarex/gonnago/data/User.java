package com.sysarex.gonnago.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in person as the server describes them, with the hometown. It is not stored in the
 * database; the login keeps toJSON in the preferences, and the constructor reads it back.
 */
public class User {
	
	private long facebookId;
	private String name;
	private String city;
	private String country;
	private double lat;
	private double lng;
	
	/**
	 * Reads the login reply or the output of toJSON. facebook_id is required. Without a name key,
	 * the name is built from the first and last names.
	 */
	public User(JSONObject user) throws JSONException {
		facebookId = user.getLong("facebook_id");
		name = user.optString("name", user.optString("first_name", null) + " " + user.optString("last_name", null));
		city = user.optString("city", null);
		country = user.optString("country", null);
		lat = user.optDouble("lat", 0);
		lng = user.optDouble("lng", 0);
	}
	
	/**
	 * Null fields are left out, so they read back as null.
	 */
	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("facebook_id", facebookId).put("name", name)
				.put("city", city).put("country", country).put("lat", lat).put("lng", lng);
	}

	public long getFacebookId() {
		return facebookId;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
