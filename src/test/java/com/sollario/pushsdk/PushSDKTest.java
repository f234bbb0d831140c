/*
 * Checks PushSDK's opt-in flow and its stored registration. The first test starts the app,
 * declines the opt-in dialog, and expects the choice kept in the "GCMPrefs" preferences so that a
 * second start shows no dialog. The second test seeds a registration id stored under another app
 * version, expects it to be ignored, and then expects a fresh registration to be stored.
 */
package com.sollario.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;
import com.sollario.testsupport.PublisherServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class PushSDKTest {

	/**
	 * The application context both tests use to read preferences and strings.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void noIsRememberedAndNotAskedAgain() {
		App.start();
		optIn().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main looper so the work the click posted, such as saving the preference, is
		// done before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PushSDK.checkUserPreference(app));
		assertFalse(app.getSharedPreferences("GCMPrefs", Context.MODE_PRIVATE).getBoolean(PushSDK.USER_PREFERENCE, true));
		assertFalse(PushSDK.isDeviceRegistered(app));

		// Clears the record of shown dialogs, so optIn can only find a dialog that the second
		// start shows.
		ShadowDialog.reset();
		App.start();
		assertEquals(null, optIn());
	}

	@Test
	@Config(application = Application.class)
	public void aRegistrationOfAnotherAppVersionIsMadeAgain() throws Exception {
		PublisherServer.ensureStarted();
		app.getSharedPreferences("GCMPrefs", Context.MODE_PRIVATE).edit().putString(PushSDK.PROPERTY_REG_ID, "gcm-old")
				.putInt("appVersion", 0).commit();
		assertEquals("", PushSDK.getRegistrationId(app));

		AtomicBoolean registered = new AtomicBoolean();
		PushSDK.registerDevice(app, "google", () -> registered.set(true));
		App.runUntil(registered::get, 30);
		// The expected id is whatever GoogleCloudMessaging registers for the app's sender_id,
		// compared with the id PushSDK stored.
		assertEquals(GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.sender_id)), PushSDK.getRegistrationId(app));
	}

	/** The opt-in dialog of the start, if it shows */
	private AlertDialog optIn() {
		// Matches on the exact class AlertDialog and on the message text, so other dialogs shown
		// during start are passed over.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.getClass() == AlertDialog.class
					&& app.getString(com.sollario.android.reader.framework.R.string.str_push_preference).equals(shadowOf((AlertDialog) dialog).getMessage()))
				return (AlertDialog) dialog;
		return null;
	}
}
