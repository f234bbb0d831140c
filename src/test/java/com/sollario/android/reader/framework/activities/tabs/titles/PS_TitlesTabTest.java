/*
 * Checks the Titles tab of the started app. Its cover flow must hold two titles with the first
 * one's name as the header. Tapping the second cover must switch to the Archive tab showing that
 * title's two editions. Destroying the Titles tab's activity must leave the application's list of
 * publications intact.
 */
package com.sollario.android.reader.framework.activities.tabs.titles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.coverflow.CoverFlow;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class PS_TitlesTabTest {

	@Test
	public void tappingATitleOpensItsArchive() {
		PS_TabHostActivity tabs = App.start();
		PS_TitlesTab titles = (PS_TitlesTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.TITLES_TAB);
		CoverFlow covers = (CoverFlow) titles.findViewById(R.id.coverflow);
		// Running the looper for 200 ms lets posted work fill the adapter and header before they
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(2, covers.getAdapter().getCount());
		assertEquals("American Libraries", ((TextView) titles.findViewById(R.id.cover_flow_header)).getText().toString());

		// Position and id 1 select the second title.
		covers.performItemClick(null, 1, 1);

		assertEquals(PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());
		Activity archive = tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(2, ((CoverFlow) archive.findViewById(R.id.coverflow)).getAdapter().getCount());
		assertEquals("February/March 2015", ((TextView) archive.findViewById(R.id.cover_flow_header)).getText().toString());
	}

	@Test
	public void theTitlesTabGoingLeavesTheAppItsPublications() {
		PS_TabHostActivity tabs = App.start();
		// true also finishes the activity, and the application's publications must still be there
		// after it is gone.
		tabs.getLocalActivityManager().destroyActivity(PS_TabHostActivity.TITLES_TAB, true);
		assertEquals(2, ((PS_Application) RuntimeEnvironment.getApplication()).getPublications().size());
	}
}
