package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers shared by the retrievers
 */
public class PS_HttpUtils {
	
	/**
	 * Returns true when the active network is connected
	 */
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * Removes every "." and "/" from a url, giving the name of its cache file
	 */
	public static String normalizeUrl(String url){
		return url.replace(".", "").replace("/", "");
	}
}
