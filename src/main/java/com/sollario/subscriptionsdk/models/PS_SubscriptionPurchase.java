/*
 * Record for one stored purchase, subscription or single edition; which fields get filled depends
 * on the table it came from.
 */
package com.sollario.subscriptionsdk.models;

public class PS_SubscriptionPurchase {

	public String product_id;
	public String publication_name;
	public String publication_guid;
	public String edition_guid;
	public String expiry;
	public String google_token;
	public String user_id;
	public long id;
	

	public PS_SubscriptionPurchase(){}
	
	public PS_SubscriptionPurchase(String pub_guid, String expiry)
	{
		this.publication_guid = pub_guid;
		this.expiry = expiry;
	}
	
}
