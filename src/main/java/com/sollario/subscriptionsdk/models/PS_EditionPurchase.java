/*
 * Holds the fields of one edition purchase as plain public data.
 */
package com.sollario.subscriptionsdk.models;

public class PS_EditionPurchase  {

	public String editionGuid;
	public String productId;
	public String emailAddress;
	public String token;

}
