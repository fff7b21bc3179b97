/*
 * Static gateway for the app's HTTP calls. Each endpoint method pairs a fixed backend path with an
 * HTTP verb and goes through get, post, put or delete, which prefix BASE_URL and hand the caller's
 * handler to one shared asynchronous client. That client is configured lazily on first use by
 * init. Geocoding requests go to a separate service URL, head runs a blocking HEAD request, and
 * getImage uses a separate synchronous client. The delete endpoints read the session token from
 * OperativeCache and put it in the query string.
 */
package com.sysarex.gonnago.http;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.sysarex.gonnago.cache.OperativeCache;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;

public class GonnaGoHttpClient {
	
    /**
     * Both this base URL and the geocoding prefix can be overridden through Java system
     * properties; otherwise the given defaults apply.
     */
    public static final String BASE_URL = System.getProperty("gonnago.backend", "https://www.tripmatch.example");
    public static final String TOKEN_KEY = "result";
    
    public static final int FORM_ERROR_CODE = 6;
    public static final int FIELD_ERROR_CODE = 7;

    private static final String LOGIN_USER = "/api/login";
    private static final String SIGNUP_USER = "/api/register";
    private static final String GET_TRIPS = "/api/trips";
    private static final String ADD_TRIP = "/api/trip";
    private static final String EDIT_TRIP = "/api/edit_trip";
    private static final String ADD_CARD = "/api/itinerary";
    private static final String SEND_INVITES = "/api/send_invites";
    private static final String EDIT_CARD = "/api/edit_itinerary";
    private static final String PUSH_SET = "/api/device_token";
    private static final String CHECK_TOKEN = "/api/check_user_token";
    private static final String GET_MATCHES = "/api/matches";
    private static final String GET_MATCH = "/api/match";
    private static final String SYNC_FRIENDS = "/api/update_friends";
    private static final String SET_HOMETOWN = "/api/update_hometown";
    
    // Google Geocoding API
    private static final String GOOGLE_GEO_PREFIX = System.getProperty("gonnago.geocoding", "https://maps.googleapis.com/maps/api/geocode/json?address=");
    /**
     * The URL-encoded address is placed between the prefix and this suffix, so the prefix must end
     * at the address parameter.
     */
    private static final String GOOGLE_GEO_POSTFIX = "&sensor=false&language=en";

    private static final String SEPARATOR = "/";
    
    private static boolean downloading = false;
    
    /**
     * One client instance is shared by every asynchronous call.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Guards init so the user agent and redirect setting are applied only once.
     */
    private static boolean mIsInit = false;
    
    /**
     * The override returns null for any failed request, so getImage can yield null when its
     * download fails.
     */
    private static SyncHttpClient sync_client = new SyncHttpClient() {
    	@Override
    	public String onRequestFailed(Throwable error, String content) {
    		return null;
    	}
    };

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	init();
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }
    
    private static void init() {
    	if (!mIsInit) {
    		client.setUserAgent("GonnaGo");
            // Lets redirect chains that revisit a URL be followed instead of rejected.
            client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
    		mIsInit = true;
    	}
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	// Parameters may carry tokens, so only the endpoint is logged
    	if (params != null)
    		Log.d(" POST", "params for " + url);
    	init();
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }
    
    public static void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	init();
    	client.put(getAbsoluteUrl(url), params, responseHandler);
    }
    
    public static void delete(String url, AsyncHttpResponseHandler handler) {
    	init();
    	client.delete(getAbsoluteUrl(url), handler);
    }
    
    public static void head(String url, AsyncHttpResponseHandler handler) {
    	// execute runs on the calling thread and blocks until the HEAD response arrives, and the
    	// handler hears on that thread the status (no body) as the async calls tell it. The url
    	// is used as given, without BASE_URL.
    	HttpUriRequest req = new HttpHead(url);
		try {
			StatusLine status = client.getHttpClient().execute(req).getStatusLine();
			// Any status of 300 or more counts as failure, redirects included. For example, 404
			// reaches onFailure with an HttpResponseException carrying 404 and its reason phrase,
			// while 204 reaches onSuccess with a null body.
			if (status.getStatusCode() >= 300)
				handler.onFailure(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), null);
			else
				handler.onSuccess(status.getStatusCode(), null);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			handler.onFailure(e, null);
		} catch (IOException e) {
			e.printStackTrace();
			handler.onFailure(e, null);
		}
		req.getAllHeaders();
    }

    private static String getAbsoluteUrl(String relativeUrl) {
    	// Plain concatenation, so relative paths must begin with "/" as the path constants do.
    	return BASE_URL + relativeUrl;
    }
    
    public static void getGeolocationData(String address, AsyncHttpResponseHandler handler) {
    	// Sent as a POST with no params, since the whole query lives in the URL. This path does
    	// not call init, so the shared client is used with whatever configuration it has at that
    	// moment.
    	client.post(GOOGLE_GEO_PREFIX + URLEncoder.encode(address) + GOOGLE_GEO_POSTFIX, null, handler);
    }
    
    public static void loginWithFacebook(RequestParams params, AsyncHttpResponseHandler handler) {
    	post(LOGIN_USER, params, handler);
    }
    
    public static void logout(String device_id, AsyncHttpResponseHandler handler) {
    	// With a device id the query becomes "?token=...&device_id=..."; without one, only the
    	// token is sent.
    	if (device_id != null)
    		delete(LOGIN_USER + "?token=" + URLEncoder.encode(OperativeCache.getToken()) + "&device_id=" + URLEncoder.encode(device_id), handler);
    	else
    		delete(LOGIN_USER + "?token=" + URLEncoder.encode(OperativeCache.getToken()), handler);
    }
    
    public static void signupWithFacebook(RequestParams params, AsyncHttpResponseHandler handler) {
    	post(SIGNUP_USER, params, handler);
    }
    
    public static String getImage(String image_url) {
    	// Blocks the calling thread until the response or failure arrives.
    	return sync_client.get(getAbsoluteUrl(image_url));
    }
    
    @SuppressWarnings("deprecation")
	public static void image(String image_url, BinaryHttpResponseHandler handler) {
    	get(image_url, null, handler);
    }
    
    public static void getTrips(RequestParams params, AsyncHttpResponseHandler handler) {
    	post(GET_TRIPS, params, handler);
    }
    
    public static void addTrip(RequestParams params, AsyncHttpResponseHandler handler) {
    	// Creation uses PUT on the same path that deleteTrip targets with DELETE, while edits go
    	// to a separate POST path.
    	put(ADD_TRIP,  params, handler);
    }
    
    public static void editTrip(RequestParams params, AsyncHttpResponseHandler handler) {
    	post(EDIT_TRIP, params, handler);
    }
    
    public static void addCard(RequestParams params, AsyncHttpResponseHandler handler) {
    	put(ADD_CARD, params, handler);
    }
    
    public static void editCard(RequestParams params, AsyncHttpResponseHandler handler) {
    	post(EDIT_CARD, params, handler);
    }
    
    public static void deleteTrip(int trip_id, AsyncHttpResponseHandler handler) {
    	// Builds a path such as "/api/trip/42?token=..." with the encoded cached token; deleteCard
    	// does the same under the itinerary path.
    	delete(ADD_TRIP + SEPARATOR + trip_id + "?token=" + URLEncoder.encode(OperativeCache.getToken()), handler);
    }
    
    public static void deleteCard(int card_id, AsyncHttpResponseHandler handler) {
    	delete(ADD_CARD + SEPARATOR + card_id + "?token=" + URLEncoder.encode(OperativeCache.getToken()), handler);
    }
    
    public static void pushSet(RequestParams params,AsyncHttpResponseHandler handler){
    	put(PUSH_SET, params, handler);
    }
    
    public static void checkToken(String token, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The token here comes from the caller rather than from OperativeCache.
        params.put("token", token);
    	post(CHECK_TOKEN, params, handler);
    }
    
    public static void getMatches(RequestParams params, AsyncHttpResponseHandler handler){
    	post(GET_MATCHES, params, handler);
    }
    
    public static void getMatch(RequestParams params, AsyncHttpResponseHandler handler){
    	post(GET_MATCH, params, handler);
    }
    
    public static void syncFriends(RequestParams params, AsyncHttpResponseHandler handler) {
    	post(SYNC_FRIENDS, params, handler);
    }
    
    public static void setHometown(RequestParams params, AsyncHttpResponseHandler handler) {
    	post(SET_HOMETOWN, params, handler);
    }
    
    public static void sendInvites(RequestParams params, AsyncHttpResponseHandler handler){
    	post(SEND_INVITES, params, handler);
    }
    
}
