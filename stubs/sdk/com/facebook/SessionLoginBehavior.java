// Stand-in for the Facebook SDK 3.x (com.facebook.SessionLoginBehavior): how a login is asked for.
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
