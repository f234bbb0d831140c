/*
 * Plain holder of a tab's tag, label, icon id and header flag.
 */
package com.sollario.android.reader.framework.core;

public class PS_TabInfo 
{
	public Class<?> c;
	public String TAG;
	public String label;
	public int icon;
	public Boolean showHeader;
}
