/*
 * Holds two permission-name constants, each prefixed with this package's name, for push message
 * receipt.
 */
package com.sollario.pushsdk;

public final class Manifest 
{
	public static final class permission 
	{
        public static final String C2D_MESSAGE = "com.sollario.pushsdk.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.sollario.pushsdk.permission.RECEIVE_ADM_MESSAGE";
	}
}
