/*
 * Drives the picker activity in its three modes, and the purchased-editions row adapter, under
 * Robolectric. Each test calls App.start first. Picker screens are built from a launch intent that
 * carries a mode and a string array, and the result code and result intent are read back from the
 * activity's shadow. Purchased-edition rows fill in their text asynchronously, so the tests poll
 * with App.runUntil until the expected text or toast shows. The last test stands up a local HTTP
 * server that answers with either a redirect or an empty reply, to check both outcomes.
 */
package com.sollario.android.reader.framework.activities.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.settings.SingleEditions_Adapter;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class PS_PickerTest {

	@Test
	public void eachModeListsItsRowsAndReturnsTheChoice() {
		App.start();
		PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();

		// editions (Archive tab): the names, the index chosen as the result code
		ArrayList<PS_Edition> editions = app.getPublication("3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01").editions;
		// Names are copied in list order, so a row's position equals the edition's index in
		// editions.
		String[] names = new String[editions.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = editions.get(i).name;
		PS_Picker picker = start(PS_Picker.EDITION_MODE, names);
		ListView list = (ListView) picker.findViewById(R.id.picker_list);
		assertEquals("List of editions", title(picker));
		// One row per entry of the publication's edition list, three here.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("January/February 2015", row(list, 1));
		// Clicks position 1 with id 1. The picker then finishes with result code 1, the clicked
		// position itself.
		list.performItemClick(null, 1, 1);
		assertTrue(picker.isFinishing());
		assertEquals(1, shadowOf(picker).getResultCode());

		// titles (Titles tab)
		picker = start(PS_Picker.TITLE_MODE, new String[] { "American Libraries", "Library Technology Reports" });
		// Only the title is checked for TITLE_MODE; its rows and its result are not asserted.
		assertEquals("List of titles", title(picker));

		// purchased editions (Settings): each row asks the server for its name and date; the choice comes with its eguid
		picker = start(PS_Picker.ARCHIVE_MODE, new String[] { "e5a1c002-2015-4302-a002-000000000201", "e5a1c002-2015-4301-a002-000000000101" });
		assertEquals("Purchased editions", title(picker));
		ListView singles = (ListView) picker.findViewById(R.id.picker_list);
		// A null convertView makes getView build a fresh row for position 1. The TextView kept
		// here is the instance the lookup later writes into, so the poll must watch this same
		// view.
		TextView second = (TextView) singles.getAdapter().getView(1, null, singles).findViewById(R.id.picker_list_item_tv);
		// The expected text is the edition name and its date joined by " - ", e.g. January 2015 -
		// 01/01/2015.
		App.runUntil(() -> second.getText().toString().equals("January 2015 - 01/01/2015"), 20);
		singles.performItemClick(null, 1, 1);
		assertEquals(1, shadowOf(picker).getResultCode());
		// The eguid extra is the second string passed in, matching the clicked position 1.
		assertEquals("e5a1c002-2015-4301-a002-000000000101", shadowOf(picker).getResultIntent().getStringExtra("eguid"));
	}

	@Test
	public void aRecycledPurchasedEditionRowKeepsItsOwnText() {
		App.start();
		SingleEditions_Adapter singles = new SingleEditions_Adapter(RuntimeEnvironment.getApplication(),
				new String[] { "e5a1c002-2015-4302-a002-000000000201", "e5a1c002-2015-4301-a002-000000000101" });
		// Builds the row for position 1 with no recycled view. Its text arrives only after the
		// asynchronous lookup.
		View row = singles.getView(1, null, null);
		TextView text = (TextView) row.findViewById(R.id.picker_list_item_tv);
		App.runUntil(() -> text.getText().toString().equals("January 2015 - 01/01/2015"), 20);

		// scrolled: the row shows the first edition, then the second again, before the first one's answer comes
		singles.getView(0, row, null);
		// The same row is reused for position 0 and then for position 1, so two lookups target one
		// view. The check below passes only if a late answer for position 0 does not overwrite the
		// text that now belongs to position 1.
		singles.getView(1, row, null);
		App.settle();
		// Idling the main looper runs any UI updates the lookups posted, so a stray answer would
		// land before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("January 2015 - 01/01/2015", text.getText().toString());
	}

	@Test
	public void aPurchasedEditionsInfoFollowsAMoveAndAnEmptyOneFails() throws Exception {
		App.start();
		// the editions' info moved for now (302) to the publisher's address; an empty answer is no info
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The query is eid=<guid>. substring(4) drops the four characters of "eid=" and keeps
			// the GUID, which is empty for the second row.
			String eid = exchange.getRequestURI().getQuery().substring(4);
			exchange.getResponseHeaders().set("Location", "http://mobile.example/get_android_edition.aspx?eid=" + eid);
			// An empty GUID gets status 200 with no body (length -1); any other GUID gets a 302 to
			// the Location above. The text check below therefore needs the adapter to follow the
			// redirect.
			exchange.sendResponseHeaders(eid.isEmpty() ? 200 : 302, -1);
			exchange.close();
		});
		server.start();
		try {
			SingleEditions_Adapter singles = new SingleEditions_Adapter(RuntimeEnvironment.getApplication(),
					new String[] { "e5a1c002-2015-4302-a002-000000000201", "" });
			// ReflectionHelpers overwrites the adapter's URL field, so each lookup goes to the
			// local server with the GUID appended after eid=.
			ReflectionHelpers.setField(singles, "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/info?eid=");
			TextView text = (TextView) singles.getView(0, null, null).findViewById(R.id.picker_list_item_tv);
			App.runUntil(() -> text.getText().toString().equals("February/March 2015 - 01/02/2015"), 20);
			// Position 1 holds the empty GUID, whose bodiless 200 must end in the
			// failed-to-retrieve toast.
			singles.getView(1, null, null);
			App.runUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.str_failed_to_retrieve_product)
					.equals(ShadowToast.getTextOfLatestToast()), 20);
		} finally {
			// Stopping inside finally frees the port even when a wait fails.
			server.stop(0);
		}
	}

	/**
	 * setup() takes the activity through create, start and resume until it is visible. The extras
	 * it reads are mode and strings.
	 */
	private static PS_Picker start(int mode, String[] strings) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PS_Picker.class);
		intent.putExtra("mode", mode);
		intent.putExtra("strings", strings);
		return Robolectric.buildActivity(PS_Picker.class, intent).setup().get();
	}

	private static String title(PS_Picker picker) {
		return ((TextView) picker.findViewById(R.id.ps_picker_title)).getText().toString();
	}

	/**
	 * Builds a fresh row view for the position and reads its text.
	 */
	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.picker_list_item_tv)).getText().toString();
	}
}
