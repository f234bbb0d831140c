/*
 * Starts the whole app through AppTestRunner and the App helpers and exercises the Settings tab's
 * rows. These cover push opt-in and opt-out, feedback e-mail with an uploaded log, the terms page,
 * subscription management, cache size and logout. Most tests go through openSettings, which waits
 * for the start-up subscription check's progress dialog to appear and vanish and then taps the
 * Settings tab. buy records a purchase with the billing helper and keeps it in bought for the
 * @After method. Asynchronous results are awaited with App.runUntil and a timeout.
 */
package com.sollario.android.reader.framework.activities.tabs.settings.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.PS_WebActivity;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.settings.PS_SettingsTab;
import com.sollario.pushsdk.PushSDK;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PS_SettingsModuleTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by buy, so it stays null in tests that bought nothing, and forgetThePurchase then
	 * does nothing.
	 */
	private Purchase bought;

	/** The billing stand-in keeps what a test recorded for the whole JVM: the purchase goes, as when consumed */
	@After
	public void forgetThePurchase() {
		if (bought != null)
			new IabHelper(app, "").consumeAsync(bought, (purchase, result) -> {});
	}

	@Test
	public void pushYesRegistersAndTheSettingsRowTurnsItOff() {
		PS_TabHostActivity tabs = App.start();
		// The push question is already showing right after start-up, before any tab is opened.
		AlertDialog optIn = (AlertDialog) shownDialog(AlertDialog.class);
		assertEquals(app.getString(R.string.str_push_preference), shadowOf(optIn).getMessage());
		optIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Registration completes asynchronously, so the test polls until the device counts as
		// registered instead of checking at once.
		App.runUntil(() -> PushSDK.isDeviceRegistered(app), 30);

		PS_SettingsTab settings = openSettings(tabs);
		TextView push = (TextView) settings.findViewById(R.id.settings_push_button_title);
		assertEquals("Push notifications - Enabled", push.getText().toString());

		// With push on, the row's dialog offers to turn it off, and confirming it unregisters the
		// device and changes the title text.
		settings.findViewById(R.id.settings_push_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_push_enabled), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.runUntil(() -> !PushSDK.isDeviceRegistered(app), 30);
		assertEquals("Push notifications - Disabled", push.getText().toString());
	}

	@Test
	public void feedbackPostsTheLogThenOpensEmailWithTheReportId() throws Exception {
		PS_SettingsTab settings = openSettings(App.start());
		// The start-up must already have written a log, or the upload path under test would not be
		// taken.
		assertTrue(TXLogger.logExists(app));
		String log = new String(Files.readAllBytes(TXLogger.getFile(app).toPath()), StandardCharsets.UTF_8);

		settings.findViewById(R.id.settings_feedback_button).performClick();
		// The send intent is started only after the upload has answered, so the test waits for it
		// instead of reading it right after the click.
		App.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30);
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The report ID must be a positive integer with no leading zero. The location is captured
		// as group 1 and fetched below to prove the uploaded bytes equal the log.
		Matcher report = Pattern.compile("Diagnostic Report ID: [1-9]\\d*\\nDiagnostic Report Location: (\\S+)")
				.matcher(email.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), report.find());
		try (InputStream posted = new URL(report.group(1)).openStream()) {
			assertEquals(log, new String(posted.readAllBytes(), StandardCharsets.UTF_8));
		}

		// no log: the plain feedback e-mail
		assertTrue(TXLogger.getFile(app).delete());
		settings.findViewById(R.id.settings_feedback_button).performClick();
		// There is no wait here, because with no log there is no upload and the intent has already
		// been started by the click.
		email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("support@edition-host.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertFalse(email.getStringExtra(Intent.EXTRA_TEXT).contains("Diagnostic"));
	}

	@Test
	public void feedbackTellsWhenTheUploadsAnswerBreaksOff() throws Exception {
		PS_SettingsTab settings = openSettings(App.start());
		String postUrl = PS_SettingsModule.POSTURL;
		// Port 0 picks a free loopback port, and a backlog of 1 is enough for the single upload.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket upload = server.accept()) {
					// The reply declares a 100-byte body but sends only the start of a JSON object
					// and then closes its output, so the app's read of the answer ends early.
					upload.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"report_id\":".getBytes(StandardCharsets.US_ASCII));
					upload.shutdownOutput();
					// Draining the request keeps the connection open until the app has finished
					// sending its upload.
					upload.getInputStream().transferTo(OutputStream.nullOutputStream());
				} catch (Exception e) {
				}
			}).start();
			// POSTURL is static, so redirecting it to the local server affects every later test;
			// the finally block puts the old value back.
			PS_SettingsModule.POSTURL = "http://127.0.0.1:" + server.getLocalPort() + "/api/google/report";
			settings.findViewById(R.id.settings_feedback_button).performClick();
			// The cut-off answer must surface as the error toast.
			App.runUntil(() -> app.getString(R.string.str_error).equals(ShadowToast.getTextOfLatestToast()), 30);
		} finally {
			PS_SettingsModule.POSTURL = postUrl;
		}
	}

	@Test
	public void termsOpenTheTermsPage() {
		PS_SettingsTab settings = openSettings(App.start());
		settings.findViewById(R.id.settings_terms_button).performClick();
		Intent intent = App.next(PS_WebActivity.class);
		assertEquals("http://www.edition-host.example/terms.aspx", intent.getStringExtra("url"));
		WebView page = (WebView) App.launch(intent).findViewById(R.id.ps_web_activity_webview);
		assertEquals("http://www.edition-host.example/terms.aspx", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void manageSubscriptionListsTheEditionsBought() throws Exception {
		// The payload is an edition GUID, which the purchased-editions picker resolves into the
		// title and date its row shows.
		buy("inapp", "ltr_single", "e5a1c002-2015-4302-a002-000000000201");
		TextView row = purchasedEditionRow();
		// The row is filled only once the edition's info arrives, so the test waits for the final
		// text.
		App.runUntil(() -> row.getText().toString().equals("February/March 2015 - 01/02/2015"), 30);
	}

	@Test
	public void manageSubscriptionTellsWhenAnEditionsInfoFails() throws Exception {
		// an edition the server does not know: its info request answers 404, on the retriever's thread
		buy("inapp", "ltr_single", "e5a1c002-2015-4309-a002-000000000901");
		TextView row = purchasedEditionRow();
		// The failure shows only as a toast, and the row keeps its placeholder text.
		App.runUntil(() -> app.getString(R.string.str_failed_to_retrieve_product).equals(ShadowToast.getTextOfLatestToast()), 30);
		assertEquals("Loading...", row.getText().toString());
	}

	/** Settings → Manage subscription with single editions bought: the purchased editions' picker, its first row */
	private static TextView purchasedEditionRow() {
		PS_SettingsTab settings = openSettings(App.start());
		View subs = settings.findViewById(R.id.settings_subs_button);
		assertEquals(View.VISIBLE, subs.getVisibility());
		subs.performClick();
		Intent intent = App.next(PS_Picker.class);
		// Single editions open the picker in archive mode, which lists the editions bought.
		assertEquals(PS_Picker.ARCHIVE_MODE, intent.getIntExtra("mode", -1));
		ListView list = (ListView) App.launch(intent).findViewById(R.id.picker_list);
		// A ListView creates no child rows until it is measured and laid out, so getChildAt(0)
		// would be null without these two calls.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return (TextView) list.getChildAt(0).findViewById(R.id.picker_list_item_tv);
	}

	@Test
	public void manageSubscriptionOpensTheStorePageForASubscription() throws Exception {
		// A subscription, unlike single editions, leads to a confirmation dialog whose positive
		// button opens the store page for this app's package.
		buy(IabHelper.ITEM_TYPE_SUBS, "ltr_monthly", "8d4e1f7a-2c6b-4a93-b5e0-7c1f3d9a2e02");
		PS_SettingsTab settings = openSettings(App.start());
		View subs = settings.findViewById(R.id.settings_subs_button);
		assertEquals(View.VISIBLE, subs.getVisibility());
		subs.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper executes the work the click posted, so the store intent has been
		// started by the time it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
	}

	@Test
	public void storageRowShowsTheCacheSize() throws Exception {
		PS_TabHostActivity tabs = App.start();
		// 3 << 20 is 3 × 1,048,576 bytes, which the row shows as 3MB.
		Files.write(new File(app.getCacheDir(), "edition.pdf").toPath(), new byte[3 << 20]);
		PS_SettingsTab settings = openSettings(tabs);
		TextView storage = (TextView) settings.findViewById(R.id.settings_storage_button_desc);
		assertEquals("Clear all application data (3MB)", storage.getText().toString());

		// the size is taken again each time the tab is chosen
		tabs.openArchiveTab();
		// The second file sits in a subfolder, so the 5MB total (3 << 20 plus 2 << 20 bytes) also
		// proves that nested cache files are counted.
		new File(app.getCacheDir(), "pages").mkdir();
		Files.write(new File(app.getCacheDir(), "pages/1.pdf").toPath(), new byte[2 << 20]);
		openSettings(tabs);
		assertEquals("Clear all application data (5MB)", storage.getText().toString());
	}

	@Test
	public void logOutRowShowsOnlyWhenLoggedIn() {
		PS_TabHostActivity tabs = App.start();
		PS_SettingsTab settings = openSettings(tabs);
		View logout = settings.findViewById(R.id.settings_logout_button);
		assertEquals(View.GONE, logout.getVisibility());

		// a publisher login saved as PS_LoginManager saves it (the stand-in's login service refuses every account)
		app.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE).edit().putBoolean("loggedin", true)
				.putString("username", "reader@ala.example").putString("password", "secret").commit();
		// Leaving and reopening the tab makes it read the saved login state again.
		tabs.openArchiveTab();
		openSettings(tabs);
		assertEquals(View.VISIBLE, logout.getVisibility());

		logout.performClick();
		// Confirming the logout dialog must clear the saved loggedin flag and hide the row again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, logout.getVisibility());
		assertFalse(app.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE).getBoolean("loggedin", false));
	}

	/** A Google Play purchase of the product, its payload the edition's or the title's GUID (as the purchase flows set it) */
	private void buy(String type, String sku, String payload) throws Exception {
		// The purchase JSON carries this app's package, the sku, the payload and a token built
		// from the sku, for example token-ltr_single for ltr_single.
		bought = new Purchase(type, "{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\"" + sku
				+ "\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"token-" + sku + "\"}");
		IabHelper.recordPurchase(bought);
	}

	/** Taps the Settings tab once the start-up's subscription check is over (its spinner came and went) */
	private static PS_SettingsTab openSettings(PS_TabHostActivity tabs) {
		// Both conditions are needed: a progress dialog must have been shown and none may still be
		// showing, so the wait cannot pass before the check has even started.
		App.runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog)
				&& shownDialog(ProgressDialog.class) == null, 60);
		// Child 4 is the fifth tab, and the cast below expects the activity under SETTINGS_TAB.
		tabs.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tab's activity is looked up by its tag in the host's LocalActivityManager.
		return (PS_SettingsTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.SETTINGS_TAB);
	}

	/**
	 * The exact-class match keeps a ProgressDialog, which extends AlertDialog, from being returned
	 * when an AlertDialog is asked for. Returns null when no dialog of that class is showing.
	 */
	private static Dialog shownDialog(Class<? extends Dialog> type) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.getClass() == type && dialog.isShowing())
				return dialog;
		return null;
	}
}
