package com.sysarex.gonnago.data;

/**
 * One entry of the notification list, kept in memory only. action is 0 friend joined,
 * 1 companion, 2 match, 3 hometown, 4 friend added a trip. date is in milliseconds, and tripId 0
 * means there is no trip to open.
 */
public class NotificaitonItem {
	
	private long id;
	private int action;
	private String name;
	private long userFbId;
	private long date;
	private String message;
	private int tripId;

	public long getId() {
		return id;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getUserFbId() {
		return userFbId;
	}

	public void setUserFbId(long userFbId) {
		this.userFbId = userFbId;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getTripId() {
		return tripId;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}
}
