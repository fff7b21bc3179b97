package com.sysarex.gonnago.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One entry of a reply's "errors" array. The message is in "text", or in "message" when there is
 * no "text".
 */
public class ErrorItem {
	
	private int code;
	private String message;
	
	/**
	 * Keeps every entry, so callers can always take the first one when success is false. Missing
	 * keys leave code 0 and an empty message.
	 */
	public static ArrayList<ErrorItem> parseJSONArray(JSONArray errors){
		ArrayList<ErrorItem> array = new ArrayList<ErrorItem>();
		for (int i=0; i<errors.length(); i++){
			JSONObject error = errors.optJSONObject(i);
			if (error == null)
				error = new JSONObject();
			ErrorItem item = new ErrorItem();
			item.code = error.optInt("code");
			item.message = error.has("text") ? error.optString("text") : error.optString("message");
			array.add(item);
		}
		return array;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
