package com.sollario.pushsdk;

import android.content.Context;
import android.util.Log;

import com.sollario.httputils.PS_HttpPoster;

import org.json.JSONException;
import org.json.JSONObject;

public class PushApiHelper {

	/**
	 * Only API_URL is used by the calls below.
	 */
	public static final String API_URL = "https://api.pushservice.example/api", STAGE_API_URL = "https://stage.api.pushservice.example/api"; 
	
	/***
	 * Method used to register device with the push server.  Includes regId to send push notifications to
	 * and android device info
	 * @param context Context to get android device info
	 * @param regId Id used to identify android device for push notifications
	 * @param OS Pass either amazon or android to register to proper location
	 * @param finishedListener
	 */
	public static void registerDevice(final Context context, String regId, String OS, 
			final Interfaces.FinishedListener finishedListener)
	{
		String bundleID = context.getPackageName();
		String registerURL = API_URL + "/push/register";

		// If building the body throws, nothing is posted and finishedListener is never called.
		try {
			JSONObject postObject = new JSONObject();
			postObject.put("bundle_id", bundleID);
			postObject.put("device_id", regId);
			postObject.put("operating_system", OS);

			Log.d("Push", "" + postObject.toString());
			new PS_HttpPoster(registerURL, postObject, new PS_HttpPoster.HttpPosterListener()
			{

				@Override
				public void finished(String response) {
					try 
					{
						JSONObject obj = new JSONObject(response);
						String result = obj.getString("result");
						
						Log.d("Push", "Response: " + result);
						
						// Case-insensitive; "Conflict" counts as success like "OK". Either way
						// finished gets the whole raw response, which callers parse for "id".
						if(result.equalsIgnoreCase("OK") || result.equalsIgnoreCase("Conflict"))
						{
							finishedListener.finished(response);
						}
						else
						{
							finishedListener.cancelled();
						}
					} 
					catch (JSONException e) 
					{
						// A body that is not JSON or lacks "result" is reported as cancelled.
						e.printStackTrace();
						finishedListener.cancelled();
					}
				}

				@Override
				public void cancelled() {
					// The poster's cancelled is passed straight through.
					finishedListener.cancelled();
				}
				
			}).execute();
		} 
		catch (JSONException e1) {
			e1.printStackTrace();
		}
	}


    /***
     * Method used to unregister device with the push server
     * @param context Context to get android device info
     * @param regId Id used to identify android device for push notifications
     * @param OS Pass either amazon or android to unregister from proper location
     * @param listener
     */
    public static void unregisterDevice(final Context context, String regId, String OS, final  Interfaces.FinishedListener listener)
    {
        String bundleID = context.getPackageName();
        String registerURL = API_URL + "/push/unregister";

        // As in registerDevice, a body that cannot be built means no request and no callback.
        try {
            JSONObject postObject = new JSONObject();
            postObject.put("bundle_id", bundleID);
            postObject.put("device_id", regId);
            postObject.put("operating_system", OS);

            Log.d("Push", "" + postObject.toString());

            new PS_HttpPoster(registerURL, postObject, new PS_HttpPoster.HttpPosterListener()
            {

                @Override
                public void finished(String response) {
                    try
                    {
                        JSONObject obj = new JSONObject(response);
                        Log.d("Push", "Response: " + obj.getString("result"));

                        // Only "ok" (any case) counts here; finished receives just the result
                        // string, not the full response.
                        if(obj.getString("result").equalsIgnoreCase("ok"))
                        {
                            if(listener != null)
                            {
                                listener.finished(obj.getString("result"));
                            }
                        }
                        else
                        {
                            listener.cancelled();
                        }
                    }
                    catch (JSONException e)
                    {
                        // Unparseable responses are only logged; the listener gets neither
                        // callback.
                        e.printStackTrace();
                    }
                }//end response

                @Override
                public void cancelled() {
                    listener.cancelled();
                }
            }).execute();
        }
        catch (JSONException e1) {
            e1.printStackTrace();
        }
    }//end unregister device

	
}
