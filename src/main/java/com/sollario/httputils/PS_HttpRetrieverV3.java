package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads one URL into a String on a background thread and keeps the last good copy under the
 * app's files directory, named by the normalised URL. A fresh download is written as "<name>.new"
 * and only replaces the cached file once the caller reports a good parse through
 * fileParsedCorrectly. The constructor sets the http.keepAlive system property, which applies to
 * every HttpURLConnection in the process.
 */
public class PS_HttpRetrieverV3 extends AsyncTask<Object, Integer, PS_HttpRetrieverV3.DownloadResult> {
	public class DownloadResult{
		public String result;
		public boolean fromCache;
		
		public DownloadResult(String res, boolean fromCache){
			this.result = res;
			this.fromCache = fromCache;
		}
	}
	
	public interface HttpRetrieverListenerV3{
		public void downloading();
		public void finished(String output, boolean fromCache, boolean cacheExists);
		public void failed(DownloaderException2 e, boolean hasCache);
		public void cancelled();
	}
	
	private Context context;
	private String urlStr; //the raw URL as passed to the class
	private String urlFileName; //normalised URL filename
	private boolean cacheFirst = false;
	private boolean downloadIfNoCache = false;
	private String saveFolder;
	private HttpRetrieverListenerV3 listener;
	private Boolean showLogs = false; 
	private String redirectBaseUrl = null;
	private HttpURLConnection ucon = null;
	private int socketTimeoutMilli = 10*1000;
	private boolean cacheAvailable = false;
	
	/** 
	 * Creates a downloader which reports back through a HttpRetrieverListenerV3
	 * 
	 * @param context A context to use to save and load file
	 * @param urlStr The URL (String) to download
	 * @param saveLocation The folder (inside the app's files directory) used for the cache
	 * @param loadCacheBeforeDownloading If true, load from the cache instead of downloading when a cache exists
	 * @param downloadIfNoCache If loading from the cache first, should we download when there is no cache?
	 * @param listener The listener for our events
	 */
	public PS_HttpRetrieverV3(Context context, String urlStr, String saveLocation, boolean loadCacheBeforeDownloading, boolean downloadIfNoCache, HttpRetrieverListenerV3 listener){
		//WE DON'T DO REUSABLE SOCKETS FOR THIS CLASS
		System.setProperty("http.keepAlive", "false");
		
		this.context = context;
		this.urlStr = urlStr;
		// The same normalisation is applied in fileParsedCorrectly and fileDidNotParse, so they
		// must be given the same URL string to find these files.
		this.urlFileName = PS_HttpUtils.normalizeUrl(urlStr);
		this.cacheFirst = loadCacheBeforeDownloading;
		this.downloadIfNoCache = downloadIfNoCache;
		this.saveFolder = saveLocation;
		this.listener = listener;
	}
	
	public void setSocketTimeouts(int timeoutMilli){
		this.socketTimeoutMilli = timeoutMilli;
	}
	
	public void startDownloading(){
		execute();
	}
	
	/**
	 * Disconnecting first makes a blocked socket read fail at once, since cancel(true) alone only
	 * interrupts the thread. That read then ends in the IOException handler of connect, so the
	 * listener may get failed() as well as cancelled().
	 */
	public void cancelDownload(){
		if (this.ucon!=null){
			this.ucon.disconnect();
		}
		this.cancel(true);
	}

	@Override
	protected DownloadResult doInBackground(Object... params) {
		DownloadResult result = null;
		
		// With cacheFirst and a cache present, the network is never touched and downloading() is
		// never reported.
		if (this.cacheFirst){
			if (this.cacheExists()){
				String res = getFromDisk(urlFileName);
				// getFromDisk returns null after posting a failure, so finished() can still follow
				// with a null output.
				return new DownloadResult(res, true);
			}else{
				if (!downloadIfNoCache) {
					reportFailed(new DownloaderException2(DownloaderException2.ERROR.NO_CACHE), false);
					// A null result makes onPostExecute call nothing; the failure has already been
					// posted.
					return result;
				}
			}
		}
		
		//Only download when a network is available
		if (PS_HttpUtils.isNetworkAvailable(context)){
			if (!this.isCancelled()){
				String res = connect(this.urlStr);
				if (res!=null){
					//Save to disk - rename at a later date if the xml is properly parsed
					saveToDisk(res, this.urlFileName+".new");
					result = new DownloadResult(res, false);
				}
			}
		}else{
			reportFailed(new DownloaderException2(DownloaderException2.ERROR.NO_NETWORK), cacheExists());
		}

		return result;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		super.onPostExecute(result);

		// A null result means the failure was already reported. When the task is cancelled,
		// AsyncTask calls onCancelled instead of this method.
		if (result!=null && !isCancelled()){
			// cacheExists looks only at the main file, so the first successful download reports
			// false here.
			listener.finished(result.result, result.fromCache, cacheExists());
		}
	}
	
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.listener.cancelled();
	}

	//The listener hears of the download and its failures on the UI thread, as it does of the result
	private void reportDownloading(){
		final HttpRetrieverListenerV3 l = this.listener;
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				l.downloading();
			}
		});
	}
	
	private void reportFailed(final DownloaderException2 e, final boolean hasCache){
		final HttpRetrieverListenerV3 l = this.listener;
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				l.failed(e, hasCache);
			}
		});
	}

//Working with files
	
	//Utility method for saving files to disk
	/**
	 * 
	 * @param content The {@link String} to be saved to disk
	 * @param fileName The filename to save the {@link String} to
	 */
	private void saveToDisk(String content, String fileName){
		// An empty saveFolder means the files directory itself.
		File pgSaveFile = new File(context.getFilesDir()+(!this.saveFolder.equals("")?"/"+this.saveFolder:""));
		if(!pgSaveFile.exists()){
			pgSaveFile.mkdirs();
		}

		pgSaveFile = new File(pgSaveFile,fileName);

		try {
			pgSaveFile.createNewFile();

			if (this.showLogs) Log.d(getClass().getSimpleName(), "Saving to: "+pgSaveFile.getAbsolutePath());

			// FileOutputStream truncates, so an older ".new" file is overwritten rather than
			// appended to.
			FileOutputStream fos = new FileOutputStream(pgSaveFile);

			// getBytes here and new String in this class both use the platform default charset, so
			// saved and loaded text round-trips on the same device.
			fos.write(content.getBytes());

			fos.close();
		} catch (IOException e) {
			reportFailed(new DownloaderException2(DownloaderException2.ERROR.IOEXCEPTION,e,0), false);
			e.printStackTrace();
		}


	}
	
	//Loading data from disk
		private String getFromDisk(String fileName) {
			String content = null;
			File pgSaveFile = new File(context.getFilesDir()+(!this.saveFolder.equals("")?"/"+this.saveFolder:""));
			if(!pgSaveFile.exists()){
				pgSaveFile.mkdirs();
			}
			 pgSaveFile = new File(pgSaveFile,fileName);

			if (pgSaveFile.exists()){
				if (this.showLogs) Log.d(getClass().getSimpleName(), "Loading: "+pgSaveFile.getAbsolutePath());
				try {
					BufferedInputStream fin = new BufferedInputStream(new FileInputStream(pgSaveFile));
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024 * 8];
					for (int read = 0; (read = fin.read(buffer)) != -1;) {
						bout.write(buffer, 0, read);
					}
					fin.close();

					content = new String(bout.toByteArray());
				} catch (FileNotFoundException e) {
					if (listener!=null) reportFailed(new DownloaderException2(DownloaderException2.ERROR.NO_CACHE), false);
					e.printStackTrace();
				} catch (IOException e) {
					if (listener!=null) reportFailed(new DownloaderException2(DownloaderException2.ERROR.IOEXCEPTION,e,0), false);
					e.printStackTrace();
				}
			}else{
				if (listener!=null) reportFailed(new DownloaderException2(DownloaderException2.ERROR.NO_CACHE), false);
			}
			return content;
		}
	

	private boolean cacheExists(){
		File pgSaveFile = new File(context.getFilesDir()+(!this.saveFolder.equals("")?"/"+this.saveFolder:""));
		pgSaveFile = new File(pgSaveFile,this.urlFileName);

		return pgSaveFile.exists();
	}
	
	//THE METHOD THAT ACTUALLY POWERS THE DOWNLOAD!
	private String connect(String urlStr){
		//inform the listener that downloading has started
		reportDownloading();

		String content = null;

		try {
			if (this.showLogs) Log.d(getClass().getSimpleName(),"connecting to URL: "+urlStr);
			if (!isCancelled()) {
				// Reaching here with cacheFirst means no cache file was found, so false matches
				// cacheExists. The value is kept for the exception handlers below.
				this.cacheAvailable = this.cacheFirst?false:cacheExists();
				URL url = new URL(urlStr);

				this.ucon = (HttpURLConnection) url.openConnection();

				ucon.setReadTimeout(this.socketTimeoutMilli);
				ucon.setConnectTimeout(this.socketTimeoutMilli);
				ucon.setRequestMethod("GET");
				ucon.setDoOutput(false);
				ucon.setInstanceFollowRedirects(true);

				ucon.connect();

				int rCode = ucon.getResponseCode();

				//SO THAT WE CAN CHECK ON TIMEOUT/UNABLE TO CONTACT SERVER
				if(this.showLogs) Log.d(getClass().getSimpleName(), "response code: "+rCode);

				if (rCode==HttpURLConnection.HTTP_MOVED_PERM|| rCode==HttpURLConnection.HTTP_MOVED_TEMP){
					//real simple redirect support...
					String redirUrlStr = ucon.getHeaderField("Location");
					if (this.redirectBaseUrl!=null){
						content = connect(this.redirectBaseUrl+redirUrlStr.replace(" ", "%20"));

					}else{
						content = connect(redirUrlStr.replace(" ", "%20"));
					}
				}else if (rCode >= 400){
					//ERROR HAPPEN
					DownloaderException2 ex = new DownloaderException2(DownloaderException2.ERROR.HTTP_ERROR_CODE,null,rCode);
					reportFailed(ex, cacheExists());
				}else if (rCode == -1){
					//NO CONNECTION WOO
					DownloaderException2 ex = new DownloaderException2(DownloaderException2.ERROR.EXCEPTION,new Exception("rCode was -1"), rCode);
					reportFailed(ex, cacheExists());
				}else{
					// Every other code below 400, including other 3xx codes, is read as the body.
					if (!isCancelled()){
						//Reading the data
						BufferedInputStream fin = new BufferedInputStream(ucon.getInputStream());
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024*8];

						int read = 0;
						while ((read = fin.read(buffer)) != -1){
							bout.write(buffer, 0, read);
						}

						fin.close();
						ucon.disconnect();

						content = new String(bout.toByteArray());
					}
				}
				//END OF HTTP SUCCESS
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			reportFailed(new DownloaderException2(DownloaderException2.ERROR.EXCEPTION,e,0), this.cacheAvailable);
			content = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			reportFailed(new DownloaderException2(DownloaderException2.ERROR.MALFORMED_URL), this.cacheAvailable);
			content = null;
		} catch (IOException e) {
			reportFailed(new DownloaderException2(DownloaderException2.ERROR.IOEXCEPTION,e,0), this.cacheAvailable);
			e.printStackTrace();
			content = null;
		} catch (Exception e) {
			e.printStackTrace();
			reportFailed(new DownloaderException2(DownloaderException2.ERROR.EXCEPTION,e,0), this.cacheAvailable);
			content = null;
		}

		return content;
	}
	
	/**
	 * Works only from its parameters, so any instance can swap the files for a URL. The old file
	 * is deleted before renameTo; if the rename then fails, only the ".new" copy remains. Nothing
	 * is moved when the result came from the cache.
	 */
	public void fileParsedCorrectly(Context context, String urlStr, String saveLocation, boolean fromCache){
		//Move file *.new to main cached file
		if (!fromCache){
			if (this.showLogs) Log.d(getClass().getSimpleName(),"informed of good parse - switching files over...");

			
			
			String urlFileName = PS_HttpUtils.normalizeUrl(urlStr);
			
			File pgSaveFile = new File(context.getFilesDir()+(!saveLocation.equals("")?"/"+saveLocation:""));

			if(pgSaveFile.exists()){
				
				File oldFile = new File(pgSaveFile,urlFileName);
				if (oldFile.exists()) oldFile.delete();
				
				
				File newFile = new File(pgSaveFile,urlFileName+".new");
				if (newFile.exists()){
					boolean fileMove = newFile.renameTo(oldFile);
					if (fileMove){
						if (this.showLogs) Log.d(getClass().getSimpleName(),"switched newly downloaded to backup");
					}else{
						if (this.showLogs) Log.e(getClass().getSimpleName(),"could not swap newly downloaded file to backup!");
					}
				}
			}
		}
	}
	
	/**
	 * With fromCache the main cached file itself is deleted; otherwise only the unparsed ".new"
	 * download.
	 */
	public void fileDidNotParse(Context context, String url, String saveLocation, boolean fromCache){
		File pgSaveFile = new File(context.getFilesDir()+(!saveLocation.equals("")?"/"+saveLocation:""), PS_HttpUtils.normalizeUrl(url)+(fromCache?"":".new"));

		if(pgSaveFile.exists()){
			if (this.showLogs) Log.d(getClass().getSimpleName(),"Bad file deleted");
			pgSaveFile.delete();
		}
	}
	
	//################################################
	//Setters and getters
	//################################################
	
	public void setRedirectBaseUrl(String redirectBaseUrl) {
		this.redirectBaseUrl = redirectBaseUrl;
	}
	
	public void setShowLogs(Boolean showLogs){
		this.showLogs = showLogs;
	}
}
