package com.sollario.android.reader.framework.xml.atex;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Atex objects of one page (get_pxml.aspx) of an edition
 */
public class PS_AtexHandler {
	//===========================================================
	// Constants
	//===========================================================
	private static final String URI_START = "atex://object?";
	
	//===========================================================
	// Fields
	//===========================================================
	private String eid;
	private String editionName;
	private String pubGuid;
	private String pubName;
	
	public PS_AtexHandler(String eid, String editionName, String pubGuid, String pubName) {
		this.eid = eid;
		this.editionName = editionName;
		this.pubGuid = pubGuid;
		this.pubName = pubName;
	}
	
	/**
	 * Returns the objects of the page, in the order of the document, each tagged with this edition
	 */
	public List<AtexObject> parse(String xml) throws XmlPullParserException, IOException {
		// The list stays empty when the page has no object tags.
		List<AtexObject> objects = new ArrayList<AtexObject>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Only "object" start tags are read, at any depth; every other element and all text is
			// passed over.
			if (event == XmlPullParser.START_TAG && parser.getName().equals("object")) {
				AtexObject object = new AtexObject();
				object.type = parser.getAttributeValue(null, "type");
				object.source = parser.getAttributeValue(null, "source");
				object.file = parser.getAttributeValue(null, "file");
				object.fileExt = parser.getAttributeValue(null, "ext");
				// x, y, w and h must be present and numeric; a missing or malformed one makes
				// parseDouble throw, and no object of the page is returned.
				object.xpos = Double.parseDouble(parser.getAttributeValue(null, "x"));
				object.ypos = Double.parseDouble(parser.getAttributeValue(null, "y"));
				object.width = Double.parseDouble(parser.getAttributeValue(null, "w"));
				object.height = Double.parseDouble(parser.getAttributeValue(null, "h"));
				object.target = parser.getAttributeValue(null, "target");
				object.eid = eid;
				object.editionName = editionName;
				object.pubGuid = pubGuid;
				object.pubName = pubName;
				objects.add(object);
			}
		}
		return objects;
	}
	
	public static class AtexObject {
		public String type;
		public String source;
		public String file;
		public String fileExt;
		// Position and size in % of the page, y from the top
		public double xpos;
		public double ypos;
		public double width;
		public double height;
		public String target;
		public String eid;
		public String editionName;
		public String pubGuid;
		public String pubName;
		// Set by the loader
		public int pnum;
		public String bitmapFile;
		public boolean readyToRender = false;
		
		/**
		 * The URI put into the object's link annotation
		 */
		@Override
		public String toString() {
			return URI_START + "type=" + Uri.encode(type) + "&target=" + Uri.encode(target) + "&pnum=" + pnum
					+ "&eid=" + Uri.encode(eid) + "&edition=" + Uri.encode(editionName)
					+ "&pubguid=" + Uri.encode(pubGuid) + "&pubname=" + Uri.encode(pubName);
		}
		
		/**
		 * Turns a link annotation's URI back into its object; null when the URI is not one of an Atex object
		 */
		public static AtexObject fromString(String uriString) {
			// The prefix check lets other link annotations return null before any parsing.
			if (!uriString.startsWith(URI_START))
				return null;
			
			Uri uri = Uri.parse(uriString);
			AtexObject object = new AtexObject();
			object.type = uri.getQueryParameter("type");
			object.target = uri.getQueryParameter("target");
			// pnum must be present and a whole number; toString always writes one.
			object.pnum = Integer.parseInt(uri.getQueryParameter("pnum"));
			object.eid = uri.getQueryParameter("eid");
			object.editionName = uri.getQueryParameter("edition");
			object.pubGuid = uri.getQueryParameter("pubguid");
			object.pubName = uri.getQueryParameter("pubname");
			return object;
		}
	}
}
