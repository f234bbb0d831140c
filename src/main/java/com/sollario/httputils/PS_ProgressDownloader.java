/*
 * Downloads a URL to a file on a background task and resumes a partial file with an HTTP Range
 * request, reporting progress, completion, failure and cancellation to a ProgressListener. The
 * download record, file path and target must be set before execution. The record's last-modified
 * value is sent as If-Range and then compared with the response's Last-Modified header to decide
 * whether bytes already on disk are kept. Progress is a percentage of the response length plus the
 * kept bytes. Failures are posted to the main thread, and the listener is dropped once the task
 * finishes or is cancelled.
 */
package com.sollario.httputils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_ProgressDownloader extends AsyncTask<String, Integer, Boolean> {
	private PS_Download _download;
	/**
	 * Sets how many 1024-byte reads pass between progress updates. The counter must exceed it, so
	 * with 500 an update comes every 501 reads.
	 */
	private int _stepSize = 500;

	private String _filePath;
	private String _target;

	private ProgressListener _progressListener;

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (_progressListener != null){
			_progressListener.cancelled();
		}
		_progressListener = null;
	}

	@Override
	protected Boolean doInBackground(String... sUrl) {
		try {
			File file = new File(_filePath);
			//Create the containing folder, not a folder at the file's own path
			File parent = file.getParentFile();
			if (parent != null) parent.mkdirs();

			URL url = new URL(_target);				    
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();


			//Download Range (restartable)
			int downloaded = 0;
			// Resumes 1024 bytes before the end of an existing file, so its tail is fetched again.
			// A 5000-byte file sends "bytes=3976-", while a 600-byte file sends "bytes=600-".
			if(file.exists()){
				if(file.length()>=1024){
					downloaded = (int) file.length() - 1024;
				}else{
					downloaded = (int) file.length();
				}

				connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
				// With If-Range, a server whose version no longer matches sends the whole file
				// with 200. The download record must already be set whenever a partial file
				// exists.
				connection.setRequestProperty("If-Range", _download.get_lastModified());
			}

			//Check for Cancelled
			if(isCancelled()){
				return null;
			}

			//Connect
			connection.connect();

			//Check if we can continue downloading - check for last-modified
			String lastModified = connection.getHeaderField("Last-Modified");

			int response = connection.getResponseCode();
			// A 200 means the range was ignored, so the partial file is discarded and writing
			// restarts at offset 0.
			if(response == HttpURLConnection.HTTP_OK){
				//if not in range, delete file and download whole thing.
				if(file.exists()){
					file.delete();
					downloaded = 0;
				}
			}else if(response == HttpURLConnection.HTTP_PARTIAL){
				//if in range, do nothing, download rest of file				
			}else if(response >= 400){
				// The error starts out null and is chosen from the status code below. Only the
				// default case stores the code again through setHttpCode.
				DownloaderException ex = new DownloaderException(null, null, response);
				switch(response){
				case HttpURLConnection.HTTP_BAD_REQUEST :
					ex.setError(DownloaderException.ERROR.REQUEST_BAD_REQUEST);
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED :
					ex.setError(DownloaderException.ERROR.REQUEST_UNAUTHORIZED);
					break;
				case HttpURLConnection.HTTP_FORBIDDEN :
					ex.setError(DownloaderException.ERROR.REQUEST_FORBIDDEN);
					break;
				case HttpURLConnection.HTTP_NOT_FOUND :
					ex.setError(DownloaderException.ERROR.REQUEST_404);
					break;
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT :
					ex.setError(DownloaderException.ERROR.REQUEST_TIMEOUT);
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE :
					ex.setError(DownloaderException.ERROR.REQUEST_SERVICE_UNAVAILABLE);
					break;
				default:
					ex.setError(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE);
					ex.setHttpCode(response);
				}
				reportFailed(ex);
				return null;
			}

			//Check if last-modified tags match
			if(!isCancelled() && lastModified!=null && !lastModified.equalsIgnoreCase(_download.get_lastModified())){
				if(file.exists()) file.delete();
				//The part sent belongs to another version of the file, so the next run starts again from the beginning
				if(response == HttpURLConnection.HTTP_PARTIAL){
					reportFailed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, null, response));
					return null;
				}
			}
			
			if(isCancelled()){
				return null;
			}
						
			//Do Downloading
			//downloading to internal storage via stream
			BufferedInputStream fin = new BufferedInputStream(connection.getInputStream(), 8192);

			// Gives the total expected size. With 3976 bytes kept and a Content-Length of 1024,
			// this is 5000. It is -1 when the server sends no length.
			int fileLength = connection.getContentLength() == -1 ? -1 : connection.getContentLength() + downloaded;

			byte data[] = new byte[1024];
			int count; 

			// Mode "rw" keeps the existing bytes, and the seek makes the re-fetched tail overwrite
			// itself in place.
			RandomAccessFile outFile = new RandomAccessFile(_filePath, "rw");
			outFile.seek(downloaded);

			int counter = 0;
			
			while ((count = fin.read(data, 0, 1024))!=-1)
			{
			    outFile.write(data, 0, count);
				
				downloaded += count;
				// Stops once the expected size is reached. With an unknown length, reading runs
				// until the stream ends.
				if (downloaded<fileLength || fileLength==-1){

					counter ++;

					//publish progress
					if(counter>_stepSize){
						float prog = 100f/fileLength;
						// For a total of 5000 with 2500 downloaded, this is 0.02 × 2500 = 50.
						int progress = (int) (prog * downloaded);
						publishProgress(progress);

						counter = 0;
					}
					

					if(isCancelled()){
						break;
					}

				}else{
					break;
				}

			}
			outFile.close();

			fin.close();
			
						
			// Also reached after a cancel break. AsyncTask then calls onCancelled instead of
			// onPostExecute.
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the connection or the file ends the task with false, so finished
			// is not called.
			reportFailed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0));
			return false;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}


	//Pass updates to listener (total is percentages)
	@Override
	protected void onProgressUpdate(Integer... progress) {		
		super.onProgressUpdate(progress);
		if (!isCancelled() && _progressListener != null){
			_progressListener.updateProgress(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// A null result, from cancellation or an HTTP error, skips finished, and so does false.
		// Those cases are reported through reportFailed instead.
		if(_progressListener != null && result != null && result){
			_progressListener.finished();
		}
		
		_progressListener = null;
	}

	//Failures found while downloading reach the listener on the UI thread, as its other calls do
	private void reportFailed(final DownloaderException ex){
		// Captures the listener now, so the posted call still reaches it if the field is cleared
		// before the Runnable runs.
		final ProgressListener listener = _progressListener;
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				listener.failed(ex);
			}
		});
	}

	//Listener Comms
	public interface ProgressListener{		
		public void updateProgress(Integer progress);
		public void finished();
		public void failed(DownloaderException ex);
		public void cancelled();
	}
	
	public void setProgressListener(ProgressListener newProgressListener){
		_progressListener = newProgressListener;
	}

	//Getters and Setters
	public PS_Download get_download() {
		return _download;
	}

	public void set_download(PS_Download _download) {
		this._download = _download;
	}

	public void set_stepSize(int stepSize) {
		this._stepSize = stepSize;
	}

	public String get_filePath() {
		return _filePath;
	}

	public void set_filePath(String _filePath) {
		this._filePath = _filePath;
	}

	public String get_target() {
		return _target;
	}

	public void set_target(String _target) {
		this._target = _target;
	}
}
