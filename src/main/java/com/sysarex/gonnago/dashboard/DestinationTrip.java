package com.sysarex.gonnago.dashboard;

import com.sysarex.gonnago.data.Trip;

/**
 * A row of the Place tab: a trip and one country it goes to.
 */
public class DestinationTrip {
	
	private Trip trip;
	private String country;

	public Trip getTrip() {
		return trip;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
