/*
 * Exercises the archive tab inside the tab host: choosing an edition through the list picker,
 * refreshing the editions, and the supplements overlay opened by tapping a cover. openArchive
 * starts the app, switches to the archive tab, and keeps the tab host, the archive activity and
 * its cover flow in fields that the tests and answer share. Activities the archive starts are not
 * run automatically. answer launches the next one of the given type, lets the test act on it, and
 * feeds its result code and intent back to the archive. pass moves the main looper's clock
 * forward.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.coverflow.CoverFlow;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.Consumer;

@RunWith(AppTestRunner.class)
public class PS_ArchiveTabTest {

	private PS_TabHostActivity tabs;
	private PS_ArchiveTab archive;
	private CoverFlow covers;

	/** Starts the app and shows the archive of American Libraries */
	private PS_Application openArchive() {
		tabs = App.start();
		tabs.openArchiveTab();
		// The archive is a child activity of the tab host's LocalActivityManager, looked up by its
		// tab tag.
		archive = (PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB);
		covers = (CoverFlow) archive.findViewById(R.id.coverflow);
		// The 200 ms covers the delayed fill of the cover flow described on pass.
		pass(200);
		return (PS_Application) RuntimeEnvironment.getApplication();
	}

	/** Lets time pass on the main thread (the cover flow fills 200 ms after the tab shows, taps count again 300 ms after one) */
	private static void pass(int millis) {
		// idleFor advances the paused main looper's clock and runs the tasks that fall due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Shows the activity the archive started, lets it act, and hands its result back to the archive */
	private void answer(Class<? extends Activity> type, Consumer<Activity> act) {
		Intent intent = App.next(type);
		Activity started = App.launch(intent);
		act.accept(started);
		// Passing the original request intent lets Robolectric match the request code the archive
		// used when it started the activity.
		shadowOf(archive).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	@Test
	public void theEditionChosenFromTheListIsOpened() {
		PS_Application app = openArchive();
		archive.findViewById(R.id.cover_list_button).performClick();
		answer(PS_Picker.class, picker -> {
			ListView list = (ListView) picker.findViewById(R.id.picker_list);
			assertEquals(3, list.getAdapter().getCount());
			// Position 2 is the third edition; the GUID expected below belongs to it.
			list.performItemClick(null, 2, 2);
		});

		// Choosing an edition switches the host to the reader tab and records the choice as the
		// selected edition.
		assertEquals(PS_TabHostActivity.READER_TAB, tabs.getTabHost().getCurrentTabTag());
		assertEquals("e5a1c001-2014-4311-a001-000000001101", app.getSelectedEdition().editionguid);
	}

	@Test
	public void refreshReloadsTheEditionsList() {
		PS_Application app = openArchive();
		PS_Publication before = app.getSelectedPublication();

		archive.findViewById(R.id.archive_refresh_button).performClick();
		// Refresh replaces the selected publication object, so the wait compares by identity
		// against the one held before.
		App.runUntil(() -> app.getSelectedPublication() != before, 30);
		// Another 200 ms lets the cover flow refill from the new publication.
		pass(200);

		// assertSame shows that the adapter holds objects from the new edition list, not from the
		// old publication.
		assertSame(app.getSelectedPublication().editions.get(0), ((PS_ArchiveCoverAdapter) covers.getAdapter()).getItem(0));
		assertEquals(3, covers.getAdapter().getCount());
		assertEquals("March/April 2015", ((TextView) archive.findViewById(R.id.cover_flow_header)).getText().toString());
	}

	@Test
	public void theSupplementsChooserOpensTheEditionOrSupplementTapped() {
		PS_Application app = openArchive();
		// Tapping cover 0 starts the supplements overlay for that edition.
		covers.performItemClick(null, 0, 0);
		answer(PS_SupplementsOverlay.class, overlay -> {
			LinearLayout row = (LinearLayout) overlay.findViewById(R.id.supplements_edition_scroller_container);
			// The overlay row has exactly one child, the edition's single supplement.
			assertEquals(1, row.getChildCount());
			row.getChildAt(0).findViewById(R.id.supplements_edition_supplement).performClick();
		});
		assertEquals(PS_TabHostActivity.READER_TAB, tabs.getTabHost().getCurrentTabTag());
		assertSame(app.getSelectedPublication().editions.get(0).supplements.get(0), app.getSelectedEdition());

		tabs.openArchiveTab();
		// Back on the archive, 300 ms must pass before another tap on a cover counts.
		pass(300);
		covers.performItemClick(null, 0, 0);
		// Tapping the edition itself, rather than its supplement, selects the edition.
		answer(PS_SupplementsOverlay.class, overlay -> overlay.findViewById(R.id.supplements_edition).performClick());
		assertSame(app.getSelectedPublication().editions.get(0), app.getSelectedEdition());
	}

	@Test
	public void theArchiveComesBackWhileTheEditionsListsLoadAgain() {
		PS_Application app = openArchive();
		// as a second start does (the splash opened by a notification), until the lists come in
		app.downloadPublicationsXml(allSuccessful -> {});
		// The archive tab is left and reopened while the empty-callback download is still running.
		tabs.openTitleTab();
		tabs.openArchiveTab();
		assertEquals(PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());
	}
}
