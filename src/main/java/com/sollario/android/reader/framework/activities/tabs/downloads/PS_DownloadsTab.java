/*
 * Hosts the downloads list as a child activity inside a parent activity. It builds a
 * PS_DownloadsModule as its whole content view and forwards its lifecycle calls to it. The parent
 * can switch the list to pages or editions.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_DownloadsModule;
import com.sollario.android.reader.framework.core.PS_Application;

public class PS_DownloadsTab extends Activity {

	protected PS_DownloadsModule module;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setUpModule();
		// The module must be built first, because it is the view being set.
		setContentView(module);
	}
	
	protected void setUpModule() {
		module = new PS_DownloadsModule(this, (PS_Application)getApplication());
	}
	
	@Override
    public void onBackPressed() {
    	// Back is handed to the parent activity, so this activity must run inside one.
    	getParent().onBackPressed();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if(module!=null) {
			module.onResume();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(module!=null) {
			module.onStart();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(module!=null) {
			module.onPause();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(module!=null) {
			module.onDestroy();
		}
		
		// Dropped after destroy so that the null checks above skip a destroyed module.
		module = null;
		
		super.onDestroy();
	}
	
	/**
	 * The module is null before onCreate and after onDestroy, so calling this then throws.
	 */
	public void showPageDownloads() {
		Log.d("Robin","Opening pages");
		module.openPages();
	}
	
	public void showEditionsDownloads() {
		Log.d("Robin","Opening editions");
		module.openEditions();
	}
}
