/*
 * Downloads the text body of one URL on a background AsyncTask thread and keeps a per-URL copy in
 * the app's private files folder for offline or fallback use. doInBackground picks one of three
 * paths: a forced cache read, a network fetch through connect, or a cache fallback. onPostExecute
 * then hands the result to the listener. A fresh download is written beside the cache as a ".new"
 * file, and the caller then reports how parsing went. fileParsedCorrectly promotes the ".new" file
 * to the cache name, while the fileDidNotParse methods discard it and may serve the older copy
 * instead. Failures found in the background reach the listener's failed callback on the main
 * thread through reportFailed.
 */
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
 * Runs once per instance as an AsyncTask; the params passed to execute are ignored, and the result
 * carries the body text and whether it came from disk.
 */
public class PS_HttpRetrieverV25 extends AsyncTask<Object, Integer, PS_HttpRetrieverV25.DownloadResult>
{
	/**
	 * Request URL with spaces already encoded as %20; its normalized form also names the cache
	 * files.
	 */
	private String urlStr;
	/**
	 * Subfolder under the app's files directory; an empty string means the files directory itself.
	 */
	private String saveFolderLocation;
	/**
	 * Boxed flags, so constructor arguments must not be null: doInBackground unboxes them in its
	 * conditions.
	 */
	private Boolean useCacheOffline = false;
	private Boolean useCacheOnFailedDownload = false;
	private Boolean forceUseCache = false;
	private Boolean showLogs = false;
    /**
     * Connection currently in use, kept in a field so cancelDownload can disconnect it from
     * another thread; each redirect hop replaces it.
     */
    private HttpURLConnection ucon = null;
    /**
     * When set, prefixed to a redirect's Location header before it is requested.
     */
    private String redirectBaseUrl = null;

	private Context context;
	private HttpRetrieverListenerV25 listener;

    /**
     * Full constructor that every shorter one delegates to. Spaces in the URL become %20 here, so
     * "a b.xml" is requested as "a%20b.xml".
     */
    public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, Boolean canUseCacheOffline, Boolean forceUseCache, Boolean canUseCacheOnFailure, HttpRetrieverListenerV25 listener)
	{
		this.context = context;
		this.urlStr = urlStr.replace(" ", "%20");
		this.saveFolderLocation = saveFolderLocation;
        this.useCacheOffline = canUseCacheOffline;
        this.forceUseCache = forceUseCache;
        this.useCacheOnFailedDownload = canUseCacheOnFailure;
		this.listener = listener;
	}
	
	public PS_HttpRetrieverV25(Context context, String urlStr, HttpRetrieverListenerV25 listener)
	{
		// Defaults: folder "feeds", offline cache allowed, no forced cache, no cache on a failed
		// download.
		this(context, urlStr, "feeds", true, false, false, listener);
	}
	
	public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, HttpRetrieverListenerV25 listener)
	{
		this(context, urlStr, saveFolderLocation, true, false, false, listener);
	}
	
	public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, Boolean useOfflineCache, HttpRetrieverListenerV25 listener)
	{
		this(context, urlStr, saveFolderLocation, useOfflineCache, false, false, listener);
	}

    /**
     * Returns a DownloadResult or null. Null means failure or cancellation, and in the failure
     * cases the listener has normally been sent failed already through reportFailed, so
     * onPostExecute only has to report cancellation.
     */
    @Override
    protected DownloadResult doInBackground(Object... params)
    {
        try
        {
            // Forced cache mode never touches the network: a cache hit is returned flagged as from
            // cache, and a miss reports FILE_NOTFOUND.
            if(forceUseCache &&  !isCancelled())
            {
                // The name has no ".new" suffix, so only a copy already promoted by
                // fileParsedCorrectly can be found.
                String content = getFromDisk(context, PS_HttpUtils.normalizeUrl(urlStr), saveFolderLocation);

                if(content != null)
                {
                    return new DownloadResult(content, true);
                }
                else
                {
                    if(listener != null)
                        reportFailed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND));
                }

                return null;
            }

            if(showLogs)
                Log.d(getClass().getSimpleName(), "starting up");

            if(PS_HttpUtils.isNetworkAvailable(context))
            {
                String content = null;

                // Cancellation before connecting leaves content null and falls into the failure
                // branch below, whose reports are themselves skipped when cancelled.
                if(!isCancelled())
                    content = connect(urlStr, saveFolderLocation);

                if(content == null)
                {
                    if(showLogs)
                        Log.e(getClass().getSimpleName(), "content was null");

                    // The cached copy is still returned as a result, but the listener is told
                    // first that the download failed, so it may receive failed followed by
                    // finished.
                    if(useCacheOnFailedDownload &&  !isCancelled())
                    {
                        content = getFromDisk(context, PS_HttpUtils.normalizeUrl(urlStr), saveFolderLocation);

                        if(content != null)
                        {
                            if(listener != null)
                                reportFailed(new DownloaderException(DownloaderException.ERROR.FAILEDDOWNLOAD_GIVINGCACHE));

                            return new DownloadResult(content, true);
                        }
                        else
                        {
                            if(listener != null)
                                reportFailed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND, null, 0));
                        }

                        return null;
                    }
                    else
                    {
                        // When cancelled, no failure is reported here, because onCancelled tells
                        // the listener instead.
                        if(!isCancelled())
                            if(listener != null)
                                reportFailed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, null, 0));

                        return null;
                    }
                }
                else
                {
                    if(showLogs)
                        Log.d(getClass().getSimpleName(), "returning downloaded content");

                    //Save and return the fresh content
                    if(!isCancelled())
                        saveToDisk(context, content, PS_HttpUtils.normalizeUrl(urlStr) + ".new", saveFolderLocation);

                    return new DownloadResult(content, false);
                }
            }
            else
            {
                // Without a network the cache file is used only when offline caching is allowed; a
                // hit reports NO_NETWORK_WITHCACHE before it is returned.
                if(useCacheOffline &&  !isCancelled())
                {
                    String content = getFromDisk(context, PS_HttpUtils.normalizeUrl(urlStr), saveFolderLocation);
                    if(content != null)
                    {
                        if(listener != null)
                            reportFailed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_WITHCACHE));

                        return new DownloadResult(content, true);
                    }
                    else
                    {
                        if(listener != null)
                            reportFailed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE));
                    }
                }
                else
                {
                    if(listener != null)
                        reportFailed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE));
                }
            }
        }
        catch(Exception e)
        {
            // Reported as EXCEPTION with its cause; control then falls through to the null return
            // below.
            if(listener != null)
                reportFailed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0));

            e.printStackTrace();
        }

        if(showLogs)
            Log.e(getClass().getSimpleName(), "complete Failure");

        return null;
    }

    /**
     * Performs one GET and returns the whole body as a string, or null on an error status,
     * exception or cancellation. Errors are reported to the listener here, so the caller sees only
     * null. Redirects are followed by recursion, one call per hop.
     */
    private String connect(String url, String saveFolderLocation)
    {
        String result = null;

        try
        {
            if(showLogs)
                Log.d(getClass().getSimpleName(), "connecting to URL: " + url);

            URL u = new URL(url);

            if(!isCancelled())
            {
                ucon = (HttpURLConnection) u.openConnection();
                // 180000 ms gives the read step and the connect step three minutes each before a
                // SocketTimeoutException.
                ucon.setReadTimeout(180000);
                ucon.setConnectTimeout(180000);
                ucon.setRequestMethod("GET");
                ucon.connect();

                int rcode = ucon.getResponseCode();

                if(showLogs)
                    Log.d(getClass().getSimpleName(), "response code: " + rcode);

                // A 301 calls connect again with the Location value, which is space-encoded as in
                // the constructor and prefixed by redirectBaseUrl when set; the nested call's
                // result becomes this call's result.
                if(rcode == HttpURLConnection.HTTP_MOVED_PERM)
                {
                    String newLoc = ucon.getHeaderField("Location");

                    if(redirectBaseUrl != null)
                        result = connect(redirectBaseUrl + newLoc.replace(" ", "%20"), saveFolderLocation);
                    else
                        result = connect(newLoc.replace(" ", "%20"), saveFolderLocation);
                }
                else if(rcode >= 400)
                {
                    // Any status of 400 or more maps to an error code, and the raw status is kept
                    // in the exception; for example 404 gives REQUEST_404 and 418 falls to
                    // REQUEST_OTHERHTTPCODE. The result stays null.
                    DownloaderException ex = new DownloaderException(null, null, rcode);

                    switch(rcode)
                    {
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            ex.setError(DownloaderException.ERROR.REQUEST_BAD_REQUEST);
                        break;

                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            ex.setError(DownloaderException.ERROR.REQUEST_UNAUTHORIZED);
                        break;

                        case HttpURLConnection.HTTP_FORBIDDEN:
                            ex.setError(DownloaderException.ERROR.REQUEST_FORBIDDEN);
                        break;

                        case HttpURLConnection.HTTP_NOT_FOUND:
                            ex.setError(DownloaderException.ERROR.REQUEST_404);
                        break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            ex.setError(DownloaderException.ERROR.REQUEST_TIMEOUT);
                        break;

                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            ex.setError(DownloaderException.ERROR.REQUEST_INTERNALSERVERERROR);
                        break;

                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            ex.setError(DownloaderException.ERROR.REQUEST_SERVICE_UNAVAILABLE);
                        break;

                        default:
                            ex.setError(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE);
                        break;
                    }

                    if(listener != null)
                        reportFailed(ex);
                }
                else if(!isCancelled())
                {
                    // Any other status below 400 has its body read.
                    BufferedInputStream fin = new BufferedInputStream(ucon.getInputStream());
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    // Reads in 8192-byte chunks until read returns -1; a 20000-byte body, for
                    // example, arrives as reads of 8192, 8192 and 3616 bytes before the end.
                    byte[] buffer = new byte[8192];
                    int bytesRead = fin.read(buffer);

                    while(bytesRead != -1)
                    {
                        bout.write(buffer, 0, bytesRead);
                        bytesRead = fin.read(buffer);
                    }

                    fin.close();
                    ucon.disconnect();
                    // Bytes are decoded with the platform default charset.
                    result = new String(bout.toByteArray());
                }
            }
        }
        catch(SocketTimeoutException to)
        {
            // This catch must stay ahead of the IOException one, because SocketTimeoutException is
            // an IOException; here a timeout is reported as REQUEST_TIMEOUT.
            to.printStackTrace();

            if(listener != null)
                reportFailed(new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT));
        }
        catch(MalformedURLException e)
        {
            // MalformedURLException is also an IOException, so it needs this earlier catch to be
            // reported as MALFORMED_URL.
            e.printStackTrace();

            if(listener != null)
                reportFailed(new DownloaderException(DownloaderException.ERROR.MALFORMED_URL));
        }
        catch(IOException e)
        {
            // cancelDownload disconnects the socket, which makes reads fail, so an IOException is
            // reported only while the task is not cancelled.
            if(!isCancelled())
                if(listener != null)
                    reportFailed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION));

            e.printStackTrace();
        }
        catch(Exception ex)
        {
            // Other exceptions are only printed; the null result then takes doInBackground's
            // failure path.
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Runs on the main thread. A null result without cancellation sends nothing, because the
     * failure was already reported. An empty body is treated as a bad download and reported as
     * BADDOWNLOAD_NOCACHE rather than passed to finished.
     */
    @Override
    protected void onPostExecute(DownloadResult results)
    {
        super.onPostExecute(results);

        if(results == null || isCancelled())
        {
            if(listener != null && isCancelled())
                listener.cancelled();
        }
        else if(results._result.length() > 0)
        {
            if(listener != null)
                listener.finished(results._result, results._fromCache);
        }
        else if(listener != null)
            listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so cancellation
     * reaches the listener from here.
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();

        if(listener != null)
            listener.cancelled();
    }

    //Failures found while downloading reach the listener on the UI thread, as its other calls do
    private void reportFailed(final DownloaderException error)
    {
        final HttpRetrieverListenerV25 l = listener;

        // On the main thread the callback runs at once; from the worker thread it is posted to the
        // main looper and runs later, while doInBackground carries on.
        if(Looper.myLooper() == Looper.getMainLooper())
            l.failed(error);
        else
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    l.failed(error);
                }
            });
    }

    /**
     * Disconnecting ends any blocked connect or read on the worker thread; cancel(true) then marks
     * the task cancelled and interrupts it.
     */
    public void cancelDownload()
    {
        if(ucon != null)
            ucon.disconnect();

        cancel(true);
    }

    /**
     * Writes content to filename inside the cache folder, creating the folder first and replacing
     * any earlier file of that name. The text is encoded with the platform default charset, and an
     * IOException is reported to the listener rather than thrown.
     */
    private void saveToDisk(Context context, String content, String filename, String saveLocation)
    {
        // For saveLocation "feeds" the folder is the files directory plus "/feeds", while an empty
        // string uses the files directory itself. Every method here builds the folder the same
        // way, and they must agree for the cache names to match.
        File root = new File(context.getFilesDir() + ((saveLocation.equals("")) ? "" : "/" + saveLocation));

        if(!root.exists())
            root.mkdirs();

        File file = new File(root, filename);

        try
        {
            file.createNewFile();

            if(showLogs)
                Log.d(getClass().getSimpleName(), "Saving to: " + file.getAbsolutePath());

            FileOutputStream out = new FileOutputStream(file);
            out.write(content.getBytes());
            out.close();
        }
        catch (IOException e)
        {
            if(listener != null)
                reportFailed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));

            e.printStackTrace();
        }
    }

    /**
     * Returns the file's contents or null. A missing file gives null with no report, and callers
     * turn that into their own cache-miss errors; read failures are reported here. The folder is
     * created as a side effect when absent.
     */
    private String getFromDisk(Context context, String filename, String saveLocation)
    {
    	String result = null;
    	
    	File root = new File(context.getFilesDir() + ((saveLocation.equals("")) ? "" : "/" + saveLocation));
    	
    	if(!root.exists())
    		root.mkdirs();
    		    
    	File file = new File(root, filename);
    	    	    	    	
    	if(file.exists())
    	{
            if(showLogs)
                Log.d(getClass().getSimpleName(), "Loading: " + file.getAbsolutePath());

    	    try
    	    {
    	    	BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
    	    	ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
    	    	byte[] buffer = new byte[8192];
    	    	int bytesRead = fin.read(buffer);
    	    	
    	    	while(bytesRead != -1)
    	    	{
    	    		bout.write(buffer, 0, bytesRead);
    	    		bytesRead = fin.read(buffer);
    	    	}
    	    	
    	    	fin.close();
    	    	result = new String(bout.toByteArray());
    	    }
    	    catch(FileNotFoundException e)
    	    {
                if(listener != null)
                    reportFailed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND));

    	    	e.printStackTrace();
            }
    	    catch (IOException e)
            {
                if(listener != null)
                    reportFailed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));

                e.printStackTrace();
            }
        }
    	
    	return result;
    }

    /**
     * Public lookup of the promoted cache copy for a URL; it never reads the ".new" file.
     */
    public String getFromDiskUsingUrl(Context context, String url, String saveFolderLocation)
    {
        return getFromDisk(context, PS_HttpUtils.normalizeUrl(url), saveFolderLocation);
    }

    //Allows files to be overwritten if it parsed correctly
    public void fileParsedCorrectly(Context context, String urlToFeed, String saveFolderLocation, boolean resultWasFromCache)
    {
        // A result that came from the cache has no ".new" file to promote, so nothing happens.
        // Otherwise the old "<name>" file is deleted and "<name>.new" is renamed to "<name>", and
        // that renamed file is what later cache reads return.
        if(!resultWasFromCache)
        {
            if(showLogs)
                Log.d(getClass().getSimpleName(), "informed of good parse - switching files over...");

            String filename = PS_HttpUtils.normalizeUrl(urlToFeed);
            File root = new File(context.getFilesDir() + ((saveFolderLocation.equals("")) ? "" : "/" + saveFolderLocation));

            if(root.exists())
            {
                File temp = new File(root, filename);

                if(temp.exists())
                    temp.delete();

                temp = new File(root, filename + ".new");

                if(temp.exists())
                {
                    boolean result = temp.renameTo(new File(root, filename));

                    if(result)
                    {
                        if(showLogs)
                            Log.d(getClass().getSimpleName(), "switched newly downloaded to backup");
                    }
                    else
                    {
                        if(showLogs)
                            Log.e(getClass().getSimpleName(), "could not swap newly downloaded file to backup!");
                    }
                }
            }
        }
    }

    //If the new file failed to parse then either give the backup copy or give up
    public void fileDidNotParse(Context context, String urlToFeed, String saveFolderLocation, boolean giveCacheInstead)
    {
        // Listener calls in this method run directly on the calling thread, not through
        // reportFailed.
        if(showLogs)
            Log.d(getClass().getSimpleName(), "getting cached copy because of bad parse");

        File root = new File(context.getFilesDir() + ((saveFolderLocation.equals("")) ? "" : "/" + saveFolderLocation));

        if(root.exists())
        {
            if(giveCacheInstead)
            {
                // The promoted cache copy, which the unparsable ".new" download never replaced, is
                // handed back through finished with isFromCache true.
                String fromDisk = getFromDisk(context, PS_HttpUtils.normalizeUrl(urlToFeed), saveFolderLocation);

                if(fromDisk != null)
                {
                    if(listener != null)
                        listener.finished(fromDisk, true);
                }
                else
                {
                    if(listener != null)
                        listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                }
            }
            else
            {
                if(listener != null)
                    listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
            }
        }
        else
        {
            if(listener != null)
                listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
        }

        // Runs whichever branch was taken above; when the folder is missing the path does not
        // exist and nothing is deleted.
        File newFile = new File(root, PS_HttpUtils.normalizeUrl(urlToFeed) + ".new");

        if(newFile.exists())
        {
            if(showLogs)
                Log.d(getClass().getSimpleName(), "Bad file deleted");

            newFile.delete();
        }
    }

    /**
     * For when the cached copy itself fails to parse. The listener always gets
     * BADDOWNLOAD_NOCACHE, and deleteBackup removes the cache file so later offline or fallback
     * reads miss.
     */
    public void fileBackupDidNotParse(Context context, String urlToFeed, String saveFolderLocation, boolean deleteBackup)
    {
        if(listener != null)
            listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));

        if(deleteBackup)
        {
            //Delete the backup file
            File root = new File(context.getFilesDir() + ((saveFolderLocation.equals("")) ? "" : "/" + saveFolderLocation));

            if(root.exists())
            {
                File temp = new File(root, PS_HttpUtils.normalizeUrl(urlToFeed));

                if(temp.exists())
                    temp.delete();
            }
        }
    }

    //If the new file failed to parse and the result was not from the cache then either give the backup copy or give up
    public void fileDidNotParse(Context context, String urlToFeed, String saveFolderLocation, boolean fromCache, boolean giveCacheInstead, boolean deleteCachedIfFailedToParse)
    {
        // Combines the two methods above, choosing by fromCache. A fresh result is handled as in
        // the four-argument fileDidNotParse. A cached one is handled as in fileBackupDidNotParse,
        // with deleteCachedIfFailedToParse in the role of deleteBackup.
        if(!fromCache)
        {
            if(showLogs)
                Log.d(getClass().getSimpleName(), "getting cached copy because of bad parse");

            File root = new File(context.getFilesDir() + ((saveFolderLocation.equals("")) ? "" : "/" + saveFolderLocation));

            if(root.exists())
            {
                if(giveCacheInstead)
                {
                    String fromDisk = getFromDisk(context, PS_HttpUtils.normalizeUrl(urlToFeed), saveFolderLocation);

                    if(fromDisk != null)
                    {
                        if(listener != null)
                            listener.finished(fromDisk, true);
                    }
                    else
                    {
                        if(listener != null)
                            listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                    }
                }
                else
                {
                    if(listener != null)
                        listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                }
            }
            else
            {
                if(listener != null)
                    listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
            }

            //Delete the newly downloaded file since it failed to parse
            File newFile = new File(root, PS_HttpUtils.normalizeUrl(urlToFeed) + ".new");

            if(newFile.exists())
            {
                if(showLogs)
                    Log.d(getClass().getSimpleName(), "Bad file deleted");

                newFile.delete();
            }
        }
        else
        {
            if(listener != null)
                listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));

            if(deleteCachedIfFailedToParse)
            {
                //Delete the CACHED file because it failed the parsing stage
                File root = new File(context.getFilesDir() + ((saveFolderLocation.equals("")) ? "" : "/" + saveFolderLocation));

                if(root.exists())
                {
                    File temp = new File(root, PS_HttpUtils.normalizeUrl(urlToFeed));

                    if(temp.exists())
                        temp.delete();
                }
            }
        }
    }

    /**
     * connect reads this on each 301, so set it before execute for the worker thread to use it.
     */
    public void setRedirectBaseUrl(String redirectBaseUrl)
    {
        this.redirectBaseUrl = redirectBaseUrl;
    }

	/**
	 * The task calls these on the main thread, while the parse-outcome methods call them on
	 * whichever thread invokes those methods.
	 */
	public interface HttpRetrieverListenerV25
	{
		public void finished(String result, boolean isFromCache);
		public void failed(DownloaderException error);
        public void cancelled();
	}

    /**
     * Non-static inner class, so each instance holds a reference to its task; _result is the body
     * text and _fromCache tells whether it came from disk.
     */
    public class DownloadResult
    {
        public String _result;
        public boolean _fromCache;

        public DownloadResult(String result, boolean fromCache)
        {
            this._result = result;
            this._fromCache = fromCache;
        }
    }

    /**
     * Logging is off by default; when on, each step logs under the class's simple name.
     */
    public void setShowLogs(Boolean showLogs)
    {
        this.showLogs = showLogs;
    }
}
