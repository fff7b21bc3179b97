// Stand-in for the legacy class com.facebook.android.Facebook of the Facebook Android SDK 3.x (the
// Facebook SDK is not served here). Its only caller sends an FQL query to the old REST API; the
// stand-in serves no REST API, so request() fails with an IOException saying so.
package com.facebook.android;

import android.os.Bundle;

import com.facebook.Session;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	public Facebook(String appId) {
	}

	public void setSession(Session session) {
	}

	public String request(Bundle parameters) throws MalformedURLException, IOException {
		throw new IOException("The Facebook stand-in serves no REST API method " + parameters.getString("method"));
	}
}
