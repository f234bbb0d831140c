package com.sollario.android.reader.framework.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches and decodes the image at the url it is executed with, and hands
 * the bitmap (null when it could not be had) to its listener on the UI thread
 */
public class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
	private BitmapDownloadedListener listener;

	public DownloadImageTask(BitmapDownloadedListener listener) {
		this.listener = listener;
	}

	public interface BitmapDownloadedListener {
		public void finished(Bitmap bitmap);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			// Only the first url is fetched; any further ones are ignored.
			HttpURLConnection ucon = (HttpURLConnection) new URL(urls[0]).openConnection();
			ucon.setRequestMethod("GET");
			InputStream is = ucon.getInputStream();
			try {
				// decodeStream gives null when the data is not an image, and that reaches the
				// listener just like a failed download.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		listener.finished(result);
		// An AsyncTask runs once, so the listener is called at most once and is then dropped so
		// the task no longer holds it.
		listener = null;
	}
}
