package com.sollario.pushsdk.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.pushsdk.R;

/**
 * Posts a notification for each GCM data message; send errors and deletions are only logged.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	
	// Request Codes
	public static final int NOTIFICATION_ID = 1;  
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		// We Create A Google Cloud Messaging (GCM) Object, And Get The GCM Details.
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
		String messageType = gcm.getMessageType(intent);
		
		// Depending On The Message Type, Calls The Correct Method.
		if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)){
			Log.d("Joss","Message errored");
		} else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)){
			Log.d("Joss","Message delted");
		} else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
			 // This Gets The Message And Its Id, Which Is Used As The Notification Id.
			 sendNotification(ctx, intent.getStringExtra(ctx.getString(R.string.json_message_gcm)), intent.getStringExtra(ctx.getString(R.string.json_id_gcm)));
			}
		
		// Set Result Code Successful.
		setResultCode(Activity.RESULT_OK);
	}
	
	/**
	 * Subclasses override this to pick the activity the notification opens; this class returns
	 * null.
	 */
	protected Class getActivity(){
		return null;
	}

	// This Creates A Notification.
	protected void sendNotification(Context ctx, String msg, String id) {
		// Create The Ids For The Small Icon.
		String uri = ctx.getString(R.string.pushIcon);
		// With a null type, the pushIcon string must hold the full type/name form, and an unknown
		// name gives 0.
		int imageResource = ctx.getResources().getIdentifier(uri, null, ctx.getPackageName());
		
		// Create The Notification Builder, And Use the MSG As Its Content.
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(ctx)
			    .setContentTitle(ctx.getString(R.string.app_name))
			    .setContentText(msg)
			    .setAutoCancel(true)
			    .setSmallIcon(imageResource)
			    .setContentIntent(createIntent(ctx))
			    .setTicker(msg);
		
		// The id extra must be an int string or parseInt throws, and a repeated id replaces the
		// earlier notification.
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id allows you to update the notification later on.
		mNotificationManager.notify(Integer.parseInt(id), mBuilder.getNotification());
	}

	protected PendingIntent createIntent(Context ctx) {
		// Every notification uses request code 0, so matching intents share one PendingIntent.
		int requestCode = 0;
		
	  Intent resultIntent = new Intent(ctx, getActivity());
      // Reuses an existing instance of the activity and drops the activities above it.
      resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
		return PendingIntent.getActivity(ctx,requestCode,resultIntent,20);
	}
}
