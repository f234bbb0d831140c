/*
 * Groups one publication's editions, in document order, with the settings the parse was given.
 */
package com.sollario.android.reader.framework.xml.editions;

import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;

import java.util.ArrayList;

public class PS_Publication {
	public String guid;
	public ArrayList<PS_Edition> editions = new ArrayList<PS_Edition>();
	public PS_PublicationSettings settings;
}
