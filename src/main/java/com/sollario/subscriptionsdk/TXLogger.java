/*
 * Keeps an append-only activity log in the app's private files directory. recordActivity adds one
 * timestamped line per call, and logExists and getFile locate the same file so callers can check
 * for it or read it. All three methods synchronize on the class, so lines written from different
 * threads do not interleave.
 */
package com.sollario.subscriptionsdk;

import android.content.Context;
import android.text.format.Time;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class TXLogger {


    /**
     * Mutable and read by all three methods, so changing it redirects both writing and lookup to
     * another file.
     */
    public static String LOGFILE = "txlog.txt";

    public static synchronized void recordActivity(Context context, String act) {

        try {

            FileOutputStream fOut = context.openFileOutput(LOGFILE, Context.MODE_APPEND);

            OutputStreamWriter osw = new OutputStreamWriter(fOut);

            Time now = new Time();
            now.setToNow();
            String date = now.format("%d/%m/%Y %H:%M:%S");
            osw.write(date + ": " + act + "\n");

            osw.flush();
            osw.close();

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    public static synchronized boolean logExists(Context context) {

        File f = new File(context.getFilesDir() + "/" + LOGFILE);

        return f.exists();

    }


    public static synchronized File getFile(Context context) {

        return new File(context.getFilesDir() + "/" + LOGFILE);

    }

}
