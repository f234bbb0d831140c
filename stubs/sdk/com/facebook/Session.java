// Stand-in for the Facebook SDK 3.x (com.facebook.Session): a session that opens when asked, with no login screen and
// nothing sent over the network; status callbacks run on the UI thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {

		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		/**
		 * Always gives CREATED, where the Facebook SDK gives CREATED_TOKEN_LOADED when a cached
		 * token exists.
		 */
		public Session build() {
			return new Session(applicationId, SessionState.CREATED);
		}
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * The audience, like the permissions and login behaviour below, is dropped; the Facebook
		 * SDK hands them to its login.
		 */
		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		void setApplicationId(String applicationId) {
		}
	}

	private static final String SAVED_APPLICATION_ID = "com.facebook.Session.applicationId";
	private static final String SAVED_STATE = "com.facebook.Session.state";

	private static Session activeSession;

	private final String applicationId;
	private SessionState state;

	private Session(String applicationId, SessionState state) {
		this.applicationId = applicationId;
		this.state = state;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		open(callback);
	}

	private void open(final StatusCallback callback) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Cannot open a session in state " + state);
		}
		state = SessionState.OPENED;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, state, null);
				}
			});
		}
	}

	/**
	 * Tells no callback, unlike the Facebook SDK, which reports the CLOSED state to the session's
	 * callbacks.
	 */
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	/** No login activity is started, so no result is ever the session's. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null) {
			bundle.putString(SAVED_APPLICATION_ID, session.applicationId);
			bundle.putString(SAVED_STATE, session.state.name());
		}
	}

	/** The session saveSession put in the bundle, or null when there is none. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
			Bundle bundle) {
		if (bundle == null || bundle.getString(SAVED_STATE) == null) {
			return null;
		}
		// The callback is not attached, unlike the Facebook SDK.
		return new Session(bundle.getString(SAVED_APPLICATION_ID), SessionState.valueOf(bundle.getString(SAVED_STATE)));
	}
}
