/*
 * Extends the push SDK's ADM message handler and overrides createIntent, so the PendingIntent it
 * returns opens the tab host activity when the application already holds a tab activity, and the
 * splash screen otherwise.
 */
package com.sollario.android.reader.framework.misc;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.sollario.android.reader.framework.activities.PS_Splashscreen;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.pushsdk.adm.SampleADMMessageHandler;

public class ADMService extends SampleADMMessageHandler {

	/**
	 * Hands ADMService.class to the ADM receiver base, tying incoming messages to this handler.
	 */
	public static class MessageAlertReceiver extends ADMMessageReceiver	{ 
		public MessageAlertReceiver() { 
			super(ADMService.class); 
		} 
	}

	public ADMService(String className) {
		super(className);
	}

	public ADMService() {
		super(ADMService.class.getName());
	}

	@SuppressLint("InlinedApi")
	@Override
	protected PendingIntent createIntent(final Context ctx,final String msgKey, final String idStamp,final String intentAction, final String msg,final String id) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		PS_Application _app = ((PS_Application)ctx.getApplicationContext());
		if(_app.getTabActivity() != null){
			intent.setClass(ctx, _app.getTabHostActivity());
			// SINGLE_TOP reuses the tab host if it is already on top rather than stacking a second
			// copy; NEW_TASK allows the start from a non-activity context.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);	
		} else {
			/* Create Splash Intent */
			intent.setClass(ctx, PS_Splashscreen.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return PendingIntent.getActivity(ctx, 0, intent, 20);		
	}
}
