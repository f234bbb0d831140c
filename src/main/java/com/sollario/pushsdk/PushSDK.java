package com.sollario.pushsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sollario.pushsdk.gcm.RegisterGCM;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * PushSDK
 * 
 */
public class PushSDK {

	private static String TAG = "Push";
	/**
	 * Stores the registration ID the app's shared preferences.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
    public static final String USER_PREFERENCE = "user_preference";
    public static String AMAZON = "amazon";

	private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String PREFS_NAME = "GCMPrefs";

	
	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Shared by register and unregister; each call replaces it, so only the latest caller's
	 * listener fires.
	 */
	public static Interfaces.SuccessListener successListener;
	
	/**
	 * Registers the device with GCM and the push server.  After device is registered a toast will pop up
	 * to notify if device was successfully registered
	 * @param context
	 * @param OS Pass either amazon or android to register to proper location
	 */
	public static void registerDevice(Context context, String OS,  Interfaces.SuccessListener listener)
	{
		registerDevice(context, OS, context.getString(R.string.sender_id), listener);
	}

	/**
	 * Registers the device with GCM and the push server.  After device is registered a toast will pop up
	 * to notify if device was successfully registered
	 * @param context
	 * @param senderID GCM project number found in google developers console
     * @param OS Pass either amazon or android to register to proper location
	 */
	public static void registerDevice(final Context context, String OS, String senderID, Interfaces.SuccessListener listener)
	{
        // Stored before any async work; it fires later from setRegistrationId or
        // clearRegistration.
        successListener = listener;

        String regid = getRegistrationId(context);
        // Any OS other than exactly "amazon" takes the Google path; a null OS throws here.
        if (OS.equals(AMAZON))
        {
            if (ADMAvailable())
            {
                // A valid stored id means nothing is done and the listener is never called.
                if (regid.isEmpty())
                {
                    ADM adm = new ADM(context);
                    // Only starts ADM registration; the result arrives in the ADM handler's
                    // onRegistered, which calls registerWithServer.
                    adm.startRegister();
                }
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.unsupported), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            if (checkPlayServices(context))
            {
                Log.d(TAG, regid + "");
                //Check if previous registration id was found
                if (regid.isEmpty())
                {
                    // Two steps: obtain a GCM id in the background, then register it with the push
                    // server.
                    registerBackground(context, OS, senderID);
                }
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.could_not_register), Toast.LENGTH_LONG).show();
            }
        }
	}//end register
	
	/***
	 * Unregisters the device from push notifications
	 * @param context
	 */
	public static void unregisterDevice(Context context,  String OS, Interfaces.SuccessListener listener)
	{
        successListener = listener;

        // An empty result here (none stored, or stored by another app version) makes unregister a
        // no-op.
        String regid = getRegistrationId(context);
        if (OS.equals(AMAZON))
        {
            if (ADMAvailable())
            {
                if (!regid.isEmpty())
                {
                    ADM adm = new ADM(context);
                    // The server call follows in the ADM handler's onUnregistered, using ADM's own
                    // id.
                    adm.startUnregister();
                }
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.could_not_unregister), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            if (checkPlayServices(context))
            {
                if (!regid.isEmpty())
                {
                    // The stored value is the server-issued id, so that is what is sent as
                    // device_id.
                    unregisterFromServer(context, regid, OS);
                }
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.could_not_unregister), Toast.LENGTH_LONG).show();
            }
        }
	}//end unregister
	
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.v(TAG, "Registration not found.");
			return "";
		}
		// A registration stored by a different app version is not used
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// The stale id is not removed; it stays stored until overwritten or cleared.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}//end get registration id
	
	
	/***
	 * Checks whether a registration id is stored.
	 * @param context
	 * @return true if a registration id is stored
	 */
	public static boolean isDeviceRegistered(Context context)
	{
		// Unlike getRegistrationId, this ignores the stored app version, so a stale id still
		// counts.
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Reports whether a preference was ever saved, not its value.
	 */
	public static boolean checkUserPreference(Context context)
	{
		SharedPreferences prefs = getGCMPreferences(context);
	    return prefs.contains(USER_PREFERENCE);
	}
	
    public static void setUserPreference(Context context, boolean pref)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(USER_PREFERENCE, pref);
	    // commit writes synchronously, so the value is on disk when this returns.
	    editor.commit();
	}
	
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private static void registerBackground(final Context context, final String OS, String senderID) {
		new RegisterGCM(context, senderID, new Interfaces.FinishedListener(){

			@Override
			public void finished(String response) {
				registerWithServer(context, response, OS);
			}

			@Override
			public void cancelled() {
				Toast.makeText(
						context,
						context.getString(R.string.could_not_register),
						Toast.LENGTH_LONG).show();
			}
			
		}).execute();
	}//end register background
	
	
	/***
	 * Method used to register the device with the push server.  Gets device information to register device so
	 * the server can direct correct push events to device
	 * 
	 * @param context
	 * @param regId
	 * @param OS 
	 */
	public static void registerWithServer(final Context context, String regId, String OS)
	{
		PushApiHelper.registerDevice(context, regId, OS, new Interfaces.FinishedListener()
		{
			@Override
			public void finished(String response) 
			{
				try 
				{
					Log.d(TAG, "Device Registered");
					
					// What gets stored is the server's "id" field, not the regId that was sent; a
					// missing "id" skips storing and the success listener.
					String id = new JSONObject(response).getString("id");
					setRegistrationId(context, id);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}

			@Override
			public void cancelled() 
			{
				Toast.makeText(
						context,
						context.getString(R.string.could_not_register),
						Toast.LENGTH_LONG).show();
			}
			
		});
	}

	/***
	 * Method used to unregister the device from the push server
	 * 
	 * @param context
	 * @param regid Id the device was registered with
     * @param OS Amazon or android. Needed to determine if we are unregistering from amazon push or google
	 */
	public static void unregisterFromServer(final Context context, String regid, String OS)
	{
		PushApiHelper.unregisterDevice(context, regid, OS, new Interfaces.FinishedListener()
		{
			@Override
			public void finished(String response)
            {
                // Clears local state only after the server confirmed "ok".
                clearRegistration(context);
            }

			@Override
			public void cancelled()
			{
				Toast.makeText(
						context,
						context.getString(R.string.could_not_unregister),
						Toast.LENGTH_LONG).show();
			}
		});
	}


	/***
	 * Method that is called after a device has been successfully registered.
	 * A toast will pop up to notify user registration was successful.
	 *  
	 * @param context
	 * @param regId
	 */
    public static void setRegistrationId(Context context, String regId)
    {
		Log.d(TAG, "Device registered");
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);

		// Id and version are written together so getRegistrationId accepts the id on this version.
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// Committed before the listener runs, so getRegistrationId inside success already sees the
		// new id.
		editor.commit();
		Toast.makeText(
				context,
				context.getString(R.string.successful_register),
				Toast.LENGTH_LONG).show();

        if(successListener != null)
        {
            successListener.success();
        }
    }

	/***
	 * Method that is called after a device has been successfully registered.
	 * If showMessage is set, a toast with the given message will pop up.
	 *  
	 * @param context
	 * @param regId
	 */
	public static void setRegistrationId(Context context, String regId, String message, boolean showMessage) {
		Log.d(TAG, "Device registered");
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
        // Unlike the other overload, the toast is optional and its text is supplied by the caller.
        if(showMessage)
        {
            Toast.makeText(
                    context,
                    message,
                    Toast.LENGTH_LONG).show();
        }

        if(successListener != null)
        {
            successListener.success();
        }
	}

	/***
	 * Method that is called after a device has been successfully unregistered
	 * A toast will pop up to notify user unregister was successful.
	 *  
	 * @param context
	 */
	public static void clearRegistration(Context context) {
		Log.d(TAG, "Device unregistered");
		final SharedPreferences prefs = getGCMPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		// Both keys go, so a later register starts from an empty id.
		editor.remove(PROPERTY_REG_ID);
		editor.remove(PROPERTY_APP_VERSION);
		editor.commit();
		Toast.makeText(
				context,
				context.getString(R.string.successful_unregister),
				Toast.LENGTH_LONG).show();

        if(successListener != null)
        {
            // The same success callback reports unregister as well as register.
            successListener.success();
        }
	}//end clear registration



	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}//end get gcm preferences
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Tying the stored id to versionCode lets an app update force a fresh registration.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}//end get app version
	
	
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Returns false whenever services are unavailable; the recoverable case also shows a
        // dialog first.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Here context must be an Activity, or the cast throws.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                return false;
            }
            return false;
        }
        return true;
    }



    private static boolean ADMAvailable()
    {
        boolean amazon = true;
        try
        {
            // True only if the ADM class loads at runtime; the OS argument alone does not decide
            // it.
            Class.forName("com.amazon.device.messaging.ADM");
        }
        catch (ClassNotFoundException e)
        {
            amazon = false;
        }

        return amazon;
    }//end ADM available

}
