package com.sollario.subscriptionsdk.managers.standard;

import android.app.Activity;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Map of owned purchases, keyed by publication GUID or developer payload. An APP_SUBSCRIPTION
 * entry grants access to everything through containsKey.
 */
public class PS_IAPSubManager extends LinkedHashMap<String, PS_SubscriptionPurchase>{

	private static final long serialVersionUID = 1L;
	/**
	 * Logging
	 */
	protected static String TAG = "PS_SubscriptionManager";
	/**
	 * Used when the host App has a universal subscription
	 */
	private static String APP_SUBSCRIPTION = "00000000-0000-0000-0000-000000000000";
	
	protected int mPlatform;
	/**
	 * Remember the current user credentials
	 */
	protected String mCurrentUser;
	/**
	 * Application Context
	 */
	protected Activity mContext;
	/**
	 * A listener that is triggered once the api calls have finished
	 */
	protected PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener; 
	/**
	 * We need a synchronised SQLite Interface
	 */
	protected PS_SubsDataSource mDataSource;
    /**
     * handles communication with GooglePlay Store.
     */
    protected IabHelper iabHelper;
    /**
     * Remember the google SKUs, which correspond to our product IDs!
     */
    protected ArrayList<PS_SubscriptionProduct> googleProducts;
	
	protected boolean isDestroyed = false;
	
	public PS_IAPSubManager(PS_SubsDataSource dataSource, Activity context, int platform, IabHelper helper){
		mDataSource = dataSource;
		mContext = context;
		mPlatform = platform;
		iabHelper = helper;
	}
	@Override
	public boolean containsKey(Object key){
		// Once the app-wide entry exists, every key reports as contained.
		if(super.containsKey(APP_SUBSCRIPTION)){
			return true;
		}else{
			return super.containsKey(key);
		}
	}
	public void destroy(){
		/**
		 * Called if the hosting app is destroyed
		 */
		isDestroyed = true;
		mContext = null;
		mDataSource = null;
	}
	public void verifyProducts(PS_Misc.SubscriptionsVerifiedListener verifiedListener, String currentUser, ArrayList<PS_SubscriptionProduct> products1){
		/**
		 * Store the callback
		 */
		subscriptionsVerifiedListener = verifiedListener;
		/**
		 * Get the current user
		 */
		mCurrentUser = currentUser;
		/**
		 * Now we can try and get products (0 = Google, 1 = Amazon)
		 */
		switch(mPlatform){
			case 0:
				verifyGoogleProduct(products1);
				break;
			case 1:
				verifyAmazonProduct();
				break;
		}
	}
	protected void verifyGoogleProduct(final ArrayList<PS_SubscriptionProduct> products){
		/**
		 * Query Google Inventory and inform which products you would like to check for
		 */
		googleProducts = products;
		iabHelper.queryInventoryAsync(this.getInventoryListener());
	}
	protected IabHelper.QueryInventoryFinishedListener getInventoryListener(){
		return inventoryQueryListener;
	}
	/**
	 * Queries the current google Inventory to find out if we own any subscriptions
	 */
	protected IabHelper.QueryInventoryFinishedListener inventoryQueryListener = new IabHelper.QueryInventoryFinishedListener() {

	     public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				// After destroy() no callback is delivered.
				if(!isDestroyed){
					subscriptionsVerifiedListener.onSubscriptionsVerified();
				}	
	        	return;
	        }
			/**
			 * Okay, let's see what we got back
			 */
			for (PS_SubscriptionProduct product : googleProducts){
				String sku = product.product_id;
			    if (!inv.hasPurchase(sku)){
			    	Log.d(TAG, "Checking SUBS Manager: NO Purchase");
			    	
					/**
					 * User has not purchased this skus
					 */
				}else{
			    	  /**
			    	   * User was granted the entitlement we just queried!
			    	   */
					if(inv.getPurchase(sku).getItemType().equals("subs")){
						Log.d(TAG, "Checking SUBS Manager: Has sub " + inv.getPurchase(sku).getOriginalJson());

						// An empty developer payload is stored under APP_SUBSCRIPTION as an
						// app-wide subscription. Otherwise the payload itself is the key.
						if(inv.getPurchase(sku).getDeveloperPayload().isEmpty()){
							put(APP_SUBSCRIPTION, new PS_SubscriptionPurchase());
							TXLogger.recordActivity(mContext, "retrieveGoogleV3Subscription:upgrade:finished, purchase:"+inv.getPurchase(sku).getOriginalJson());
						}else{
							put(inv.getPurchase(sku).getDeveloperPayload(), new PS_SubscriptionPurchase());
							TXLogger.recordActivity(mContext, "retrieveGoogleV3Subscription:finished, purchase:"+inv.getPurchase(sku).getOriginalJson());
						}
						// The loop stops at the first subscription found; later SKUs are not
						// checked.
						break;
					}
			      }
			}
			/**
			 * Great, we can finish now
			 */
			if(!isDestroyed){
				subscriptionsVerifiedListener.onSubscriptionsVerified();
			}	
	     }
	 };
	
	protected void verifyAmazonProduct(){
		if(PS_HttpUtils.isNetworkAvailable(mContext)){
			final IndexedHashMap<String, PS_SubscriptionPurchase> unverifiedSubscriptions = mDataSource.getSubscriptions();
			int count = unverifiedSubscriptions.size();
			// There is one count per stored subscription. With zero subscriptions the constructor
			// fires onFinished before the loop runs.
			Semaphore semaphore = new Semaphore(count, new SemaphoreListener(){
	
				@Override
				public void onFinished() {
					if(!isDestroyed){
						subscriptionsVerifiedListener.onSubscriptionsVerified();
					}
				}
				
			});
			/**
			 * Loop through and try to do something!
			 */
			for(int i=0; i<unverifiedSubscriptions.size(); i++){
				final PS_SubscriptionPurchase unverifiedSubscription = unverifiedSubscriptions.getByIndex(i);
				// Subscriptions of other users are counted down without calling the server, so the
				// semaphore still reaches zero.
				if(!unverifiedSubscription.user_id.equals(mCurrentUser) && mPlatform != 0){
					/**
					 * Only want to validate the current user's subscriptions.
					 */
					semaphore.count();
				}else{
				     API_Helper.verifyAmazonSubscription(unverifiedSubscription.product_id, unverifiedSubscription.user_id, unverifiedSubscription.google_token, mContext.getPackageName(), mContext, new API_Helper.VerifySubscriptionListener(){
	
							@Override
							public void onVerified(PS_SubscriptionPurchase subscription) {
								if(!isDestroyed){
									if(subscription != null){
										/**
										 * Subscription is still valid, so make sure we notify the Subscription Manager about it
										 */
										put(subscription.publication_guid, subscription);
										// A changed purchase token replaces the stored row: delete
										// by the old id, then create from the server copy.
										if(!subscription.google_token.equals(unverifiedSubscription.google_token)){
											/**
											 * If we've got a new purchase token then we need to update it here
											 */
											mDataSource.deleteSubscription(unverifiedSubscription.id);
											mDataSource.createSubscription(subscription);
										}
									}else{
										/**
										 * Subscription has expired. So delete it
										 */
										mDataSource.deleteSubscription(unverifiedSubscription.id);
									}
									// Counting only happens while not destroyed. After destroy()
									// the semaphore never finishes, which matches the listener
									// being skipped.
									semaphore.count();
								}
							}});
				}
			}
		}else{
			if(!isDestroyed){
				subscriptionsVerifiedListener.onSubscriptionsVerified();
			}
		}
	}
	/**
	 * Counts down pending callbacks and notifies the listener once all have finished
	 */
	protected class Semaphore{
		private int count;
		private SemaphoreListener listener;
		
		public Semaphore(int size, SemaphoreListener sListener){
			count = size;
			listener = sListener;
			if(count <= 0){
				listener.onFinished();
			}
		}
		public void count(){
			count --;
			if(count <= 0 && listener != null){
				listener.onFinished();
			}
		}
	}
	protected interface SemaphoreListener{
		public void onFinished();
	}
}
