/*
 * Shared base for store billing back ends: it keeps the activity, the billing and purchase
 * listeners and the current user, and latches once products are ready. Subclasses call
 * onProductsReady after their products load; requestProductVerify either answers at once or parks
 * the listener until then.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.sollario.subscriptionsdk.PS_Misc.BillingReadyListener;
import com.sollario.subscriptionsdk.PS_Misc.ItemPurchaseListener;
import com.sollario.subscriptionsdk.PS_Misc.ReadyListener;
import com.sollario.subscriptionsdk.PS_Misc.TransactionRestoreListener;

public abstract class PS_BillingManager {

	private ReadyListener mReadyListener;

	private boolean mReady = false;

	protected Activity mContext;

	protected BillingReadyListener mBillingReadyListener;

	protected ItemPurchaseListener mItemPurchaseListener;

	protected String mCurrentUser;

	public String getCurrentUser() {
		return mCurrentUser;
	}

	public PS_BillingManager(Activity context,
							 BillingReadyListener billingReadyListener,
							 ItemPurchaseListener itemPurchaseListener) {

		// Hold A Reference To The Context.
		mContext = context;

		// Hold A Reference To The Listeners.
		mBillingReadyListener = billingReadyListener;
		mItemPurchaseListener = itemPurchaseListener;
	}

	public void requestProductVerify(ReadyListener readyListener) {

		if (mReady) {
			readyListener.onReady();
		} else {
			// Only one waiting listener is kept; a second call before readiness replaces the
			// first, which then never fires.
			mReadyListener = readyListener;
		}
	}

	protected void onProductsReady() {

		mReady = true;

		if (mReadyListener != null) {
			mReadyListener.onReady();
			// Cleared so the listener fires at most once; later requests see mReady and answer
			// directly.
			mReadyListener = null;
		}
	}

	/**
	 * Drops the activity and listener references, but leaves mReady and any pending ready listener
	 * as they are.
	 */
	protected void destroy() {
		mContext = null;
		mBillingReadyListener = null;
		mItemPurchaseListener = null;
	}

	// ----------------
	// Abstract Methods
	// ----------------

	// Restore The Transactions.
	public abstract void restoreTransactions(TransactionRestoreListener transactionRestoreListener);

	// Restored Transactions Processed.
	public abstract void onTransactionsRestored();

	// Request Purchasing An Edition.
	public abstract void requestEditionPurchase(Activity context, String sku, String receipt);

	// Request Purchasing An Subscription.
	public abstract void requestSubscriptionPurchase(Activity context, String sku, String receipt);

	public abstract IabHelper getGooglePurchaseHelper();
}
