package com.sollario.android.reader.framework.sql;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Deletes an edition from disk as an async task
 *
 */
public class PS_EditionDeleter extends AsyncTask<String, Integer, Boolean>  {

	/** The GUID of the edition to delete */
	String guid;
	
	/** The calling context */
	Context context;
	
	/**
	 * When true, the full.pdf file is kept.
	 */
	Boolean leaveFull;
	
	/**
	 * Instantiates a new PS_EditionDeleter.
	 *
	 * @param guid of the edition to delete
	 * @param context the calling context
	 */
	public PS_EditionDeleter(String guid, Context context,boolean leaveFull) {
		this.guid = guid;
		this.context = context;
		this.leaveFull = leaveFull;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// File collapses the doubled slashes. Only full.pdf is removed; the edition folder and its
		// other files remain.
		String path = context.getFilesDir() + "/pdf//"+guid+"//full.pdf";
		File file = new File(path);
		// delete the downloaded full edition file, unless it is to be left
		if(file.exists() && !leaveFull){
			boolean deleted = file.delete();
			Log.i("EditionDeleter","success: "+deleted);
		}
		// Always true, whether or not the delete succeeded.
		return true;
	}
	
	@SuppressWarnings("unused")
	private void deleteRecursive(File path) {
	    
		// Children are removed before their folder, so the folder can be empty when deleted.
		if (path.isDirectory()){
	    	for (File child : path.listFiles())
	    		deleteRecursive(child);
	    }
	    
	    if(path.isDirectory()){
	    	// if is a folder, only delete folder if we are deleting the whole edition
	    	if(!leaveFull){
	    		path.delete();
	    	}
	    }else{
	    	// here we are deleting any files within the edition folder
	    	// if leaveFull is true, then any files containing 'full' will not be deleted.
	    	
	    	if(leaveFull){
	    		String fileName = path.getName();
	    		
	    		if(!fileName.contains("full")){
	    			path.delete();
	    		}
	    	}else{
	    		path.delete();
	    	}
	    }

	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Drops the context reference once the task has finished.
		context = null;
	}
}
