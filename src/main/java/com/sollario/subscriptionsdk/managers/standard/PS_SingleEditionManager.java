/*
 * Tracks single-edition purchases by edition GUID in the inherited map, which is filled from
 * Google inventory, then from locally stored Amazon purchases, then from the server's list. For
 * Google, the inherited verifyProducts starts an inventory query with
 * singleInventoryQueryListener. Each owned "inapp" item is keyed by its developer payload, sent to
 * the server and then consumed, with a Semaphore counting one step per product before calling
 * checkExistingProducts. For Amazon, verifyAmazonProduct goes straight to checkExistingProducts.
 * That method re-sends stored singles, then fetches server purchases and fires the verified
 * listener, so verifyProducts must first have set the user, products and listener.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.app.Activity;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;

public class PS_SingleEditionManager extends PS_IAPSubManager{

	private static final long serialVersionUID = 1L;

	/**
	 * Used as the package name for the Amazon add call, whereas the web fetch uses the context's
	 * package name.
	 */
	private String bundleID;
	
	public PS_SingleEditionManager(PS_SubsDataSource dataSource, Activity context, int platform, IabHelper helper, String bID){
		super(dataSource, context, platform, helper);
		
		bundleID = bID;
	}
	@Override
	protected void verifyAmazonProduct(){
		// Replaces the Amazon subscription check, so only single purchases are looked at here.
		checkExistingProducts();
	}
	@Override
	protected IabHelper.QueryInventoryFinishedListener getInventoryListener(){
		// The base verifyGoogleProduct asks this method for its listener, so overriding it swaps
		// in the single-edition handling.
		return singleInventoryQueryListener;
	}
	
	/**
	 * Queries the current google Inventory to find out if we own anything
	 */
   protected IabHelper.QueryInventoryFinishedListener singleInventoryQueryListener = new IabHelper.QueryInventoryFinishedListener() {

		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				// A failed query still goes on to stored and server purchases, instead of
				// finishing straight away as the base listener does.
				checkExistingProducts();
			} else {
				// One count per product; with no products the Semaphore constructor calls
				// onFinished at once.
				int count = googleProducts.size();
				final Semaphore semaphore = new Semaphore(count, new SemaphoreListener() {

					public void onFinished() {
						checkExistingProducts();
					}

				});

				for (PS_SubscriptionProduct product : googleProducts) {
					String sku = product.product_id;
					if (!inv.hasPurchase(sku)) {
						Log.d(TAG, "Checking Single Edition: NO Purchase");
						// Every branch for a product counts down exactly once, so onFinished runs
						// only after all products are handled.
						semaphore.count();

					} else {
						/**
						 * User was granted the entitlement we just queried!
						 */
						if (inv.getPurchase(sku).getItemType().equals("inapp")) {
							
							/**
							 * Is this a single edition that failed to consume? 
							 * If so, we need to send it to the web and consume it now
							 */
				    	    final Purchase purchase = inv.getPurchase(sku);
				    	    final String packageName = purchase.getPackageName();
				    	    final String SKU = purchase.getSku();
				    	    final String token = purchase.getToken();
				    	    // The developer payload is what the purchase is keyed by in the map
				    	    // and what is sent as the edition GUID.
				    	    final String eGuid = purchase.getDeveloperPayload();
							final String orderID = purchase.getOrderId();
							
							Log.d(TAG, "Purchased: "+ purchase.getOriginalJson());
				    	    
				    	    /**
				    	     * Add to temporary list of currently owned purchases
				    	     */
				    	    put(eGuid, new PS_SubscriptionPurchase());
				    	    
							/**
							 * Send to server
							 */
							API_Helper.addGoogleSinglePurchase(mContext, packageName, mCurrentUser, SKU, token, eGuid, orderID,
									new PS_Misc.APIFinishedListener() {

										// The purchase is consumed only after the server has
										// recorded it; the consume result is just logged.
										public void finished() {

											/**
											 * Consume the single if still available
											 */
											iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

														public void onConsumeFinished(Purchase purchase, IabResult result) {
															if (result.isFailure()) {
																Log.d(TAG, "Failure consuming. Try again on app start");
															}else{
																Log.d(TAG, "Consumed single purchase");
															}

															/**
															 * Callback to occur a single time
															 */
															semaphore.count();
														}
													});
										}

										// When the server call fails, the purchase is left
										// unconsumed, so it appears again in the next inventory
										// query.
										public void failed() {
											/**
											 * Callback to occur a single time
											 */
											Log.d(TAG, "Failure consuming. Try again on app start");
											semaphore.count();
										}

									});
							
						}else{
							/**
							 * User has a sub!
							 */
							Log.d(TAG, "Checking Single Edition: HAS SUB");
							// Items that are not "inapp", such as subscriptions, are skipped here
							// and only counted.
							semaphore.count();
						}
					}
				}
			}
		}
	 };
	 
	 /**
	  * Counts down once per stored single before fetching from the web. For example, with 2 stored
	  * Amazon singles there are two add calls; once both finish or fail, the count goes 2 → 1 → 0
	  * and getSinglePurchasesFromWeb runs. With none stored, the fetch starts straight from the
	  * Semaphore constructor.
	  */
	 protected void checkExistingProducts(){
		 /**
		   * Check if any Amazon Purchases have not yet been verified
		   */
		final IndexedHashMap<String, PS_SubscriptionPurchase> unverifiedSubscriptions = mDataSource.getSingles();
		final int count = unverifiedSubscriptions.size();
		Log.d(TAG, "Unverified count "+count);
		Semaphore semaphore = new Semaphore(count, new SemaphoreListener(){

			@Override
			public void onFinished() {
				/**
				 * Grab purchases from the web
				 */
				getSinglePurchasesFromWeb();
			}
			
		});
		
		// Platform 1 is Amazon
		if(mPlatform == 1 && count > 0){
			for(int i=0; i< unverifiedSubscriptions.size(); i++){
				final PS_SubscriptionPurchase unverifiedSubscription = unverifiedSubscriptions.getByIndex(i);
				/**
				 * Send to server
				 */
				API_Helper.addAmazonSinglePurchase(mContext, bundleID, mCurrentUser, unverifiedSubscription.product_id, unverifiedSubscription.google_token, unverifiedSubscription.edition_guid,
					new PS_Misc.APIFinishedListener(){
						
						public void finished() {
							// Once the server has the purchase, the local copy is removed so it is
							// not sent again.
							mDataSource.deleteSinglePurchase(unverifiedSubscription.edition_guid);
							semaphore.count();
						}
						public void failed() {
							TXLogger.recordActivity(mContext, "Amazon could not add: "+unverifiedSubscription.edition_guid);
							// On failure the local record is kept for another try, and the edition
							// is still granted for this session.
							put(unverifiedSubscription.edition_guid, new PS_SubscriptionPurchase());
							semaphore.count();
						}
				});
			}
		}
	 }
	 private void getSinglePurchasesFromWeb(){
		 // Passing mPlatform and the user scopes the server's list to this store and account.
		 API_Helper.getSinglePurchase(mContext, mCurrentUser, mPlatform, mContext.getPackageName(), new PS_Misc.GetSinglePurchasesListener() {
			
				public void onSuccess(ArrayList<PS_EditionPurchase> singlePurchases) {
					/**
					 * Add to singlePurchaseEditions
					 */
					for (PS_EditionPurchase singlePurchase : singlePurchases) {
						// Only the key matters, because access is checked with containsKey; the
						// value is an empty placeholder.
						put(singlePurchase.editionGuid, new PS_SubscriptionPurchase());
					    Log.d(TAG, "Putting "+singlePurchase.editionGuid);
					}
					
					// destroy sets this flag, so the listener is not called after the host is
					// gone.
					if(!isDestroyed){
						subscriptionsVerifiedListener.onSubscriptionsVerified();
					}
				}
				
				public void onFail() {
					if(!isDestroyed){
						subscriptionsVerifiedListener.onSubscriptionsVerified();
					}
				}
		 });
	}
}
