package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.R;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map of the user's subscriptions, keyed by publication GUID, or a single entry under
 * UNIVERSAL_SUB when universal login is on. Every login result clears and rebuilds it.
 */
public class PS_LoginManager extends LinkedHashMap<String, PS_SubscriptionPurchase>{

	private static final long serialVersionUID = 1L;

	/**
	 * Used to remember the user and password in local storage
	 */
    private static String PREFS_NAME = "login_prefs_file";
	/**
	 * Used when the host App has a universal subscription
	 */
	protected static String UNIVERSAL_SUB = "00000000-0000-0000-0000-000000000000";
	
	/**
	 * Application Context
	 */
	protected Context mContext;
	/**
	 * Remembers the bundle name of the host App
	 */
	protected String mApplicationPackage;
	/**
	 * Current list of credits. Grows as you login
	 */
	private ArrayList<String> mCredits = new ArrayList<String>();
	
	protected boolean isDestroyed = false;
	
	public void initialise(Context packageContext){
		/**
		 * Remember the application & package name
		 */
		mContext = packageContext;
		mApplicationPackage = mContext.getApplicationContext().getPackageName();
	}
	public void destroy(){
		/**
		 * Called if the hosting app is destroyed
		 */
		isDestroyed = true;
		mContext = null;
	}
	@Override
	public boolean containsKey(Object key){
		// Once a UNIVERSAL_SUB entry exists, every key reports as contained, so one universal
		// subscription unlocks any publication. get() is not overridden and still returns null for
		// other keys.
		if(super.containsKey(UNIVERSAL_SUB)){
			return true;
		}else{
			return super.containsKey(key);
		}
	}
	public boolean containsCredit(String editionGUID){
		/**
		 * Check if a subscriber has already used a credit to access this digital edition
		 */
		return mCredits.contains(editionGUID);
	}
	
	/**
	 * The listener is notified exactly once on every path: success, failure, or no saved login.
	 * The callback does not say which outcome happened.
	 */
	public void doLoginCheck(final PS_Misc.SubscriptionsVerifiedListener listener){
		/**
		 * Log the user in if they are saved in the prefs
		 */
		if(this.isLoggedIn()){
			/**
			 * Actually attempt to log them in with the current credentials
			 */
			login(getLogin(),new PS_LoginManager.LoginListener(){

				@Override
				public void success() {
					/**
					 * Congratulations, all sorted
					 */
					listener.onSubscriptionsVerified();
				}

				@Override
				public void failure(String message) {
					/**
					 * Possibly show the failure message
					 */
					listener.onSubscriptionsVerified();
				}});
		}else{
			listener.onSubscriptionsVerified();
		}
	}
	/**
	 * Logs the current user into your subscription provider.
	 * This will also attempt to download a subscription based on the inputted parameters.
	 * @param login
	 * @param listener
	 */
	public void login(Login login, final LoginListener listener){
		login(login.username, login.password, listener);
	}
	/**
	 * initialise() must have run first, because mContext supplies the device ID. The result comes
	 * back through the poster's onPostExecute.
	 */
	public void login(final String loginID, final String password, final LoginListener listener){
		String deviceID = getDeviceID(mContext);
		new PS_LoginPoster(loginID, password, mApplicationPackage, deviceID, new PS_LoginPoster.HttpRetrieverListener(){
			@Override
			public void finished(String returned) {
				loginResult(loginID, password, returned, listener);
			}
			@Override
			public void cancelled() {
				if(listener != null){
					listener.failure("");
				}
			}}).execute();
	}
	protected void loginResult(final String loginID, final String password, String result, final LoginListener listener){
		if(!isDestroyed){
			// Entries are cleared before parsing, so a malformed response leaves the map empty.
			// mCredits is not cleared here and keeps earlier credits.
			this.clear();
			Log.d("Robin"," "+result);
			try {
				JSONObject thisJSONObject = new JSONObject(result);
				if (thisJSONObject.has("status")) {
					int status = thisJSONObject.getInt("status");
					// A 403 also wipes the saved credentials, so doLoginCheck will not retry them
					// on the next start.
					if(status == 403){
						/**
						 * bad login
						 */
						this.logout();
						String message = thisJSONObject.optString("message");
						if(listener != null){
							listener.failure(message);
						}
						return;
					}else if(status == 200){
						// A 200 with no "subscriptions" key still counts as success and saves the
						// login. Only an empty array is treated as expired.
						if (thisJSONObject.has("subscriptions")) {
							JSONArray jsonSubs = thisJSONObject.getJSONArray("subscriptions");
							if(jsonSubs.length() > 0){
								/**
								 * This is a subscription user
								 */
								for(int i=0; i<jsonSubs.length(); i++){
									JSONObject thisSub = jsonSubs.getJSONObject(i);
									String pubGuid = thisSub.getString("publicationGUID");
									String endDate = thisSub.getString("endDate");
									// An endDate of the text "null", in any case, adds no entry.
									// The credits below are still read for that subscription.
									if(!endDate.equalsIgnoreCase("null")){
										PS_SubscriptionPurchase sub = new PS_SubscriptionPurchase(pubGuid, endDate);
										// With universal_login every subscription writes to the
										// same key, so the last one in the array wins.
										if(mContext.getResources().getBoolean(R.bool.universal_login)){
											this.put(UNIVERSAL_SUB, sub);
										}else{
											this.put(pubGuid, sub);
										}
									}																
									/**
									 * Now pull out any credits
									 */
									if(thisSub.has("redeemedCredits")){
										JSONArray redeemedCredits = thisSub.getJSONArray("redeemedCredits");
										for (int j=0; j<redeemedCredits.length(); j++){
											JSONObject thisCredit = redeemedCredits.getJSONObject(j);
											if (thisCredit.has("editionGUID")) {
												String editionGUID = thisCredit.getString("editionGUID");
												mCredits.add(editionGUID);
											}
										}
									}
								}
							}else{
								/**
								 * Subscription expired
								 */
								this.logout();
								if(listener != null){
									listener.failure("Subscription Expired");
								}
								return;
							}
						}
						/**
						 * It worked, so save out the login ready for next time
						 */
						saveLogin(loginID, password);
						if(listener != null){
							listener.success();
						}
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Try to inform if it could not be done
		 */
		if(listener != null){
			listener.failure("");
		}
	}
	protected void saveLogin(final String loginID, final String password) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("loggedin", true);
		editor.putString("username", loginID);
		editor.putString("password", password);
		// commit() writes synchronously on the calling thread.
		editor.commit();
	}
	public Boolean isLoggedIn(){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean isIn = prefs.getBoolean("loggedin", false);
		return isIn;
	}
	public Login getLogin(){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Missing values default to "", so a logged-out store returns empty credentials.
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		Login login = new Login(username, password);
		return login;
	}
	public void logout(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// This clears the whole prefs file, not only the login keys. mCredits is kept.
		editor.clear();
		editor.commit();
		this.clear();
	}
	/**
	 * Get a device id UUID
	 * 
	 * @param context
	 * @return
	 */
	protected static String getDeviceID(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", so hashCode() below
		// never sees null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

		// The high 64 bits come from the android ID hash. The low 64 bits take the device hash in
		// the upper half and the serial hash in the lower half. For example, hashes 1 and 2 give a
		// low word of 0x0000000100000002. The same inputs always give the same ID.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId;
	}
	public interface LoginListener{
		void success();
		void failure(String message);
	}
	/**
	 * This is an inner (non-static) class, so each instance needs an enclosing PS_LoginManager.
	 */
	public class Login{
		public String username;
		public String password;
		
		public Login(String username, String password){
			this.username = username;
			this.password = password;
		}
	}
}
