// Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing): the store, which answers unpaid. The
// SDK is available (not in sandbox mode), the user id is returned, item data describes the SKUs asked for, purchase
// updates hold only the receipts a test recorded, and a purchase fails unless a test recorded a receipt for its SKU.
// Answers reach the observer on the UI thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {

	private static PurchasingObserver observer;
	/** The user's receipts, in order: only a test's own recordPurchase call adds one. */
	private static final List<Receipt> receipts = new ArrayList<Receipt>();

	/** For tests only: the user now holds this receipt. */
	public static synchronized void recordPurchase(Receipt receipt) {
		receipts.add(receipt);
	}

	public static void registerObserver(final PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			@Override
			public void run() {
				purchasingObserver.onSdkAvailable(false);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final PurchasingObserver to = observer;
		final GetUserIdResponse response =
				new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId());
		post(new Runnable() {
			@Override
			public void run() {
				to.onGetUserIdResponse(response);
			}
		});
		return requestId();
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final PurchasingObserver to = observer;
		final Set<Receipt> updates = new LinkedHashSet<Receipt>();
		final Offset next;
		synchronized (PurchasingManager.class) {
			updates.addAll(receipts.subList(Math.min(offset.position, receipts.size()), receipts.size()));
			next = new Offset(receipts.size());
		}
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(userId(),
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, updates, new HashSet<String>(), next);
		post(new Runnable() {
			@Override
			public void run() {
				to.onPurchaseUpdatesResponse(response);
			}
		});
		return requestId();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final PurchasingObserver to = observer;
		Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			items.put(sku, new Item(sku));
		}
		final ItemDataResponse response =
				new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items);
		post(new Runnable() {
			@Override
			public void run() {
				to.onItemDataResponse(response);
			}
		});
		return requestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		final PurchasingObserver to = observer;
		Receipt receipt = null;
		synchronized (PurchasingManager.class) {
			for (Receipt r : receipts) {
				if (r.getSku().equals(sku)) {
					receipt = r;
				}
			}
		}
		// Only SUCCESSFUL or FAILED here; the library also answers INVALID_SKU and
		// ALREADY_ENTITLED.
		final PurchaseResponse response = new PurchaseResponse(userId(), receipt != null
				? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED,
				receipt);
		post(new Runnable() {
			@Override
			public void run() {
				to.onPurchaseResponse(response);
			}
		});
		return requestId();
	}

	/** The device's user: the same id on every call for this app. */
	private static String userId() {
		return "amzn1.account." + UUID.nameUUIDFromBytes(observer.context.getPackageName().getBytes());
	}

	private static String requestId() {
		return UUID.randomUUID().toString();
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
