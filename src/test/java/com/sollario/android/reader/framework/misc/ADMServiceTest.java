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
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ADMServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void onAmazonAdmRegistersAndAMessageBecomesANotificationThatOpensTheApp() throws Exception {
		// the Amazon build: R.string.ps_operating_system "amazon"
		((PS_Application) app).mOperatingSystem = PushSDK.AMAZON;
		App.start();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.getClass() == AlertDialog.class
					&& app.getString(R.string.str_push_preference).equals(shadowOf((AlertDialog) dialog).getMessage()))
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		App.runUntil(() -> PushSDK.isDeviceRegistered(app), 30);
		assertTrue(PushSDK.getRegistrationId(app).startsWith("amzn1.adm-registration."));

		Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", "The June issue is out").putExtra("id", "43");
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		App.runUntil(() -> shadowOf(notifications).getNotification(43) != null, 10);
		Notification notification = shadowOf(notifications).getNotification(43);
		assertEquals("The June issue is out", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ps_splash_logo, notification.getSmallIcon().getResId());
		notification.contentIntent.send();
		assertTrue(App.started(PS_TabHostActivity.class));
	}

	/** Robolectric does not run started services: runs the one ADMService$MessageAlertReceiver started */
	private void runStartedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ADMService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(ADMService.class, intent).create().startCommand(0, 1);
	}
}
