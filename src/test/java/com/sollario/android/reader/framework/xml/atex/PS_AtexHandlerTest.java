/*
 * Checks PS_AtexHandler, which reads a page's object elements into AtexObject values. Each value
 * carries the edition and publication strings the handler was built with. The second test sets
 * pnum after parsing and expects it back from AtexObject.fromString, together with the
 * constructor's four strings, after a trip through toString.
 */
package com.sollario.android.reader.framework.xml.atex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler.AtexObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs under Robolectric with a bare Application, so the handler can use Android classes without
 * starting the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PS_AtexHandlerTest {

	@Test
	public void parsesThePageObjects() throws Exception {
		List<AtexObject> objects = new PS_AtexHandler("E1", "March 2015", "P1", "American Libraries").parse(
				"<page><object type=\"OLINK\" source=\"http://img.reader.example/atex\" file=\"ab123\" ext=\"png\""
				+ " x=\"10\" y=\"20.5\" w=\"30\" h=\"15\" target=\"http://example.org/a?b=1&amp;c=2\"/>"
				+ "<object type=\"OVIDEO\" source=\"http://img.reader.example/atex\" file=\"cd456\" ext=\"jpg\""
				+ " x=\"50\" y=\"60\" w=\"40\" h=\"25\" target=\"http://example.org/video\"/></page>");

		assertEquals(2, objects.size());
		AtexObject link = objects.get(0);
		assertEquals("OLINK", link.type);
		assertEquals("http://img.reader.example/atex", link.source);
		assertEquals("ab123", link.file);
		assertEquals("png", link.fileExt);
		// Positions and sizes are doubles read from the x, y, w and h attributes; 20.5 shows that
		// fractions are kept, and a delta of 0 demands exact values.
		assertEquals(10, link.xpos, 0);
		assertEquals(20.5, link.ypos, 0);
		assertEquals(30, link.width, 0);
		assertEquals(15, link.height, 0);
		// The &amp; in the target attribute arrives decoded, because the XML parser resolves
		// entities.
		assertEquals("http://example.org/a?b=1&c=2", link.target);
		assertEquals("OVIDEO", objects.get(1).type);
		assertEquals("cd456", objects.get(1).file);
		assertEquals(60, objects.get(1).ypos, 0);
	}

	@Test
	public void turnsTheLinkUriBackIntoItsObject() throws Exception {
		// The edition name and the target hold "&" and a space, which toString must encode so that
		// fromString can split them back out unchanged.
		AtexObject object = new PS_AtexHandler("E1", "March & April", "P1", "American Libraries").parse(
				"<page><object type=\"OGALLERY\" source=\"http://img.reader.example\" file=\"ab1\" ext=\"png\""
				+ " x=\"1\" y=\"2\" w=\"3\" h=\"4\" target=\"http://example.org/a?b=1&amp;c=x y\"/></page>").get(0);
		object.pnum = 7;

		AtexObject tapped = AtexObject.fromString(object.toString());
		assertEquals("OGALLERY", tapped.type);
		assertEquals("http://example.org/a?b=1&c=x y", tapped.target);
		assertEquals(7, tapped.pnum);
		assertEquals("E1", tapped.eid);
		assertEquals("March & April", tapped.editionName);
		assertEquals("P1", tapped.pubGuid);
		assertEquals("American Libraries", tapped.pubName);

		// A string whose object form only follows an http address is not read as an object, and
		// fromString is expected to answer null.
		assertNull(AtexObject.fromString("http://example.org/atex://object?type=OLINK"));
	}
}
