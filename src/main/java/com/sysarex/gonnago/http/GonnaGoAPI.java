/*
 * Wraps one JSON reply from the backend and exposes its success flag, its error list and its
 * "response" payload. The constructor parses the text once, and every accessor reads from that
 * parsed object. The token, new-trip-id and user accessors also store the payload for getResult.
 * Text in which no reply object can be found becomes a synthetic failure with a single error of
 * code -1.
 */
package com.sysarex.gonnago.http;

import com.sysarex.gonnago.data.ErrorItem;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.data.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GonnaGoAPI {
	
	public static final String RESULT_KEY = "response";
	public static final String SUCCESS_KEY = "success";
	public static final String ERRORS_ARRAY_KEY = "errors";
	public static final String ERROR_CODE_KEY = "code";
	public static final String ERROR_MESSAGE_KEY = "text";
	public static final String ERROR_KEY_KEY = "key";
	public static final String FIELD_ID = "id";
	public static final String FIELD_NAME = "name";
	public static final String VERSION_KEY = "version";
	public static final String FIELD_TOKEN = "token";
	
	public static final int API_ERROR_NOT_LOGGED_IN = 4; 
	public static final int API_ERROR_USER_NAME_INCORRECT = 1; 
	public static final int API_ERROR_USER_EMAIL_INCORRECT = 202;
	public static final int API_ERROR_USER_POSTCODE_INCORRECT = 203;
	public static final int API_ERROR_USER_COMPANY_INCORRECT = 204;
	public static final int API_ERROR_USER_POSITION_INCORRECT = 205;
	public static final int API_ERROR_USER_PASSWORD_INCORRECT = 206;

	private JSONObject mResult;
	
	private JSONObject mResponse;
	
	private Boolean mIsError = false;
	
	private JSONArray mErrors;
	
	private ArrayList<ErrorItem> errors;
	
	public GonnaGoAPI(String content) throws JSONException {
		// Skip any leading garbage before the JSON object
		if (content != null && content.length() > 0 && content.charAt(0) != '{') {
			// For example, "abc{\"success\":true,\"errors\":[]}" gives start 3 and is cut from
			// there; text with no "{\"" at all is treated as no reply.
			int start = content.indexOf("{\"");
			if (start > -1)
				content = content.substring(start, content.length());
			else
				content = null;
		}
		if (content != null)
			mResponse = new JSONObject(content);
		else
			mResponse = new JSONObject().put(SUCCESS_KEY, false).put(ERRORS_ARRAY_KEY, new JSONArray().put(new JSONObject().put(ERROR_CODE_KEY, -1).put("message", "no result")));
			
		// A reply missing the success flag or the errors array makes these reads throw, so
		// construction fails with JSONException.
		mIsError = !mResponse.getBoolean(SUCCESS_KEY);
		mErrors = mResponse.getJSONArray(ERRORS_ARRAY_KEY);
	}
	
	/**
	 * Null until getToken, getNewTripId or getUser has read the "response" object.
	 */
	public JSONObject getResult() throws JSONException {
		return mResult;
	}
	
	public Boolean hasErrors() {
		return mIsError;
	}
	
	public ArrayList<ErrorItem> getErrors() {
		// Re-parses the stored array on every call rather than reusing the field.
		errors = ErrorItem.parseJSONArray(mErrors);
		return errors;
	}
	
	public int getErrorsCount() {
		return mErrors.length();
	}
	
	public JSONObject getFirstError() throws JSONException {
		// With no errors, a placeholder with code 0 and the text "Unknown error" is returned, so
		// callers never get null here.
		if (getErrorsCount() > 0)
			return (JSONObject) mErrors.get(0);
		else
			return getEmptyError();
	}
	
	public static JSONObject getEmptyError() throws JSONException {
		return new JSONObject().put(GonnaGoAPI.ERROR_CODE_KEY, 0).put(GonnaGoAPI.ERROR_MESSAGE_KEY, "Unknown error");
	}
	
	public String getToken() {
		String token = null;
		try {
			// A missing or non-object payload, or a missing token, is printed and yields null;
			// getNewTripId yields 0 and getTrips an empty list in the same cases.
			mResult = mResponse.getJSONObject(RESULT_KEY);
			if (mResult != null) {
				token = mResult.getString(FIELD_TOKEN);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return token;
	}
	
	public ArrayList<Trip> getTrips() {
		ArrayList<Trip> trips = new ArrayList<Trip>(); 
		JSONArray results;
		try {
			results = mResponse.getJSONArray(RESULT_KEY);
			if (results != null) {
				trips.addAll(Trip.parseArray(results));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return trips;
	}
	
	public int getNewTripId() {
		int id = 0;
		try {
			mResult = mResponse.getJSONObject(RESULT_KEY);
			if (mResult != null) {
				id = mResult.getInt("trip_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	public User getUser() {
		User user = null;
		try {
			mResult = mResponse.getJSONObject(RESULT_KEY);
			if (mResult != null) {
				user = new User(mResult);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
}
