/*
 * Wraps one Facebook SDK session for an Android app so it can check login, log in through the web
 * dialog, share a feed story, clear stored credentials, and carry the session across activity
 * recreation. The facebookSession field is built lazily with the app ID and is usually also set as
 * the SDK's active session whenever it is built or replaced. Sharing runs share, then
 * setupFacebook when the session is not open, which either reopens from a token in the "fb_prefs"
 * preferences or falls back to logIn, and ends in doShare. Login results reach the session only
 * through onComplete, and every path that builds an OpenRequest casts its Context to Activity.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;

import java.util.Collections;
import java.util.Date;

public class FacebookWrapper {
	
	
	/**
	 * Told whether the session is open once a login or login check settles.
	 */
	public interface FacebookListener {
		void finished(boolean isLoggedIn);
	}
	
	/**
	 * Null until the constructor finds an active session or a method builds one; status callbacks
	 * may replace it with the session they report.
	 */
	private Session facebookSession;
	private String appID;
	
	private static String TAG = "FacebookWrapper";
	
	/**
	 * The token string and its expiry in epoch milliseconds are read from here by setupFacebook
	 * and removed by discardCredentials.
	 */
	private static final String FB_PREFS_FILE = "fb_prefs";
	private static final String FB_ACCESS_TOKEN = "fb_access_token";
	private static final String FB_ACCESS_EXPIRY = "fb_access_expires";
	
	
	/**
	 * Adopts the SDK's active session if there is one; otherwise the field stays null and later
	 * calls build a session on demand.
	 */
	public FacebookWrapper(String fb_appID) {
		Log.d(getClass().getSimpleName(), "Constructor run");
		appID = fb_appID;
		if (Session.getActiveSession() != null) {
			facebookSession = Session.getActiveSession();
		}
	}
	
	/**
	 * Only builds a session when none is held. If the new session found a cached token
	 * (CREATED_TOKEN_LOADED), it is opened for read and the listener is called from every status
	 * callback, so it may hear more than once; in every other case the answer is immediate.
	 */
	public void isLoggedIn(final Context context, final FacebookListener completionListener) {
		if (facebookSession == null) {
			 Session.Builder sessionBuilder = new Session.Builder(context);
			 sessionBuilder.setApplicationId(appID);
			 facebookSession = sessionBuilder.build();
			 Session.setActiveSession(facebookSession);
			 Log.d(TAG, "Session state after creating for loggedIn: " + facebookSession.getState().name());
			 if (facebookSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					facebookSession.openForRead(new OpenRequest((Activity) context).setCallback(new StatusCallback() {
						
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							completionListener.finished(facebookSession.isOpened());
							
						}
					}));
				}
				else {
					completionListener.finished(facebookSession.isOpened());
				}
		}
		else {
			completionListener.finished(facebookSession.isOpened());
		}
	}
	
	/**
	 * Builds a session when none is held so there is one to close. The rest runs on a new thread,
	 * so this returns before the credentials are gone, and failures are only printed.
	 */
	public void discardCredentials(final Context context) {
		Log.d(TAG, "Discarding Facebook credentials");
		if (facebookSession == null) {
			 Session.Builder sessionBuilder = new Session.Builder(context);
			 sessionBuilder.setApplicationId(appID);
			 facebookSession = sessionBuilder.build();
			 Session.setActiveSession(facebookSession);
		}
		try {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Log.d(TAG, "Discarding Facebook credentials using runnable");
					SharedPreferences mPrefs = context.getSharedPreferences(FB_PREFS_FILE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.remove(FB_ACCESS_TOKEN);
					editor.remove(FB_ACCESS_EXPIRY);
					// commit writes synchronously and blocks the thread running it.
					editor.commit();
					facebookSession.closeAndClearTokenInformation();
					Log.d(TAG, "Session state after discarding credentials: " + facebookSession.getState().name());
					Session.setActiveSession(facebookSession);
					Log.d(TAG, "Discarded Facebook credentials");
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		t.start();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	
	public void logIn(final Context context, final FacebookListener fbl) {
		logIn(context, fbl, true);
	}
	
	
	/**
	 * A held session that is already open reports true at once. A closed one is replaced, because
	 * it cannot be reopened. A missing one is taken from the active session or built. Any
	 * exception reports false.
	 */
	public void logIn(final Context context, final FacebookListener fbl, final boolean withResult) {
		Log.d(TAG, "Logging in");
		try {
			
			if (facebookSession == null) {
				Log.d(TAG, "Creating new session");
				if (Session.getActiveSession() != null) {
					Log.d(TAG, "Getting session from Singleton");
					facebookSession = Session.getActiveSession();
				}
				else {
					Log.d(TAG, "Creating new session from scratch");
					Session.Builder sessionBuilder = new Session.Builder(context);
					sessionBuilder.setApplicationId(appID);
					facebookSession = sessionBuilder.build();
					Session.setActiveSession(facebookSession);
				}
			}
			else {
				Log.d(TAG, "Session not null");
				// a closed session cannot be reopened, so build a fresh one
				if (facebookSession.isClosed()) {
					Session.Builder sessionBuilder = new Session.Builder(context);
					sessionBuilder.setApplicationId(appID);
					facebookSession = sessionBuilder.build();
					Session.setActiveSession(facebookSession);
				}
				else if (facebookSession.isOpened()) {
					Log.d(TAG, "Session already opened");
					fbl.finished(true);
					return;
				}
				
			}
			Log.d(TAG, "Session state for current Session: " + facebookSession.getState().name());
			 Session.OpenRequest openRequest = null;
			
			openRequest = new Session.OpenRequest((Activity)context);
			
			
			// Keeps the field and the active session on whatever session the SDK reports. It
			// reports true on OPENED and false once closed; in-between states such as OPENING
			// report nothing.
			Session.StatusCallback fCallback = new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					Log.d(TAG, "Session state for login request: " + state.name());
					if (session != null) {
						facebookSession = session;
						Session.setActiveSession(facebookSession);
						if (state == SessionState.OPENED) {
							fbl.finished(true);
						}
						else if (session.isClosed()) {
							fbl.finished(false);
						}
					}
				}
				
				
			};
			
			
			
			if (openRequest != null) {
				openRequest.setApplicationId(facebookSession.getApplicationId());
		        openRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
		        openRequest.setPermissions(Collections.<String>emptyList());
		        // Suppressing SSO makes the SDK use its web login instead of the installed app,
		        // and the empty permission list asks for basic read access only.
		        openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				openRequest.setCallback(fCallback);
			    // Only a session that is neither open nor closed gets the request. An open one
			    // reports true. A closed one reports nothing.
			    if (facebookSession.isOpened() == false && facebookSession.isClosed() == false) {
			    	Log.d(TAG, "Session not open, sending open request");				    	
			        facebookSession.openForRead(openRequest);
			    }
			    else {
			    	if (facebookSession.isOpened()) {
			    		Log.d(TAG, "Session already opened (after openRequest)");
			    		fbl.finished(true);
			    	}
			    }
			   
			}
			
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			fbl.finished(false);
		}
	}
	
	
	
	public void share(Context context, String href, String imageLink, String title, String description) {
		share(context, href, imageLink, title, "", description, true);
	}
	
	public void share(final Context context, final String href, final String imageLink, final String title, final String description, final boolean withResult) {
		share(context, href, imageLink, title, "", description, withResult);
	}
	
	public void share(final Context context, final String href, final String imageLink, final String title, final String subtitle, final String description) {
		share(context, href, imageLink, title, subtitle, description, true);
	}
	
	
	/**
	 * Subtitle and description are turned from HTML into plain text, so "<b>Hi</b> &amp; bye"
	 * becomes "Hi & bye". When no session is open, the share waits for setupFacebook's listener.
	 * If that login does not open the session, the share is dropped without notice.
	 */
	public void share(final Context context, final String href, final String imageLink, final String title, final String subtitle, final String description, final boolean withResult) {
		try {
			
			if (facebookSession == null) {
				//not setup yet
				FaceBookOnCompletionListener completionListener = new FaceBookOnCompletionListener() {
					
					@Override
					public void finished() {
						doShare(context, href, imageLink, title, Html.fromHtml(subtitle).toString(), Html.fromHtml(description).toString());
					}
				};
				setupFacebook(context, completionListener);
			}
			else if (facebookSession.isOpened() == false) {
				FaceBookOnCompletionListener completionListener = new FaceBookOnCompletionListener() {
					
					@Override
					public void finished() {
						doShare(context, href, imageLink, title, Html.fromHtml(subtitle).toString(), Html.fromHtml(description).toString());
					}
				};
				setupFacebook(context, completionListener);
			}
			else {
				doShare(context, href, imageLink, title, Html.fromHtml(subtitle).toString(), Html.fromHtml(description).toString());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
	}
	
	
	
    
	/**
	 * Ensures a session exists. If it is not open, it reopens from the stored token or falls back
	 * to interactive login. When the session is already open it does nothing, and the listener is
	 * not called.
	 */
	private void setupFacebook(final Context context, final FaceBookOnCompletionListener completionListener)
	{
		try {
			Log.d(TAG, "Setting up facebook");
			if (facebookSession == null) {
				if (Session.getActiveSession() != null) {
					facebookSession = Session.getActiveSession();
				}
				else {
					Log.d(TAG, "facebook session is null, creating");
					Session.Builder sessionBuilder = new Session.Builder(context);
					sessionBuilder.setApplicationId(appID);
					facebookSession = sessionBuilder.build();
					Session.setActiveSession(facebookSession);
				}
				
			}
			
			if (facebookSession.isOpened() == false)
			{
				SharedPreferences mPrefs = context.getSharedPreferences(FB_PREFS_FILE, Context.MODE_PRIVATE);
				String fb_token = mPrefs.getString(FB_ACCESS_TOKEN, null);
				long expireDate = mPrefs.getLong(FB_ACCESS_EXPIRY, 0);
				
				// A missing or empty token, or an expiry of 0, counts as no stored token. For
				// example, token "abc" with expiry 0 still goes to logIn.
				if(fb_token == null || fb_token.equals("") || expireDate == 0)
				{
					Log.d(TAG, "Tooken is null, creating as normal using login");
					//It's null, create the normal way
					logIn(context, new FacebookListener() {
						
						@Override
						public void finished(boolean isLoggedIn) {
							if (isLoggedIn && completionListener != null) {
								completionListener.finished();
							}
						}
					});
				}
				else
				{
					Log.d(TAG, "creating from access token");
					//create the access token from the stored values
					AccessToken access_token = AccessToken.createFromExistingAccessToken(fb_token, new Date(expireDate), null, null, null);
					
					// The listener fires only when the callback reports OPENED; other states and
					// exceptions are logged and ignored.
					facebookSession.open(access_token, new StatusCallback() {
						
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							if (exception != null) {
								exception.printStackTrace();
							}
							
							Log.d(TAG, "Facebook Session: " + state.name());
							
							if (state == SessionState.OPENED) {
								if (completionListener != null) {
									completionListener.finished();
								}
							}
						}
					});
					// Set as active straight after the open call, without waiting for the
					// callback.
					Session.setActiveSession(facebookSession);
					
				}
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	} 
	
	
	
	/**
	 * Needs an open session; otherwise it only logs. The feed dialog gets link, picture, name,
	 * caption and description. A success toast appears only when the result carries a post_id, and
	 * cancels or other errors are ignored.
	 */
	protected void doShare(final Context context, String href, String imgSrc, String title, String subtitle,
			String description) {
		try {
			Log.d(TAG, "Doing actual share to Facebook");
			if (facebookSession.isOpened() == false) {
				//not opened.
				Log.e(TAG, "Session not setup... somehow");
			}
			else {
				Bundle params = new Bundle();
				params.putString("link", href);
				params.putString("picture", imgSrc);
				params.putString("name", title);
				params.putString("caption", subtitle);
				params.putString("description", description);
				
				 WebDialog feedDialog = (
					        new WebDialog.FeedDialogBuilder(context,
					            facebookSession,
					            params))
					        .setOnCompleteListener(new OnCompleteListener() {

					            @Override
					            public void onComplete(Bundle values, FacebookException error) {

					                if (error == null) {

					                    // When the story is posted, confirm the success.
					                    final String postId = values.getString("post_id");
					                    if (postId != null) {
					                        Toast.makeText(context, "Posted to Facebook successfully", Toast.LENGTH_SHORT).show();
					                    }
					                } else if (error instanceof FacebookOperationCanceledException) {
					                    // Cancelled by the user
					                }
					            }

					        })
					        .build();
					    feedDialog.show();
					 
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A login started by logIn or isLoggedIn finishes only after the host activity passes its
	 * onActivityResult arguments here.
	 */
	public void onComplete(Activity context, int requestCode, int resultCode, Intent data) {
		if (this.facebookSession != null) {
			facebookSession.onActivityResult(context, requestCode, resultCode, data);
		}
		
	}
	
	/**
	 * Writes the session into the bundle so restoreSession can rebuild it from the same bundle
	 * later.
	 */
	public void saveInstanceState(Bundle outState) {
		//create bundle for restoring Session later
		   Log.d(TAG, "Saving facebook session");
		   Session.saveSession(facebookSession, outState);
	}
	
	
	
	/**
	 * Restores the session from the bundle with a callback that does nothing. If nothing was
	 * restored, it falls back to setupFacebook. Otherwise it sets the session as active and, when
	 * a cached token was loaded, opens it for read and takes up the session that each callback
	 * reports.
	 */
	public void restoreSession(final Activity activity, Bundle savedInstanceState) {
		try {
			Log.d(TAG, "loading facebook session");
			facebookSession = Session.restoreSession(activity, null, new StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, final Exception exception) {
					
				}
			}, savedInstanceState);
			
			if (facebookSession == null) {
				// nothing to restore, fall back to the stored access token or a login
				setupFacebook(activity, new FaceBookOnCompletionListener() {
					
					@Override
					public void finished() {
						// setupFacebook has already set the field, so this only registers it as
						// active again.
						Session.setActiveSession(facebookSession);
						
					}
				});
			}
			else {
				Session.setActiveSession(facebookSession);
				if (facebookSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					facebookSession.openForRead(new OpenRequest(activity).setCallback(new StatusCallback() {
						
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							facebookSession = session;
							Session.setActiveSession(facebookSession);
							
						}
					}));
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	
	}
	
	public interface FaceBookOnCompletionListener {
		void finished();
	}

}
