// Stand-in for the Facebook SDK 3.x (com.facebook.SessionState): the states a session goes through.
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED
}
