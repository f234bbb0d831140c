/*
 * Holds one edition as read from the attributes of an edition or supplement element; supplements
 * found under it are nested in its own list.
 */
package com.sollario.android.reader.framework.xml.editions;

import java.util.ArrayList;

public class PS_Edition {
	public String editionguid;
	public String pubguid;
	public String pubName;
	public String name;
	public String date;
	public String pages;
	public String lastmodified;
	public String url;
	public ArrayList<String> pagesList;
	public ArrayList<PS_Edition> supplements = new ArrayList<PS_Edition>();
}
