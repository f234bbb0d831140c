/*
 * Exercises PS_EditionDataSource directly on a plain Robolectric application, with no app start.
 * Edition records move between queued, in progress, paused and finished. Saved pages are kept and
 * deleted by page guid. Deleting an edition removes its full.pdf but not page files in the same
 * folder. Reads go through both getEdition and the getEditions map, and the tests check the map
 * after changes made through the other calls.
 */
package com.sollario.android.reader.framework.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.testsupport.App;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PS_EditionDataSourceTest {

	@Test
	public void storesAnEditionAndItsDownloadState() {
		PS_EditionDataSource source = new PS_EditionDataSource(RuntimeEnvironment.getApplication());
		source.createEdition("e1", "p1", 4, "March 2015");
		// A new edition record starts queued.
		assertEquals(PS_EditionModel.DOWNLOAD_QUEUED, source.getEdition("e1").download_state);

		source.startDownload("e1");
		// Progress is stored as given, here 3.
		source.setDownloadProgress("e1", 3);
		PS_EditionModel edition = source.getEdition("e1");
		assertEquals(PS_EditionModel.DOWNLOAD_IN_PROGRESS, edition.download_state);
		assertEquals(3, edition.downloadProgress);
		assertEquals("March 2015", edition.name);

		source.setLastModifiedDate("e1", "Sun, 01 Mar 2015 00:00:00 GMT");
		source.pauseDownload("e1");
		assertEquals(PS_EditionModel.DOWNLOAD_PAUSED, source.getEdition("e1").download_state);
		// the list the Downloads tab and the download manager read follows every change
		assertEquals("Sun, 01 Mar 2015 00:00:00 GMT", source.getEditions().get("e1").lastModified);

		source.createEdition("e2", "p1", 3, "April 2015");
		// Resuming sets a paused edition back to queued, not straight to in progress.
		source.resumeDownload("e1");
		assertEquals(PS_EditionModel.DOWNLOAD_QUEUED, source.getEditions().get("e1").download_state);
		source.notifyDownloadFinished("e2");
		assertEquals(PS_EditionModel.DOWNLOAD_FINISHED, source.getEditions().get("e2").download_state);
		// e1 is queued and e2 finished, so only e1 counts as unfinished.
		assertEquals(1, source.getUnfinishedDownloads().size());
		assertEquals("e1", source.getUnfinishedDownloads().get(0).guid);

		source.deleteEdition("e1", false);
		assertNull(source.getEdition("e1"));
		// Only e2 remains in the map after e1's deletion.
		assertEquals(1, source.getEditions().size());
	}

	@Test
	public void keepsSavedPagesByPageGuid() {
		PS_EditionDataSource source = new PS_EditionDataSource(RuntimeEnvironment.getApplication());
		// The page guid here joins edition guid and page number, but lookups go by the whole guid
		// string.
		source.createPage("e1_3", "e1", "p1", 3, "March 2015");
		source.createPage("e2_1", "e2", "p1", 1, "April 2015");
		PS_PageModel page = source.getPage("e1_3");
		assertEquals(3, page.page);
		assertEquals("e1", page.eguid);
		assertEquals(2, source.getAllPages().size());

		source.deletePage("e1_3");
		assertNull(source.getPage("e1_3"));
		// With e1_3 gone, e2_1 is the only page and so the first.
		assertEquals("e2_1", source.getAllPages().get(0).guid);
	}

	@Test
	public void deletingAnEditionRemovesItsDownloadedFileButNotItsSavedPages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File folder = new File(app.getFilesDir(), "pdf/e1");
		folder.mkdirs();
		File full = new File(folder, "full.pdf");
		File page = new File(folder, "2.pdf");
		// Both files hold the same four bytes, so only their names tell them apart.
		Files.write(full.toPath(), new byte[] { '%', 'P', 'D', 'F' });
		Files.write(page.toPath(), new byte[] { '%', 'P', 'D', 'F' });
		PS_EditionDataSource source = new PS_EditionDataSource(app);
		source.createEdition("e1", "p1", 4, "March 2015");

		source.deleteEdition("e1");
		// The full file may still exist when deleteEdition returns, so the test waits for it to go
		// before checking the page file.
		App.runUntil(() -> !full.exists(), 10);
		assertTrue(page.exists());
		assertNull(source.getEdition("e1"));
	}
}
