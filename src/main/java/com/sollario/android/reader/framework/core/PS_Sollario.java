/*
 * Holds shared constants for the reader: service URL prefixes, resource file names, storage folder
 * names and a request code, plus listener interfaces for callbacks. Its static helpers build a
 * share link, turn a hex colour string into an Android colour int, flatten a URL into a name
 * without dots or slashes, and resolve nested app-private folders.
 */
package com.sollario.android.reader.framework.core;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PS_Sollario {

	/**
	 * Most of these URLs end with an open query parameter such as eid= or id=, so callers append
	 * the identifier directly. The INDEXURL constants and the bare endpoints need their query
	 * string built separately.
	 */
	public static final String EDITION_LIST_URL = "http://mobile.newsstand.example/list_editions_android.aspx?includepubname=true&publicationguid=";
	public static final String EDITION_DETAILS_URL = "http://origin.mobile.newsstand.example/get_android_edition.aspx?eid=";
	public static final String EDITION_THUMB_URL = "http://edition.digitaleditions.example/get_image.aspx?h=200&eid=";
	public static final String EDITION_THUMB_INDEXURL = "http://edition.digitaleditions.example/get_image.aspx?";
	public static String EDITION_THUMB_URL_150 = "http://edition.digitaleditions.example/get_image.aspx?h=150&eid=";
	public static final String EDITION_THUMB_URL_300 = "http://edition.digitaleditions.example/get_image.aspx?h=300&eid=";
	public static final String PUBLICATION_THUMB_URL = "http://edition.digitaleditions.example/get_image.aspx?w=200&pbid=";
	public static final String PUBLICATION_THUMB_INDEXURL = "http://edition.digitaleditions.example/get_image.aspx";
	public static final String PUBLICATION_NAME_URL = "http://origin.mobile.newsstand.example/get_android_edition.aspx?pid=";
	public static final String PAGE_LIST_URL = "http://mobile.newsstand.example/list_pages.aspx?id=";
	public static final String PDF_URL = "http://pdf.newsstand.example/get_pdf_page.aspx";
	public static final String APP_SETTINGS_URL = "http://mobile.newsstand.example/get_app_xml.aspx";
	public static final String SHARE_URL = "http://edition.digitaleditions.example/launch.aspx";
	public static final String BACKGROUND_TILE_NAME = "background_tile.png";
	public static final String HEADER_PORT_FILE_NAME = "header_port.jpg";
	public static final String HEADER_LAND_FILE_NAME = "header_land.jpg";
	public static final String SPLASH_PORT_FILE_NAME = "splash_port.png";
	public static final String SPLASH_LAND_FILE_NAME = "land_port.png";
	public static final String LOGO_FILE_NAME = "logo.jpg";
	public static final String PLACEHOLDER_FILE_NAME = "placeholder.png";
	
	public static final String RESOURCES_FILE_LOCATION = "resources";
	public static final String THUMBS_FILE_LOCATION = "thumbs";
	public static final String PDF_FILE_LOCATION = "pdf";
	public static final String PDF_PAGE_FILE_LOCATION = "pdfpage";
	public static final String FEED_FILE_LOCATION = "feeds";
	
	public static final int PICKER_REQUEST_CODE = 1986;
	
	/**
	 * Values are joined as given, so eid "abc" and pnum 3 give SHARE_URL + "?eid=abc&pnum=3".
	 */
	public static String generateShareUrl(String eid, int pnum) 
	{
		return SHARE_URL + "?eid=" + eid + "&pnum=" + pnum;
	}
	
	/**
	 * Parses the string as hex and subtracts 0x1000000, which sets the alpha byte to FF for a
	 * six-digit RGB value. For example, "FF0000" gives 16711680 - 16777216 = -65536, which is
	 * 0xFFFF0000, opaque red. Input must have no prefix, and eight-digit values above 7FFFFFFF
	 * make parseInt throw NumberFormatException.
	 */
	public static int getColourCode(String val) 
	{
		return Integer.parseInt(val, 16) - 16777216;
	}
	
	/**
	 * Removes every dot and slash, so "img/cover.jpg" becomes "imgcoverjpg". Different inputs can
	 * therefore give the same name.
	 */
	public static String normalizeUrl(String name) 
	{
		return name.replace(".", "").replace("/", "");
	}
	
	/**
	 * The first slash-separated segment goes to Context.getDir, which creates it in app-private
	 * storage. Each later segment is created with mkdir one level at a time, so "thumbs/123/large"
	 * yields getDir("thumbs")/123/large.
	 */
	public static File getFolder(String folderNames, Context context) 
	{
		//folders are slash delimited
		List<String> folders = new ArrayList<String>(Arrays.asList(folderNames.split("/")));
		File mydir = context.getDir(folders.get(0), Context.MODE_PRIVATE);
		
		for (int i=1; i < folders.size(); i++) 
		{
			mydir = new File(mydir, folders.get(i));
			if(!mydir.exists()) 
			{
				 mydir.mkdir();
			}	     
		}
		return mydir;
	}
	
	public interface DownloaderListener
	{
		public void started();
		public void progressUpdate(int position);
		public void finished();
		public void cancelled();
	}
	
	public interface GenericListener
	{
		public void finished();
		public void cancelled();
	}
	
	public interface ConfirmationListener 
	{
		public void positive();
		public void negative();
	}
	
	public interface ScaleChangeToolListener 
	{
		public void scaleBegin(float x, float y);
		public void scaleChanged(float x, float y);
		public void scaleEnd(float x, float y);
	}
}
