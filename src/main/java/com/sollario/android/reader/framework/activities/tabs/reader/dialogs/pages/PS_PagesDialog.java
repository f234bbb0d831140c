/*
 * Fills a grid with one cell per page, numbered from 1, and asks the application's image manager
 * to load each cell's thumbnail from a url built from the edition id and page number. A tap on a
 * cell finishes the activity at once with RESULT_OK, turning the 0-based grid position into the
 * page number.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

/**
 * Shows a thumbnail of every page of the edition of the "eid" extra
 * ("pageCount" pages) and returns the one tapped as the "pnum" extra
 */
public class PS_PagesDialog extends Activity {

	public static final int PAGES_RESULT_CODE = 2;
	private static final String THUMB_URL = "http://edition.thumbnails.example/get_image.aspx?h=300&eid=";

	private PS_Application application;
	private String eid;
	private int pageCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_pages_dialog);

		application = (PS_Application) getApplication();
		eid = getIntent().getStringExtra("eid");
		// A missing extra gives 0, which leaves the grid empty.
		pageCount = getIntent().getIntExtra("pageCount", 0);

		GridView grid = (GridView) findViewById(R.id.ps_pages_dialog_grid);
		grid.setAdapter(new PagesAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// Grid positions start at 0 and pages at 1, so tapping the third cell, position 2,
				// returns pnum 3.
				result.putExtra("pnum", position + 1);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	/**
	 * One entry per page: its thumbnail and its number
	 */
	private class PagesAdapter extends BaseAdapter {

		public int getCount() {
			return pageCount;
		}

		public Object getItem(int position) {
			return position + 1;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The adapter's count, items and cells all derive from pageCount and the position, so no
		 * page list is kept.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.ps_pages_dialog_item, parent, false);
			}
			int pnum = position + 1;
			((TextView) convertView.findViewById(R.id.ps_pages_dialog_item_number)).setText(Integer.toString(pnum));
			ImageView thumbView = (ImageView) convertView.findViewById(R.id.ps_pages_dialog_item_thumb);
			// Every cell, new or recycled, asks for its own thumbnail again; for position 4 the
			// url ends in "&pnum=5" after the edition id.
			application.getImageManager().loadImage(thumbView, THUMB_URL + eid + "&pnum=" + pnum);
			return convertView;
		}
	}
}
