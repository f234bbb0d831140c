/*
 * Handles ADM callbacks for the push SDK. When a message arrives it reads the message text and id
 * from the intent extras, posts a notification, and rebroadcasts the same data under an action and
 * category taken from string resources. When ADM registers or unregisters the device, the ADM id
 * is passed to PushSDK, which registers it with the push server or removes it there. The activity
 * that opens when the notification is tapped comes from getActivity, which a subclass can
 * override.
 */
package com.sollario.pushsdk.adm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.sollario.pushsdk.PushSDK;
import com.sollario.pushsdk.R;

public class SampleADMMessageHandler extends ADMMessageHandlerBase 
{
	private static final String TAG = "Push";
	
	/**
	 * Passes the handler class to ADMMessageReceiver so incoming ADM intents are routed to this
	 * handler.
	 */
	public static class MessageAlertReceiver extends ADMMessageReceiver 
	{
		public MessageAlertReceiver() 
		{
			super(SampleADMMessageHandler.class);
		}
	}
	 
	public SampleADMMessageHandler() 
	{
		super(SampleADMMessageHandler.class.getName());
	}
	 
	public SampleADMMessageHandler(String className) 
	{
		super(className);
	}
	 
	@Override
	protected void onMessage(Intent intent)
	{
		Log.i(TAG, "SampleADMMessageHandler:onMessage");
		// These extra keys come from string resources, so the sender's message data must use
		// matching key names.
		final String msgKey = getString(R.string.json_data_msg_key);
		final String idStamp = getString(R.string.json_data_id);
		final String intentAction = getString(R.string.intent_msg_action);
		Bundle extras = intent.getExtras(); 
		String msg = extras.getString(msgKey);
		final String id = extras.getString(idStamp);
		// If either value is missing, neither a notification nor a broadcast is produced.
		if(msg == null || id == null)
		{
			Log.w(TAG, "SampleADMMessageHandler:onMessage Unable to extract message data." +
					"Make sure that msgKey and timeKey values match data elements of your JSON " +
					"message");
			return;
		}
		
		// Create a notification with the data from the message so that the user can see their
		// message. 
		postNotification(msgKey, idStamp, intentAction, msg, id);
		
		// send message to any registered receiver as well so that it can update the UI.
		// Also note the use of category. This is used to allow BroadcastReceivers to filter the
		// intents that they recieve. 
		final String msgCategory = getString(R.string.intent_msg_category);
		Intent messageIntent = new Intent();
		messageIntent.setAction(intentAction);
		messageIntent.addCategory(msgCategory);
		messageIntent.putExtra(msgKey, msg);
		messageIntent.putExtra(idStamp, id);
		sendBroadcast(messageIntent);
	}
	
	 

	private void postNotification(String msgKey, String idStamp, String intentAction, String msg, String id)
	{
		final Context context = getApplicationContext();
		//Icon must be added to ldpi,mdpi,hdpi, and xhdpi
		String uri = context.getString(R.string.pushIcon);
		// Turns the resource name held in pushIcon into a resource id, scoped to this app's
		// package.
		int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());

		NotificationCompat.Builder notificationBuilder =  
				new NotificationCompat.Builder(context);

		notificationBuilder.setSmallIcon(imageResource);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setContentText(msg);
		notificationBuilder.setAutoCancel(true);

		notificationBuilder
				.setContentIntent(createIntent(context, msgKey, idStamp, intentAction, msg, id));

		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The message id doubles as the notification id, so it must parse as an int. A later
		// message with the same id, such as "42" twice, replaces the earlier notification instead
		// of adding a second one.
		mNotificationManager.notify(Integer.parseInt(id), notificationBuilder.getNotification());
	}
	
	
	protected PendingIntent createIntent(Context ctx, String msgKey, String idStamp, String intentAction, String msg, String id)
	{
		// The target class comes from getActivity, so a subclass chooses which activity the
		// notification opens.
		Intent notificationIntent = new Intent(ctx, getActivity());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra(msgKey, msg);
		notificationIntent.putExtra(idStamp, id);
		// Unique action per id so each notification gets its own PendingIntent
		notificationIntent.setAction(intentAction+id);
		return PendingIntent.getActivity(this, 0, notificationIntent, 20);
	}
	
	protected Class getActivity()
	{
		return null;
	}

	@Override
	protected void onRegistrationError(String error) 
	{
		Log.e(TAG, "SampleADMMessageHandler:onRegistrationError " + error);
	}
	 
	@Override
	protected void onRegistered(String registrationId) 
	{
		Log.i(TAG, "SampleADMMessageHandler:onRegistered");
		Log.i(TAG, registrationId);
		// On a successful server reply, PushSDK stores the server-issued id and notifies its
		// success listener.
		PushSDK.registerWithServer(getApplicationContext(), registrationId, PushSDK.AMAZON);
	}

	@Override
	protected void onUnregistered(String registrationId) 
	{
		Log.i(TAG, "SampleADMMessageHandler:onUnregistered");
		// On a successful server reply, PushSDK clears the stored registration.
		PushSDK.unregisterFromServer(getApplicationContext(), registrationId, PushSDK.AMAZON);
	}

	 
}//end handler
