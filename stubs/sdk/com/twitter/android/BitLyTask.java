// Stand-in for the Twitter helper library's link shortener (com.twitter.android.BitLyTask): bit.ly is not called;
// the task hands its listener, on the UI thread, the link it was given.
package com.twitter.android;

import android.os.AsyncTask;

public class BitLyTask extends AsyncTask<Void, Void, String> {

	public interface BitLyListener {
		void finished(String shortUrl);
	}

	private final String longUrl;
	private final BitLyListener listener;

	public BitLyTask(String longUrl, BitLyListener listener) {
		this.longUrl = longUrl;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		return longUrl;
	}

	@Override
	protected void onPostExecute(String shortUrl) {
		listener.finished(shortUrl);
	}
}
