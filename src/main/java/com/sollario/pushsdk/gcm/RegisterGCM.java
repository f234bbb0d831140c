package com.sollario.pushsdk.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.pushsdk.Interfaces;

import java.io.IOException;

/***
 * Registers the device with GCM for the sender id in the background and hands the
 * registration id to the listener, or calls cancelled() when the registration fails
 */
public class RegisterGCM extends AsyncTask<Void, Void, String> {

	private Context context;
	private String senderID;
	private Interfaces.FinishedListener listener;

	/***
	 * @param context
	 * @param senderID GCM project number found in google developers console
	 * @param listener gets the registration id
	 */
	public RegisterGCM(Context context, String senderID, Interfaces.FinishedListener listener)
	{
		this.context = context;
		this.senderID = senderID;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// register blocks on the network, so it runs here, off the UI thread; an IOException
			// leaves null.
			return GoogleCloudMessaging.getInstance(context).register(senderID);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String regId) {
		super.onPostExecute(regId);
		// Null and an empty id both count as failure, so the listener gets exactly one of finished
		// or cancelled.
		if (regId != null && !regId.isEmpty())
			listener.finished(regId);
		else
			listener.cancelled();
	}
}
