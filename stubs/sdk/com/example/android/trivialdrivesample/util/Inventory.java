// Stand-in for the Google Play billing helper (TrivialDrive sample, com.example.android.trivialdrivesample.util):
// the purchases the user owns, by SKU.
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory(List<Purchase> owned) {
		for (Purchase purchase : owned) {
			purchases.put(purchase.getSku(), purchase);
		}
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
