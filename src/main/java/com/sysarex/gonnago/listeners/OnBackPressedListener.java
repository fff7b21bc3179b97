/*
 * Single no-argument callback, named for a back press, for implementers to handle.
 */
package com.sysarex.gonnago.listeners;

public interface OnBackPressedListener
{
	void onEvent();
}
