/*
 * Runs a text search on a search server and lets the reader pick a hit. The term and the archive
 * checkbox are stored on the application before each request, so the next search box opens with
 * them, and a background retriever fetches the answer without its cache. The answer is parsed into
 * the one results list that the list adapter shows and the tap handler reads. A connection failure
 * only shows a toast and leaves the earlier results listed.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;
import com.sollario.httputils.PS_HttpRetriever;

import java.util.ArrayList;

/**
 * Searches the edition of the "eid" extra (or, in archive mode, every edition of its title)
 * for the "term" extra or the term typed in, lists the results, and returns the "eid" and
 * "pnum" extras of the result tapped
 */
public class PS_SearchBox extends Activity {

	public static final int SEARCH_RESULT_CODE = 1;
	private static final String SEARCH_URL = "http://edition.reader.example/reader6/search.aspx?q=";

	private PS_Application application;
	private String eid;
	private CheckBox archiveMode;
	/**
	 * The same list object backs the adapter and the tap handler; showResults refills it in place,
	 * so both keep seeing the current results.
	 */
	private ArrayList<PS_SearchResult> results = new ArrayList<PS_SearchResult>();
	private ArrayAdapter<PS_SearchResult> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_search_box);

		application = (PS_Application) getApplication();
		Bundle extras = getIntent().getExtras();
		eid = extras.getString("eid");
		String term = extras.getString("term");

		((TextView) findViewById(R.id.ps_search_box_edition)).setText(extras.getString("editionName"));
		archiveMode = (CheckBox) findViewById(R.id.ps_search_box_archive);
		// The checkbox and the term start from what the last search on the application left.
		archiveMode.setChecked(application.savedSearchArchiveMode);

		EditText termView = (EditText) findViewById(R.id.ps_search_box_term);
		// A term passed in wins over the saved one.
		termView.setText(term != null ? term : application.savedSearchTerm);
		termView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search; returning false for other
				// actions leaves them to the text field's default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(v.getText().toString());
					return true;
				}
				return false;
			}
		});

		// getView below inflates its own rows, recycling convertView when offered, so the row
		// layout given here is not what draws them.
		adapter = new ArrayAdapter<PS_SearchResult>(this, R.layout.ps_search_box_item, results) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.ps_search_box_item, parent, false);
				}
				PS_SearchResult result = getItem(position);
				((TextView) convertView.findViewById(R.id.ps_search_box_item_title)).setText(result.name + " - Page " + result.pnum);
				((TextView) convertView.findViewById(R.id.ps_search_box_item_summary)).setText(result.summary);
				return convertView;
			}
		};
		ListView list = (ListView) findViewById(R.id.ps_search_box_results);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// The tapped position indexes results directly, which matches the adapter's rows
				// since both use the same list.
				result.putExtra("eid", results.get(position).eid);
				result.putExtra("pnum", results.get(position).pnum);
				setResult(RESULT_OK, result);
				finish();
			}
		});

		//A term typed in the reader's own search box is searched at once
		if (term != null) {
			search(term);
		}
	}

	/**
	 * Sends the term to the search server; t=1 searches every edition of the title
	 */
	protected void search(String term) {
		// Stored before the request, so the term and mode are kept even when the search then
		// fails.
		application.savedSearchTerm = term;
		application.savedSearchArchiveMode = archiveMode.isChecked();
		application.trackSearch(term);

		// Only the term is url-encoded; the edition id goes in as it is. For term "a b", edition 7
		// and the box checked, the query is q=a%20b&eid=7&t=1.
		String url = SEARCH_URL + Uri.encode(term) + "&eid=" + eid + "&t=" + (archiveMode.isChecked() ? 1 : 0);
		PS_HttpRetriever retriever = new PS_HttpRetriever(this, url, new PS_HttpRetriever.HttpRetrieverListener() {

			@Override
			public void finished(String result) {
				showResults(result);
			}

			@Override
			public void cancelled() {
				Toast.makeText(PS_SearchBox.this, "Connection error: the search could not be done.", Toast.LENGTH_LONG).show();
			}
		});
		// Each search asks the server afresh instead of reusing a stored answer.
		retriever.setUseCache(false);
		retriever.execute();
	}

	/**
	 * Lists the results of a search answer
	 */
	protected void showResults(String response) {
		PS_SearchResults searchResults = new PS_XmlParser().parseSearchResultsResponse(response);
		// Cleared before refilling, so an answer that fails to parse ends with an empty list and
		// the no-results toast.
		results.clear();
		if (searchResults != null) {
			results.addAll(searchResults.results);
		}
		// Tells the list its contents changed, so the new rows are drawn.
		adapter.notifyDataSetChanged();
		if (results.isEmpty()) {
			Toast.makeText(this, "No results found.", Toast.LENGTH_SHORT).show();
		}
	}
}
