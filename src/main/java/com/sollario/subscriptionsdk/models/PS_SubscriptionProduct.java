/*
 * Plain data holder describing one purchasable subscription product: its billing period flags,
 * payment kind, and platform, application and publication identifiers. All fields are public and
 * unvalidated, so callers set and read them directly.
 */
package com.sollario.subscriptionsdk.models;

import java.util.ArrayList;

public class PS_SubscriptionProduct {
	
	/**
	 * Starts as an empty list rather than null.
	 */
	public ArrayList<String> dayOfWeek = new ArrayList<String>();

	public int id;
	public String product_id;
	public String item_type;
	public String display_price;
	public boolean bi_weekly;
	public boolean weekly;
	public boolean bi_monthly;
	public boolean monthly;
	public boolean semi_annually;
	public boolean quarterly;
	public boolean annually;
	public boolean entitlement;
	public boolean specialpayment;
	public boolean singlepayment;
	public boolean is_parent;
	public String BundleID;
	public String Name;
	public String Guid;
	public int platform_id;
	public int application_id;
	public String platform_name;
	public int publication_id;
	public String publication_name;

}
