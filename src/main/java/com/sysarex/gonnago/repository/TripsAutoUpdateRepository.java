/*
 * Keeps a local list of trips in step with the server by polling through a Handler on the thread
 * that built the repository. init stores the listener, queues one immediate poll and marks the
 * repository as running. Each poll sends the friends and the current user, with the token, to the
 * trips endpoint, and tells the listener when the request starts and finishes. On success, trips
 * with ids not yet held are appended, and a notification goes into OperativeCache when someone
 * else's new trip lists the current user as a companion. setRunning(false) cancels any queued
 * poll.
 */
package com.sysarex.gonnago.repository;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.NotificaitonItem;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.listeners.OnLoadListener;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripsAutoUpdateRepository {

    /**
     * Delay in milliseconds between the end of one request and the start of the next.
     */
    private static final int LIVE_TIME = 10000;
    private OnLoadListener mOnLoadListener;
    /**
     * A Handler built without a Looper binds to the creating thread's Looper, so the repository
     * must be created on a thread that has one; every poll and reschedule runs there.
     */
    private Handler handler = new Handler();
    private long lastAccess;
    /**
     * Created lazily by getTrips and only ever appended to by onSuccess.
     */
    private ArrayList<Trip> trips;
    private boolean isRunning = false;

    // Polls the server; rescheduled each time a request finishes.
    private Runnable run = new Runnable() {

        @Override
        public void run() {
            getServerTrips();
        }
    };

    public void init(OnLoadListener listener) {
        mOnLoadListener = listener;
        // Removing first means repeated init calls still queue just one immediate poll.
        handler.removeCallbacks(run);
        handler.post(run);
        setRunning(true);
    }

    /**
     * Builds the "users" payload: one {"user_id": id} per friend, then the current user with a
     * "friends" id array; with friends A and B it becomes
     * [{user_id:A},{user_id:B},{user_id:me,friends:[A,B]}].
     */
    public void getServerTrips() {
        RequestParams params = new RequestParams();
        JSONArray users = new JSONArray();
        for(FBFriend userF : OperativeCache.getFbFriends()) {
            try {
                JSONObject tmpUser = new JSONObject().put("user_id", userF.getId());
                users.put(tmpUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If either exception is thrown here, the current user's entry is left out but the request
        // is still sent with the friends alone.
        try {
            JSONObject usr = new JSONObject();
            usr.put("user_id", OperativeCache.getUser().getFacebookId());

            JSONArray frnds = new JSONArray();
            for(FBFriend userF : OperativeCache.getFbFriends()) {
                frnds.put(userF.getId());
            }

            usr.put("friends", frnds);
            users.put(usr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON array goes as a single string form field, not as nested parameters.
        params.put("users", users.toString());
        params.put("token", OperativeCache.getToken());

        GonnaGoHttpClient.getTrips(params, new AsyncHttpResponseHandler(){
            @Override
            public void onFinish() {
                if(mOnLoadListener != null) {
                    mOnLoadListener.onFinish();
                }
                // Runs after success and after failure alike, so while running the next poll
                // follows 10000 ms (10 s) after the previous one ends. A poll that init already
                // queued is dropped, so one chain runs.
                handler.removeCallbacks(run);
                if(isRunning) handler.postDelayed(run, LIVE_TIME);
                super.onFinish();
            }

            @Override
            public void onStart() {
                if(mOnLoadListener != null) {
                    mOnLoadListener.onStart();
                }
                super.onStart();
            }

            // Nothing to do on failure; the next poll is still scheduled from onFinish.
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // Merge by id: trips already held are neither replaced nor updated, and none are
                // removed; a parse error leaves the list as it was.
                try {
                    GonnaGoAPI api = new GonnaGoAPI(content);
                    ArrayList<Trip> trips = api.getTrips();
                    if(getTrips() != null) {
                        for(Trip trip : trips) {
                            if(getTrip(trip.getId()) == null) {
                                // Only a new trip owned by another user that has the current user
                                // as a companion raises a notification, stamped with the current
                                // time and action 1.
                                if(trip.getOwner().getFacebookId() != OperativeCache.getUser().getFacebookId() && trip.hasCompanion(OperativeCache.getUser().getFacebookId())) {
                                    NotificaitonItem notif = new NotificaitonItem();
                                    notif.setUserFbId(trip.getOwner().getFacebookId());
                                    notif.setDate(Calendar.getInstance().getTimeInMillis());
                                    notif.setName(trip.getOwner().getName());
                                    notif.setAction(1);
                                    OperativeCache.getNotifications().add(notif);
                                }
                                // Appended whether or not a notification was raised.
                                getTrips().add(trip);
                            }
                        }
                    } else {
                        setTrips(trips);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(statusCode, content);
            }
        });
    }

    /**
     * Creates an empty list on first use, so callers never get null.
     */
    public ArrayList<Trip> getTrips() {
        if(trips == null ) {
            trips = new ArrayList<Trip>();
        }
        return trips;
    }

    public void setTrips(ArrayList<Trip> trips) {
        this.trips = trips;
    }

    /**
     * Stops at the first trip with the id; false for an empty list.
     */
    private boolean isInList(int id) {
        boolean is = false;
        for(Trip trip : getTrips()) {
            if(trip.getId() == id) {
                is = true;
                break;
            }
        }
        return is;
    }

    public void setOnLoadListener(OnLoadListener mOnLoadListener) {
        this.mOnLoadListener = mOnLoadListener;
    }

    /**
     * Scans the whole list, so if an id appears twice the last match wins; returns null when no
     * trip has the id.
     */
    public Trip getTrip(int id) {
        Trip trip = null;
        for(Trip sTrip : getTrips()) {
            if(sTrip.getId() == id) {
                trip = sTrip;
            }
        }
        return trip;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * false stops the polling, e.g. when the owning screen is closed; init starts it again.
     */
    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
        if(!isRunning) handler.removeCallbacks(run);
    }
}
