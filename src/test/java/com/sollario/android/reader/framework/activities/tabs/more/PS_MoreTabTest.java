/*
 * Checks the More tab's list and its view flipper: the two rows, the slide to the downloads page,
 * and how Back walks back out. The tab is started by hand in the tab host's LocalActivityManager
 * under the More tag and then fetched by that tag. This lets its Back handling reach the tab host.
 */
package com.sollario.android.reader.framework.activities.tabs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_DownloadsModule;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PS_MoreTabTest {

	@Test
	public void downloadsPageSlidesInAndBackSlidesBackToTheList() {
		PS_TabHostActivity tabs = App.start();
		// started in the tab host the way its TabHost starts a tab's activity (no tab is added)
		tabs.getLocalActivityManager().startActivity(PS_TabHostActivity.MORE_TAB, new Intent(tabs, PS_MoreTab.class));
		PS_MoreTab more = (PS_MoreTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.MORE_TAB);

		ListView list = (ListView) more.findViewById(R.id.more_list);
		assertEquals(2, list.getAdapter().getCount());
		// The rows are plain TextViews, so getView's result is cast and read directly.
		assertEquals("Downloads", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("Settings", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

		// Clicking row 0 flips to the downloads page.
		list.performItemClick(null, 0, 0);
		ViewFlipper flipper = (ViewFlipper) more.findViewById(R.id.more_view_flipper);
		assertTrue(flipper.getCurrentView() instanceof PS_DownloadsModule);
		// A TranslateAnimation as the in-animation makes the page slide in.
		assertTrue(flipper.getInAnimation() instanceof TranslateAnimation);

		// The first Back only flips back to the list, so the tab host stays open.
		more.onBackPressed();
		assertEquals(list, flipper.getCurrentView());
		assertFalse(tabs.isFinishing());

		// Back on the list goes to the tab host: on its first tab it closes
		more.onBackPressed();
		assertTrue(tabs.isFinishing());
	}
}
