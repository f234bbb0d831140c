// Stand-in for the Google Play billing helper (TrivialDrive sample, com.example.android.trivialdrivesample.util, the
// pre-2016 API): it answers unpaid. Set-up succeeds, the inventory holds only what a test recorded, and a purchase
// flow ends without a purchase unless a test recorded one for that SKU. Listeners are called on the UI thread.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** What the user owns: only a test's own recordPurchase call puts anything here. */
	private static final List<Purchase> owned = new ArrayList<Purchase>();

	private final Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the user now owns this purchase. */
	public static synchronized void recordPurchase(Purchase purchase) {
		owned.add(purchase);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		// No setup or busy check in this stub; the sample's helper throws IllegalStateException
		// before setup ends or while another operation runs.
		finishPurchase(sku, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		finishPurchase(sku, listener);
	}

	private void finishPurchase(String sku, final OnIabPurchaseFinishedListener listener) {
		final Purchase purchase = ownedPurchase(sku);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (purchase != null) {
					listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
				} else {
					listener.onIabPurchaseFinished(new IabResult(1, "Not purchased: this store sells nothing"), null);
				}
			}
		});
	}

	private static synchronized Purchase ownedPurchase(String sku) {
		for (Purchase purchase : owned) {
			if (purchase.getSku().equals(sku)) {
				return purchase;
			}
		}
		return null;
	}

	/** The purchase flow starts no activity, so no result is ever ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory;
		synchronized (IabHelper.class) {
			inventory = new Inventory(owned);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		synchronized (IabHelper.class) {
			// Any item goes, subscriptions too; the sample's helper reports a failure for items of
			// type subs.
			owned.remove(purchase);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}
}
