/*
 * Drives the paid title's paywall through the full app. @Before starts the tab host, waits for the
 * "Verifying subscription" spinner to close and selects the second cover. read taps Read and
 * launches the dialog the app started, access asks the application directly whether an edition may
 * be downloaded, and click finds a view by its visible text. The tests cover the dialog's offers
 * and dismissal, failed buying and login, and a recorded single-edition purchase that unlocks only
 * that edition.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.titles.PS_TitlesTab;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.coverflow.CoverFlow;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The paywall of the paid title (Library Technology Reports) on the Google billing stand-in, which sells nothing */
@RunWith(AppTestRunner.class)
public class PS_SubscriptionDialogTest {

	/**
	 * The paid title's GUID, which access passes to requestDownloadPermission.
	 */
	static final String PAID = "8d4e1f7a-2c6b-4a93-b5e0-7c1f3d9a2e02";

	PS_TabHostActivity tabs;
	PS_TitlesTab titles;
	PS_Application application;

	@Before
	public void startAndVerify() {
		tabs = App.start();
		application = (PS_Application) RuntimeEnvironment.getApplication();
		// The spinner is found by its message, so other progress dialogs are not the ones waited
		// on.
		ProgressDialog verifying = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && "Verifying subscription".equals(shadowOf((ProgressDialog) dialog).getMessage()))
				verifying = (ProgressDialog) dialog;
		assertTrue("the verification spinner shows", verifying != null);
		// Copied into an effectively final variable so the lambda below can capture it.
		ProgressDialog spinner = verifying;
		App.runUntil(() -> !spinner.isShowing(), 60);
		titles = (PS_TitlesTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.TITLES_TAB);
		((CoverFlow) titles.findViewById(R.id.coverflow)).setSelection(1);	// the paid title
	}

	@Test
	public void readingOrDownloadingAPaidEditionOpensTheDialogWithTheProducts() {
		PS_SubscriptionDialog dialog = read();
		assertEquals("Subscribe to read every edition, or buy this one.",
				((TextView) dialog.findViewById(R.id.ps_tv_trial_info)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_purchase).getVisibility());
		Button single = (Button) dialog.findViewById(R.id.btn_purchase_single);
		assertEquals(View.VISIBLE, single.getVisibility());
		assertEquals("$2.99", single.getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.login_container).getVisibility());
		// Opening the paywall must not switch away from the Titles tab.
		assertEquals(PS_TabHostActivity.TITLES_TAB, tabs.getTabHost().getCurrentTabTag());

		click(dialog, R.string.str_report_an_issue);
		Intent email = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@edition-host.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// A point 100 pixels below the decor view's bottom lies outside the dialog window, so the
		// down/up pair counts as an outside touch, which must finish the dialog.
		int below = dialog.getWindow().getDecorView().getHeight() + 100;	// a touch outside the dialog
		dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, below, 0));
		dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, below, 0));
		assertTrue(dialog.isFinishing());

		titles.findViewById(R.id.cover_download_button).performClick();
		// The Download path also starts the paywall asynchronously, so the test waits until it has
		// been started.
		App.runUntil(() -> App.started(PS_SubscriptionDialog.class), 30);
		dialog = (PS_SubscriptionDialog) App.launch(App.next(PS_SubscriptionDialog.class));
		dialog.onBackPressed();
		assertTrue(dialog.isFinishing());
		// Backing out of the paywall must leave no edition queued for download.
		assertTrue(application.getDownloadManager().getEditionDataSource().getEditions().isEmpty());
	}

	@Test
	public void subscribingOrBuyingTheEditionFailsAndTheEditionStaysClosed() {
		PS_SubscriptionDialog dialog = read();
		dialog.findViewById(R.id.btn_purchase_single).performClick();
		// The purchase result arrives asynchronously as a toast.
		App.runUntil(() -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast()), 30);

		dialog.findViewById(R.id.btn_purchase).performClick();
		// Subscribe closes this dialog and starts the subscription dialog, which shows the monthly
		// and annual prices.
		assertTrue(dialog.isFinishing());
		PS_GooglePurchaseDialog subscribe = (PS_GooglePurchaseDialog) App.launch(App.next(PS_GooglePurchaseDialog.class));
		Button monthly = (Button) subscribe.findViewById(R.id.btn_monthly);
		assertEquals("$4.99 / month", monthly.getText().toString());
		assertEquals("$39.99 / year", ((Button) subscribe.findViewById(R.id.btn_annual)).getText().toString());
		// The earlier failure toast is cleared so the wait below sees only the monthly purchase's
		// result.
		ShadowToast.reset();
		monthly.performClick();
		App.runUntil(() -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast()), 30);
		// After a failed subscription, that dialog stays open and the first edition of publication
		// 1 stays locked.
		assertFalse(subscribe.isFinishing());
		assertFalse(access(application.publications.get(1).editions.get(0).editionguid));
	}

	@Test
	public void logInIsRefused() {
		PS_SubscriptionDialog dialog = read();
		click(dialog, R.string.str_login);
		// Empty fields are rejected at once with a toast, with no wait needed.
		assertEquals("Incomplete details entered", ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.ps_sollario_login_email)).setText("reader@ala.example");
		((EditText) dialog.findViewById(R.id.ps_sollario_login_password)).setText("secret");
		click(dialog, R.string.str_login);
		// The refusal comes back asynchronously as an alert, and both its message and its title
		// are checked.
		App.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Invalid email or password".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 30);
		assertEquals("Login unsuccessful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(application.getSubscriptionManager().getLoginManager().isLoggedIn());
		assertFalse(access(application.publications.get(1).editions.get(0).editionguid));
	}

	@Test
	public void anEditionBoughtOpensAndNoOther() throws Exception {
		String bought = application.publications.get(1).editions.get(0).editionguid;
		Purchase purchase = new Purchase("inapp", "{\"orderId\":\"GPA.1\",\"packageName\":\"" + application.getPackageName()
				+ "\",\"productId\":\"ltr_single\",\"developerPayload\":\"" + bought + "\",\"purchaseToken\":\"token-1\"}");
		// The payload is the first edition's GUID, so only that edition should unlock.
		IabHelper.recordPurchase(purchase);
		try {
			PS_SubscriptionDialog dialog = read();
			dialog.findViewById(R.id.btn_purchase_single).performClick();
			// A successful purchase finishes the dialog, which is what the test waits for.
			App.runUntil(dialog::isFinishing, 30);
			assertEquals("Purchase successful", ShadowToast.getTextOfLatestToast());
			assertTrue(access(bought));
			// The second edition of the same title stays locked, so the purchase grants one
			// edition and not the whole title.
			assertFalse(access(application.publications.get(1).editions.get(1).editionguid));
		} finally {
			new IabHelper(application, null).consumeAsync(purchase, (consumed, result) -> { });	// the app consumes it; else no later test owns it
		}
	}

	/** Read on the paid title's cover: the paywall's dialog */
	PS_SubscriptionDialog read() {
		titles.findViewById(R.id.cover_read_button).performClick();
		App.runUntil(() -> App.started(PS_SubscriptionDialog.class), 30);
		return (PS_SubscriptionDialog) App.launch(App.next(PS_SubscriptionDialog.class));
	}

	/** Whether the app's paywall grants this edition of the paid title */
	boolean access(String edition) {
		// A one-element array lets the anonymous listener hand back its answer. The result is read
		// straight after the call, so the listener must have been called before
		// requestDownloadPermission returns, or granted[0] is null and unboxing it throws.
		Boolean[] granted = new Boolean[1];
		application.requestDownloadPermission(tabs, PAID, edition, false, new PS_Misc.GetAccessListener() {
			@Override
			public void onAccessGranted() {
				granted[0] = true;
			}

			@Override
			public void onAccessDenied() {
				granted[0] = false;
			}
		});
		return granted[0];
	}

	/** Clicks the view that shows that text, as the user does */
	static void click(Activity activity, int text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches case-insensitive substrings, so the list is narrowed to exact
		// text matches, and exactly one view must remain.
		views.removeIf(view -> !((TextView) view).getText().toString().equals(activity.getString(text)));
		assertEquals(1, views.size());
		views.get(0).performClick();
	}
}
