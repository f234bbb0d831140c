/*
 * Checks how the reader's tools manager turns a tap on a link annotation in a PDFViewCtrl into an
 * activity start. Each tap loads a fresh document, adds a URI link on page 1, sends a down/up
 * touch pair and reads the next activity the host activity was asked to start. Web addresses
 * become a view intent and bare e-mail addresses a send intent. Video watch links become either
 * the web URL or the installed video app's own scheme. Any other text starts nothing and leaves
 * the view on page 1.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import pdftron.PDF.Action;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Rect;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PS_LinkActionTest {

	/**
	 * One activity and one view serve every tap in the test, and setDoc replaces the document each
	 * time, so earlier links do not stay on the page.
	 */
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private PDFViewCtrl view = new PDFViewCtrl(activity, null);

	/** Taps a link with that URI, alone on page 1 of a 4-page document that fills the view */
	private Intent tap(String uri) throws Exception {
		view.setDoc(new PDFDoc(new ByteArrayInputStream("%PDF-1.4 /Type /Page /Type /Page /Type /Page /Type /Page"
				.getBytes(StandardCharsets.ISO_8859_1))));
		// The manager is installed on the view so that the taps below reach the reader's link
		// handling.
		view.setToolManager(new PS_ToolsManager(view));
		// Gives the view the 612 by 792 area that the tap coordinates below are computed against.
		view.layout(0, 0, 612, 792);
		PDFDoc doc = view.getDoc();
		doc.getPage(1).annotPushBack(Link.create(doc, new Rect(100, 100, 200, 200), Action.createURI(doc, uri)));
		long now = SystemClock.uptimeMillis();
		// PDF page coordinates grow upward from the bottom and view coordinates grow downward from
		// the top, so page point (150, 150), the centre of the 100–200 link rectangle, becomes
		// view point (150, 792 − 150 = 642).
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 792 - 150, 0));
		// The up event comes 50 ms after the down event at the same point, so the pair is a short
		// tap, not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 150, 792 - 150, 0));
		// Running the main looper for a second lets delayed tap handling finish before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// This is null when the tap started nothing, which the last assertion relies on.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensWebLinksVideosAndEmailAddressesAndIgnoresOtherText() throws Exception {
		Intent web = tap("http://www.ala.org/");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.ala.org/"), web.getData());

		Intent email = tap("letters@edition-host.example");
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "letters@edition-host.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// without the YouTube app the video plays in the browser, with it in the app
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=AmLib2015v1"), tap("http://www.youtube.com/watch?v=AmLib2015v1").getData());
		// Registering the video app's launcher activity makes the package manager report it as
		// installed, so the next tap should switch to the app's own URI. The extra feature
		// parameter on that link shows that only the v value is carried over.
		ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addActivityIfNotPresent(youtube);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(youtube, launcher);
		assertEquals(Uri.parse("vnd.youtube://AmLib2015v1"), tap("http://www.youtube.com/watch?v=AmLib2015v1&feature=youtube_gdata_player").getData());

		// Plain text is neither a web nor an e-mail address, so nothing may start and the view
		// must not have moved to another page.
		assertNull(tap("see inside"));
		assertEquals(1, view.getCurrentPage());
	}
}
