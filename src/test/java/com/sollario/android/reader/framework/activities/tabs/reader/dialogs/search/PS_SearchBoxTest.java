package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.sollario.android.reader.framework.R;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PS_SearchBoxTest {

	@Test
	public void returnsTheEditionAndPageOfTheResultChosen() {
		App.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PS_SearchBox.class);
		intent.putExtra("eid", "E1");
		intent.putExtra("editionName", "May 2014");
		PS_SearchBox box = Robolectric.buildActivity(PS_SearchBox.class, intent).setup().get();

		// a search answer in the server's format (stubs/server/FORMATS.md, "Search")
		box.showResults("<results hitCount=\"2\"><result pnum=\"3\" eid=\"E1\" name=\"May 2014\">libraries</result>"
				+ "<result pnum=\"7\" eid=\"E2\" name=\"June 2014\">more libraries</result></results>");
		ListView list = (ListView) box.findViewById(R.id.ps_search_box_results);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);

		assertTrue(box.isFinishing());
		Intent result = shadowOf(box).getResultIntent();
		assertEquals("E2", result.getStringExtra("eid"));
		assertEquals(7, result.getIntExtra("pnum", 0));
	}
}
