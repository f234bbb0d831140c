package com.sollario.android.reader.framework.activities.tabs.home;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PS_HomeTabTest {

	@Test
	public void showingTheHomeTabClosesTheTabScreen() {
		PS_TabHostActivity tabs = App.start();
		// started in the tab host the way its TabHost starts a tab's activity (no tab is added)
		tabs.getLocalActivityManager().startActivity(PS_TabHostActivity.HOME_TAB, new Intent(tabs, PS_HomeTab.class));
		// Starting the home tab's activity closes the whole tab host, not only the tab.
		assertTrue(tabs.isFinishing());
	}
}
