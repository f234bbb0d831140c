/*
 * Background task that fetches a URL as text with the Apache HTTP client and caches each response
 * it gets in a file under the app's feeds folder. doInBackground chooses between the network and
 * the cache, connect makes the request, and saveToDisk and getFromDisk share a file name built
 * from the URL. onPostExecute passes the text to the listener on the UI thread and then clears the
 * listener.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PS_ApacheHttpRetriever extends AsyncTask<Object, Integer, String>
{
	public interface ApacheHttpRetrieverListener {
		void finished(String content);
		void cancelled();
	}
	
	private Context context = null;
	private ApacheHttpRetrieverListener listener;
	private String urlStr;
	private static String TAG = "PS_HttpRetriever";
	private String deviceString;
	/**
	 * Leaves forceUseCache false, so while online the network is always tried first.
	 */
	public PS_ApacheHttpRetriever(Context ctx, String url, String device, ApacheHttpRetrieverListener listener)
	{
		this.context = ctx;
		this.listener = listener;
		this.urlStr = url;
		if (device != null)
			this.deviceString = device;
	}
	
	/**
	 * Both flags are set before either constructor body runs; useCache matters only with no
	 * network, and forceUseCache only with one.
	 */
	private Boolean useCache = true;
	private Boolean forceUseCache = false;
	public PS_ApacheHttpRetriever(Context ctx, String url, String device, Boolean forceUseCache, ApacheHttpRetrieverListener listener)
	{
		this.context = ctx;
		this.urlStr = url;
		this.forceUseCache = forceUseCache;
		this.listener = listener;
		if (device != null)
			this.deviceString = device;
	}
	
	private String connect(String url) {
		try 
		{
			HttpClient httpclient = new DefaultHttpClient();
			// The agent is always built, but it is applied only when the use_user_agent string
			// resource parses as true, in any case.
			String agent = getUserAgentString();
			//if we want to add a user agent
			if (Boolean.parseBoolean(context.getString(R.string.use_user_agent)))
				httpclient.getParams().setParameter( "http.useragent", agent);
			HttpGet httpget = new HttpGet(url);
			
			HttpResponse response = httpclient.execute(httpget);

			HttpEntity entity = response.getEntity();
			if(entity != null) {
				InputStream instream = entity.getContent();
				
				BufferedReader br = new BufferedReader( new InputStreamReader( instream ) ); 
	            StringBuilder sb = new StringBuilder(); 
	            String line = null; 
	            // Lines are joined without their terminators, so the returned text has no line
	            // breaks.
	            while ((line = br.readLine()) != null) { 
	                sb.append(line);
	            } 
	            
	            instream.close(); 
	            
				return sb.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when the response has no entity or the request fails, giving null.
		return null;
	}

	@Override
	protected String doInBackground(Object... params) {
		// Online with forceUseCache and a cached file, the cached text is returned with no
		// request. Otherwise the server is asked: a non-null answer overwrites the cache, and a
		// null one is returned with no fallback to the cache. Offline, the cache is read only when
		// useCache is set, and any exception gives null.
		try {
			//check for network connection
			if(PS_HttpUtils.isNetworkAvailable(this.context)) { 
				if (forceUseCache)
				{
					String cachedCopy = getFromDisk(this.context, urlStr);
					if (cachedCopy != null)
						return getFromDisk(context, urlStr);
				}
					
				
				String serverResponse = connect(urlStr);
				if (serverResponse != null)
					saveToDisk(context, serverResponse, urlStr);
				return serverResponse;
			}
			else {
				if (useCache)
					return getFromDisk(context, urlStr);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static final String FEED_FILE_LOCATION = "feeds";
	/**
	 * Also creates the feeds folder, which saveToDisk needs before it creates the file.
	 */
	public static String generateFileName(Context context, String url)
	{
		String folderPath = context.getFilesDir() + "/" + FEED_FILE_LOCATION + "//";
		File dir = new File(folderPath);
		dir.mkdirs();
		return folderPath + normalizeUrl(url) + ".xml";
	}
	
	//
	// Disk Access
	//
	private static void saveToDisk(Context context, String data, String url) {
		String fileName = generateFileName(context, url);
		File file = new File(fileName);
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Loads the cached data for the URL from disk, or returns null if nothing is cached
	private static String getFromDisk(Context context, String url) {

		String folderPath = context.getFilesDir() + "/" + FEED_FILE_LOCATION + "//";
		String fileName = folderPath + normalizeUrl(url) + ".xml";
		
		
		File file = new File(fileName);
		String cachedData = null;
		// Gives null when no file exists, but an empty string when the file is empty or reading it
		// fails, which onPostExecute treats as cancelled.
		if (file.exists()){
			cachedData = "";
			try {
				FileInputStream fis = new FileInputStream(file);
				
				byte[] input = new byte[fis.available()];
				
				while (fis.read(input) > 0);
				fis.close();
				
				cachedData += new String(input);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cachedData;
	}
	
	private static String normalizeUrl(String url) {
		// Removes every dot and slash, so a.b/c becomes abc.
		return url.replace(".", "").replace("/", "");
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Null and empty text both count as failure and go to cancelled; the listener must be
		// non-null here and is dropped afterwards, so it fires once.
		if (result != null)
		{
			if (result.length() > 0)
				listener.finished(result);
			else
				listener.cancelled();
		}
		else
			listener.cancelled();
		listener = null;
	}
	
	protected String getUserAgentString()
	{
		try{
			// Fields are joined with #: the device string, the Android release, the app label with
			// the package version name, the display width and height, then the density bucket.
			String agent = deviceString + "#";
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			agent += "Android:" + Build.VERSION.RELEASE + "#Dailyreader:v"  + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "#width:" + display.getWidth() + "#height:" + display.getHeight() + "#density:";
			
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			// Add Device Density
			switch (metrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW: // 120
					agent += "low";
					break;
				case DisplayMetrics.DENSITY_MEDIUM: // 160
					agent += "medium";
					break;
				case DisplayMetrics.DENSITY_HIGH: // 240
					agent += "high";
					break;
				case DisplayMetrics.DENSITY_XHIGH: // 320
					agent += "xhigh";
					break;
				case DisplayMetrics.DENSITY_XXHIGH: // 480
					agent += "xxhigh";
					break;
				default:
					agent += "high";
			}
			agent += "#";
			Log.d("Kelvo", agent);
			return agent;
		}
		catch (Exception ex)
		{
			// Any failure, such as a package lookup error, gives null instead of an agent.
			return null;
		}
	}

	public void setUseCache(Boolean useCache) {
		this.useCache = useCache;
		
	}
}
