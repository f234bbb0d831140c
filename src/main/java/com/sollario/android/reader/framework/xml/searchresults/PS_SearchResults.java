/*
 * Hit count reported by the XML, plus the parsed hit list.
 */
package com.sollario.android.reader.framework.xml.searchresults;

import java.util.ArrayList;

public class PS_SearchResults {
	public int count;
	public ArrayList<PS_SearchResult> results;
}
