/*
 * Shows and updates an ongoing status-bar notification with a custom progress-bar layout for an
 * edition download. createNotification must run first, because it creates the manager and the
 * notification that progressUpdate, completed and cancel use. Every call uses the same id, so each
 * update replaces the shown notification and cancelling removes it.
 */
package com.sollario.android.reader.framework.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sollario.android.reader.framework.R;

public class PS_NotificationHelper 
{
	private NotificationManager mNotificationManager;
	@SuppressWarnings("deprecation")
	private Notification mNotification;
	
	private CharSequence mContentTitle;
	private PendingIntent mContentIntent;
	
	/**
	 * A single fixed id means only one download notification exists at a time.
	 */
	private int NOTIFICATION_ID = 1;
	
	private Context mContext;
	
	public PS_NotificationHelper(Context c){
		mContext = c;
	}
	
	@SuppressWarnings("deprecation")
	public void createNotification(){
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = android.R.drawable.stat_sys_download;
		CharSequence tickerText = "Downloading Edition...";
		long when = System.currentTimeMillis();
		
		mNotification = new Notification(icon, tickerText, when);
		Intent notificationIntent = new Intent();
		// Wraps an empty intent, which the notification needs as its content intent.
		mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		
		mNotification.setLatestEventInfo(mContext, "", "", mContentIntent);
		
		
		// Marks the notification as ongoing, so it stays until it is cancelled in code.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT; 
		
		
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.ps_status_bar_download_progress);
		contentView.setTextViewText(R.id.status_text, "Downloading Edition");
		contentView.setImageViewResource(R.id.status_icon, icon);
		// The bar runs from 0 to 100 and starts empty.
		contentView.setProgressBar(R.id.status_progress, 100, 0, false);
		

		mNotification.contentView = contentView;
		
		mNotificationManager.notify( NOTIFICATION_ID, mNotification);
	}
	
	@SuppressWarnings("deprecation")
	public void progressUpdate(int progress)
	{
		// progress is read on the same 0–100 scale. Calling notify again redraws the existing
		// notification.
		mNotification.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
		
		mNotificationManager.notify( NOTIFICATION_ID, mNotification);
	}
	
	public void completed()
	{
		// completed and cancel both remove the notification the same way.
		mNotificationManager.cancel( NOTIFICATION_ID );
	}
	
	public void cancel()
	{
		mNotificationManager.cancel( NOTIFICATION_ID );
	}
}
