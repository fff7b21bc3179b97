// Stand-in for the Facebook Android SDK 3.x class com.facebook.Request (the Facebook SDK and the Graph
// API are not served here). It answers from the accounts file named by the system property
// gonnago.people (default "stubs/people.json"): the signed-in account is the one whose facebook_id is
// the system property gonnago.facebook_account. The me request gives that account, the friends
// request its friends ("installed" set for those with uses_app; the "fields" parameter picks the
// fields), and a status update is kept in memory (getPosts()). Callbacks run on the main thread. A
// session that is not open, no signed-in account or an unknown one gives the callback a Response
// whose error message says so, and no user, list or post.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final List<JSONObject> posts = new ArrayList<JSONObject>();

	private final Session session;
	private final Object callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, Object callback) {
		this.session = session;
		this.callback = callback;
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		new Request(session, callback).executeAsync();
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, callback);
	}

	/** A post of the message on the signed-in person's feed; it is kept in getPosts(). */
	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Request request = new Request(session, callback);
		request.parameters.putString("message", message);
		return request;
	}

	/** The posts made so far, oldest first: each has "from" (the poster's Facebook id) and "message". */
	public static List<JSONObject> getPosts() {
		return posts;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		String error = null;
		GraphUser me = null;
		final List<GraphUser> friends = new ArrayList<GraphUser>();
		String id = System.getProperty("gonnago.facebook_account");
		String path = System.getProperty("gonnago.people", "stubs/people.json");
		if (session == null || !session.isOpened()) {
			error = "The Facebook session is not open";
		} else if (id == null) {
			error = "No Facebook account is signed in (system property gonnago.facebook_account is not set)";
		} else {
			try {
				JSONArray people = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"))
						.getJSONArray("people");
				JSONObject person = find(people, id);
				if (person == null) {
					error = "Unknown Facebook account " + id + " (not in " + path + ")";
				} else {
					me = new GraphUser(graphUser(person, null));
					JSONArray friendIds = person.optJSONArray("friends");
					for (int i = 0; friendIds != null && i < friendIds.length(); i++) {
						JSONObject friend = find(people, friendIds.getString(i));
						if (friend != null) {
							friends.add(new GraphUser(graphUser(friend, parameters.getString("fields"))));
						}
					}
				}
			} catch (Exception e) {
				error = "Cannot read the Facebook accounts in " + path + ": " + e;
			}
		}
		final Response response = new Response(error == null ? null : new FacebookRequestError(error));
		final GraphUser user = me;
		if (user != null && callback instanceof Callback) {
			JSONObject post = new JSONObject();
			try {
				post.put("from", id).put("message", parameters.getString("message"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			posts.add(post);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback instanceof GraphUserCallback) {
					((GraphUserCallback) callback).onCompleted(user, response);
				} else if (callback instanceof GraphUserListCallback) {
					((GraphUserListCallback) callback).onCompleted(user == null ? null : friends, response);
				} else if (callback != null) {
					((Callback) callback).onCompleted(response);
				}
			}
		});
	}

	private static JSONObject find(JSONArray people, String id) throws JSONException {
		for (int i = 0; i < people.length(); i++) {
			if (people.getJSONObject(i).getString("facebook_id").equals(id)) {
				return people.getJSONObject(i);
			}
		}
		return null;
	}

	/** The person as the Graph API shows a user, keeping only the comma-separated fields when given. */
	private static JSONObject graphUser(JSONObject person, String fields) throws JSONException {
		JSONObject user = new JSONObject();
		user.put("id", person.getString("facebook_id"));
		user.put("name", person.getString("first_name") + " " + person.getString("last_name"));
		user.put("first_name", person.getString("first_name"));
		user.put("last_name", person.getString("last_name"));
		user.putOpt("email", person.optString("email", null));
		user.putOpt("birthday", person.optString("birthday", null));
		if (person.has("location")) {
			user.put("location", new JSONObject().put("name", person.getString("location")));
		}
		if (person.optBoolean("uses_app")) {
			user.put("installed", true);
		}
		if (fields == null) {
			return user;
		}
		JSONObject picked = new JSONObject().put("id", user.get("id"));
		for (String field : fields.split(",")) {
			picked.putOpt(field, user.opt(field));
		}
		return picked;
	}
}
