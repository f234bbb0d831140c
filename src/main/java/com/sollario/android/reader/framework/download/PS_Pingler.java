/*
 * Sends one GET to the URL in the first parameter on a background thread and passes the numeric
 * status code, as a string, to the listener's finished; any exception leaves the result as "error"
 * and calls cancelled instead. Every status, including 4xx and 5xx, counts as finished.
 */
package com.sollario.android.reader.framework.download;

import android.os.AsyncTask;

import com.sollario.httputils.PS_HttpRetriever;

import java.net.HttpURLConnection;
import java.net.URL;

public class PS_Pingler extends AsyncTask<String, Integer, String> {

    private PS_HttpRetriever.HttpRetrieverListener listener;

    public PS_Pingler()
    {

    }

    public void setCompletionListener(PS_HttpRetriever.HttpRetrieverListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        String result = "error";
        try {
            URL url = new URL(params[0]);
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setRequestMethod("GET");

            ucon.connect();
            int respCode = ucon.getResponseCode();
            result = String.valueOf(respCode);

        } catch (Exception e) {

            // request failed; result stays "error"

        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Without a listener set before execute, the outcome is dropped.
        if (listener != null) {
            if (result.equalsIgnoreCase("error")) {
                listener.cancelled();
            } else {
                listener.finished(result);
            }
        }
    }
}
