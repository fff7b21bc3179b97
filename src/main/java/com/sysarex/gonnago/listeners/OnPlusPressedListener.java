/*
 * Single no-argument callback, named for a plus press, for implementers to handle.
 */
package com.sysarex.gonnago.listeners;

public interface OnPlusPressedListener
{
	void onEvent();
}
