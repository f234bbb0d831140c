/*
 * Downloads one page of an edition as a PDF into the app's files directory at
 * pdf/<editionguid>/<pnum>.pdf on a background thread. doInBackground gets the URL from the
 * application, may resume a partial file with an HTTP Range request, and streams the body through
 * a RandomAccessFile. It checks for cancellation between each network step and within the copy
 * loop. Percentages travel through publishProgress to onProgressUpdate, and the Boolean result
 * reaches the ProgressListener in onPostExecute.
 */
package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_PDFPageRetriever extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    private PS_Application application;
    private PS_Edition edition;
    private ProgressListener progressListener;

    /**
     * Page number used for both the file name and the URL; getPnum lets callers identify which
     * page this retriever is fetching.
     */
    private int pnum;

    public int getPnum() {
        return pnum;
    }

    public PS_PDFPageRetriever(PS_Edition edition, int pnum, Context context, PS_Application application, ProgressListener progressListener) {
        this.progressListener = progressListener;
        this.edition = edition;
        this.context = context;
        this.application = application;
        this.pnum = pnum;
    }

    /**
     * AsyncTask calls this on the UI thread instead of onPostExecute after cancel, so the listener
     * is not notified; the partial file is removed unless resuming is enabled, and the references
     * are dropped.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (!resumeSupported && file != null)
            file.delete();

        edition = null;
        context = null;
        file = null;
    }

    private RandomAccessFile outFile;

    private File file;

    /**
     * While false, an existing file is either accepted or deleted before the Range step, so a
     * Range header is sent only when this is true.
     */
    boolean resumeSupported = false;

    @Override
    protected Boolean doInBackground(String... sUrl) {

        try {
            this.publishProgress(0);

            Log.i("progress", "new retriever starting,  pnum: " + pnum);
            String folderPath = context.getFilesDir() + "/pdf/" + edition.editionguid + "/";
            File folder = new File(folderPath);
            folder.mkdirs();
            String fileName = folderPath + pnum + ".pdf";
            file = new File(fileName);
            if (isCancelled())
                return false;


            String urlStr = application.getPDFUrl(edition.editionguid, pnum);
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            int download = 0;

            // A leftover file over 1000 bytes counts as a finished page and returns true without
            // connecting; a smaller one is deleted and fetched again.
            if (!resumeSupported && file.exists())
            {
                if (file.length() > 1000) {
                    return true;
                }
                else
                {
                    file.delete();
                }
            }

            if (isCancelled())
                return false;

            // Resumes 1024 bytes before the end so those bytes are written again: a 5000-byte file
            // requests bytes=3976- and seeks to 3976, while a 600-byte file restarts at 600.
            if (file.exists()) {
                if (file.length() >= 1024)
                    download = ((int) file.length()) - 1024;
                else
                    download = ((int) file.length());
                connection.setRequestProperty("Range", "bytes=" + download + "-");
            }


            if (isCancelled())
                return false;

            connection.connect();

            if (isCancelled())
                return false;

            int response = connection.getResponseCode();

            if (isCancelled())
                return false;

            switch (response)
            {
                // A 200 reply carries the whole file, not the requested range, so writing restarts
                // at offset 0.
                case HttpURLConnection.HTTP_OK:

                    // server doesn't support resuming downloads:
                    if (file.exists()) {
                        file.delete();
                        download = 0;
                    }
                    break;
            }

            if (isCancelled())
                return false;

            BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

            // Offset plus the remaining body, e.g. 3976 + 10000 = 13976; with no Content-Length
            // this is the offset minus one, and the loop runs to end of stream.
            int fileLength = download + connection.getContentLength();

            byte[] data = new byte[1024];
            int count;
            if (isCancelled())
                return false;

            outFile = new RandomAccessFile(fileName, "rw");
            outFile.seek(download);
            int progress;

            int loopCounter = 0;
            int publishCounter = 0;
            while ((count = input.read(data, 0, 1024)) != -1) {

                outFile.write(data, 0, count);

                download += count;
                if (connection.getContentLength() != -1 && download >= fileLength)
                    break;

                publishCounter++;
                // Publishes on every eleventh read, as a percentage of fileLength, e.g. 250 of
                // 1000 bytes gives 25.
                if (publishCounter > 10) {

                    progress = (int) ((100f / fileLength) * download);


                    this.publishProgress(progress);
                    publishCounter = 0;

                }

                if (isCancelled()) {
                    Log.i("progress", "break");
                    break;
                }

                loopCounter++;

            }
            Log.i("progress", "retriever finished downloading,  sixe: " + outFile.length());
            outFile.close();
            input.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns false, keeping the partial file only when resuming is enabled.
            if (!resumeSupported && file != null)
                file.delete();
            return false;
        }

        // A cancel seen after the loop deletes the written data regardless of resumeSupported.
        if (isCancelled()) {
            file.delete();
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if (isCancelled())
            return;

        if (progressListener != null) {
            progressListener.updateProgress(progress[0]);
        }
    }

    /**
     * Only exception paths reach here with false, because cancelled runs go to onCancelled
     * instead; the listener is released afterwards.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (progressListener != null) {
            if (result) {
                progressListener.finished();
            } else {
                Log.i("progress", "retriever cancelled,  pnum: " + pnum);
                progressListener.interupted();
            }
        }

        progressListener = null;
    }

    public interface ProgressListener {
        public void updateProgress(Integer progress);

        public void finished();

        public void interupted();
    }
}
