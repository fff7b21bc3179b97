/*
 * Callback that hands an updated ArrayList of Trip objects to its implementer.
 */
package com.sysarex.gonnago.listeners;

import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;

public interface OnDataUpdatedListener
{
	void onUpdated(ArrayList<Trip> data);
}
