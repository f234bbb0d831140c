/*
 * Extends the push SDK's GCM broadcast receiver and overrides createIntent to pick the tab host
 * activity if the application holds a tab activity, else the splash screen.
 */
package com.sollario.android.reader.framework.misc;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sollario.android.reader.framework.activities.PS_Splashscreen;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.pushsdk.gcm.GCMBroadcastReceiver;

public class ReaderBroadcastReceiver extends GCMBroadcastReceiver{

	@SuppressLint("InlinedApi")
	@Override
	protected PendingIntent createIntent(Context ctx) {
		Intent intent  = new Intent(Intent.ACTION_MAIN);
		PS_Application _app = ((PS_Application)ctx.getApplicationContext());
		if(_app.getTabActivity() != null){
			intent.setClass(ctx, _app.getTabHostActivity());
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);	
		} else {
			/* Create Splash Intent */
			intent.setClass(ctx, PS_Splashscreen.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Request code 0 is reused on each call, so calls that resolve to the same activity class
		// yield PendingIntents the system treats as one.
		return PendingIntent.getActivity(ctx, 0, intent, 20);		
	}
	
}
