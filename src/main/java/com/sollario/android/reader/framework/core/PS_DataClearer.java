/*
 * Deletes the app's cache directory tree on a background thread, then calls the listener on the UI
 * thread.
 */
package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class PS_DataClearer extends AsyncTask<Object, Integer, Boolean> {
	private Context context;
	private PS_Sollario.GenericListener listener;
	
	public PS_DataClearer(Context c, PS_Sollario.GenericListener listener) {
		context = c;
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Object... params) {
		deleteRecursive(context.getCacheDir());
		return true;
	}
	
    @Override
    protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(listener != null) {
            	listener.finished();
            }
    }
	
	/**
	 * Children go first because a directory can be deleted only once it is empty. The root itself
	 * is deleted last.
	 */
	private void deleteRecursive(File root) {				
			if (root.isDirectory()) {
		        for (File child : root.listFiles()) {
		            deleteRecursive(child);
		        }
			}
			root.delete();	
	}
}
