package com.sollario.android.reader.framework.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches an image over HTTP and decodes it in the background; nothing is stored on disk.
 */
public class PS_BitmapRetriever extends AsyncTask<Object, Integer, Bitmap> {
    private BitmapRetrieverListener listener;
    private String urlStr;
    public PS_BitmapRetriever(String url,BitmapRetrieverListener listener){
        this.urlStr = url;
        this.listener = listener;
    }
    @Override
    protected Bitmap doInBackground(Object... params) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setRequestMethod("GET");
            ucon.connect();
            InputStream is = ucon.getInputStream();


            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false;                     //Disable Dithering mode
            bfOptions.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            bfOptions.inInputShareable = true;  //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future

            // Without a listener the stream is not decoded, so the result is null and no callback
            // runs.
            if(is!=null&&listener!=null)
                return BitmapFactory.decodeStream(is,null,bfOptions);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    public interface BitmapRetrieverListener{
        public void finished(Bitmap bitmap);
        public void cancelled();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // the listener is told on the main thread; a response that is not an image counts as a failure
        if(listener!=null) {
            if(result!=null)
                listener.finished(result);
            else
                listener.cancelled();
        }
        // The listener is dropped so it gets at most one callback.
        listener = null;
    }
}
