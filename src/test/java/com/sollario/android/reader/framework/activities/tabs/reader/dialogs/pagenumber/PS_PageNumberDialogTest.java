/*
 * Runs the page-number dialog as a real activity with a page count of 4, then types entries into
 * its field and clicks the view beside it. Entries that are out of range or empty must keep the
 * dialog open and toast the allowed range. A valid entry must finish the dialog with RESULT_OK and
 * the page in the pnum extra.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sollario.android.reader.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PS_PageNumberDialogTest {

	@Test
	public void refusesAPageOutsideTheEditionAndReturnsAGoodOne() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PS_PageNumberDialog.class);
		intent.putExtra("pageCount", 4);
		PS_PageNumberDialog dialog = Robolectric.buildActivity(PS_PageNumberDialog.class, intent).setup().get();
		EditText input = (EditText) dialog.findViewById(R.id.ps_page_number_dialog_input);
		// The go control is the second child of the input's parent, so this test relies on the
		// layout placing it right after the field.
		View go = ((ViewGroup) input.getParent()).getChildAt(1);

		// 0 and 5 sit just below and just above the range 1 to 4 that comes from pageCount, and
		// the empty string shows that no number at all is refused the same way.
		for (String refused : new String[] { "0", "5", "" }) {
			input.setText(refused);
			go.performClick();
			assertFalse(refused, dialog.isFinishing());
			assertEquals("Please enter a page number between 1 and 4", ShadowToast.getTextOfLatestToast());
		}

		// 4 is the last page, so the upper bound counts as valid.
		input.setText("4");
		go.performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(4, shadowOf(dialog).getResultIntent().getIntExtra("pnum", 0));
	}
}
