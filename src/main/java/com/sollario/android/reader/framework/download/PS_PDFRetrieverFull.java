/*
 * Downloads a whole edition as one PDF, full.pdf under pdf/<guid>/ in the app's files directory,
 * on a background thread, resuming a partial file when the server allows it. The task is built
 * empty and must get its edition, edition data source, context and application through the setters
 * before execute, because doInBackground dereferences all four; a listener set beforehand also
 * receives started. The edition's stored Last-Modified value drives an If-Range check, and the
 * value the server returns is written back to the data source before the body is copied.
 */
package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_PDFRetrieverFull extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    private PS_Application application;
    private PS_EditionDataSource editionDataSource;
    private PS_EditionModel edition;
    private ProgressListener progressListener;

    /**
     * Called on the UI thread in place of onPostExecute after cancel; it reports interupted and
     * clears every reference, so getEditionGuid then returns an empty string.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressListener != null)
            progressListener.interupted();

        progressListener = null;
        edition = null;
        editionDataSource = null;
        context = null;
        application = null;
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {

        try {

            String folderPath = context.getFilesDir() + "/pdf/" + edition.guid + "/";
            File folder = new File(folderPath);
            folder.mkdirs();
            String fileName = folderPath + "full.pdf";
            File file = new File(fileName);


            String urlStr = application.getFullPDFLocation(edition.pubGuid, edition.guid);
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            int download = 0;

            // Resumes 1024 bytes short of the partial file's end, e.g. 5000 bytes gives
            // bytes=4976-; If-Range makes the server send only that range while the stored
            // Last-Modified still matches, and the whole file otherwise.
            if (file.exists()) {
                if (file.length() >= 1024)
                    download = ((int) file.length()) - 1024;
                else
                    download = ((int) file.length());

                connection.setRequestProperty("Range", "bytes=" + download + "-");
                connection.setRequestProperty("If-Range", edition.lastModified);
            }


            connection.connect();

            // It is read before the response code and saved to the data source below, so the next
            // resume validates against it.
            final String lastModified = connection.getHeaderField("Last-Modified");

            int respCode = connection.getResponseCode();


            switch (respCode)
            {
                // A 200 reply carries the full file, so the partial copy is discarded and writing
                // starts at offset 0.
                case HttpURLConnection.HTTP_OK:
                    if (file.exists()) {
                        file.delete();
                        download = 0;
                    }
                    break;
            }

            if (lastModified != null && !lastModified.equalsIgnoreCase(edition.lastModified))
            {
                //The file has been modified since we started downloading, delete what we have, then download.
                if (file.exists()) {
                    file.delete();
                }
            }

            BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

            // Offset plus the remaining length; with no Content-Length this is the offset minus
            // one, and the loop ends only at end of stream.
            int fileLength = download + connection.getContentLength();

            editionDataSource.setLastModifiedDate(edition.guid, lastModified);
            byte[] data = new byte[1024];
            int count;


            RandomAccessFile outFile = new RandomAccessFile(fileName, "rw");
            outFile.seek(download);

            int progress;

            int loopCounter = 0;
            int publishCounter = 0;
            while ((count = input.read(data, 0, 1024)) != -1) {

                outFile.write(data, 0 , count);

                download += count;
                if (connection.getContentLength() != -1 && download >= fileLength)
                    break;

                publishCounter++;
                // Progress is published every 501st read as a percentage of fileLength, e.g. 250
                // of 1000 bytes reports 25.
                if (publishCounter > 500)
                {
                    progress = (int) ((100f / fileLength) * download);
                    this.publishProgress(progress);
                    publishCounter = 0;
                }

                // Cancellation only stops the copy; the partial file stays for a later resume, and
                // AsyncTask routes the outcome to onCancelled rather than onPostExecute.
                if (isCancelled())
                {
                    break;
                }

                loopCounter++;

            }

            outFile.close();
            input.close();

        } catch (Exception e) {
            // Any failure, including an error status whose body stream cannot be opened, reports
            // false and keeps what was already written.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread before doInBackground, so the listener must be set before execute to
     * receive started.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressListener != null)
            progressListener.started();

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if (isCancelled())
            return;

        if (progressListener != null)
            progressListener.updateProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (progressListener != null) {
            if (result)
                progressListener.finished();
            else
                progressListener.interupted();
        }

        progressListener = null;
    }

    public String getEditionGuid() {
        return (edition != null) ? edition.guid : "";
    }

    public void setProgressListener(ProgressListener newProgressListener) {
        progressListener = newProgressListener;
    }

    public PS_EditionModel getEdition() {
        return edition;
    }

    public void setEdition(PS_EditionModel edition) {
        this.edition = edition;
    }

    public PS_EditionDataSource getEditionDataSource() {
        return editionDataSource;
    }

    public void setEditionDataSource(PS_EditionDataSource editionDataSource) {
        this.editionDataSource = editionDataSource;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setApplication(PS_Application application) {
        this.application = application;
    }

    public interface ProgressListener {
        public void updateProgress(Integer progress);

        public void started();

        public void finished();

        public void interupted();
    }
}
