package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;

/**
 * Asks the reader for a page number between 1 and the "pageCount" extra
 * and returns it as the "pnum" extra of the result
 */
public class PS_PageNumberDialog extends Activity {

	public static final int RESULT_CODE = 3;

	private int pageCount;
	private EditText pageNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_page_number_dialog);

		// Without the extra, pageCount is 0, so every entry is rejected and the dialog never
		// returns a page.
		pageCount = getIntent().getIntExtra("pageCount", 0);
		pageNumber = (EditText) findViewById(R.id.ps_page_number_dialog_input);
		pageNumber.setHint("1 - " + pageCount);
	}

	/**
	 * Returns the page typed in, if the edition has it
	 */
	public void goToPage(View v) {
		// Empty, non-numeric or out-of-int-range input leaves pnum at 0, which the range check
		// below rejects.
		int pnum = 0;
		try {
			pnum = Integer.parseInt(pageNumber.getText().toString().trim());
		} catch (NumberFormatException e) {
		}

		// The range is 1 to pageCount inclusive; with 24 pages, "24" is returned and "25" shows
		// the message.
		if (pnum < 1 || pnum > pageCount) {
			Toast.makeText(this, "Please enter a page number between 1 and " + pageCount, Toast.LENGTH_SHORT).show();
		} else {
			Intent result = new Intent();
			result.putExtra("pnum", pnum);
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
