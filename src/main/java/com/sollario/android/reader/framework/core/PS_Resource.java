/*
 * Pairs a resource URL with a local file path in public fields.
 */
package com.sollario.android.reader.framework.core;

public class PS_Resource {
	public String url;
	public String filePath;
	
	public PS_Resource(String url, String filePath)
	{
		this.url = url;
		this.filePath = filePath;
	}
}
