// Stand-in for the Facebook Android SDK 3.x enum com.facebook.SessionLoginBehavior (the Facebook SDK
// is not served here). The stand-in Session shows no login screen, so the behaviour changes nothing.
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
