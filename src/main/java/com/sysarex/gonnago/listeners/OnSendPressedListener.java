/*
 * Single no-argument callback, named for a send press, for implementers to handle.
 */
package com.sysarex.gonnago.listeners;

public interface OnSendPressedListener
{
	void onEvent();
}
