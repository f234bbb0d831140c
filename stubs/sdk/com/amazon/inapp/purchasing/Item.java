// Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing): an item of the catalogue, by SKU.
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private final String sku;

	Item(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
