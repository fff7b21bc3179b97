/*
 * Callback that hands a changed filter string to whatever implements it.
 */
package com.sysarex.gonnago.listeners;

public interface FilterStringListener
{
	void onStringChanged(String filter);
}
