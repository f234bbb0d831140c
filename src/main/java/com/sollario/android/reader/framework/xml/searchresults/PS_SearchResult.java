/*
 * Fields for one search hit; summary is gathered from element text.
 */
package com.sollario.android.reader.framework.xml.searchresults;

public class PS_SearchResult {
	
	public int pnum;
	public String eid;
	public String name;
	public String summary;
}
