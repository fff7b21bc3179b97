/*
 * Single no-argument callback, named for an edit press, for implementers to handle.
 */
package com.sysarex.gonnago.listeners;

public interface OnEditPressedListener
{
	void onEvent();
}
