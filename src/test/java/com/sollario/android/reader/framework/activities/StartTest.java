package com.sollario.android.reader.framework.activities;

import static org.junit.Assert.assertEquals;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void startsToTheTabScreen() {
		PS_TabHostActivity tabs = App.start();
		assertEquals(5, tabs.getTabHost().getTabWidget().getTabCount());
	}
}
