/*
 * Downloads one URL into a local file on a background thread and resumes a partly saved file
 * instead of starting over. doInBackground reads the existing file size, asks for the rest with
 * Range and If-Range headers, and writes the body from that offset with a RandomAccessFile. It
 * keeps the server's Last-Modified value in shared preferences between runs. Progress as a
 * percentage, the success call and failures all reach the listener on the UI thread. Set the path
 * and context before downloadNow, since the background work reads those fields.
 */
package com.sollario.httputils.filemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.DownloaderException.ERROR;
import com.sollario.httputils.PS_HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_HttpZipFileDownloader extends AsyncTask<String, Integer, String>
{
	/**
	 * Destination file path. It is read inside doInBackground, so a change made while the task
	 * runs changes where the data goes.
	 */
	private String _saveToLocation;
	
	private Context context;
	
	/**
	 * When no network is found, true makes the task return the save path as its result without
	 * checking that the file exists; false reports NO_NETWORK_NOCACHE instead.
	 */
	private boolean allowToReturnCacheIfOffline = false;
	
	private PS_DownloadZipFileProgressListener progressListener;
	
	public PS_HttpZipFileDownloader(Context context, 
									String saveTo, 
									boolean allowOfflineCache,
			 						PS_DownloadZipFileProgressListener progressListener) 
	{
		this.context = context;
		this._saveToLocation = saveTo;
		this.allowToReturnCacheIfOffline = allowOfflineCache;
		this.progressListener = progressListener;
	}
	
	public void downloadNow(String downloadURL)
	{
		// An AsyncTask instance can execute only once, so each download needs a new downloader.
		this.execute(downloadURL);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	/**
	 * Returns the save path on success or null on failure; every failure path calls reportFailed
	 * before returning null.
	 */
	@Override
	protected String doInBackground(String... f_url)
	{
		if(PS_HttpUtils.isNetworkAvailable(context))  //If we can access a network
		{
	        int count;

	        try 
	        {        
	        	// One fixed preferences file and key hold a single lastModified value, so every
	        	// download made by this class shares it.
	        	SharedPreferences sp = context.getSharedPreferences("MyPrefs", 0);
	        	URL url = new URL(f_url[0]);
	        	
	        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        	
	        	File saveFile = new File(_saveToLocation);	

	        	// The resume offset: a file of 5000 bytes gives seek 3976, so the last 1024 bytes
	        	// are fetched again; a file of 600 bytes gives seek 600.
	        	int seek = 0;
	        	if(saveFile.exists())
			     {  
			         if (saveFile.length() >= 1024)
			             seek = (int) saveFile.length() - 1024; // we are going to download this part, 
			          									  	// since it has already some data we give
			          									   	// "If-Range" to check the same file
			         else
			             seek = (int) saveFile.length(); // resume from the end of the file
			         
			         connection.setRequestProperty("Range", "bytes=" + seek + "-");
			         // Under the HTTP If-Range rule, the server sends only the requested range
			         // (206) while its copy still matches the stored date, and otherwise sends the
			         // whole file (200).
			         connection.setRequestProperty("If-Range", sp.getString("lastModified", ""));
			     }  
			       
			       connection.connect();  
			       // to view what response headers are being returned from the server
			       for (String key : connection.getHeaderFields().keySet()) 
			       {
			           Log.d(getClass().getSimpleName(), key + " : " + connection.getHeaderField(key));
			       }
			            
			       String lastModified = connection.getHeaderField("Last-Modified");
			       
			       int responseCode = connection.getResponseCode();  
			       switch (responseCode) 
			       {  
			       // A 200 means the body is the whole file from byte 0, so any partial data is
			       // dropped and writing restarts at offset 0.
			       case HttpURLConnection.HTTP_OK:  
			          Log.d(getClass().getSimpleName(),"Response: HTTP_OK");  
			          if (saveFile.exists()) // the server sent the whole file, so start over
			          {  
			              saveFile.delete();  
			              seek = 0;  
			          }
			          //Continue
			          break;  
			       case HttpURLConnection.HTTP_PARTIAL:  
			    	   Log.d(getClass().getSimpleName(),"Response: HTTP_PARTIAL");  
			          //Continue
			          break;
			       case HttpURLConnection.HTTP_BAD_REQUEST:
			       {
			    	   reportFailed(new DownloaderException(ERROR.REQUEST_BAD_REQUEST));
			    	   return null;
			       }
			       case HttpURLConnection.HTTP_UNAUTHORIZED:
			       {
			    	   reportFailed(new DownloaderException(ERROR.REQUEST_UNAUTHORIZED));
			    	   return null;
			       }
			       case HttpURLConnection.HTTP_FORBIDDEN:
			       {
			    	   reportFailed(new DownloaderException(ERROR.REQUEST_FORBIDDEN));
			    	   return null;
			       }
			       case HttpURLConnection.HTTP_NOT_FOUND:
			       { 
			    	   reportFailed(new DownloaderException(ERROR.REQUEST_404));
			    	   return null;
			       }
			    	  
			       case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			       case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
			       {
			    	   reportFailed(new DownloaderException(ERROR.REQUEST_TIMEOUT));
			    	   return null;
			       }
			       // Other codes fall through to the check below: codes under 400 are read as a
			       // body, and any other code is reported as REQUEST_OTHERHTTPCODE with the code
			       // attached.
			       default:  
			          break;  
			       }
			       
			       if(responseCode<400)
			       {  
			           // A Last-Modified value that differs from the stored one means the server
			           // copy has changed, so the local file is removed before writing.
			           if (saveFile != null && lastModified != null && !lastModified.equalsIgnoreCase(sp.getString("lastModified", "")) && saveFile.exists()) 
			           {  
			              // the file has been changed on the server  
			              // so we can delete it  
			              saveFile.delete();  
			           }
			          // Input Stream  
			          InputStream input = new BufferedInputStream(connection.getInputStream(),8 * 1024); 
	
		              // Output stream  
		              final int lengthFile = connection.getContentLength() == -1 ? -1 : connection.getContentLength() + seek;
		              
		              SharedPreferences.Editor edit = sp.edit();  
		              // The new date is stored before the body is read, so the next run's If-Range
		              // uses it even if this transfer stops midway.
		              edit.putString("lastModified", lastModified);  
		              edit.commit();
	
		              Log.d(getClass().getSimpleName(),"new download seek: " + seek + "; lengthFile: " + lengthFile);  
	
		              byte data[] = new byte[1024];
	
		              RandomAccessFile output = new RandomAccessFile(_saveToLocation, "rw");  
		              // Writing starts at seek, which overwrites the re-fetched tail or writes
		              // from 0 after a fresh 200.
		              output.seek(seek); // jump to EOF of previously downloaded data or skip it altogether  
		              
		
		              while ((count = input.read(data, 0, 1024)) != -1) 
		              {  
		                 output.write(data, 0, count);  
		                 seek += count;  
		                 
		                 // Stops as soon as the expected total is on disk, without waiting for the
		                 // stream to end.
		                 if (lengthFile != -1 && seek >= lengthFile)
		                   {
		                      // stop once the expected length has been reached
		                      break;
		                   } 
		                 
		                   // publishing the progress as a percentage
		                   if (lengthFile != -1)
		                      publishProgress((int) ((seek * 100L) / lengthFile)); 
		                   
		                   // A cancelled task still returns the path, but AsyncTask then delivers
		                   // the result to onCancelled rather than onPostExecute, so finished() is
		                   // not called.
		                   if(isCancelled())
		                   {
		                	   break;
		                   }
		              }
		              output.close();
		              input.close();
		              return _saveToLocation;
			       }
			       else
			       {  
			              reportFailed(new DownloaderException(ERROR.REQUEST_OTHERHTTPCODE,null,responseCode));
			       }
		        
		        } 
		        catch (Exception ex)
		        {
					ex.printStackTrace();
					// Any exception here, such as a malformed URL or an I/O failure, is reported
					// as ERROR.EXCEPTION, and the method then returns null at the end.
					reportFailed(new DownloaderException(ERROR.EXCEPTION, ex, 0));
				} 
        }else if(allowToReturnCacheIfOffline){
        	return _saveToLocation;
        }else{
        	reportFailed(new DownloaderException(ERROR.NO_NETWORK_NOCACHE));
        	return null;
        }

        return null;
	}

    /**
     * Runs on the UI thread for each publishProgress call, and skips the listener once the task
     * has been cancelled.
     */
    protected void onProgressUpdate(Integer... progress) 
    {  
    	super.onProgressUpdate(progress);
    	if(!isCancelled())
    	{
    		if(progressListener !=null)
        	{
        		progressListener.updateProgress(progress[0]);	//will be updated 1% at a time on the UI
        	}
    	}else{
    		Log.d(getClass().getSimpleName(), "Cancelled");
    	}
    }
	
	/**
	 * finished() is called only for a non-null result; null results were already reported through
	 * reportFailed.
	 */
	@Override
	protected void onPostExecute(String file_url)
	{
		super.onPostExecute(file_url);
		
		if(progressListener !=null && file_url != null)
    	{
    		progressListener.finished();
    	}
		
	}
	
	//Failures found while downloading reach the listener on the UI thread, as its other calls do
	private void reportFailed(final DownloaderException e)
	{
		// Takes the listener as it is now, then posts the failed call to the main looper, because
		// reportFailed is called from the background thread.
		final PS_DownloadZipFileProgressListener listener = progressListener;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.failed(e);
			}
		});
	}
	
	public void setSaveToFilePath(String newFilePath)
	{
		_saveToLocation = newFilePath;
	}
	
	public void setContext(Context ctx)
	{
		context = ctx;
	}
	
	/**
	 * updateProgress gets a percentage from 0 to 100, finished follows a successful download, and
	 * failed gets the error from reportFailed.
	 */
	public interface PS_DownloadZipFileProgressListener
	{
		public void updateProgress(Integer progress);
		public void finished();
		public void failed(DownloaderException e);
	}

}
