package com.sysarex.gonnago.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person shown in the app: a trip owner or a companion. id is the server's person id and the
 * primary key, so one row is kept per person. Two travelers are equal when their Facebook ids are.
 */
@DatabaseTable(tableName = "traveler")
public class Traveler {
	
	@DatabaseField(columnName = "id", id=true)
	private int id;
	@DatabaseField(columnName = "facebook_id")
	private long facebookId;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "first_name")
	private String firstName;
	@DatabaseField(columnName = "last_name")
	private String lastName;
	
	public Traveler(){}
	
	/**
	 * id and facebook_id are required. Without a name key, the name is built from the first and
	 * last names.
	 */
	public Traveler(JSONObject traveler) throws JSONException {
		id = traveler.getInt("id");
		facebookId = traveler.getLong("facebook_id");
		if (traveler.has("first_name"))
			firstName = traveler.getString("first_name");
		if (traveler.has("last_name"))
			lastName = traveler.getString("last_name");
		if (traveler.has("name"))
			name = traveler.getString("name");
		else
			name = firstName + " " + lastName;
	}
	
	/**
	 * A traveler that fails with JSONException is logged and skipped.
	 */
	public static ArrayList<Traveler> parseArray(JSONArray travelers){
		ArrayList<Traveler> array = new ArrayList<Traveler>();
		for (int i=0; i<travelers.length(); i++)
			try {
				array.add(new Traveler(travelers.getJSONObject(i)));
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

	public long getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(long facebookId) {
		this.facebookId = facebookId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getFacebookImageLink() {
		return TextFormatters.getFacebookImageUrl(facebookId);
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof Traveler) && ((Traveler) o).facebookId == facebookId;
	}
	
	@Override
	public int hashCode() {
		return (int) (facebookId ^ (facebookId >>> 32));
	}
}
