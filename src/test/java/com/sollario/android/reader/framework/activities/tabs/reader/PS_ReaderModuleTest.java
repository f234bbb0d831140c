/*
 * Builds the reader module activity straight from an intent, outside the tab host, and checks how
 * its extras select an edition. With only pubGUID it reads the publication's newest edition. With
 * editionGUID plus pages, date and name it reads that edition. An editionGUID that is not in the
 * list ends the activity with a toast. startingPage picks the page shown, which page reads from
 * the label as n / total.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PS_ReaderModuleTest {

	private static final String AMERICAN_LIBRARIES = "3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01";

	@Test
	public void byPubGuidReadsTheNewestEditionOnItsStartPage() {
		App.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PS_ReaderModule.class);
		intent.putExtra("pubGUID", AMERICAN_LIBRARIES);
		intent.putExtra("startingPage", 2);
		PS_ReaderModule reader = Robolectric.buildActivity(PS_ReaderModule.class, intent).setup().get();

		// Waits for 2 / 4, page 2 of the four-page newest edition.
		App.runUntil(() -> page(reader).equals("2 / 4"), 30);
		assertEquals("e5a1c001-2015-4303-a001-000000000301", reader.editionGuid);
	}

	@Test
	public void withAFullEditionReadsThatEdition() {
		App.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PS_ReaderModule.class);
		intent.putExtra("pubGUID", AMERICAN_LIBRARIES);
		intent.putExtra("editionGUID", "e5a1c001-2015-4301-a001-000000000101");
		intent.putExtra("pages", "4");
		intent.putExtra("date", "01/01/2015");
		intent.putExtra("name", "January/February 2015");
		intent.putExtra("startingPage", 3);
		PS_ReaderModule reader = Robolectric.buildActivity(PS_ReaderModule.class, intent).setup().get();

		App.runUntil(() -> page(reader).equals("3 / 4"), 30);
		assertEquals("e5a1c001-2015-4301-a001-000000000101", reader.edition.editionguid);
	}

	@Test
	public void anEditionNotInTheListClosesWithTheFailure() {
		App.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PS_ReaderModule.class);
		intent.putExtra("pubGUID", AMERICAN_LIBRARIES);
		intent.putExtra("editionGUID", "e5a1c001-2015-4309-a001-000000000901");
		PS_ReaderModule reader = Robolectric.buildActivity(PS_ReaderModule.class, intent).setup().get();

		// The lookup of the unknown edition fails asynchronously, so isFinishing itself is the
		// wait condition.
		App.runUntil(reader::isFinishing, 30);
		// The loading dialog must be closed, not left showing over the finished activity.
		assertFalse(reader.progressDialog.isShowing());
		assertEquals("Failed to download the print edition. Please try again", ShadowToast.getTextOfLatestToast());
	}

	private static String page(PS_Reader reader) {
		return ((TextView) reader.findViewById(R.id.reader_pagenumber)).getText().toString();
	}
}
