// Stand-in for the Google Play billing helper (TrivialDrive sample, com.example.android.trivialdrivesample.util):
// a purchase, read from the store's purchase JSON. Only a test makes one (see IabHelper.recordPurchase).
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String itemType, originalJson;
	private final String orderId, packageName, sku, developerPayload, token;

	/**
	 * Takes no signature, unlike the sample's three-argument constructor.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		orderId = json.optString("orderId");
		packageName = json.optString("packageName");
		sku = json.optString("productId");
		developerPayload = json.optString("developerPayload");
		token = json.optString("purchaseToken");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}
}
