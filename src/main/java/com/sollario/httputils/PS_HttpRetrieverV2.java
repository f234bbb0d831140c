package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sollario.httputils.DownloaderException.ERROR;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Retrieves a string representation of a url with fail-over to a cached copy
 */
public class PS_HttpRetrieverV2 extends AsyncTask<Object, Integer, String>{
	private Context context;
	private HttpRetrieverListenerV2 listener;
	private String urlStr;
	private Boolean useCacheOffline = true;
	private Boolean useCacheOnFailedUpdate = false;
	private Boolean forceUseCache = false;
	private Boolean showLogs = false;
	private String uaString;
	
	private HttpURLConnection ucon = null;
	
	private static final String FEED_FILE_LOCATION = "feeds";
	
	private String redirectBaseUrl = null;
	
	/**
	 * Retrieves a string representation of a url with fail-over to a cached copy
	 * only if there is no network available
	 */
	public PS_HttpRetrieverV2(Context context, String urlStr, HttpRetrieverListenerV2 listener){
		this.context = context;
		this.listener = listener;		
		// Spaces are encoded before the url is used for both the download and the cache file name.
		this.urlStr = urlStr.replace(" ", "%20");
	}
	
	/**
	 * Retrieves a string representation of a url with fail-over to a cached copy
	 * only if there is no network available
	 * @param useCache This will cache the response AND use the cache if there is no network
	 */
	public PS_HttpRetrieverV2(Context context, String urlStr, Boolean useCache, HttpRetrieverListenerV2 listener){
		this.context = context;
		this.useCacheOffline = useCache;
		this.listener = listener;		
		this.urlStr = urlStr.replace(" ", "%20");
	}
	
	
	/**
	 * Retrieves a string representation of a url with fail-over to a cached copy if the update fails
	 * AND has option to use cache over online access
	 * @param canUseCacheOffline - Set to true to cache the response; this cache is used only if there is no network
	 * @param canUseCacheOnline - if true will check cache before attempting to download update
	 * @param canFallBackOnCache - if true will return cached copy in event of a failed update
	 */
	public PS_HttpRetrieverV2(Context context, String urlStr, Boolean canUseCacheOffline, Boolean canUseCacheOnline,Boolean canFallBackOnCache , HttpRetrieverListenerV2 listener){
		this.context = context;
		this.urlStr = urlStr.replace(" ", "%20");
		this.useCacheOffline = canUseCacheOffline;
		this.forceUseCache = canUseCacheOnline;
		this.useCacheOnFailedUpdate = canFallBackOnCache;
		this.listener = listener;		
	}	
	
	public interface HttpRetrieverListenerV2{
		public void finished(String result);
		public void failed(DownloaderException downloaderException);
		public void cancelled();
	}
	
	/**
	 * The base url to be joined with redirectUrl if the redirected is relative url
	 */
	public void setRedirectBaseUrl(String baseUrl){
		this.redirectBaseUrl = baseUrl;
	}
	
	public void setShowLogs(Boolean showLogs){
		this.showLogs = showLogs;
	}
	
	public void setUAString(String ua){
		this.uaString = ua;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		try{					
			if(showLogs == true)
				Log.d(getClass().getSimpleName(),"starting up");
			// Naming the thread after the url makes it identifiable in thread dumps.
			Thread.currentThread().setName(getClass().getSimpleName() + ": " + urlStr);			
			if (PS_HttpUtils.isNetworkAvailable(context) == true){
				// When a cached copy exists it is returned without touching the network.
				if(forceUseCache == true && !isCancelled()){
					String cachedCopy = getFromDisk(context, urlStr);
					if(cachedCopy != null){
						return cachedCopy;
					}
				}	
				String result = null;
				if(!isCancelled()){					
					result = connect(urlStr);
				}
				
				// An empty body counts as a failed download. connect may already have reported a
				// more specific failure, so the listener can get two failed calls.
				if(result == null || result.length() == 0){
					if(showLogs == true)
						Log.d(getClass().getSimpleName(),"content null");
					
					if(useCacheOnFailedUpdate == true && !isCancelled()){
						//return cached copy if exists
						result = getFromDisk(context, urlStr);
						if(result == null)
							listener.failed(new DownloaderException(ERROR.FILE_NOTFOUND,null,0));
						
						return result;
					}else{
						listener.failed(new DownloaderException(ERROR.BADDOWNLOAD_NOCACHE,null,0));
						return null;
					}	
				}else{
					// Both flags read the same file, so it is saved if either is set.
					if((useCacheOffline == true || useCacheOnFailedUpdate == true) && !isCancelled()){
						//Saving result here!
						saveToDisk(context, result, urlStr);
					}
					if(showLogs == true)
						Log.d(getClass().getSimpleName(),"content not null, returning content");
					return result;
				}
				
			} else{
				if(useCacheOffline == true && !isCancelled()){
					String cachedCopy = getFromDisk(context, urlStr);
					if(cachedCopy != null){
						// The cached copy still reaches finished afterwards, so this failed call
						// is a notice, not the end.
						listener.failed(new DownloaderException(ERROR.NO_NETWORK_WITHCACHE,null,0));
						return cachedCopy;
					}else{
						listener.failed(new DownloaderException(ERROR.NO_NETWORK_NOCACHE,null,0));
					}
				}else{
					listener.failed(new DownloaderException(ERROR.NO_NETWORK_NOCACHE,null,0));
				}
				
			}
		}catch(Exception e){
			listener.failed(new DownloaderException(ERROR.EXCEPTION,e,0));
			e.printStackTrace();
		}	
		if(showLogs == true)
			Log.d(getClass().getSimpleName(),"complete failure");
		return null;
	}

	
	private String connect(String urlStrIn) {
	
		try {
			URL url;
			if(showLogs == true)
				Log.d(getClass().getSimpleName(),"Url: " + urlStrIn);
			url = new URL(urlStrIn);
			
			if(isCancelled())
				return null;
			
			ucon = (HttpURLConnection) url.openConnection(); 
			ucon.setRequestMethod("GET");
			// Redirects are followed by hand so that redirectBaseUrl can be put in front of a
			// relative Location.
			ucon.setInstanceFollowRedirects(false);
			if(uaString != null)
				ucon.setRequestProperty("User-Agent", uaString);

			ucon.connect();
			int rcode = ucon.getResponseCode();
			
			if(showLogs == true)
				Log.d(getClass().getSimpleName(),"Response code: " + rcode);
			
		    // 307 is written as a number because HttpURLConnection has no constant for it.
		    if(rcode == HttpURLConnection.HTTP_MOVED_PERM || rcode == HttpURLConnection.HTTP_MOVED_TEMP || rcode == HttpURLConnection.HTTP_SEE_OTHER || rcode == 307) {
		        String redirectUrl = ucon.getHeaderField("Location");
		        
		       if(redirectBaseUrl != null)
		    	   return connect(redirectBaseUrl + redirectUrl.replace(" ", "%20"));
		       else
		    	   return connect(redirectUrl.replace(" ", "%20"));
		    }

		    // The code is attached to the report; returning null also lets doInBackground try the
		    // cache.
		    if(rcode >= 400){
				DownloaderException e = new DownloaderException(null,null,rcode);
				switch(rcode){
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        e.setError(ERROR.REQUEST_BAD_REQUEST);
                        break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						e.setError(ERROR.REQUEST_UNAUTHORIZED);
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						e.setError(ERROR.REQUEST_FORBIDDEN);
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						e.setError(ERROR.REQUEST_404);
						break;
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        e.setError(ERROR.REQUEST_TIMEOUT);
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        e.setError(ERROR.REQUEST_SERVICE_UNAVAILABLE);
                        break;
					default:
						e.setError(ERROR.REQUEST_OTHERHTTPCODE);
						e.setHttpCode(rcode);
						break;
				}
				listener.failed(e);
				return null;
		    }
		   
		    if(isCancelled())
				return null;
		    
		    BufferedInputStream fin = new BufferedInputStream(ucon.getInputStream());
		    ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    // Read bytes to the Buffer and then write it to ByteArrayOutputStream
		    byte[] buffer = new byte[8192];  
		    int bytesRead = fin.read(buffer);
		    while (bytesRead != -1) {
		        bout.write(buffer, 0, bytesRead);
		        bytesRead = fin.read(buffer);
		    }

		    fin.close();
		    ucon.disconnect();
		    return new String (bout.toByteArray());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			listener.failed(new DownloaderException(ERROR.MALFORMED_URL,e,0));
		} catch (IOException e) {
			// cancelDownload disconnects the connection, which shows up here as an IOException;
			// that case is not reported.
			if(!isCancelled())
				listener.failed(new DownloaderException(ERROR.IOEXCEPTION,e,0));
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String generateFileName(Context context, String url ){	
		String path = context.getFilesDir()+"/"+FEED_FILE_LOCATION+"//";
		// Unlike saveToDisk and getFromDisk, this does not create the feeds directory.
		return path + PS_HttpUtils.normalizeUrl(url) + ".xml";
	}
	
	private void saveToDisk(Context context, String data, String url){
		
		File directory = new File(context.getFilesDir() +"/" + FEED_FILE_LOCATION);
		if(!directory.exists())
			directory.mkdirs();
			 
		File f = new File(directory, PS_HttpUtils.normalizeUrl(url) + ".xml");
		try {
			f.createNewFile();
			
			if(showLogs == true)
				Log.d(getClass().getSimpleName(),"Saving to: " + f.getAbsolutePath());
			
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data.getBytes());
			fos.close();
		} catch (IOException e) {
			// The download itself succeeded, so the listener can get failed followed by finished.
			listener.failed(new DownloaderException(ERROR.IOEXCEPTION,e,0));
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reads the cached copy of the url, or null if there is none or it can't be read
	 */
	private String getFromDisk(Context context, String url){
		File directory = new File(context.getFilesDir() +"/" + FEED_FILE_LOCATION);
		if(!directory.exists())
			directory.mkdirs();
		
		File f = new File(directory, PS_HttpUtils.normalizeUrl(url) + ".xml");
	
		if(f.exists()){
			String content = "";
			
			try {
				FileInputStream fis = new FileInputStream(f);				
				byte[] input = new byte[fis.available()];
				
				// an empty buffer reads 0 forever, so stop on anything but data
				while (fis.read(input) > 0) {
					
				}
				fis.close();
				content += new String(input);
					
			} catch (FileNotFoundException e) {
				listener.failed(new DownloaderException(ERROR.FILE_NOTFOUND,e,0));
				e.printStackTrace();
				// Null on a read error makes callers treat an unreadable file like a missing one.
				content = null;
			} catch (IOException e) {
				listener.failed(new DownloaderException(ERROR.IOEXCEPTION,e,0));
				e.printStackTrace();
				content = null;
			}			
			return content;
		}else{
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Null or empty results end without finished; doInBackground has already reported why,
		// except for an empty cached file.
		if(result != null){
			if (result.length() > 0)
				listener.finished(result);
		}
		// Runs after the listener calls and releases the context once the task is done.
		endHandle.sendEmptyMessage(0);		
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// When cancelled, this runs instead of onPostExecute, so the context is released here too.
		listener.cancelled();
		endHandle.sendEmptyMessage(0);
	}

	public void cancelDownload(){
		// Disconnecting first ends a read in progress; cancel(true) alone may not stop a blocking
		// socket read.
		if(ucon != null)
			ucon.disconnect();
		
		this.cancel(true);
	}
	
	public String getCachedCopy(){
		return getFromDisk(context, urlStr);
	}
	
	/**
	 * Created with the task, so it posts to the creating thread's looper. getCachedCopy needs the
	 * context and must run before this clears it.
	 */
	Handler endHandle = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try{
				switch(msg.what){
					case 0:
						context = null;						
						break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		};
	};
	
	/**
	 * Set whether to use disk cache 
	 */
	public void setUseCache(Boolean useCache){
		// Only the offline flag changes; the fallback and cache-first flags keep their constructed
		// values.
		this.useCacheOffline = useCache;
	}
}
