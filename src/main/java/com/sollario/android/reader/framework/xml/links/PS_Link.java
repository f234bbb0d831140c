/*
 * Mutable record of one link or video area on a page: position, size, colours, transparency,
 * target URL and shape or provider flags, all set from the XML attributes during parsing.
 */
package com.sollario.android.reader.framework.xml.links;

public class PS_Link {
	public int page = 0;
	public double x = 0.0;
	public double y = 0.0;
	public double h = 0.0;
	public double w = 0.0;
	public double tran = 0.0;
	public String url;
	public String color;
	public String desc;
	public String borderColor;
	public boolean isRect;
	public boolean isCircle;
	public boolean form = false;
	public boolean isYoutube;
	public boolean isVimeo;
	public boolean isVideo;
	public boolean showBorder;
	public double playerWidth = 0.0;
	public double playerHeight = 0.0;
}
