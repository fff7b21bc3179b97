/*
 * Pair of no-argument callbacks, onStart and onFinish, that bracket a load for implementers.
 */
package com.sysarex.gonnago.listeners;

public interface OnLoadListener
{
	void onStart();

	void onFinish();
}
