/*
 * Reads a raw resource into a single string on a background thread and reports it to the listener
 * given to the constructor. Lines are appended without their line terminators, so a resource with
 * "a" and "b" on two lines comes back as "ab".
 */
package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PS_ResourceRetriever extends AsyncTask<Object, Integer, String> {

    private Context context;
    private Resources res;
    private int resourceID;
    private ResourceRetrieverListener listener;

    public PS_ResourceRetriever(Context context, Resources res, int resourceID, ResourceRetrieverListener listener){
        this.context = context;
        this.res = res;
        this.resourceID = resourceID;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        try
        {
            InputStream input = res.openRawResource(resourceID);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            input.close();

            return out.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Any read failure falls through to the empty string, which onPostExecute routes to
        // failed.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // The listener must be non-null here; it receives one of finished or failed, and is then
        // released.
        if (result != ""){
            listener.finished(result);
        }
        else
        {
            listener.failed();
        }

        listener = null;
    }

    public interface ResourceRetrieverListener {

        public void finished(String result);
        public void failed();

    }

}
