// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (not served
// here): only the SUCCESS code the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
}
