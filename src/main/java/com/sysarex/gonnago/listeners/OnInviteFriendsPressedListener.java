/*
 * Single no-argument callback, named for pressing invite friends, for implementers to handle.
 */
package com.sysarex.gonnago.listeners;

public interface OnInviteFriendsPressedListener
{
	void onEvent();
}
