/*
 * Checks PS_XmlParser.parseLinksResponse, which groups link or video elements by their page
 * attribute into a map of lists, and the flags each PS_Link derives. tran is accepted as a percent
 * or as a fraction, shape sets isRect or isCircle, and the url sets isVimeo or isYoutube.
 */
package com.sollario.android.reader.framework.xml.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollario.android.reader.framework.xml.PS_XmlParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class PS_LinkHandlerTest {

	@Test
	public void readsColoursShapesAndTransparencyOfEachPagesLinks() {
		// This call passes 1 and its link elements come back without isVideo; the video element
		// parsed below with 2 comes back with isVideo set.
		HashMap<Integer, ArrayList<PS_Link>> links = new PS_XmlParser().parseLinksResponse("<links>"
				+ "<link page=\"1\" x=\"10\" y=\"80\" w=\"80\" h=\"8\" tran=\"30\" color=\"b5121b\" borderColour=\"000000\" showBorder=\"true\" shape=\"RECT\" url=\"http://www.ala.org/\"/>"
				+ "<link page=\"1\" tran=\"0.5\" color=\"ff\" shape=\"\" url=\"4\"/>"
				+ "<link page=\"2\" shape=\"CIRCLE\" url=\"letters@edition-host.example\"/>"
				+ "<link page=\"2\" url=\"http://vimeo.com/123\"/></links>", 1);

		assertEquals(2, links.get(1).size());
		PS_Link first = links.get(1).get(0);
		// 30 is above 1, so it is read as a percent: 30 / 100 = 0.3.
		assertEquals(0.3, first.tran, 1e-9);	// given in percent
		assertEquals("b5121b", first.color);
		assertEquals("000000", first.borderColor);
		assertTrue(first.showBorder && first.isRect && !first.isCircle && !first.isVideo);
		assertEquals(10, first.x, 0);
		assertEquals(80, first.y, 0);
		PS_Link second = links.get(1).get(1);
		assertEquals(0.5, second.tran, 1e-9);	// given as a fraction
		assertEquals("ff", second.color);
		// An empty shape attribute still counts as a rectangle, and without showBorder the border
		// stays off.
		assertTrue(second.isRect && !second.showBorder);
		PS_Link circle = links.get(2).get(0);
		assertEquals(0, circle.tran, 0);
		assertTrue(circle.isCircle && !circle.isRect);
		PS_Link noShape = links.get(2).get(1);
		// With no shape attribute at all, neither flag is set, unlike the empty shape above.
		assertFalse(noShape.isRect || noShape.isCircle);
		assertTrue(noShape.isVimeo);

		PS_Link video = new PS_XmlParser().parseLinksResponse("<videos><video page=\"2\" x=\"10\" y=\"40\" w=\"50\" h=\"30\""
				+ " url=\"http://www.youtube.com/watch?v=AmLib2015v1\" shape=\"RECT\"/></videos>", 2).get(2).get(0);
		assertTrue(video.isVideo && video.isYoutube && !video.isVimeo);
	}
}
