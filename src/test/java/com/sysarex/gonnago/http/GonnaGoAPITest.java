/*
 * Checks how GonnaGoAPI reads a raw reply body. Anything before the JSON is skipped, hasErrors is
 * the inverse of success, and errors are read from the errors array. A body with no JSON becomes a
 * single error with code -1, and a JSON body lacking success or errors throws JSONException. The
 * last test round-trips the logged-in user through toJSON and the User constructor.
 */
package com.sysarex.gonnago.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysarex.gonnago.data.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reply envelope rules every job rests on, and the signed-in user kept in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class GonnaGoAPITest {

	@Test
	public void leadingBytesAreCutAndSuccessIsInverted() throws JSONException {
		// A byte order mark, a space and a newline before the brace are all skipped.
		assertFalse(new GonnaGoAPI("\uFEFF \n{\"success\":true,\"errors\":[]}").hasErrors());

		// success false alone makes hasErrors true, and each error keeps its code and text.
		GonnaGoAPI api = new GonnaGoAPI("{\"success\":false,\"errors\":[{\"code\":513,\"text\":\"Already signed up\"}]}");
		assertTrue(api.hasErrors());
		assertEquals(513, api.getErrors().get(0).getCode());
		assertEquals("Already signed up", api.getErrors().get(0).getMessage());
	}

	@Test
	public void bodyWithoutJsonGivesTheNoResultError() throws JSONException {
		// An HTML body has no JSON, so it becomes the single no result error.
		GonnaGoAPI api = new GonnaGoAPI("<html>502 Bad Gateway</html>");
		assertTrue(api.hasErrors());
		assertEquals(-1, api.getErrors().get(0).getCode());
		assertEquals("no result", api.getErrors().get(0).getMessage());
	}

	@Test
	public void missingSuccessOrErrorsThrows() {
		// Each body lacks one of the two required fields, and fail(body) names the one that did
		// not throw.
		for (String body : new String[] {"{\"errors\":[]}", "{\"success\":true}"}) {
			try {
				new GonnaGoAPI(body);
				fail(body);
			} catch (JSONException expected) {
			}
		}
	}

	/**
	 * The login stores getUser().toJSON() in the preferences and later screens rebuild the user
	 * from it.
	 */
	@Test
	public void loggedInUserSurvivesToJSONAndBack() throws JSONException {
		// The Facebook id is larger than an int can hold, so the round trip must keep it as a
		// long.
		String reply = "{'success':true,'errors':[],'response':{'token':'t1','id':7,'facebook_id':100004512345678,"
				+ "'first_name':'Anna','last_name':'Berg','email':'anna.berg@mail.example',"
				+ "'city':'Paris','country':'France','lat':48.8667,'lng':2.3333}}";
		// Quotes are swapped to give the parser strict JSON.
		GonnaGoAPI api = new GonnaGoAPI(reply.replace('\'', '"'));
		String stored = api.getUser().toJSON().toString();

		User user = new User(new JSONObject(stored));
		assertEquals("t1", api.getToken());
		assertEquals(100004512345678L, user.getFacebookId());
		assertEquals("Anna Berg", user.getName());
		assertEquals("Paris", user.getCity());
		assertEquals("France", user.getCountry());
		// A delta of 0 requires the coordinates to survive the round trip exactly.
		assertEquals(48.8667, user.getLat(), 0);
		assertEquals(2.3333, user.getLng(), 0);
	}
}
