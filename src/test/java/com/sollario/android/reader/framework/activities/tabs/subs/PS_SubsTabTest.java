package com.sollario.android.reader.framework.activities.tabs.subs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class PS_SubsTabTest {

	@Test
	public void backGoesToTheTabHost() {
		PS_TabHostActivity tabs = App.start();
		// a tab of the tab host, as an app adding it gets it: its parent is the tab host
		ActivityController<PS_SubsTab> controller = Robolectric.buildActivity(PS_SubsTab.class, new Intent(tabs, PS_SubsTab.class));
		shadowOf(controller.get()).setParent(tabs);
		PS_SubsTab subs = controller.setup().get();

		// the tab host's Back: from the Archive tab (second, after Titles) to the first tab
		tabs.getTabHost().setCurrentTab(1);
		subs.onBackPressed();
		assertEquals(0, tabs.getTabHost().getCurrentTab());
	}
}
