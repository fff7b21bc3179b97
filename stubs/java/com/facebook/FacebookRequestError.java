// Stand-in for the Facebook Android SDK 3.x class com.facebook.FacebookRequestError (the Facebook SDK
// is not served here): why a stand-in Request failed.
package com.facebook;

public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + errorMessage + "}";
	}
}
