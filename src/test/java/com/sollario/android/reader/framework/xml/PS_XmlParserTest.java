/*
 * Checks that PS_XmlParser turns an app-settings XML answer and a search-results XML answer into
 * their model objects. The first test puts attributes on the root and on its title children, and
 * expects a default where an attribute is absent and a prefix on one colour. The second test
 * expects each result's text in one piece, even when an entity or the surrounding whitespace
 * splits it.
 */
package com.sollario.android.reader.framework.xml;

import static org.junit.Assert.assertEquals;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;

import org.junit.Test;

public class PS_XmlParserTest {

	@Test
	public void parsesTheAppSettingsWithTheirTitles() {
		PS_AppSettings settings = new PS_XmlParser().parseAppSettingsResponse(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<titles appid=\"1\" bgColour=\"f2f2f2\" gradientTopColour=\"ffffff\" btnReadBGColour=\"b40000\""
				+ " namereader=\"Read\" namearchive=\"Issues\" nametitles=\"Magazines\">"
				+ "<title name=\"American Libraries\" GUID=\"P1\" usesPayments=\"YES\"/>"
				+ "<title name=\"AL Direct\" GUID=\"P2\" usesPayments=\"NO\"/>"
				+ "</titles>");

		assertEquals("Read", settings.namereader);
		assertEquals("Issues", settings.namearchive);
		assertEquals("Magazines", settings.nametitles);
		// The input has no namedownloads attribute, so "Downloads" is the value the parser fills
		// in by itself.
		assertEquals("Downloads", settings.namedownloads);
		assertEquals("f2f2f2", settings.bgColour);
		// gradientTopColour comes back with a leading "#", while bgColour and btnReadBGColour stay
		// exactly as given.
		assertEquals("#ffffff", settings.gradientTopColour);
		assertEquals("b40000", settings.btnReadBGColour);

		// Titles keep document order, so index 0 is the first title element.
		assertEquals(2, settings.publications.size());
		assertEquals("American Libraries", settings.publications.get(0).name);
		assertEquals("P1", settings.publications.get(0).GUID);
		assertEquals("YES", settings.publications.get(0).usesPayments);
		assertEquals("P2", settings.publications.get(1).GUID);
		assertEquals("NO", settings.publications.get(1).usesPayments);
	}

	@Test
	public void keepsEachSearchResultsWholeSummary() {
		// an entity splits the text into pieces; the results are laid out on lines
		PS_SearchResults results = new PS_XmlParser().parseSearchResultsResponse(
				"<results hitCount=\"2\">\n"
				+ "\t<result pnum=\"2\" eid=\"E1\" name=\"March 2015\">Maps &amp; makerspaces</result>\n"
				+ "\t<result pnum=\"3\" eid=\"E2\" name=\"April 2015\">Teen rooms</result>\n"
				+ "</results>");

		assertEquals(2, results.results.size());
		// "&amp;" decodes to "&", and the summary must be the joined text rather than only the
		// piece before or after the entity.
		assertEquals("Maps & makerspaces", results.results.get(0).summary);
		assertEquals("Teen rooms", results.results.get(1).summary);
	}
}
