/*
 * Holds analytics settings and device details in static fields shared by the whole process, so
 * every instance and caller sees the same values. configureAppMeasurement must run before
 * startActivity, stopActivity or setOfflineTracking, because those calls use the static
 * _measurement it assigns. bootSequence fills the device label, app name and version, user agent
 * string and IPv4 address in one pass. The other methods get and set the user fields, and build
 * day, hour and device id strings.
 */
package com.sollario.omniture;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.UUID;

public class PS_TrackingHelper
{
	public static ADMS_Measurement _measurement;
	public static ADMS_MediaMeasurement _mediaMeasure;
	/**
	 * Replaced by the constructor or by configureAppMeasurement.
	 */
	protected static String TRACKING_RSID = "YOUR_REPORTSUITEID";
	protected static String TRACKING_SERVER = "YOUR_TRACKINGSERVER";
	protected static int launchNo, launchSinceUpgradeNo;
	protected static String userAgent, zipCode, installDate, UDID, appLabel;
	protected static String appName;
	protected static String appVersion;
	protected static String appEnvironment;
	protected static String deviceString;
	/**
	 * These defaults stay until setUserID or setUserAccessLvl is called.
	 */
	protected static String userID = "none";
	protected static String userAccessLvl = "false";
	protected static String directoryType;
	protected static String PREFS_NAME = "SavedPrefsFile";
	protected static String hourOfDay, dayOfWeek, ipAddress;
	protected static boolean inDevelopment = false;
	protected static ArrayList<String> historyStack = new ArrayList<String>();
	
	/**
	 * Only overwrites the static suite and server values, which affects every user of the class;
	 * measurement is not configured here.
	 */
	public PS_TrackingHelper(String rsid, String tServer)
	{
		TRACKING_RSID = rsid;
		TRACKING_SERVER = tServer;
	}

    public static void startActivity(Activity activity)
	{
		_measurement.startActivity(activity);
	}
	
	public static void stopActivity()
	{
		_measurement.stopActivity();
	}
	
    public static void configureAppMeasurement(Activity activity, String rsid, String tServer)
    {
    	TRACKING_RSID = rsid;
    	TRACKING_SERVER = tServer;
        
        _measurement = ADMS_Measurement.sharedInstance(activity);
        _measurement.configureMeasurement(TRACKING_RSID, TRACKING_SERVER);
		// Hits are sent without SSL.
		_measurement.setSSL(false);
    }
    
    public static void setOfflineTracking(boolean setOfflineTracking, int offlineHitLimit)
    {
    	_measurement.setOfflineTrackingEnabled(setOfflineTracking);
    	// The hit limit is applied only when offline tracking is being turned on.
    	if(setOfflineTracking)
    	{
    		_measurement.setOfflineHitLimit(offlineHitLimit);
    	}
    }
    
    public static void bootSequence(Activity activity, String appLabels)
    {
    	try
    	{
	    	// The manufacturer check takes precedence. Otherwise only a normal size screen gets
	    	// the phone label, and every other size, small included, gets the tablet label.
	    	if(Build.MANUFACTURER.toLowerCase().contains("amazon"))
	    	{
	    		deviceString = "Kindle Fire";
	    	}
	    	else if((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
	    	{ deviceString = "Android Phone";}
	    	else
	    	{deviceString = "Android Tablet"; }
	    	
	    	appLabel = appLabels;
			// appName holds the package name, not the display label.
			appName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
			Log.d("TrackDebug", "appN: " + appName);
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			Log.d("TrackDebug", "appV: " + appVersion);
			userAgent = deviceString + "#";
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			appEnvironment = Build.VERSION.RELEASE;
			String aEnv = "Android:" + appEnvironment;
			String displayWidth;
			String displayHeight;
			String displayDensity = "#density:";
			displayWidth = "#width" + ":" + display.getWidth();
			displayHeight = "#height:" + display.getHeight();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			
			switch(metrics.densityDpi)
			{
				case DisplayMetrics.DENSITY_TV:
				{
					displayDensity = displayDensity + "tv";
					break;
				}
				case DisplayMetrics.DENSITY_LOW:
				{
					displayDensity = displayDensity + "low";
					break;
				}
				case DisplayMetrics.DENSITY_MEDIUM:
				{
					displayDensity = displayDensity + "medium";
					break;
				}
				case DisplayMetrics.DENSITY_HIGH:
				{
					displayDensity = displayDensity + "high";
					break;
				}
				case DisplayMetrics.DENSITY_XHIGH:
				{
					displayDensity = displayDensity + "xhigh";
					break;
				}
				case DisplayMetrics.DENSITY_XXHIGH:
				{
					displayDensity = displayDensity + "xxhigh";
					break;
				}
				// Densities not listed above fall back to "default".
				default:
				{
					displayDensity = displayDensity + "default";
					break;
				}
			}
			// For example, a phone with release "R", label "L", version "V", a 720x1280 display
			// and high density gives "Android
			// Phone#Android:R#L:V#width:720#height:1280#density:high#".
			userAgent = userAgent + aEnv + "#" + appLabel + ":" + appVersion + displayWidth + displayHeight + displayDensity + "#";
			Log.d("TrackDebug", "UaGent: " + userAgent);

			// Checks every address on every interface, so ipAddress ends up as the last
			// non-loopback IPv4 address found, and keeps its earlier value if none is found.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();){
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){
						ipAddress = inetAddress.getHostAddress();
					}
				}
			}

			Log.d("TrackDebug", "ipAd: " + ipAddress);
    	}
    	catch(Exception e)
		{
    		// A failure part way through keeps the fields already set and leaves the rest
    		// unchanged.
    		e.printStackTrace();
		}
    }
    
    public static String getDeviceString() 
	{
		return deviceString;
	}
	public static void setDeviceString(String deviceString) 
	{
		PS_TrackingHelper.deviceString = deviceString;
	}
	
    public static String getUserID()
	{
		return userID;
	}
	public static void setUserID(String id)
	{
		userID = id;
        Log.e("TrackUser", "userID: " + userID);
	}
	
	public static String getUserAccessLvl()
	{
		return userAccessLvl;
	}
	public static void setUserAccessLvl(String access)
	{
		userAccessLvl = access;
        Log.e("TrackUser", "userAccessLvl: " + userAccessLvl);
	}
	// Retrieve string representation of day of week from a date string
	protected static String setDayofWeek(String dateText)
	{
		String day = "";
		try 
	    {
	        // Parses day/month/year text and returns the weekday name in the default locale; it
	        // returns "" if parsing fails and stores nothing in a field.
	        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
	        Date date = format.parse(dateText);
	        format = new SimpleDateFormat("EEEE");
	        day = format.format(date);
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    return day;		
	}
	
	protected static String getUID(Activity activity)
	{
		String uid = "";
		try
		{
			final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null id into the text "null", so hashCode never sees
			// null.
			tmDevice = "" + tm.getDeviceId();
		    tmSerial = "" + tm.getSimSerialNumber();
		    androidId = "" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		    
		    // The high half of the UUID is the android id hash widened to long. The low half has
		    // the device id hash in its top 32 bits and the SIM serial hash in its bottom 32 bits,
		    // masked to stop sign extension. On any exception the method returns "".
		    UUID deviceUuid = new UUID((long)androidId.hashCode(), (long)tmDevice.hashCode() << 32 | (tmSerial.hashCode() & 0xffffffffL));
		    uid = deviceUuid.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return uid;
	}
	
	/**
	 * A method to retrieve the current hour of the day
	 * @return A string representation of the hour of the day. Returns "" if nothing found.
	 */
	public static String setCurrentHourofDay()
	{
		String currentHour = "";
		try
		{
			GregorianCalendar date = new GregorianCalendar();
			// Hour from 0 to 23 in the default time zone; it is returned, not stored in hourOfDay.
			int hour = date.get(Calendar.HOUR_OF_DAY);
			currentHour = Integer.toString(hour);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return currentHour;
	}
	
	/**
	 * A method to retrieve a string representation of the day of the week
	 * @return A string representation of the day of the week. Returns an empty string if not found.
	 */
	public static String setCurrentDayofWeek()
	{
		String dayOfweek = "";
		try
		{
			GregorianCalendar date = new GregorianCalendar();
			// Day names are fixed English strings whatever the locale, unlike setDayofWeek, which
			// formats with the default locale.
			int day = date.get(Calendar.DAY_OF_WEEK);
			switch(day)
			{
				case Calendar.SUNDAY:
				{
					dayOfweek = "Sunday";  
					break;
				}
				case Calendar.MONDAY:
				{
					dayOfweek = "Monday";
					break;
				}
				case Calendar.TUESDAY:
				{
					dayOfweek = "Tuesday";
					break;
				}
				case Calendar.WEDNESDAY:
				{
					dayOfweek = "Wednesday";
					break;
				}
				case Calendar.THURSDAY:
				{
					dayOfweek = "Thursday";
					break;
				}
				case Calendar.FRIDAY:
				{
					dayOfweek = "Friday";
					break;
				}
				case Calendar.SATURDAY:
				{
					dayOfweek = "Saturday";
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dayOfweek;
	}
}
