// Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing): the receipt of a purchase. Only a test makes one (see PurchasingManager.recordPurchase).
package com.amazon.inapp.purchasing;

public class Receipt {

	private final String sku, purchaseToken;
	private final Item.ItemType itemType;
	private final SubscriptionPeriod subscriptionPeriod;

	public Receipt(String sku, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod, String purchaseToken) {
		this.sku = sku;
		this.itemType = itemType;
		this.subscriptionPeriod = subscriptionPeriod;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	public SubscriptionPeriod getSubscriptionPeriod() {
		return subscriptionPeriod;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	@Override
	public String toString() {
		return "Receipt(" + sku + ", " + itemType + ")";
	}
}
