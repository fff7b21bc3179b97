// Stand-in for the Facebook Android SDK 3.x class com.facebook.Response (the Facebook SDK is not
// served here): the outcome a stand-in Request hands to its callback; getError() is null on success.
package com.facebook;

public class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: error: " + error + "}";
	}
}
