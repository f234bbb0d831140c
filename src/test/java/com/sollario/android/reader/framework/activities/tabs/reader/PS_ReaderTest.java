/*
 * Runs the reader tab end to end through the tab host. It covers opening free and paid editions
 * from the archive, moving between pages with buttons and dialogs, the saved last page, download
 * permission, the banner and the full-page ad, and the guard against an uninitialized app. Most
 * tests call App.start and then readNewest, which presses Read on the archive tab, waits for the
 * reader tab and its page label, and returns the full-page ad intent the reader started.
 * readNewest also sets tabs, reader and label, which click and the assertions use. Buttons are
 * found by walking the view tree for their text, and layout checks measure text widths and button
 * positions.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.PS_FullPageAd;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber.PS_PageNumberDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages.PS_PagesDialog;
import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_SubscriptionDialog;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PS_ReaderTest {

	/**
	 * One title whose edition permission is granted and one whose edition is denied, each with an
	 * edition GUID.
	 */
	private static final String FREE_TITLE = "3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01";
	private static final String FREE_EDITION = "e5a1c001-2015-4303-a001-000000000301";
	private static final String PAID_TITLE = "8d4e1f7a-2c6b-4a93-b5e0-7c1f3d9a2e02";
	private static final String PAID_EDITION = "e5a1c002-2015-4302-a002-000000000201";
	/**
	 * The page the full-page ad is expected to load.
	 */
	private static final String SPLASH_AD = "http://www.edition-host.example/ads/splash.html";

	private PS_TabHostActivity tabs;
	private PS_Reader reader;
	private TextView label;

	@Test
	public void freeEditionOpensOnPageOneAndTheButtonsMoveTheLabel() {
		tabs = App.start();
		readNewest("1 / 4");
		// The progress dialog is gone before anything is measured.
		App.runUntil(() -> !reader.progressDialog.isShowing(), 5);
		// on the 320 dp phone held upright: the whole label, a word's room in the search box, every button on screen
		assertTrue(whole(label, label.getText().toString()) && whole(reader.findViewById(R.id.ps_reader_search_box), "ebooks")
				&& onScreen(reader.getWindow().getDecorView(), reader.getWindow().getDecorView().getWidth()));

		// click finds buttons by their text. Next, last, previous and first take the label to 2,
		// 4, 3 and 1.
		click(R.string.str_next);
		assertEquals("2 / 4", label.getText().toString());
		click(R.string.str_last);
		assertEquals("4 / 4", label.getText().toString());
		click(R.string.str_previous);
		assertEquals("3 / 4", label.getText().toString());
		click(R.string.str_first);
		assertEquals("1 / 4", label.getText().toString());

		// "+land" adds landscape to the current qualifiers, and the tab host is told of the change
		// by hand.
		RuntimeEnvironment.setQualifiers("+land");
		tabs.onConfigurationChanged(tabs.getResources().getConfiguration());
		click(R.string.str_next);
		// In landscape, next from page 1 shows the pair 2-3 in the label.
		assertEquals("2-3 / 4", label.getText().toString());

		// The reader's Back button returns the host to the archive tab.
		click(R.string.str_back);
		assertEquals(PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());
	}

	@Test
	public void paidEditionEndsInTheSubscriptionDialog() {
		tabs = App.start();
		// Position 1 selects the second title, whose newest edition is the paid one.
		AdapterView<?> titles = coverFlow(PS_TabHostActivity.TITLES_TAB);
		titles.performItemClick(null, 1, 1);
		coverFlow(PS_TabHostActivity.ARCHIVE_TAB);
		tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB).findViewById(R.id.cover_read_button)
				.performClick();

		App.runUntil(() -> App.started(PS_SubscriptionDialog.class), 20);
		// The subscription dialog's intent carries the edition GUID as eguid.
		assertEquals(PAID_EDITION, App.next(PS_SubscriptionDialog.class).getStringExtra("eguid"));
		assertEquals(PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());
		// No reader activity is ever created for the paid edition.
		assertNull(tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB));
	}

	@Test
	public void thePageNumberAndPagesDialogsMoveTheReader() {
		tabs = App.start();
		readNewest("1 / 4");

		// Tapping the page label starts the page-number dialog.
		label.performClick();
		Intent request = App.next(PS_PageNumberDialog.class);
		PS_PageNumberDialog pageNumber = (PS_PageNumberDialog) App.launch(request);
		EditText input = (EditText) pageNumber.findViewById(R.id.ps_page_number_dialog_input);
		input.setText("3");
		((ViewGroup) input.getParent()).getChildAt(1).performClick();
		// Hands the dialog's result to the reader, which then shows page 3.
		shadowOf(reader).receiveResult(request, shadowOf(pageNumber).getResultCode(), shadowOf(pageNumber).getResultIntent());
		assertEquals("3 / 4", label.getText().toString());

		click(R.string.str_pages_title);
		request = App.next(PS_PagesDialog.class);
		PS_PagesDialog pages = (PS_PagesDialog) App.launch(request);
		GridView grid = (GridView) pages.findViewById(R.id.ps_pages_dialog_grid);
		// Grid position 1 is the second page.
		grid.performItemClick(null, 1, 1);
		shadowOf(reader).receiveResult(request, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
		assertEquals("2 / 4", label.getText().toString());
	}

	@Test
	public void reopeningTheEditionWithinTheHourReturnsToTheLastPage() {
		tabs = App.start();
		readNewest("1 / 4");
		click(R.string.str_last);

		// Archive leaves the reader. Reading the same edition again within the hour resumes at
		// page 4.
		click(R.string.str_archive);
		readNewest("4 / 4");

		click(R.string.str_archive);
		// the page was saved more than an hour ago
		reader.getSharedPreferences("reader_ed_" + FREE_EDITION, Activity.MODE_PRIVATE).edit()
				.putLong("edition_timestamp", System.currentTimeMillis() - Duration.ofMinutes(61).toMillis()).commit();
		// With the timestamp 61 minutes old, the saved page is ignored and the edition opens at
		// page 1.
		readNewest("1 / 4");
	}

	@Test
	public void downloadPermissionForFreeTitlesPaidTitlesAndDownloadedEditions() throws Exception {
		tabs = App.start();
		PS_Application application = (PS_Application) tabs.getApplication();
		// permission reads the answer right after the call returns, so these checks need the
		// listener to be called before requestDownloadPermission returns.
		assertEquals("granted", permission(application, FREE_TITLE, FREE_EDITION));
		assertEquals("denied", permission(application, PAID_TITLE, PAID_EDITION));

		// a paid edition already downloaded opens without the check
		File pdf = new File(application.getFullEditionPath(PAID_EDITION));
		// Puts the paid edition's PDF where the app keeps full editions, fetched over HTTP.
		pdf.getParentFile().mkdirs();
		try (InputStream in = new URL("http://cdn.publisher.example/zip/" + PAID_EDITION + "/edition.pdf").openStream()) {
			Files.write(pdf.toPath(), in.readAllBytes());
		}
		// Registers the edition with the download manager's data source, so launchEdition finds it
		// as downloaded.
		application.getDownloadManager().getEditionDataSource().createEdition(PAID_EDITION, PAID_TITLE, 3, "February/March 2015", 4);
		// Launching the downloaded paid edition goes straight to the reader, without the
		// subscription dialog.
		application.launchEdition(tabs, PAID_TITLE, PAID_EDITION);
		App.runUntil(() -> tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB) != null, 20);
		reader = (PS_Reader) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
		label = (TextView) reader.findViewById(R.id.reader_pagenumber);
		App.runUntil(() -> "1 / 3".equals(label.getText().toString()), 20);
		assertFalse(App.started(PS_SubscriptionDialog.class));
	}

	@Test
	public void theBannerShowsOutsideTheReaderAndTheFullPageAdClosesAtZero() {
		tabs = App.start();
		WebView banner = (WebView) tabs.findViewById(R.id.ps_main_banner);
		assertEquals("http://www.edition-host.example/ads/banner.html", shadowOf(banner).getLastLoadedUrl());
		Intent request = readNewest("1 / 4");
		// The banner is hidden while the reader tab shows.
		assertEquals(View.GONE, banner.getVisibility());

		// The ad does not start by itself; the test launches it from the returned intent.
		PS_FullPageAd ad = (PS_FullPageAd) App.launch(request);
		assertEquals(SPLASH_AD, shadowOf((WebView) ad.findViewById(R.id.ps_fullpagead_webview)).getLastLoadedUrl());
		TextView text = (TextView) ad.findViewById(R.id.ps_fullpagead_textview);
		assertEquals("5 seconds remaining", text.getText().toString());
		// Back does not close the ad while its countdown runs.
		ad.onBackPressed();
		// Each one-second tick lowers the count, showing 4, 3, 2 and 1 while the ad stays open.
		for (int left = 4; left > 0; left--) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(left + " seconds remaining", text.getText().toString());
			assertFalse(ad.isFinishing());
		}
		// The fifth tick takes the count to zero and finishes the ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ad.isFinishing());
		// no DFP ad in the reader: its banner takes no room from the page
		assertEquals(0, reader.findViewById(R.id.banner_container).getHeight());

		click(R.string.str_archive);
		// Leaving the reader shows the banner again.
		assertEquals(View.VISIBLE, banner.getVisibility());

		// an ad of no seconds closes at the first tick
		request.putExtra("timeDelay", 0);
		ad = (PS_FullPageAd) App.launch(request);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ad.isFinishing());
	}

	@Test
	public void aReaderOpenedWhileTheAppIsNotInitializedCloses() {
		tabs = App.start();
		((PS_Application) tabs.getApplication()).isInitialized = false;
		// A reader built outside the tab host while isInitialized is false finishes during setup.
		assertTrue(Robolectric.buildActivity(PS_Reader.class).setup().get().isFinishing());
	}

	/**
	 * Read on the Archive tab's edition: the reader tab shows it with that label, and the full-page ad of the
	 * settings opens (its intent is returned)
	 */
	private Intent readNewest(String page) {
		coverFlow(PS_TabHostActivity.ARCHIVE_TAB);
		tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB).findViewById(R.id.cover_read_button)
				.performClick();
		App.runUntil(() -> PS_TabHostActivity.READER_TAB.equals(tabs.getTabHost().getCurrentTabTag()), 20);
		reader = (PS_Reader) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
		label = (TextView) reader.findViewById(R.id.reader_pagenumber);
		App.runUntil(() -> page.equals(label.getText().toString()), 20);
		// Every read starts the full-page ad with the splash page and a 5-second delay.
		Intent ad = App.next(PS_FullPageAd.class);
		assertEquals(SPLASH_AD, ad.getStringExtra("urlTarget"));
		assertEquals(5, ad.getIntExtra("timeDelay", 0));
		return ad;
	}

	/** Shows the tab and waits for its cover flow to get its covers */
	private AdapterView<?> coverFlow(String tab) {
		// Showing the tab creates its activity, so getActivity finds it afterwards.
		tabs.getTabHost().setCurrentTabByTag(tab);
		Activity activity = tabs.getLocalActivityManager().getActivity(tab);
		App.runUntil(() -> ((AdapterView<?>) activity.findViewById(R.id.coverflow)).getAdapter() != null, 10);
		return (AdapterView<?>) activity.findViewById(R.id.coverflow);
	}

	private static boolean whole(View view, String text) {
		TextView textView = (TextView) view;
		// True when the measured text fits inside the view's width minus its total padding,
		// drawables included. A 200 px view with 16 px on each side fits text up to 168 px.
		return textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight() >= textView.getPaint().measureText(text);
	}

	private static boolean onScreen(View view, int width) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Only Buttons are tested, each needing to lie between 0 and the given width. Other views
		// pass and only recurse into their children.
		boolean in = !(view instanceof Button) || at[0] >= 0 && at[0] + view.getWidth() <= width;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			in &= onScreen(((ViewGroup) view).getChildAt(i), width);
		return in;
	}

	private static String permission(PS_Application application, String title, String edition) {
		// A one-element array lets the anonymous listener set the answer. It stays "none" if
		// neither callback runs during the call.
		String[] answer = { "none" };
		application.requestDownloadPermission(application, title, edition, false, new PS_Misc.GetAccessListener() {
			@Override
			public void onAccessGranted() {
				answer[0] = "granted";
			}

			@Override
			public void onAccessDenied() {
				answer[0] = "denied";
			}
		});
		return answer[0];
	}

	/** Clicks the reader's button of that text (the layout wires them with android:onClick) */
	private void click(int text) {
		// Searches from the reader's decor view; performClick then fires the handler the layout
		// wired.
		find(reader.getWindow().getDecorView(), reader.getString(text)).performClick();
	}

	private static View find(View view, String text) {
		// contentEquals compares against the button's CharSequence text, styled or plain.
		if (view instanceof Button && text.contentEquals(((Button) view).getText()))
			return view;
		// The search is depth-first, so the first matching button in child order wins.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
