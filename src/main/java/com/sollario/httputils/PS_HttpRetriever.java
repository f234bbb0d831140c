/*
 * Fetches a URL's text on a background thread and caches it as a file under the app's files
 * directory. doInBackground either goes to the network (connect, then saveToDisk) or reads the
 * cache (getFromDisk). The cache is read when no network is available, or when forceUseCache is
 * set and a copy exists. Both cache methods derive the file name by stripping dots and slashes
 * from the URL. onPostExecute then gives a non-empty result to the listener's finished and reports
 * anything else as cancelled.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PS_HttpRetriever extends AsyncTask<Object, Integer, String>{
	private Context context;
	private HttpRetrieverListener listener;
	private String urlStr;
	private static String TAG = PS_HttpRetriever.class.getSimpleName();
	/**
	 * useCache gates both saving fresh results and reading the cache offline; forceUseCache makes
	 * an online run prefer an existing cached copy.
	 */
	private Boolean useCache = true;
	private Boolean forceUseCache = false;
	private static final String FEED_FILE_LOCATION = "feeds";
	
	public PS_HttpRetriever(Context contextIn, String urlStrIn, HttpRetrieverListener listener)
	{
		context = contextIn;
		this.listener = listener;
		// Only spaces are encoded, so "a b" becomes "a%20b"; other characters pass through
		// unchanged.
		this.urlStr = urlStrIn.replace(" ", "%20");
	}
	
	public PS_HttpRetriever(Context contextIn, String urlStrIn, Boolean forceUseCache, HttpRetrieverListener listener)
	{
		context = contextIn;
		this.urlStr = urlStrIn.replace(" ", "%20");
		this.forceUseCache = forceUseCache;
		this.listener = listener;
	}
	
	public interface HttpRetrieverListener
	{
		public void finished(String result);
		public void cancelled();
	}
	
	
	private String connect(String urlStrIn)
	{
		try {
			URL url;
			url = new URL(urlStrIn);
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			ucon.setRequestMethod("GET");
			ucon.setInstanceFollowRedirects(true);
			InputStream is;
			ucon.connect();		    
				
		    // A 301 reply is resolved by recursing on the Location header. Other codes fall
		    // through to getInputStream, which throws IOException for error statuses, so connect
		    // returns null.
		    if(ucon.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
		        String redirectUrl = ucon.getHeaderField("Location");
		         return connect(redirectUrl);
		    }
			
			// read the response
			is = ucon.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			String result = "";
			// Each line gets "\n" appended, so the result always ends in a newline and "\r\n"
			// endings become "\n".
			while ((line = reader.readLine()) != null) {
			    // Append server response in string
			    result = result + line  + "\n";
			}
			is.close();
			
			return result;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return null;		
	}
	
	@Override
	protected String doInBackground(Object... params) {
		try{
			if (PS_HttpUtils.isNetworkAvailable(context) == true)
			{
				if(forceUseCache == true){
					String cachedCopy = getFromDisk(context, urlStr);
					if(cachedCopy != null)
						return getFromDisk(context, urlStr);
				}
				// connect yields null on failure, and null is not saved, so any earlier cached
				// copy survives.
				String result = connect(urlStr);
				if(useCache == true && result != null)
					saveToDisk(context, result, urlStr);
				return result;
			} else{
				// Offline with caching disabled falls through to null, which onPostExecute reports
				// as cancelled.
				if(useCache == true)
					return getFromDisk(context, urlStr);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	public static String generateFileName(Context context, String url ){	
		String path = context.getFilesDir()+"/"+FEED_FILE_LOCATION+"//";
		File f = new File(path);
		f.mkdirs();
		return path + normalizeUrl(url) + ".xml";
	}
	
	private static void saveToDisk(Context context, String data, String url){		
		String fileName = generateFileName(context,url);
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
	
	private static String getFromDisk(Context context, String url){

		String path = context.getFilesDir()+"/"+FEED_FILE_LOCATION+"//";
		String feedFileName = path + normalizeUrl(url) +".xml";
		File f = new File(feedFileName);
	
		if(f.exists()){
			String content = "";
			
			try {
				FileInputStream fis = new FileInputStream(f);				
				// For a local file, available() gives its full length, so the buffer holds the
				// whole content.
				byte[] input = new byte[fis.available()];
				
				// an empty buffer reads 0 forever, so stop on anything but data
				while (fis.read(input) > 0) {
					
				}
				fis.close();
				content += new String(input);
					
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return content;
		}else{
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// An empty string counts as failure, the same as null.
		if(result != null){
			if (result.length() > 0)
				listener.finished(result);
			else
				listener.cancelled();
		}else{
			listener.cancelled();
		}
		// The listener is cleared so the finished task no longer references it.
		listener = null;
		
	}
	
	/**
	 * Set whether to use disk cache 
	 */
	public void setUseCache(Boolean useCache){
		this.useCache = useCache;
	}
	
	/**
	 * Because only dots and slashes are removed, "a.b/c" and "ab/c" share one cache file.
	 */
	private static String normalizeUrl(String url){
		url = url.replace(".", "");
		return url.replace("/","");
	}
}
