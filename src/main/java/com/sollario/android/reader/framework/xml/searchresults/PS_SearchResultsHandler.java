/*
 * SAX handler that reads a results element and its result children into one PS_SearchResults,
 * which getResults returns after parsing. The results element must come first, because it creates
 * the list that each closed result is added to.
 */
package com.sollario.android.reader.framework.xml.searchresults;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PS_SearchResultsHandler extends DefaultHandler {

	private PS_SearchResults searchResults;
	private PS_SearchResult result;
	private ArrayList<PS_SearchResult> results;
	private boolean isSummary = false;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Cleared at every element start, so only text directly inside result and before its first
		// child element becomes the summary.
		isSummary = false;
		if (localName.equals("results"))
		{
			searchResults = new PS_SearchResults();
			
			// A missing hitCount here, or a missing pnum below, makes Integer.parseInt throw
			// NumberFormatException and ends the parse.
			searchResults.count = Integer.parseInt(attributes.getValue("hitCount"));
			
			results = new ArrayList<PS_SearchResult>();
			searchResults.results = results;
			
		}
		else if (localName.equals("result"))
		{	
			result =  new PS_SearchResult();
			result.pnum = Integer.parseInt(attributes.getValue("pnum"));
			result.eid = attributes.getValue("eid");			
			result.name = attributes.getValue("name");
			isSummary = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("result"))
		{
			results.add(result);
			isSummary = false;
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (isSummary)
		{
			// the summary may come in several pieces
			result.summary = (result.summary == null ? "" : result.summary) + new String(ch, start, length);
		}
	}

	public PS_SearchResults getResults() {
		return searchResults;
	}

}
