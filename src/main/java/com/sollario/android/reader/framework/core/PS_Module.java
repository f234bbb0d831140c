/*
 * A FrameLayout with empty lifecycle hooks that subclasses override to follow their host's
 * lifecycle.
 */
package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.widget.FrameLayout;

public class PS_Module extends FrameLayout {
	
	public PS_Module(Context context) {
		super(context);
	}


	public void onStart(){
	}

	public void onResume(){
		
	}

	public void onPause(){
		
	}

	public void onCreate(){
		
	}

	public void onDestroy(){
		
	}
}
