/*
 * Fetches URLs from the test publisher server through PS_BitmapRetriever and records which
 * callback the listener got and on which thread. An image URL must end in finished with a bitmap
 * on the main thread. A page URL must end in cancelled.
 */
package com.sollario.android.reader.framework.download;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sollario.testsupport.App;
import com.sollario.testsupport.PublisherServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The branding images the splash screen fetches and saves */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PS_BitmapRetrieverTest {

	@Test
	public void anImageReachesItsListenerOnTheMainThreadAndAPageIsAFailure() {
		PublisherServer.ensureStarted();
		assertEquals(List.of("finished"), fetch("http://www.edition-host.example/images/logo.png"));
		// not an image: no null image for the listener to save
		assertEquals(List.of("cancelled"), fetch("http://www.edition-host.example/terms.aspx"));
	}

	/** What the listener is told, and whether off the main thread */
	private static List<String> fetch(String url) {
		List<String> told = new CopyOnWriteArrayList<String>();
		new PS_BitmapRetriever(url, new PS_BitmapRetriever.BitmapRetrieverListener() {
			@Override
			public void finished(Bitmap bitmap) {
				// A null bitmap is recorded under a different text, so a finished call without an
				// image fails the test's equality.
				told.add(onMain(bitmap == null ? "finished without an image" : "finished"));
			}

			@Override
			public void cancelled() {
				told.add(onMain("cancelled"));
			}
		}).execute();
		// Waits for the first callback. settle then lets anything still queued run, so a second
		// callback would show up as an extra entry.
		App.runUntil(() -> !told.isEmpty(), 30);
		App.settle();
		return told;
	}

	static String onMain(String what) {
		// Appends a suffix when not on the main looper. Both retriever tests compare against the
		// bare text to assert main-thread delivery.
		return Looper.myLooper() == Looper.getMainLooper() ? what : what + " off the main thread";
	}
}
