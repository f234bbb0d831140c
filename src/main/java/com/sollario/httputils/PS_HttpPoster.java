/*
 * Background task that POSTs either a JSON object or URL-encoded form pairs to a URL, as chosen by
 * the constructor, and returns the response body as text. The optional status-code and completion
 * listeners are called from doInBackground on the worker thread. Only after that does
 * onPostExecute pass the body to the main listener on the UI thread. Set both optional listeners
 * before execute, since they are read during the request.
 */
package com.sollario.httputils;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PS_HttpPoster extends AsyncTask<Object, Integer, String>
{
	private String url;
	private HttpPosterListener listener;
	private boolean jsonMode = false;
	private JSONObject mJObject;
	private List<NameValuePair> nameValuePairs;
	public interface HttpPosterListener {
		void finished(String content);
		void cancelled();
		
	}
	
	public interface HttpResponseCodeListener {
		void responseCode(int responseCode);
	}
	
	public interface HttpCompletionListener {
		void finished(String content, List<Cookie> cookies);
	}
	
	private HttpResponseCodeListener _codeListener;
	private HttpCompletionListener _completionListener;
	
	public PS_HttpPoster (String url, List<NameValuePair> nameValuePairs, HttpPosterListener listener)
	{
		this.url = url;
		this.listener = listener;
		this.nameValuePairs = nameValuePairs;
		jsonMode = false;
	}
	
	/**
	 * JSON mode sends the object's string form with JSON Accept and Content-type headers.
	 */
	public PS_HttpPoster (String url, JSONObject jObject, HttpPosterListener listener)
	{
		this.url = url;
		this.listener = listener;
		this.mJObject = jObject;
		jsonMode = true;
    }
	
	@Override
	protected String doInBackground(Object... params) {
		
		String content = "";
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		try {
			if(jsonMode) {
				httppost.setHeader("Accept", "application/json");
	            httppost.setHeader("Content-type", "application/json");
	            httppost.setEntity(new StringEntity(mJObject.toString()));
			} else {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			HttpResponse response = httpclient.execute(httppost);
			// The body is read whatever the status code, so an error page still reaches finished;
			// the code listener lets the caller tell the two apart.
			content = EntityUtils.toString(response.getEntity());
			if (_codeListener != null)
				_codeListener.responseCode(response.getStatusLine().getStatusCode());
			if (_completionListener != null)
			{
				// Get Cookies
				List<Cookie> cookieJar = ((AbstractHttpClient)httpclient).getCookieStore().getCookies();
				_completionListener.finished(content, cookieJar);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On a protocol or I/O failure content stays empty, so onPostExecute reports cancelled.
		return content;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Unlike in PS_ApacheHttpRetriever, the main listener may be null here; it is dropped
		// after use.
		if (result != null)
		{
			if (result.length() > 0)
			{
				if (listener != null)
					listener.finished(result);
			}
			else
			{
				if (listener != null)
					listener.cancelled();
			}
		}
		else
		{
			if (listener != null)
				listener.cancelled();
		}
		listener = null;
	}
	
	public void setResponseCodeListener(HttpResponseCodeListener listener)
	{
		_codeListener = listener;
	}
	
	public void setCompletionListener(HttpCompletionListener listener)
	{
		_completionListener = listener;
	}
}
