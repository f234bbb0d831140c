/*
 * SAX handler that turns a list of link or video elements into PS_Link objects grouped by page
 * number. Call setType before parsing, because it picks which element names match; without it no
 * element matches and getLinks returns null. startElement creates the map when the list element
 * opens and builds a PS_Link from each item element's attributes. endElement then files that item
 * under its page. A second list element replaces the map and drops the links read so far.
 */
package com.sollario.android.reader.framework.xml.links;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PS_LinkHandler extends DefaultHandler {

	private PS_Link link;
	private HashMap<Integer, ArrayList<PS_Link>> linkMap;
	private String linkElementName;
	private String listElementName;
	
	public HashMap<Integer, ArrayList<PS_Link>> getLinks()
	{
		return linkMap;
	}
	
	
	/**
	 * A value of 1 selects the links/link element names; any other value selects videos/video.
	 */
	public void setType(int linkType)
	{
		if (linkType == 1) //Link
		{
			listElementName = "links";
			linkElementName = "link";
		}
		else //video
		{
			listElementName = "videos";
			linkElementName = "video";
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
	
		if (localName.equals(listElementName))
		{
			linkMap = new HashMap<Integer, ArrayList<PS_Link>>();
		}
		else if (localName.equals(linkElementName))
		{
			link = new PS_Link();
			
			if (linkElementName.equals("video"))
				link.isVideo = true;
			
			// Every attribute is optional, and an absent one keeps the PS_Link default; a
			// non-numeric number attribute throws NumberFormatException out of this callback and
			// ends the parse.
			if (attributes.getValue("page") != null)
				link.page = Integer.parseInt(attributes.getValue("page"));
			if (attributes.getValue("tran") != null)
				link.tran = Double.parseDouble(attributes.getValue("tran"));
			// Values above 1 are read as a percentage, so 50 becomes 0.5, while 1 or 0.3 are kept
			// unchanged.
			if (link.tran > 1)//transparency given from 0-100 - needs to be 0-1
				link.tran = link.tran/100;
			else if (link.tran == 0)
				link.tran = 0.0;
			
			if (attributes.getValue("color") != null)
				link.color = attributes.getValue("color");
			if (attributes.getValue("borderColour") != null)
				link.borderColor = attributes.getValue("borderColour");
			if (attributes.getValue("showBorder") != null)
				link.showBorder = Boolean.parseBoolean(attributes.getValue("showBorder"));
			if (attributes.getValue("url") != null)
			{
				link.url =  attributes.getValue("url");
				if (link.url.contains("youtube"))
					link.isYoutube = true;
				else if (link.url.contains("vimeo"))
					link.isVimeo = true;
			}
			if (attributes.getValue("desc") != null)
				link.desc = attributes.getValue("desc");
			if (attributes.getValue("form") != null)
			{
				// Only the exact text YES sets the flag; yes or TRUE leave it false.
				link.form = "YES".equals(attributes.getValue("form"));
			}
			if (attributes.getValue("x") != null)
				link.x = Double.parseDouble(attributes.getValue("x"));
			if (attributes.getValue("y") != null)
				link.y = Double.parseDouble(attributes.getValue("y"));
			if (attributes.getValue("h") != null)
				link.h = Double.parseDouble(attributes.getValue("h"));
			if (attributes.getValue("w") != null)
				link.w = Double.parseDouble(attributes.getValue("w"));
			if (attributes.getValue("shape") != null)
			{
				// RECT in any case, or an empty value, marks a rectangle and any other value a
				// circle; with no shape attribute both flags stay false.
				if (attributes.getValue("shape").equalsIgnoreCase("RECT") || attributes.getValue("shape").equalsIgnoreCase(""))
					link.isRect = true;
				else
					link.isCircle = true;
			}
			
			if (attributes.getValue("playerWidth") != null)
				if (!attributes.getValue("playerWidth").equals(""))
					link.playerWidth = Double.parseDouble(attributes.getValue("playerWidth"));
			if (attributes.getValue("playerHeight") != null)
				if (!attributes.getValue("playerHeight").equals(""))
					link.playerHeight = Double.parseDouble(attributes.getValue("playerHeight"));
			
			
			
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals(linkElementName))
		{
			// Links without a page attribute go under page 0, and several links on one page keep
			// their document order.
			if (this.linkMap.get(link.page) == null)
			{
				this.linkMap.put(link.page, new ArrayList<PS_Link>());
			}
			this.linkMap.get(link.page).add(link);
		}
		
	}

	
}
