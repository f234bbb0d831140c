package com.sollario.subscriptionsdk;

import com.amazon.inapp.purchasing.Item;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

/**
 * Holder for the SDK's callback interfaces; it has no state of its own.
 */
public class PS_Misc {
	
	// Listener (For A Result Object)
	public static interface GetProductsListener {
		public void onSuccess(ArrayList<PS_SubscriptionProduct> results);
		public void onFail();
	}

	// Listener For Edition Purchases (For A Result Object)
	public static interface GetSinglePurchasesListener {
		public void onSuccess(ArrayList<PS_EditionPurchase> results);
		public void onFail();
	}
	
	// Listener (For API Call Finished)
	public static interface APIFinishedListener {
		public void finished();
		public void failed();
	}
		
	// Edition Purchase Listener
	public static interface PurchaseListener {
		public void onPurchaseSuccess();
		public void onPurchaseFail();
	}

	// Transaction Restore Listener
	public static interface TransactionRestoreListener {
		/**
		 * Taken by PS_BillingManager.restoreTransactions.
		 */
		public void onTransactionsRestored();
	}
	
	// Listener To Be Ready.
	public static interface ReadyListener {
		/**
		 * Passed to PS_BillingManager.requestProductVerify and called once per registration, at
		 * once if products are already ready.
		 */
		public void onReady();
	}
		
	// Listener For A Single Product.
	public static interface GetProductListener {
		public void onSuccess(String productName, String productID);
		public void onFail();
	}
		
	// Access Listener.
	public static interface GetAccessListener {
		public void onAccessGranted();
		public void onAccessDenied();
	}
	
	// Verification Listener.
	public static interface SubscriptionsVerifiedListener {
		public void onSubscriptionsVerified();
	}

	// Billing Ready Listener
	public static interface BillingReadyListener {
		public void onBillingReady(String currentUser);
		public void onBillingNotSupported(int errorCode);
	}

	// Item Purchase Listener
	public static interface ItemPurchaseListener {
		/**
		 * itemType is the Amazon in-app purchasing library's Item.ItemType.
		 */
		public void onItemPurchased(Item.ItemType itemType, String sku, String orderId, String currentUser, String purchaseToken);
		public void onItemRevoked(String sku, String orderId, String currentUser);
		public void onPurchaseFailed();
	}


	// Subscriptions Observer.
	public static interface SubsObserver {
		public void onSubsUpdated();
	}
}
