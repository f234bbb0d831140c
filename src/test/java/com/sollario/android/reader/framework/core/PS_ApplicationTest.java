/*
 * Checks how PS_Application looks up publications and editions by GUID after App.start. getEdition
 * finds an edition and also one of its supplements. While downloadPublicationsXml reloads the
 * lists, lookups return null. launchEdition for an edition that is neither listed nor downloaded
 * leaves the current tab as it was.
 */
package com.sollario.android.reader.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PS_ApplicationTest {

	@Test
	public void getEditionFindsEditionsAndTheirSupplements() {
		App.start();
		PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
		PS_Edition edition = app.publications.get(0).editions.get(0);

		// The publication GUID is upper-case here and lower-case below, so the lookup has to match
		// it regardless of case.
		assertSame(edition, app.getEdition("3F6C2A9E-5B1D-4E7A-8C2F-1A9D7E4B6C01", "e5a1c001-2015-4303-a001-000000000301"));
		// A supplement is found through the same call as its edition, by its own edition GUID.
		assertSame(edition.supplements.get(0),
				app.getEdition("3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01", "e5a1c001-2015-4303-a001-000000000311"));
	}

	@Test
	public void whileTheEditionsListsLoadAgainNothingIsFoundYet() {
		App.start();
		PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
		// as a second start does (the splash opened by a notification), until the lists come in
		app.downloadPublicationsXml(allSuccessful -> {});
		// Right after the reload starts, the publication list reads as empty, so both lookups
		// miss.
		assertNull(app.getPublication("3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01"));
		assertNull(app.getEdition("3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01", "e5a1c001-2015-4303-a001-000000000311"));
		// Waits until the reloaded list has the publication again, which shows the misses above
		// were only while loading.
		App.runUntil(() -> app.getPublication("3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01") != null, 30);
	}

	@Test
	public void anEditionNeitherListedNorDownloadedOpensNothing() {
		PS_TabHostActivity tabs = App.start();
		PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
		String tab = tabs.getTabHost().getCurrentTabTag();
		app.launchEdition(tabs, "3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01", "e5a1c001-2013-4301-a001-000000000101");
		// The same tab tag means launchEdition opened nothing for the unknown edition.
		assertEquals(tab, tabs.getTabHost().getCurrentTabTag());
	}
}
