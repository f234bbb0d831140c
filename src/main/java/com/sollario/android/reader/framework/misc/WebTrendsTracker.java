/*
 * Sends analytics custom events to the Webtrends data collector when the ps_use_webtrends resource
 * is true. Each event carries device model, app version and OS plus up to two caller fields, and
 * is posted under "/<wt_dc_app_name>/<sectionName>"; the page-number and search wrappers fix the
 * key of the second field. After sending, the event, path and data map go to the debug log.
 */
package com.sollario.android.reader.framework.misc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.sollario.android.reader.framework.R;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.HashMap;
import java.util.Map;

public class WebTrendsTracker {

	public static void trackWebTrendsPageNumber(Context context, String type, String title, String sectionName, String event, String pageNumber) {
		trackWebTrends(context, type, title, sectionName, event, pageNumber,"Page_Number");
	}

	public static void trackWebTrendsSearch(Context context, String type, String title, String sectionName, String event, String searchTerm) {
		trackWebTrends(context, type, title, sectionName, event, searchTerm,"Search_Term");
	}

	public static void trackWebTrends(Context context, String type, String title, String sectionName, String event, String customValue, String customTitle) {

		if(context.getResources().getBoolean(R.bool.ps_use_webtrends)){
			String webTrendsName =  context.getResources().getString(R.string.wt_dc_app_name);
			Map<String, String> mapCustomData = new HashMap<String, String>();
			mapCustomData.put("device",getDeviceModel(context));
			mapCustomData.put("App_Version",getAppVersion(context));
			mapCustomData.put("Operating_System",getOS(context));
			// An empty title or customValue leaves its key out; a null one throws here. Example:
			// type "Article", title "Lead", customValue "" gives the three device keys plus
			// Article=Lead.
			if(!title.equals("")){
				mapCustomData.put(type, title);
			}
			if(!customValue.equals("")){
				mapCustomData.put(customTitle, customValue);
			}
			try {
				WebtrendsDataCollector.getInstance().onCustomEvent("/"+webTrendsName+"/"+sectionName, event, mapCustomData);
			} catch (IllegalWebtrendsParameterValueException e1) {
				e1.printStackTrace();
			}
			Log.d("Tracker" , ""+context.getString(R.string.wt_dc_dcsid));
			Log.d("tracking", ""+event);
			Log.d("tracking", "/"+webTrendsName+"/"+sectionName);
			Log.d("tracking", ""+mapCustomData);
		}
	}

	private static String getDeviceModel(Context context){
		return Build.MANUFACTURER +" "+ Build.MODEL;
	}

	private static String getAppVersion(Context context){
		// Stays empty if the package lookup fails, so App_Version is then sent as an empty string.
		String _version = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			_version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return _version;
	}

	private static String getOS(Context context){
		return "Android " + Build.VERSION.RELEASE;
	}

}
