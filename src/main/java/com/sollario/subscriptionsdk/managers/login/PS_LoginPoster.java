/*
 * Posts login credentials, the host package name and a device id as a form on a background thread,
 * then hands the response body to a listener on the main thread. Anything that leaves the body
 * empty or null, including a caught ClientProtocolException or IOException, is reported as
 * cancelled rather than finished. The listener gets exactly one callback, after which the
 * reference is dropped.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PS_LoginPoster extends AsyncTask<Object, Integer, String>{

	private static final String URL = "http://mobile.subscriptions.example/get_subs2.aspx";
	private String userName;
	private String password;
	private String applicationPackage;
	private String deviceID;
	private HttpRetrieverListener listener;
	
	public PS_LoginPoster(String mUserName, String mPassword, String mApplicationPackage, String mDeviceID, HttpRetrieverListener mListener){
		userName = mUserName;
		password = mPassword;
		applicationPackage = mApplicationPackage;
		deviceID = mDeviceID;
		listener = mListener;
	}
	/**
	 * The params are ignored; every input comes from the constructor. This runs off the main
	 * thread, so no listener is called here.
	 */
	protected String doInBackground(Object... params) {

		String content = "";
		// The package name goes out twice: as the bundle_id query parameter here and again as a
		// form field below.
		String thisUrl = URL+"?bundle_id="+applicationPackage;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(thisUrl);
		Log.d("Robin"," "+thisUrl+" udid "+deviceID);
		try {
	        // The capacity of 2 is only an initial size; the list grows to hold the four pairs.
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("uid_1", userName));
	        nameValuePairs.add(new BasicNameValuePair("uid_2", password));
	        nameValuePairs.add(new BasicNameValuePair("bundle_id", applicationPackage));
	        nameValuePairs.add(new BasicNameValuePair("udid", deviceID));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// If either catch runs, content is still "", which onPostExecute treats as cancelled.
			content = EntityUtils.toString(entity);
		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		}
		return content;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Null and an empty string both count as failure, so finished only ever receives a
		// non-empty body.
		if (result != null){
			if (result.length()>0){
				listener.finished(result);
			}
			else{
				listener.cancelled();
			}
		}
		else{
			listener.cancelled();
		}
		// Clearing the field releases the caller's anonymous listener and whatever it captured.
		listener = null;
	}
	public interface HttpRetrieverListener{
		void finished(String returned);
		void cancelled();
	}
}
