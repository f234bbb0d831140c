/*
 * Turns XML response strings into model objects with SAX. Each public method gets a fresh
 * namespace-aware reader from initializeReader, attaches a new handler, parses the whole string
 * and then reads the result off the handler. Any exception, whether malformed XML, parser setup
 * failure or a null response rejected by StringReader, is printed and the method returns null.
 * Callers must therefore check for null instead of catching. No state is kept between calls, so
 * each parse is independent.
 */
package com.sollario.android.reader.framework.xml;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettingsHandler;
import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.android.reader.framework.xml.editions.PS_PublicationHandler;
import com.sollario.android.reader.framework.xml.links.PS_Link;
import com.sollario.android.reader.framework.xml.links.PS_LinkHandler;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResultsHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PS_XmlParser {
	
	/**
	 * A new factory and parser are built on every call, so no reader is shared between parses.
	 */
	private XMLReader initializeReader() throws ParserConfigurationException, SAXException{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xmlreader = sp.getXMLReader();
		// Do not resolve external entities; readers that lack these features are used as they are
		try {
			// Both features sit in one try block, so if the first is rejected the second is never
			// attempted.
			xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ignored) {
		}
		return xmlreader;
	}

    public PS_AppSettings parseAppSettingsResponse(String response)
    {
        PS_AppSettings appSettings = null;

        try {

            XMLReader xmlreader = initializeReader();
            PS_AppSettingsHandler psHandler = new PS_AppSettingsHandler();
            xmlreader.setContentHandler(psHandler);
            // The handler is attached before parse, and its result is read only after parse
            // returns, since SAX delivers the document to the handler during parsing.
            xmlreader.parse(new InputSource(new StringReader(response)));
            appSettings = psHandler.getAppSettings();
            
        } catch (Exception e) { 
           e.printStackTrace();
        }
        // Holds the handler's result, or null if any step above threw.
        return appSettings;
    }
    
    /**
     * Overload that identifies the publication by GUID string; the other overload hands a full
     * settings object to the handler instead.
     */
    public PS_Publication parsePublicationListResponse(String response, String pubGuid, boolean detectSupplements){
        PS_Publication editionList = null;
        try { 
                      
            XMLReader xmlreader = initializeReader();
            PS_PublicationHandler publicationHandler = new PS_PublicationHandler(pubGuid, detectSupplements);
            xmlreader.setContentHandler(publicationHandler);
            xmlreader.parse(new InputSource(new StringReader(response)));
            editionList = publicationHandler.getEditionList();
        } catch(Exception e){
          e.printStackTrace();
       }
        return editionList;
    }
    
    public PS_Publication parsePublicationListResponse(String response, PS_PublicationSettings settings, boolean detectSupplements){
        PS_Publication editionList = null;
        try { 
            XMLReader xmlreader = initializeReader();
            PS_PublicationHandler publicationHandler = new PS_PublicationHandler(settings, detectSupplements);
            xmlreader.setContentHandler(publicationHandler);
            xmlreader.parse(new InputSource(new StringReader(response)));
            editionList = publicationHandler.getEditionList();
        } catch(Exception e){
        	e.printStackTrace();
        }
        return editionList;
    }
    
    /**
     * Same flow as the other parsers, with search results taken from the handler after parsing.
     */
    public PS_SearchResults parseSearchResultsResponse(String response){
        PS_SearchResults results = null;
        try { 
            XMLReader xmlreader = initializeReader();
            PS_SearchResultsHandler srHandler = new PS_SearchResultsHandler();
            xmlreader.setContentHandler(srHandler);
            xmlreader.parse(new InputSource(new StringReader(response)));
            results = srHandler.getResults();
        } catch(Exception e){
            e.printStackTrace();
       }
        return results;
    }
    
    public HashMap<Integer, ArrayList<PS_Link>> parseLinksResponse(String response, int linkType){
    	HashMap<Integer, ArrayList<PS_Link>> links = null;
        try { 
            XMLReader xmlreader = initializeReader();
            PS_LinkHandler linkHandler = new PS_LinkHandler();
            // The link type is set before parsing so it is in effect for every callback the
            // handler receives.
            linkHandler.setType(linkType);
            xmlreader.setContentHandler(linkHandler);
            xmlreader.parse(new InputSource(new StringReader(response)));     
            links = linkHandler.getLinks();
        } catch(Exception e){
          e.printStackTrace();
       }
        return links;
    }
}
