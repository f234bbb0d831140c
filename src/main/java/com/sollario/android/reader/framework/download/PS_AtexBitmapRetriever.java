/*
 * Downloads one URL into the app's cache directory on a background thread, reusing the cached file
 * if it is already there. It reports the file path to the listener on the main thread, or reports
 * a failure. The listener gets exactly one of two calls and is then released.
 */
package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PS_AtexBitmapRetriever extends AsyncTask<Object, Integer, String>
{
  private AtexBitmapRetrieverListener listener;
  private String urlStr;
  private String fileExt;
  private Context context;
  private static String normalizeUrl(String url){
    return url.replace(".", "").replace("/", "");
  }

  public PS_AtexBitmapRetriever(Context ctx, String url, String fileExt, AtexBitmapRetrieverListener listener){
    this.context = ctx;
    this.urlStr = url;
    this.listener = listener;
    this.fileExt = fileExt;
  }

  @Override
  protected String doInBackground(Object... params) {
    try {
      // The cache key is the normalized URL plus the given extension, e.g. "http:abcpng" with
      // "png" gives "<cacheDir>/http:abcpng.png".
      String outputPath = context.getCacheDir() + "/" + normalizeUrl(urlStr) + "." + fileExt;
      File outFile = new File(outputPath);
      // An already cached file is returned without downloading it again
      if(!outFile.exists()) {
        URL url = new URL(urlStr);

        HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
        ucon.setRequestMethod("GET");
        ucon.connect();

        InputStream is = ucon.getInputStream();

        try {
          OutputStream output = new FileOutputStream(outFile);
          try {
            try {
              byte data[] = new byte[1024];
              int count;

              // The body is copied in 1024-byte chunks until read returns -1 at end of stream.
              while ((count = is.read(data)) != -1) {
                output.write(data, 0, count);
              }

              output.flush();
            } finally {
              output.close();
            }
          } catch (Exception e) {
            e.printStackTrace();
            // a file cut short is not kept: it would be taken as cached from then on
            outFile.delete();
            return null;
          }
        } finally {
          is.close();
        }
      }
      return outputPath;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e1) {
      e1.printStackTrace();
      return null;
    }
  }
  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    if(result!=null) {
      if (listener != null)
        listener.finished(result);
    }else{
      if (listener != null)
        listener.cancelled();
    }
    // The listener is dropped after its single callback, so the finished task no longer refers to
    // it.
    listener = null;
  }
  public interface AtexBitmapRetrieverListener {
    public void finished(String result);
    public void cancelled();
  }
}
