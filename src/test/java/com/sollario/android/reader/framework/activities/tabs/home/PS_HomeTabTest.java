package com.sollario.android.reader.framework.activities.tabs.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
public class PS_HomeTabTest {

	@Test
	public void showingTheHomeTabClosesTheTabScreenUnlessHeldInactive() {
		PS_TabHostActivity tabs = App.start();

		// while the tab host rebuilds its tabs it holds the Home tab inactive (resetTabs)
		ActivityController<PS_HomeTab> held = inTabHost(tabs).create().start();
		held.get().setActive(false);
		held.resume();
		assertFalse(tabs.isFinishing());

		inTabHost(tabs).setup();
		assertTrue(tabs.isFinishing());
	}

	/** A tab of the tab host, as an app adding it gets it: its parent is the tab host */
	private static ActivityController<PS_HomeTab> inTabHost(PS_TabHostActivity tabs) {
		ActivityController<PS_HomeTab> controller = Robolectric.buildActivity(PS_HomeTab.class, new Intent(tabs, PS_HomeTab.class));
		shadowOf(controller.get()).setParent(tabs);
		return controller;
	}
}
