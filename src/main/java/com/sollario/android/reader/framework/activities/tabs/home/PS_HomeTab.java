package com.sollario.android.reader.framework.activities.tabs.home;

import android.app.Activity;

/**
 *
 * This class is required for Tabbed Activities in Android to achieve the correct functionality when
 * going backwards in the back stack.
 * 
 */
public class PS_HomeTab extends Activity{

	/**
	 * A boolean used to check whether or not
	 * we can finish() the parent when this tab is resumed.
	 */
	private boolean active = true;

	@Override
	protected void onResume() {
		super.onResume();
		doResume();
	}


	/**
	 * Each resume while active finishes the hosting activity. getParent() is used unchecked, so
	 * this tab must run embedded in a tab host.
	 */
	protected void doResume(){
		if (active){
			getParent().finish();
		}
	}

	/**
	 * Allows or disallows the finish() behaviour on resume.
	 * @param active
	 */
	public void setActive(boolean active){
		this.active = active;
	}

	/**
	 * Back is handed to the hosting activity.
	 */
	public void onBackPressed(){
		getParent().onBackPressed();
	}

}
