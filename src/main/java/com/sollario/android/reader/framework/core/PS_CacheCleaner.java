/*
 * Deletes, on a background thread, the plain files that sit directly in the parent of the app's
 * files directory.
 */
package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class PS_CacheCleaner extends AsyncTask<Object, Integer, Boolean> {
	private Context context;
	
	public PS_CacheCleaner(Context c) {
		context = c;
	}
	
	@Override
	protected Boolean doInBackground(Object... params) {
		File folder = context.getFilesDir().getParentFile();
		// Only files are removed; subdirectories and their contents are left in place.
		for(File f : folder.listFiles()) { 
			if(f.isFile()) {
				f.delete();
			}
		}
		// Drops the context once the work is done.
		context = null;
		return true;
	}
}
