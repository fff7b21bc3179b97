/*
 * Callback that passes an int category for the implementer to show.
 */
package com.sysarex.gonnago.listeners;

public interface OnShowCategoryListener
{
	void onShow(int category);
}
