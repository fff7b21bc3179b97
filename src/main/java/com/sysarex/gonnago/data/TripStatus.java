/*
 * Trip reads its status key by these names; deleted stops parsing early.
 */
package com.sysarex.gonnago.data;

public enum TripStatus {
	deleted, updated, created
}
