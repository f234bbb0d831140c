/*
 * Sends a GCM receive intent to the app's package as an ordered broadcast. After the main looper
 * idles, notification 42 must exist with the message as text, the splash logo as small icon and
 * the expected title. Its content intent must start the tab host.
 */
package com.sollario.android.reader.framework.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ReaderBroadcastReceiverTest {

	@Test
	public void aGcmMessageBecomesANotificationThatOpensTheApp() throws Exception {
		App.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", "The June issue is out").putExtra("id", "42");
		app.sendOrderedBroadcast(message, null);
		// Idling the main looper lets the receiver run and post before the notification is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();

		// The notification id comes from the message's id extra, 42.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
		assertEquals("The June issue is out", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ps_splash_logo, notification.getSmallIcon().getResId());
		assertEquals("American Libraries", shadowOf(notification).getContentTitle());
		notification.contentIntent.send();
		assertTrue(App.started(PS_TabHostActivity.class));
	}
}
