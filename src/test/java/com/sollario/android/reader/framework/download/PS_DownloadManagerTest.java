/*
 * Drives the app's UI from the tab host to check edition and page downloads end to end against the
 * test publisher server. openTab switches the TabHost and idles the main looper before fetching
 * the tab's activity. The Downloads list is read by asking its adapter for row views directly.
 * Download progress is polled from the PS_EditionDataSource the download manager owns. Its
 * download_state is read as plain numbers: 0 queued, 2 downloading, 1 paused, and 4 once the whole
 * file is written, as the row texts checked beside them show. Downloaded files are compared byte
 * for byte with the server's copy.
 */
package com.sollario.android.reader.framework.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_SubscriptionDialog;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;

@RunWith(AppTestRunner.class)
public class PS_DownloadManagerTest {

	/** American Libraries (free): March/April 2015 (4 pages, newest) and January/February 2015 */
	private static final String EID = "e5a1c001-2015-4303-a001-000000000301";
	/**
	 * The older free edition, at position 1 of the Archive coverflow.
	 */
	private static final String EID2 = "e5a1c001-2015-4301-a001-000000000101";
	/** Library Technology Reports (paid): its newest edition */
	private static final String PAID_EID = "e5a1c002-2015-4302-a002-000000000201";

	/**
	 * Both fields are set by start() at the beginning of each test.
	 */
	private PS_TabHostActivity tabs;
	private PS_Application app;

	@Test
	public void savedEditionDownloadsWholeAndReadsOfflineAfterClearingData() throws Exception {
		start();
		Activity titles = openTab(PS_TabHostActivity.TITLES_TAB);
		((Gallery) titles.findViewById(R.id.coverflow)).setSelection(1);
		// Position 1 on the Titles tab is the paid title, so Download opens the subscription
		// dialog instead of queueing. The null check below shows no edition record was created.
		titles.findViewById(R.id.cover_download_button).performClick();
		runUntil(() -> App.started(PS_SubscriptionDialog.class));
		App.next(PS_SubscriptionDialog.class);
		assertNull(editions().getEdition(PAID_EID));

		openTab(PS_TabHostActivity.ARCHIVE_TAB).findViewById(R.id.cover_read_button).performClick();
		Activity reader = readerShowing("1 / 4");
		// Save edition from the reader's menu queues the whole file. The toast confirms the
		// queueing, and state 4 means the file is complete.
		reader.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.ps_menu_item_save_edition));
		assertEquals(app.getString(R.string.str_edition_added_to_download_queue), ShadowToast.getTextOfLatestToast());
		runUntil(() -> state(EID) == 4);
		File full = new File(app.getFilesDir(), "pdf/" + EID + "/full.pdf");
		assertArrayEquals(serverPdf(EID), Files.readAllBytes(full.toPath()));
		// A second save is refused with the already-in-downloads toast, so an edition is queued at
		// most once.
		reader.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.ps_menu_item_save_edition));
		assertEquals(app.getString(R.string.str_edition_already_in_downloads), ShadowToast.getTextOfLatestToast());

		Activity settings = openTab(PS_TabHostActivity.SETTINGS_TAB);
		assertTrue(app.getCacheDir().list().length > 0);
		settings.findViewById(R.id.settings_storage_button).performClick();
		confirm();
		// Clearing data may remove the cache directory itself or only empty it, and either case
		// ends the wait.
		runUntil(() -> !app.getCacheDir().exists() || app.getCacheDir().list().length == 0);
		// The storage label shows the remaining size, which reads 0B once the cache is empty.
		assertEquals(app.getString(R.string.str_clear_all_application_data) + " (0B)",
				((TextView) settings.findViewById(R.id.settings_storage_button_desc)).getText().toString());
		// Clearing data also leaves the reader with no open document.
		assertNull(document(reader));

		// With no active network, the read below can only come from the stored full.pdf.
		networkOff();
		ListView list = downloadsList();
		// The row's switcher must show its second child, the state of a finished download, before
		// its Read button is used.
		assertEquals(1, ((ViewFlipper) row(list, 0).findViewById(R.id.downloads_list_switcher)).getDisplayedChild());
		row(list, 0).findViewById(R.id.download_list_item_read_btn).performClick();
		runUntil(() -> document(reader) != null);
		assertEquals("1 / 4", text(reader.getWindow().getDecorView(), R.id.reader_pagenumber));

		row(downloadsList(), 0).findViewById(R.id.download_list_delete_button).performClick();
		confirm();
		// Deleting removes the file first, then the record goes too. The Downloads flipper returns
		// to its first child once no download remains.
		runUntil(() -> !full.exists());
		assertNull(editions().getEdition(EID));
		Activity downloads = tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.DOWNLOADS_TAB);
		runUntil(() -> ((ViewFlipper) downloads.findViewById(R.id.downloads_flipper)).getDisplayedChild() == 0);
	}

	@Test
	public void pausedDownloadResumesToTheWholeFile() throws Exception {
		start();
		ListView list;
		// the downloads wait behind other work on the app's one background thread, as they do on a device
		CountDownLatch busy = new CountDownLatch(1);
		// A task blocked on the latch holds the serial executor, so work queued on it waits until
		// the finally block counts down. The list states are checked meanwhile.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			Activity archive = openTab(PS_TabHostActivity.ARCHIVE_TAB);
			// The first click queues the newest edition at position 0. The second click, after
			// selecting position 1, queues the older one.
			archive.findViewById(R.id.cover_download_button).performClick();
			((Gallery) archive.findViewById(R.id.coverflow)).setSelection(1);
			idle();
			archive.findViewById(R.id.cover_download_button).performClick();
			// The first queued edition is marked downloading (2) and the second waits queued (0).
			assertEquals(2, state(EID));
			assertEquals(0, state(EID2));
			// Clicking again for the same edition adds exactly one toast, the already-in-downloads
			// one.
			int toasts = ShadowToast.shownToastCount();
			archive.findViewById(R.id.cover_download_button).performClick();
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(app.getString(R.string.str_edition_already_in_downloads), ShadowToast.getTextOfLatestToast());

			list = downloadsList();
			// An effectively final copy for the lambdas, since list is assigned inside the try but
			// still read after it.
			ListView rows = list;
			runUntil(() -> rows.getAdapter().getCount() == 2);
			assertEquals(app.getString(R.string.str_downloading), text(row(list, 0), R.id.download_list_item_status));
			assertEquals(app.getString(R.string.str_queued), text(row(list, 1), R.id.download_list_item_status));
			row(list, 0).findViewById(R.id.download_list_item_pause_button).performClick();
			// Pausing the first download hands its turn to the queued edition (now 2), and the
			// paused row's button reads Resume. The paused edition reads 1.
			runUntil(() -> state(EID2) == 2 && app.getString(R.string.str_resume).equals(text(row(rows, 0), R.id.download_list_item_pause_button)));
			assertEquals(1, state(EID));

			// Cancelling the queued row and confirming removes both its row and its record.
			row(list, 1).findViewById(R.id.download_list_item_cancel_btn).performClick();
			confirm();
			runUntil(() -> rows.getAdapter().getCount() == 1);
			assertNull(editions().getEdition(EID2));
		} finally {
			// Released in finally so a failing assertion does not leave the executor blocked.
			busy.countDown();
		}
		assertEquals(app.getString(R.string.str_paused), text(row(list, 0), R.id.download_list_item_status));
		// The same button now resumes the download. The finished file must equal the server's
		// whole file.
		row(list, 0).findViewById(R.id.download_list_item_pause_button).performClick();
		runUntil(() -> state(EID) == 4);
		assertArrayEquals(serverPdf(EID), Files.readAllBytes(new File(app.getFilesDir(), "pdf/" + EID + "/full.pdf").toPath()));
		// The cancelled edition never left a full file.
		assertFalse(new File(app.getFilesDir(), "pdf/" + EID2 + "/full.pdf").exists());
	}

	@Test
	public void savedPageIsListedReadsOfflineAndDeletes() {
		start();
		openTab(PS_TabHostActivity.ARCHIVE_TAB).findViewById(R.id.cover_read_button).performClick();
		Activity reader = readerShowing("1 / 4");
		// Save page writes a one-page file, named by its page number, in the edition's folder
		// before the toast is checked.
		reader.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.ps_menu_item_save_page));
		assertEquals(app.getString(R.string.str_page_added_to_downloads), ShadowToast.getTextOfLatestToast());
		File page = new File(app.getFilesDir(), "pdf/" + EID + "/1.pdf");
		assertTrue(page.exists());

		tabs.openDownloadsTabToPages();
		ListView list = downloadsList();
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Pages are listed with their page number, so page 1 reads "Page 1".
		assertEquals("Page 1", text(row(list, 0), R.id.downloads_list_edition_pages));
		networkOff();
		row(list, 0).findViewById(R.id.download_list_item_read_btn).performClick();
		// A saved page opens as a one-page document, and its label has no spaces, unlike the
		// edition's "1 / 4".
		readerShowing("1/1");

		tabs.openDownloadsTabToPages();
		row(downloadsList(), 0).findViewById(R.id.download_list_delete_button).performClick();
		confirm();
		// Page deletion completes within confirm's idle, so the toast, the file and the record are
		// checked without waiting.
		assertEquals(app.getString(R.string.str_page_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(page.exists());
		assertTrue(editions().getAllPages().isEmpty());
	}

	private void start() {
		tabs = App.start();
		app = (PS_Application) RuntimeEnvironment.getApplication();
	}

	private PS_EditionDataSource editions() {
		return app.getDownloadManager().getEditionDataSource();
	}

	/**
	 * Throws NullPointerException when the edition has no record. The callers here ask only after
	 * it was created.
	 */
	private int state(String eid) {
		return editions().getEdition(eid).download_state;
	}

	private Activity openTab(String tag) {
		tabs.getTabHost().setCurrentTabByTag(tag);
		// Idling first lets the tab's activity be created before getActivity is asked for it.
		idle();
		return tabs.getLocalActivityManager().getActivity(tag);
	}

	/** The Downloads tab's list, once it shows the rows of the list chosen */
	private ListView downloadsList() {
		ListView list = (ListView) openTab(PS_TabHostActivity.DOWNLOADS_TAB).findViewById(R.id.downloads_list);
		// The list's adapter is set later than the view, so rows are read only once it exists.
		runUntil(() -> list.getAdapter() != null);
		return list;
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter on each call, so a row read before a change
		// must be read again to see it.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void networkOff() {
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static PDFDoc document(Activity reader) {
		// The PDF view is the container's first child. Its document is null when nothing is open.
		return ((PDFViewCtrl) ((ViewGroup) reader.findViewById(R.id.pdfcontainer)).getChildAt(0)).getDoc();
	}

	/** The Reader tab, once its page label shows that text */
	private Activity readerShowing(String pageLabel) {
		// The Reader tab's activity exists only once it is opened, so wait for it before waiting
		// for its page label.
		runUntil(() -> tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB) != null);
		Activity reader = tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
		runUntil(() -> pageLabel.equals(((TextView) reader.findViewById(R.id.reader_pagenumber)).getText().toString()));
		return reader;
	}

	private static byte[] serverPdf(String eid) throws IOException {
		// Fetches the server's copy directly, for byte comparison.
		try (InputStream in = new URL("http://cdn.publisher.example/zip/" + eid + "/edition.pdf").openStream()) {
			return in.readAllBytes();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Like App.runUntil, but lets the main looper's clock run too, so delayed posts (the reader's start) happen */
	private static void runUntil(BooleanSupplier condition) {
		App.runUntil(condition, 30);
	}
}
