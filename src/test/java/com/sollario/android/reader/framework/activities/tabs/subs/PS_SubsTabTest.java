package com.sollario.android.reader.framework.activities.tabs.subs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PS_SubsTabTest {

	@Test
	public void backGoesToTheTabHost() {
		PS_TabHostActivity tabs = App.start();
		// started in the tab host the way its TabHost starts a tab's activity (no tab is added)
		tabs.getLocalActivityManager().startActivity(PS_TabHostActivity.SUBS_TAB, new Intent(tabs, PS_SubsTab.class));
		PS_SubsTab subs = (PS_SubsTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.SUBS_TAB);

		// the tab host's Back: from the Archive tab (second, after Titles) to the first tab
		tabs.getTabHost().setCurrentTab(1);
		// Back on a tab's activity is handled by the tab host, which moves to tab 0.
		subs.onBackPressed();
		assertEquals(0, tabs.getTabHost().getCurrentTab());
	}
}
