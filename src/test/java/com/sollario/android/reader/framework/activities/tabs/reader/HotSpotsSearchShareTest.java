/*
 * Opens the newest edition of the first title in the reader and checks where its PDF links, search
 * results and share menu lead. Every test calls read first. It starts the app, presses Read on the
 * archive tab, waits for the reader tab to show page one, and takes the full-page ad's intent,
 * leaving tabs and reader in fields. link finds a link annotation through the PDFTron document.
 * tap converts that link's rectangle from page points to view pixels and sends a down and an up
 * touch. menu walks the reader's dialog lists by item title. Results from child activities such as
 * the search box are handed back to the reader with receiveResult.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.PS_FullPageAd;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveTab;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search.PS_SearchBox;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;
import com.twitter.android.TwitterWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

/** Jobs 7-9 with an edition open in the reader: hot-spots on its pages, search, share */
@RunWith(AppTestRunner.class)
public class HotSpotsSearchShareTest {

	/**
	 * MARCH_2015 goes into the expected share link; JANUARY_2015 identifies the other edition's
	 * search result.
	 */
	private static final String MARCH_2015 = "e5a1c001-2015-4303-a001-000000000301", JANUARY_2015 = "e5a1c001-2015-4301-a001-000000000101";

	private PS_TabHostActivity tabs;
	private PS_Reader reader;

	@Test
	public void aPageNumberLinkMovesTheReaderAndAnAtexObjectOpensItsTarget() throws Exception {
		read();
		// Annotations load with the page, so the test waits until page 1 has a link whose URI
		// starts with 4.
		App.runUntil(() -> link(1, "4") != null, 30);
		// A link whose URI is a page number moves the reader to that page, here 4 / 4.
		tap(link(1, "4"));
		assertEquals("4 / 4", pageLabel());

		reader.goBack(null);
		App.runUntil(() -> link(3, "atex://object?type=OLINK") != null, 30);
		// The object link starts an ACTION_VIEW intent for its target instead of moving the
		// reader.
		tap(link(3, "atex://object?type=OLINK"));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.ala.org/", view.getDataString());
	}

	@Test
	public void aSearchResultInAnotherEditionOpensThatEditionAtItsPage() {
		read();
		EditText term = (EditText) reader.findViewById(R.id.ps_reader_search_box);
		term.setText("ebooks");
		// onEditorAction with the search action submits the term as the keyboard would.
		term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The intent for the started search box doubles as the request passed to receiveResult
		// below.
		Intent searching = App.next(PS_SearchBox.class);
		PS_SearchBox box = (PS_SearchBox) App.launch(searching);
		ListView results = (ListView) box.findViewById(R.id.ps_search_box_results);
		App.runUntil(() -> results.getCount() == 1, 20);	// page 3 of this edition

		((CheckBox) box.findViewById(R.id.ps_search_box_archive)).setChecked(true);
		((EditText) box.findViewById(R.id.ps_search_box_term)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		App.runUntil(() -> results.getCount() == 2, 20);	// and page 4 of January/February 2015
		// Result order is not fixed, so the other edition's result is located by its eid.
		int other = ((PS_SearchResult) results.getItemAtPosition(0)).eid.equals(JANUARY_2015) ? 0 : 1;
		results.performItemClick(null, other, other);
		// Hands the box's result to the reader as the answer to that request.
		shadowOf(reader).receiveResult(searching, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());

		PS_Application application = (PS_Application) RuntimeEnvironment.getApplication();
		// The other edition opens asynchronously, so the wait needs both the selected edition and
		// the page label.
		App.runUntil(() -> application.getSelectedEdition().editionguid.equals(JANUARY_2015) && "4 / 4".equals(pageLabel()), 30);
		// getCurrentPage is 1-based, matching the 4 shown in the label.
		assertEquals(4, reader.mPDFView.getCurrentPage());
	}

	@Test
	public void theSharesCarryTheLinkOfThePage() {
		read();
		// The share link names the edition and page 1, the page the reader opened on.
		String link = "http://edition.digitaleditions.example/launch.aspx?eid=" + MARCH_2015 + "&pnum=1";

		// menu opens the reader's menu, chooses Share, then Email from the list that follows.
		menu(R.string.str_share, R.string.str_email);
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		// The body is a Spanned whose first URLSpan carries the link.
		Spanned body = (Spanned) email.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(body.toString().startsWith("American Libraries - Edition March/April 2015"));
		assertEquals(link, body.getSpans(0, body.length(), URLSpan.class)[0].getURL());

		menu(R.string.str_share, R.string.str_facebook);
		App.runUntil(() -> "Posted to Facebook successfully".equals(ShadowToast.getTextOfLatestToast()), 10);
		menu(R.string.str_share, R.string.str_twitter);
		// The Twitter post must contain the link, a space, and the edition name.
		App.runUntil(() -> TwitterWrapper.getPosts().contains(link + " March/April 2015"), 10);
	}

	/** Starts the app and reads the newest edition of the first title (Archive tab, Read) */
	private void read() {
		tabs = App.start();
		tabs.openArchiveTab();
		PS_ArchiveTab archive = (PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB);
		// The Read button needs a filled cover flow, so the wait is on its adapter.
		App.runUntil(() -> ((AdapterView<?>) archive.findViewById(R.id.coverflow)).getAdapter() != null, 10);
		archive.findViewById(R.id.cover_read_button).performClick();
		// The assignment inside the condition re-reads the reader tab on each poll until it exists
		// and shows 1 / 4.
		App.runUntil(() -> (reader = (PS_Reader) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB)) != null
				&& "1 / 4".equals(pageLabel()), 60);
		// Takes the full-page ad intent the reader started; these tests never launch the ad.
		App.next(PS_FullPageAd.class);
	}

	private String pageLabel() {
		return ((TextView) reader.findViewById(R.id.reader_pagenumber)).getText().toString();
	}

	/** The link annotation on the page whose URI starts so, or null */
	private Link link(int pnum, String uri) {
		try {
			// Pages in the PDF document are numbered from 1.
			Page page = reader.mPDFView.getDoc().getPage(pnum);
			for (int i = 0; i < page.getNumAnnots(); i++) {
				Annot annot = page.getAnnot(i);
				// The URI is matched by prefix, so "4" would also match a longer URI beginning
				// with 4.
				if (annot instanceof Link && ((Link) annot).getAction().getSDFObj().findObj("URI").getAsPDFText().startsWith(uri))
					return (Link) annot;
			}
			return null;
		} catch (Exception e) {
			// Wraps checked PDF exceptions so link can be called from a runUntil lambda.
			throw new IllegalStateException(e);
		}
	}

	/** Taps the middle of the link on the current page, which fills the reader's view */
	private void tap(Link link) throws Exception {
		Page page = reader.mPDFView.getDoc().getPage(reader.mPDFView.getCurrentPage());
		Rect rect = link.getRect();
		// PDF x and view x both run left to right: the link's centre as a fraction of the page
		// width, times the view width.
		float x = (float) ((rect.getX1() + rect.getX2()) / 2 / page.getPageWidth() * reader.mPDFView.getWidth());
		// PDF y grows upward while view y grows downward, hence 1 minus the fraction. A centre at
		// 600 of 800 points in a 1000 px view gives (1 - 0.75) * 1000 = 250 px.
		float y = (float) ((1 - (rect.getY1() + rect.getY2()) / 2 / page.getPageHeight()) * reader.mPDFView.getHeight());
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same point form a tap.
		reader.mPDFView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.mPDFView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets a second of uptime pass so that work posted by the tap has run before the test
		// checks.
		long until = SystemClock.uptimeMillis() + 1000;
		App.runUntil(() -> SystemClock.uptimeMillis() > until, 10);
	}

	/** Opens the reader's menu (its button) and picks the items of those titles in turn */
	private void menu(int... titles) {
		// The menu button opens an AlertDialog, and each title is looked up in the latest dialog's
		// list.
		reader.findViewById(R.id.ps_reader_menu_btn).performClick();
		for (int title : titles) {
			// A run with an always-true condition gives the dialog opened by the previous click a
			// chance to show.
			App.runUntil(() -> true, 1);
			ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// Items are matched by toString against the title's string resource.
			for (int i = 0; i < items.getCount(); i++)
				if (items.getItemAtPosition(i).toString().equals(reader.getString(title)))
					items.performItemClick(null, i, i);
		}
		// Lets the action of the last choice run.
		App.runUntil(() -> true, 1);
	}
}
