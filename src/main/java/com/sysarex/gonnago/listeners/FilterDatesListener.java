/*
 * Callback that receives a date range as two long values, start and end.
 */
package com.sysarex.gonnago.listeners;

public interface FilterDatesListener
{
	void onDatesChanged(long dateStart, long dateEnd);
}
