/*
 * Checks how PS_XmlParser.parsePublicationListResponse builds a PS_Publication from an editions
 * XML answer, in the two modes its boolean argument chooses. With true, supplement elements nest
 * under the edition that contains them; with false they are listed as editions of their own, in
 * document order. An edition without pubguid or pubname takes the root's publicationguid or
 * pubname instead.
 */
package com.sollario.android.reader.framework.xml.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;

import org.junit.Test;

public class PS_PublicationHandlerTest {

	/**
	 * The first edition carries every attribute and one supplement with its own pubguid; the
	 * second leaves out pubguid, pubname, lastmodified and url to exercise the fallbacks.
	 */
	private static final String EDITIONS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<editions publicationguid=\"P1\" pubname=\"American Libraries\">"
			+ "<edition guid=\"E2\" pubguid=\"P1\" name=\"March 2015\" date=\"01/03/2015\" pages=\"68\""
			+ " pubname=\"AL\" lastmodified=\"Sun, 01 Mar 2015 10:00:00 GMT\" url=\"http://cdn.publisher.example/e2\">"
			+ "<supplement guid=\"S1\" pubguid=\"P9\" name=\"Digital Supplement\" date=\"01/03/2015\" pages=\"24\"/>"
			+ "</edition>"
			+ "<edition guid=\"E1\" name=\"January 2015\" date=\"01/01/2015\" pages=\"72\"/>"
			+ "</editions>";

	@Test
	public void groupsSupplementsUnderTheirEdition() {
		PS_PublicationSettings settings = new PS_PublicationSettings();
		settings.GUID = "P1";
		settings.name = "AL from settings";
		// Passing settings rather than a GUID string makes the publication hold that very object,
		// which assertSame checks; the settings' name is not used for editions, whose pubName
		// comes from the XML.
		PS_Publication publication = new PS_XmlParser().parsePublicationListResponse(EDITIONS, settings, true);

		assertEquals("P1", publication.guid);
		assertSame(settings, publication.settings);
		assertEquals(2, publication.editions.size());

		PS_Edition latest = publication.editions.get(0);
		assertEquals("E2", latest.editionguid);
		assertEquals("P1", latest.pubguid);
		assertEquals("March 2015", latest.name);
		assertEquals("01/03/2015", latest.date);
		// pages and date stay strings, exactly as they are in the attributes.
		assertEquals("68", latest.pages);
		assertEquals("AL", latest.pubName);
		assertEquals("Sun, 01 Mar 2015 10:00:00 GMT", latest.lastmodified);
		assertEquals("http://cdn.publisher.example/e2", latest.url);

		assertEquals(1, latest.supplements.size());
		PS_Edition supplement = latest.supplements.get(0);
		assertEquals("S1", supplement.editionguid);
		assertEquals("P9", supplement.pubguid);
		assertEquals("24", supplement.pages);
		// The supplement keeps its own pubguid P9, but without a pubname it takes the root's name
		// rather than its parent edition's "AL".
		assertEquals("American Libraries", supplement.pubName);

		PS_Edition older = publication.editions.get(1);
		assertEquals("E1", older.editionguid);
		assertEquals("P1", older.pubguid);
		assertEquals("American Libraries", older.pubName);
		assertTrue(older.supplements.isEmpty());
	}

	@Test
	public void listsSupplementsAsEditionsWhenNotDetected() {
		PS_Publication publication = new PS_XmlParser().parsePublicationListResponse(EDITIONS, "P1", false);

		assertEquals("P1", publication.guid);
		// Three entries in order: E2, then its supplement S1, then E1, so the supplement sits
		// where it appears in the document.
		assertEquals(3, publication.editions.size());
		assertEquals("E2", publication.editions.get(0).editionguid);
		assertTrue(publication.editions.get(0).supplements.isEmpty());
		assertEquals("S1", publication.editions.get(1).editionguid);
		assertEquals("E1", publication.editions.get(2).editionguid);
	}
}
