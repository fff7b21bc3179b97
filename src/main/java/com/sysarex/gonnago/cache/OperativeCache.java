/*
 * Keeps app-wide state in static fields: social sessions, repositories, analytics objects, pending
 * notifications, counters, the session token, the image fetcher, the database helper, the current
 * user and login flags. Repository getters build their repository on first use and reuse it
 * afterwards, and the list getters below simply ask those repositories. clearOC drops most of this
 * state, so the next repository getter call builds a fresh repository. Notifications come from
 * GCMIntentService's static list, which getNotifications drains into its own list.
 */
package com.sysarex.gonnago.cache;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.sysarex.gonnago.GCMIntentService;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.NotificaitonItem;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.data.User;
import com.sysarex.gonnago.repository.FBFriendsRepository;
import com.sysarex.gonnago.repository.FriendsMatchesRepository;
import com.sysarex.gonnago.repository.HometownMatchesRepository;
import com.sysarex.gonnago.repository.MyMatchesRepository;
import com.sysarex.gonnago.repository.TripRepository;
import com.sysarex.gonnago.utils.image.ImageFetcher;
import com.sysarex.gonnago.utils.twitter.TwitterApp;

import java.util.ArrayList;

public class OperativeCache {
	// social
	private static Session facebookSession;
	private static GraphUser facebookUser;
	private static TwitterApp twitter;
	
	// repositories
	private static TripRepository tripsRepository;
	private static FBFriendsRepository fbFriendsRepository;
	private static MyMatchesRepository myMatchesRepository;
	private static FriendsMatchesRepository friendsMatchesRepository;
	private static HometownMatchesRepository hometownMatchesRepository;
	
	// analytics
	private static GoogleAnalytics analytics;
	private static Tracker gaTracker;
	
	// notifications
	private static ArrayList<NotificaitonItem> notifications;
	
	// data
	private static int newMatchingTrips = 1;
	/**
	 * Both counters start at 1 before any setter runs, but clearOC sets them to 0, so their values
	 * after a clear differ from those at process start.
	 */
	private static int kmTravelled = 1;
	
	// session, image loading and database
	private static String token;
	private static ImageFetcher mImageFetcher;
	/**
	 * Only setDatabase assigns this, and clearOC does not touch it, so the helper outlives a clear
	 * of the cache.
	 */
	private static GGDatabaseHelper mDatabase;
	public static boolean firstLogin = false;
	
	// current user
	private static User user;
	
	// login state
	public static boolean loggedIn = false;
	/**
	 * loggedIn, logout and firstLogin are public and are not reset by clearOC; callers set and
	 * reset them directly.
	 */
	public static boolean logout = false;
	
	// getters and setters
	public static TwitterApp getTwitter() {
		return twitter;
	}
	public static void setTwitter(TwitterApp twitter) {
		OperativeCache.twitter = twitter;
	}
	public static Session getFacebookSession() {
		return facebookSession;
	}
	public static void setFacebookSession(Session facebookSession) {
		OperativeCache.facebookSession = facebookSession;
	}
	public static GraphUser getFacebookUser() {
		return facebookUser;
	}
	public static void setFacebookUser(GraphUser facebookUser) {
		OperativeCache.facebookUser = facebookUser;
	}
	public static int getNewMatchingTrips() {
		return newMatchingTrips;
	}
	public static void setNewMatchingTrips(int newMatchingTrips) {
		OperativeCache.newMatchingTrips = newMatchingTrips;
	}
	public static String getToken() {
		return token;
	}
	public static void setToken(String token) {
		OperativeCache.token = token;
	}
	public static ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
	public static void setImageFetcher(ImageFetcher mImageFetcher) {
		OperativeCache.mImageFetcher = mImageFetcher;
	}
	
	/**
	 * TRIPS
	 */
	
	public static ArrayList<FBFriend> getFbFriends() {
		// Copies into a new list, so adding to or removing from the result leaves the repository's
		// own collection as it was.
		ArrayList<FBFriend> list = new ArrayList<FBFriend>();
		list.addAll(OperativeCache.getFbFriendsRepository().getFbFriends());
		return list;
	}
	public static ArrayList<Trip> getTrips() {
		// Returns the repository's list as it is, with no copy, unlike getFbFriends.
		return OperativeCache.getTripsRepository().getTrips();
	}
	public static Trip getTripById(int id) {
		return OperativeCache.getTripsRepository().getTrip(id);
	}
	public static ArrayList<NotificaitonItem> getNotifications() {
		// Created lazily, and again after clearOC has nulled it.
		if (notifications == null)
			notifications = new ArrayList<NotificaitonItem>();
		
		// Moves pending items and then clears the source, so each pushed item is added once. Items
		// build up across calls: 2 pending on the first call and 3 on the next gives a list of 5.
		if (GCMIntentService.notifications != null){
			notifications.addAll(GCMIntentService.notifications);
			GCMIntentService.notifications.clear();
		}
		
		// The same list object is returned on every call, so all callers see and share changes to
		// it.
		return notifications;
	}
	public static TripRepository getTripsRepository() {
		// On the first call, or the first after clearOC, a new repository is built; later calls
		// return that same instance until a setter or clearOC replaces it.
		if (tripsRepository == null)
			tripsRepository = new TripRepository();
		return tripsRepository;
	}
	public static void setTripsRepository(TripRepository tripsRepository) {
		OperativeCache.tripsRepository = tripsRepository;
	}
	public static FBFriendsRepository getFbFriendsRepository() {
		if (fbFriendsRepository == null)
			fbFriendsRepository = new FBFriendsRepository();
		return fbFriendsRepository;
	}
	public static void setFbFriendsRepository(FBFriendsRepository fbFriendsRepository) {
		OperativeCache.fbFriendsRepository = fbFriendsRepository;
	}
	public static User getUser() {
		return user;
	}
	public static void setUser(User user) {
		OperativeCache.user = user;
	}
	
	/**
	 * MY MATCHES
	 */
	
	public static MyMatchesRepository getMyMatchesRepository() {
		if (myMatchesRepository == null)
			myMatchesRepository = new MyMatchesRepository();
		return myMatchesRepository;
	}
	public static void setMyMatchesRepository(
			MyMatchesRepository myMatchesRepository) {
		OperativeCache.myMatchesRepository = myMatchesRepository;
	}
	
	public static ArrayList<Trip> getMyMatches() {
		return OperativeCache.getMyMatchesRepository().getTrips();
	}
	public static Trip getMyMatchById(int id) {
		return OperativeCache.getMyMatchesRepository().getTrip(id);
	}
	
	/**
	 * FRIENDS MATCHES
	 */
	
	public static FriendsMatchesRepository getFriendsMatchesRepository() {
		if (friendsMatchesRepository == null)
			friendsMatchesRepository = new FriendsMatchesRepository();
		return friendsMatchesRepository;
	}
	public static void setFriendsMatchesRepository(
			FriendsMatchesRepository friendsMatchesRepository) {
		OperativeCache.friendsMatchesRepository = friendsMatchesRepository;
	}
	
	public static ArrayList<Trip> getFriendsMatches() {
		return OperativeCache.getFriendsMatchesRepository().getTrips();
	}
	public static Trip getFriendsMatchById(int id) {
		return OperativeCache.getFriendsMatchesRepository().getTrip(id);
	}
	
	/**
	 * HOMETOWN MATCHES
	 */
	
	public static HometownMatchesRepository getHometownMatchesRepository() {
		if (hometownMatchesRepository == null)
			hometownMatchesRepository = new HometownMatchesRepository();
		return hometownMatchesRepository;
	}
	public static void setHometownMatchesRepository(
			HometownMatchesRepository hometownMatchesRepository) {
		OperativeCache.hometownMatchesRepository = hometownMatchesRepository;
	}
	
	public static ArrayList<Trip> getHometownMatches() {
		return OperativeCache.getHometownMatchesRepository().getTrips();
	}
	public static Trip getHometownMatchById(int id) {
		return OperativeCache.getHometownMatchesRepository().getTrip(id);
	}
	
	public static int getKmTravelled() {
		return kmTravelled;
	}
	public static void setKmTravelled(int kmTravelled) {
		OperativeCache.kmTravelled = kmTravelled;
	}
	
	/**
	 * ANALYTICS
	 */
	
	public static GoogleAnalytics getAnalytics() {
		return analytics;
	}
	public static void setAnalytics(GoogleAnalytics analytics) {
		OperativeCache.analytics = analytics;
	}
	public static Tracker getGaTracker() {
		return gaTracker;
	}
	public static void setGaTracker(Tracker gaTracker) {
		OperativeCache.gaTracker = gaTracker;
	}
	
	// operative cache methods
	
	/**
	 * Removes all data from memory
	 */
	public static void clearOC(){
		// services
		token = null;
		// Drops the token and social sessions. analytics, gaTracker and mDatabase are kept.
		facebookSession = null;
		facebookUser = null;
		twitter = null;
		
		// repositories
		tripsRepository = null;
		fbFriendsRepository = null;
		myMatchesRepository = null;
		friendsMatchesRepository = null;
		hometownMatchesRepository = null;
		// The next getNotifications starts an empty list; items still waiting in GCMIntentService
		// are not touched here and are drained on that next call.
		notifications = null;
		
		// data
		newMatchingTrips = 0;
		kmTravelled = 0;
		
		// other
		mImageFetcher = null;
		user = null;
	}
	
	/**
	 * Gets database helper
	 */
	public static GGDatabaseHelper getDatabase() {
		// Returns null until setDatabase has been called.
		return mDatabase;
	}
	public static void setDatabase(GGDatabaseHelper mDatabase) {
		OperativeCache.mDatabase = mDatabase;
	}

}
