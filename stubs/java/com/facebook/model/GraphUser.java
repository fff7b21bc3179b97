// Stand-in for the Facebook Android SDK 3.x type com.facebook.model.GraphUser (the Facebook SDK is not
// served here). The real one is an interface over a Graph object; this one is a class over the user's
// Graph JSON ("id", "name", "first_name", "last_name", "email", "birthday" as MM/dd/yyyy, "location"
// as an object with "name", "installed" when the person uses the app), which com.facebook.Request
// builds from the accounts file.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return string("id");
	}

	public String getName() {
		return string("name");
	}

	public String getFirstName() {
		return string("first_name");
	}

	public String getLastName() {
		return string("last_name");
	}

	public String getBirthday() {
		return string("birthday");
	}

	public Object getProperty(String propertyName) {
		return json.opt(propertyName);
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	private String string(String name) {
		return json.has(name) ? json.optString(name) : null;
	}
}
