/*
 * Runs the app's ADM push path under Robolectric. With the operating system set to the ADM one,
 * App.start and accepting the push preference dialog lead to a started ADMService that registers
 * the device. Each received ADM broadcast leads to a new start of that service. Robolectric does
 * not run started services, so runStartedService takes each started intent and runs it by hand. A
 * message without an id posts nothing, and one with id 43 posts notification 43, whose content
 * intent opens the tab host.
 */
package com.sollario.android.reader.framework.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.pushsdk.PushSDK;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ADMServiceTest {

	/**
	 * The Robolectric application, cast to PS_Application where one of its fields is set.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void onAmazonAdmRegistersAndAMessageBecomesANotificationThatOpensTheApp() throws Exception {
		// the Amazon build: R.string.ps_operating_system "amazon"
		((PS_Application) app).mOperatingSystem = PushSDK.AMAZON;
		App.start();
		// Accepts only the push preference alert, matched by exact AlertDialog class and message,
		// so other dialogs shown at start are left alone.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.getClass() == AlertDialog.class
					&& app.getString(R.string.str_push_preference).equals(shadowOf((AlertDialog) dialog).getMessage()))
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the service started after accepting. Registration can complete later, hence the
		// wait below.
		runStartedService(null);
		App.runUntil(() -> PushSDK.isDeviceRegistered(app), 30);
		assertTrue(PushSDK.getRegistrationId(app).startsWith("amzn1.adm-registration."));

		// a message without its id posts nothing, and the service goes on to the next one
		Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", "The June issue is out");
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<ADMService> service = runStartedService(null);
		// putExtra changes the same Intent, so the second broadcast is the first message plus the
		// id.
		app.sendBroadcast(message.putExtra("id", "43"));
		shadowOf(Looper.getMainLooper()).idle();
		// The kept service handles the second message as well, which shows it goes on after the
		// message it skipped.
		runStartedService(service);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		App.runUntil(() -> shadowOf(notifications).getNotification(43) != null, 10);
		// Only one notification is posted, so the id-less message added none.
		assertEquals(1, shadowOf(notifications).size());
		Notification notification = shadowOf(notifications).getNotification(43);
		assertEquals("The June issue is out", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ps_splash_logo, notification.getSmallIcon().getResId());
		// Sending the content intent must start the tab host.
		notification.contentIntent.send();
		assertTrue(App.started(PS_TabHostActivity.class));
	}

	/**
	 * Robolectric does not run started services: runs the one ADMService$MessageAlertReceiver started, on that
	 * service or else a new one
	 */
	private ServiceController<ADMService> runStartedService(ServiceController<ADMService> service) {
		// Takes the next intent from the queue of started services, which must be aimed at
		// ADMService.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ADMService.class.getName(), intent.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
		return (service != null ? service : Robolectric.buildService(ADMService.class).create()).withIntent(intent).startCommand(0, 1);
	}
}
