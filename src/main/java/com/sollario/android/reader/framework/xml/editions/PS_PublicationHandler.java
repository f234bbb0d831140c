/*
 * Builds a publication from an editions document as a SAX parser reports its start tags. The
 * editions element creates the publication, each edition element appends a new edition and becomes
 * the current one, and each supplement element goes either into the current edition or into the
 * top-level list, as the constructor's flag chooses. getEditionList hands back the result after
 * parsing, or null if no editions element came.
 */
package com.sollario.android.reader.framework.xml.editions;

import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PS_PublicationHandler extends DefaultHandler {
	//===========================================================
	// Fields
	//===========================================================
	private String pubGuid;
	private String pubName;
	private PS_PublicationSettings settings;
	private boolean detectSupplements;
	private PS_Publication publication;
	private PS_Edition edition;
	
	public PS_PublicationHandler(String pubGuid, boolean detectSupplements) {
		this.pubGuid = pubGuid;
		this.detectSupplements = detectSupplements;
	}
	
	/**
	 * Takes the guid and name from the settings; a pubname attribute on the editions element later
	 * replaces that name.
	 */
	public PS_PublicationHandler(PS_PublicationSettings settings, boolean detectSupplements) {
		this(settings.GUID, detectSupplements);
		this.settings = settings;
		this.pubName = settings.name;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		
		if (localName.equals("editions")) {
			this.publication = new PS_Publication();
			this.publication.guid = pubGuid;
			this.publication.settings = settings;
			// Editions read after this take this name unless they carry their own pubname.
			if(atts.getValue("pubname") != null) this.pubName = atts.getValue("pubname");
		} else if (localName.equals("edition")) {
			//Editions come newest first and keep that order
			this.edition = readEdition(atts);
			publication.editions.add(edition);
		} else if (localName.equals("supplement")) {
			//A supplement goes under its edition, or after it as an edition of its own
			if (detectSupplements)
				edition.supplements.add(readEdition(atts));
			else
				publication.editions.add(readEdition(atts));
		}
	}
	
	/**
	 * Shared by editions and supplements, so both get the same fields from the same attribute
	 * names.
	 */
	private PS_Edition readEdition(Attributes atts) {
		PS_Edition edition = new PS_Edition();
		edition.pubguid = pubGuid;
		edition.pubName = pubName;
		edition.editionguid = atts.getValue("guid");
		// The handler's guid and name are defaults that an element's own pubguid and pubname
		// attributes override.
		if(atts.getValue("pubguid") != null) edition.pubguid = atts.getValue("pubguid");
		if(atts.getValue("pubname") != null) edition.pubName = atts.getValue("pubname");
		edition.name = atts.getValue("name");
		edition.date = atts.getValue("date");
		edition.pages = atts.getValue("pages");
		edition.lastmodified = atts.getValue("lastmodified");
		edition.url = atts.getValue("url");
		return edition;
	}
	
	public PS_Publication getEditionList() {
		//Return the parsed publication
		return publication;
	}
}
