/*
 * Connects Google or Amazon in-app billing to several sources of entitlement, and answers whether
 * a publication or edition may be opened. The constructor picks a platform billing manager. When
 * that manager reports billing ready, the per-user data source and the legacy, subscription,
 * single-edition and login managers are built. initialize(listener) then verifies products,
 * downloads the product list and runs a chain of checks: each check calls initialize() again from
 * its callback, until every stage flag is set. Purchase callbacks from either platform record the
 * purchase with the server, update the managers and notify the one current purchase listener.
 * destroy() releases all of this and turns later callbacks into no-ops.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Item;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.PS_Misc.APIFinishedListener;
import com.sollario.subscriptionsdk.PS_Misc.BillingReadyListener;
import com.sollario.subscriptionsdk.PS_Misc.GetAccessListener;
import com.sollario.subscriptionsdk.PS_Misc.GetProductsListener;
import com.sollario.subscriptionsdk.PS_Misc.PurchaseListener;
import com.sollario.subscriptionsdk.PS_Misc.ReadyListener;
import com.sollario.subscriptionsdk.PS_Misc.SubsObserver;
import com.sollario.subscriptionsdk.PS_Misc.SubscriptionsVerifiedListener;
import com.sollario.subscriptionsdk.PS_Misc.TransactionRestoreListener;
import com.sollario.subscriptionsdk.amazon.PS_AmazonBillingManager;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.google.PS_GoogleBillingManager;
import com.sollario.subscriptionsdk.managers.legacy.PS_LegacyManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;
import com.sollario.subscriptionsdk.managers.standard.PS_SingleEditionManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;
import java.util.Set;

public class PS_SubscriptionManager
{
	public static boolean SANDBOX = false;
	private static String TAG = "PS_SubscriptionManager";
	
	/*
	 * Item/Product Types
	 */
	public static String SUBSCRIPTION = "subscription";
	/**
	 * Products whose item_type is anything other than SUBSCRIPTION are put in the single-product
	 * list, so these two type strings are not compared anywhere in this class.
	 */
	public static String CONSUMBLE = "consumable";
	public static String ENTITLEMENT = "entitlement";
	
	/*
	 * Platform IDs
	 */
	public final static int GOOGLE = 0;
	/**
	 * Any other platform value matches no case in the constructor's switch and leaves
	 * mBillingManager null, so the purchase and restore methods then do nothing.
	 */
	public final static int AMAZON = 1;

	
     // The helper object
	private PS_BillingManager mBillingManager;
	/**
	 * One of GOOGLE or AMAZON, fixed at construction; it selects the billing manager and is passed
	 * to the product API and to the subscription and edition managers.
	 */
	private int mPlatform;
	private String mBundleID;
	/**
	 * Set when billing becomes ready, refreshed at each initialize() pass, and filled lazily by
	 * the Amazon purchase callback if still null.
	 */
	private String mCurrentUser;
	
	private PS_LegacyManager mLegacyManager;
	private PS_IAPSubManager mIAPSubManager;
	private PS_SingleEditionManager mSingleEditionsManager;
	private PS_LoginManager mLoginManager;
	
	private PS_SubsDataSource mDataSource;
	private SubscriptionsVerifiedListener mSubscriptionsVerifiedListener;
	private TransactionRestoreListener mTransactionRestoreListener;
	private PurchaseListener mCurrentPurchaseListener;
	private Activity mContext;
	/**
	 * A Boolean rather than a boolean: it stays null until the billing manager calls back with
	 * either ready or not supported.
	 */
	private Boolean mBillingAvailable;
	
	/**
	 * Null until the product list has been fetched; getProducts() uses it as a cache, so the
	 * server is asked only while it is null.
	 */
	protected ArrayList<PS_SubscriptionProduct> purchaseProducts;
	protected ArrayList<PS_SubscriptionProduct> subscriptionProducts = new ArrayList<PS_SubscriptionProduct>();
	protected ArrayList<PS_SubscriptionProduct> singleProducts = new ArrayList<PS_SubscriptionProduct>();
	
	/**
	 * Counts Amazon subscription verifications still in flight. A pending restore listener fires
	 * only when this count drops to zero or below.
	 */
	private int mOutstandingRequests = 0;
	
	/**
	 * Stage flags for the initialize() chain. Each is set only in its stage's completion callback,
	 * so every stage runs at most once per manager instance. mSubcheck can also be set by
	 * restoreTransactions.
	 */
	private boolean mLegacyCheck = false;
	private boolean mSubcheck = false;
	private boolean mSingleCheck = false;
	private boolean mLoginCheck = false;
	
	private boolean mSkipLegacy = false;
	
	/**
	 * Instantiated by reflection in onBillingIntialized, so any replacement must be a
	 * PS_LoginManager subtype with an accessible no-argument constructor.
	 */
	protected Class mLoginManagerClass = PS_LoginManager.class;
	
	public PS_SubscriptionManager(Activity context, int platform, String bundleID, boolean skipLegacy, Class loginManagerClass, final BillingReadyListener billingReadyListener, String publicKey)
	{
		this.mSkipLegacy = skipLegacy;
		this.mContext = context;
		this.mPlatform = platform;
		this.mBundleID = bundleID;
		

		// Wraps the caller's listener so this manager records billing availability and builds its
		// helper managers before the caller hears that billing is ready.
		BillingReadyListener thisBillingReaderListener = new BillingReadyListener() {
			@Override
			public void onBillingReady(String user_id) {
				mBillingAvailable = true;
				onBillingIntialized(user_id);
				if (billingReadyListener != null)
				{
					billingReadyListener.onBillingReady(user_id);
				}
			}

			@Override
			public void onBillingNotSupported(int platform) {
				mBillingAvailable = false;
				if (billingReadyListener != null)
				{
					// Forwards the platform given to the constructor, not the platform argument of
					// this callback.
					billingReadyListener.onBillingNotSupported(mPlatform);
				}
			}
			
		};
		
		if (loginManagerClass != null)
		{
			this.mLoginManagerClass = loginManagerClass;
		}
		
		// The platform billing manager receives the wrapped ready listener and the purchase
		// callback for its platform, which are declared as fields further down.
		switch (mPlatform)
		{

			case GOOGLE:
				this.mBillingManager = new PS_GoogleBillingManager(context, thisBillingReaderListener, publicKey, googlePurchaseListener);
				break;
			case AMAZON:
				this.mBillingManager = new PS_AmazonBillingManager(context, thisBillingReaderListener, amazonItemPurchaseListener);
				break;
		}

	}
	
	public PS_LoginManager getLoginManager()
	{
		return this.mLoginManager;
	}
	
	public Boolean isBillingAvailable()
	{
		return this.mBillingAvailable;
	}
	
	
	/**
	 * Runs only from the billing-ready callback, so the data source and all four managers stay
	 * null on devices where billing is not supported.
	 */
	private void onBillingIntialized(String user_id)
	{
		
		this.mCurrentUser = user_id;
		this.mDataSource = new PS_SubsDataSource(mContext, this.mCurrentUser);
		
	    try {
	        // If reflection fails, the stack trace is printed and mLoginManager stays null. Later
	        // calls that use it, such as the login check and requestPermission, would then hit a
	        // null reference.
	        this.mLoginManager = (PS_LoginManager) this.mLoginManagerClass.newInstance();
	        this.mLoginManager.initialise(mContext);
	    } catch (InstantiationException e) {
	        e.printStackTrace();
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    }
		
		this.mLegacyManager = new PS_LegacyManager(mContext, mBundleID);
		// The Google purchase helper is requested and handed to both managers whatever the
		// platform is.
		this.mIAPSubManager = new PS_IAPSubManager(mDataSource, mContext, mPlatform, mBillingManager.getGooglePurchaseHelper());
		this.mSingleEditionsManager = new PS_SingleEditionManager(mDataSource, mContext, mPlatform, mBillingManager.getGooglePurchaseHelper(), mBundleID);
	}
	
	
	/**********************************
	 * 
	 * 
	 *    Initialise the Manager	
	 * 
	 *      
	 **********************************/
	
	/**
	 * Initialize the subscriptions manager
	 */
	public void initialize(SubscriptionsVerifiedListener subscriptionsVerifiedListener)
	{
		this.mSubscriptionsVerifiedListener = subscriptionsVerifiedListener;
		// Products are downloaded only after the billing manager signals that product verification
		// is done.
		this.mBillingManager.requestProductVerify(new ReadyListener() {
			
			@Override
			public void onReady() {
				downloadProducts();
			}
		});
	}
	
	protected void downloadProducts()
	{
		this.getProducts(new GetProductsListener() {
			
			@Override
			public void onSuccess(
					ArrayList<PS_SubscriptionProduct> products) {
				purchaseProducts = products;
				for (PS_SubscriptionProduct prod : products)
				{
					// Sorts by item_type: for example, products typed "subscription" and
					// "consumable" go to subscriptionProducts and singleProducts respectively,
					// while the full list is kept in purchaseProducts.
					if (prod.item_type.equals(SUBSCRIPTION))
					{
						subscriptionProducts.add(prod);
					}
					else
					{
						singleProducts.add(prod);
					}
				}
				initialize();
			}
			
			@Override
			public void onFail() {
				// On failure the user is told, and the verified listener is still called, so the
				// app can continue without the checks in initialize().
				Toast.makeText(mContext, "Could not verify subscriptions at this time. Please reload the app to try again", Toast.LENGTH_LONG).show();
				if (!isDestroyed)
				{
					mSubscriptionsVerifiedListener.onSubscriptionsVerified();
				}
			}
		});
	}
	
	/**
	 * Works as a step machine. Each call runs the first stage whose flag is unset, and that
	 * stage's callback sets the flag and calls this method again. The order is legacy (unless
	 * skipped), subscriptions, single editions, login, and finally the caller's listener. Once
	 * destroy() has run, a pending callback stops the chain here.
	 */
	protected void initialize()
	{
		
		if (!isDestroyed)
		{
			this.mCurrentUser = this.mBillingManager.getCurrentUser();
			if (!mLegacyCheck && !mSkipLegacy)
			{
				this.mLegacyManager.doLegacyCheck(new SubscriptionsVerifiedListener() {
					
					@Override
					public void onSubscriptionsVerified() {
						mLegacyCheck = true;
						initialize();
					}
				});
			}
			else if (!mSubcheck)
			{
				this.mIAPSubManager.verifyProducts(new SubscriptionsVerifiedListener() {
							
							@Override
							public void onSubscriptionsVerified() {
								mSubcheck = true;
								initialize();
							}
						}, mCurrentUser, purchaseProducts);
			}
			else if (!mSingleCheck)
			{
				// Single editions are verified only when the subscription manager holds nothing.
				// Otherwise the stage is marked done straight away and the chain moves on.
				if (mIAPSubManager.isEmpty())
				{
					mSingleEditionsManager.verifyProducts(new SubscriptionsVerifiedListener() {
						
						@Override
						public void onSubscriptionsVerified() {
							mSingleCheck = true;
							initialize();
						}
					}, mCurrentUser, purchaseProducts);	
				}
				else
				{
					//Skip check if using subscriptions
					mSingleCheck = true;
					initialize();
				}
			}
			else if (!mLoginCheck)
			{

					this.mLoginManager.doLoginCheck(new SubscriptionsVerifiedListener() {
						
						@Override
						public void onSubscriptionsVerified() {			
							mLoginCheck = true;
							initialize();
						}
					});
			}
			else
			{
				mSubscriptionsVerifiedListener.onSubscriptionsVerified();	
			}
		}
	}
	
	public boolean doesAppUseSubscription()
	{
		// Null until billing is ready, so an app is reported as not using subscriptions before
		// then.
		if (mIAPSubManager == null)
			return false;
		
		return !mIAPSubManager.isEmpty();
	}
	
	public boolean doesAppHaveSinglePurchases()
	{
		if (mSingleEditionsManager == null)
			return false;
		
		return !mSingleEditionsManager.isEmpty();
	}
	
	public Set<String> getPurchasedEditions()
	{
		if (this.mSingleEditionsManager != null)
		{
			return mSingleEditionsManager.keySet();
		}
		return null;
	}
	
	
	/**********************************
	 * 
	 * 
	 *    Purchase Callbacks 	
	 * 
	 *      
	 **********************************/

	
	private IabHelper.OnIabPurchaseFinishedListener googlePurchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
	{

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			
			// A failed purchase only notifies the current purchase listener; no manager or server
			// state is touched.
			if (result.isFailure()) {
				
				if (mCurrentPurchaseListener != null)
				{
					mCurrentPurchaseListener.onPurchaseFail();
				}
				
	        }
	        else
	        {
	        	// Once destroy() has run, the managers are null, so a successful purchase arriving
	        	// afterwards is ignored and no listener is called.
	        	if (!isDestroyed)
				{
		        	String packageName = purchase.getPackageName();
		        	final String SKU = purchase.getSku();
					final String token = purchase.getToken();
					final String eGuid = purchase.getDeveloperPayload();
					final String orderID = purchase.getOrderId();
					
		        	if (purchase.getItemType().equals(IabHelper.ITEM_TYPE_SUBS))
					{
		        		// The publication named by the developer payload is granted locally at
		        		// once, with an empty purchase record, before the server call completes.
		        		mIAPSubManager.put(purchase.getDeveloperPayload(), new PS_SubscriptionPurchase());
		        		// Both the finished and failed outcomes report success to the buyer,
		        		// because access has already been granted above.
		        		API_Helper.addGoogleSubscription(mContext, packageName, mCurrentUser, SKU, token, orderID, new APIFinishedListener() {
							
							@Override
							public void finished() {
								doSuccessfulPurchase();
							}

							@Override
							public void failed() {
								doSuccessfulPurchase();									
							}
						});
					}
		        	else
		        	{
		        		Log.d(TAG, "Purchased: " + SKU);  
		        		mSingleEditionsManager.put(eGuid, new PS_SubscriptionPurchase());
		        		// For single editions the purchase is consumed only after the server has
		        		// recorded it. If recording fails, it is logged and success is still
		        		// reported, but nothing is consumed.
		        		API_Helper.addGoogleSinglePurchase(mContext, packageName, mCurrentUser, SKU, token, eGuid, orderID, new APIFinishedListener() {
							
							@Override
							public void finished() {
								mBillingManager.getGooglePurchaseHelper().consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result) {
									 	// A failed consume is only logged; the buyer still gets a
									 	// success callback.
									 	if (result.isFailure())
									 	{
											TXLogger.recordActivity(mContext, "consumeGooglePurchase:failed, purchase:" + purchase.getOriginalJson());
									 		Log.d(TAG, "Failure consuming. Try again on app start");  
									 	}
									 	else
									 	{
									 		TXLogger.recordActivity(mContext, "consumeGooglePurchase:finished, purchase:" + purchase.getOriginalJson());
									 		Log.d(TAG, "Consumed single purchase");  
									 	}
									 	doSuccessfulPurchase();
									}
								});	
							}
							
							@Override
							public void failed() {
								Log.d(TAG, "Failure consuming. Try again on app start");  
								TXLogger.recordActivity(mContext, "consumeGooglePurchase:failed");
								doSuccessfulPurchase();
							}
						});
					}
				}
	        }
			
		}
	};
	
private PS_Misc.ItemPurchaseListener amazonItemPurchaseListener = new PS_Misc.ItemPurchaseListener() {
		
		@Override
		public void onPurchaseFailed() {
			if (mCurrentPurchaseListener != null)
			{
				mCurrentPurchaseListener.onPurchaseFail();
			}
		}
		
		@Override
		public void onItemRevoked(String user_id, String item_id, String token) {
			// A revoked Amazon item removes its stored subscription row, matched by token, if the
			// data source exists.
			if (token != null && mDataSource != null)
			{
				mDataSource.deleteSubscriptionByToken(token);
			}
		}
		
		@Override
		public void onItemPurchased(Item.ItemType item_type, final String eGuid, final String user_id, final String product_id, final String purchase_token) {
			if (!isDestroyed)
			{
				if (mCurrentUser == null)
				{
					mCurrentUser = mBillingManager.getCurrentUser();
				}
				
				if (item_type == Item.ItemType.CONSUMABLE)
				{
					mSingleEditionsManager.put(eGuid, new PS_SubscriptionPurchase());
					
					// If the server call fails, the edition is saved to the local data source
					// after the success callback, so it is still recorded on the device.
					API_Helper.addAmazonSinglePurchase(mContext, mBundleID, user_id, product_id, purchase_token, eGuid, new APIFinishedListener() {
						
						@Override
						public void finished() {
							doSuccessfulPurchase();
						}
						
						@Override
						public void failed() {
							doSuccessfulPurchase();
						
							if (mDataSource != null)
							{
								mDataSource.createSingleEdition(product_id, eGuid, user_id, purchase_token);
							}
						}
					});							
				}
				else
				{
					if (mDataSource != null)
					{
						// Stores a placeholder row with empty fields before verification. It is
						// replaced with the verified record, or deleted if verification returns
						// nothing.
						mDataSource.createSubscription(product_id, purchase_token, "", "", user_id, "");	
					}
					// Example during a restore: two Amazon subscriptions arrive, so the count goes
					// to 2. The first verification drops it to 1 and nothing fires; the second
					// drops it to 0, and the restore listener fires once and is cleared.
					mOutstandingRequests++;
					
					API_Helper.verifyAmazonSubscription(product_id, user_id, purchase_token, mContext.getPackageName(), mContext, new API_Helper.VerifySubscriptionListener() {
						
						@Override
						public void onVerified(PS_SubscriptionPurchase subscription) {
							if (!isDestroyed)
							{
								if (subscription != null)
								{
									if (mDataSource != null)
									{
										// Deletes by the verified record's google_token before
										// inserting that record, so the stored row is replaced
										// rather than added again.
										mDataSource.deleteSubscriptionByToken(subscription.google_token);
										mDataSource.createSubscription(subscription);
									}
									
									// The subscription is granted in memory only when the purchase
									// belongs to the signed-in user, though the database row is
									// written either way.
									if (mCurrentUser.equals(user_id))
									{
										mIAPSubManager.put(subscription.publication_guid, subscription);
									}
									notifyObservers();
									doSuccessfulPurchase();								
								}
								else
								{
									// Verification returned no subscription, so the placeholder
									// row is removed by its token and the purchase is reported as
									// failed.
									mDataSource.deleteSubscriptionByToken(purchase_token);
									
									if (mCurrentPurchaseListener != null)
									{
										mCurrentPurchaseListener.onPurchaseFail();
									}
								}
								
								mOutstandingRequests--;
								if (mTransactionRestoreListener != null && mOutstandingRequests <= 0)
								{
									mTransactionRestoreListener.onTransactionsRestored();
									mTransactionRestoreListener = null;
								}
							}
						}
					});
				}
			}
		}
	};
	
	
	/**
	 * Uses whichever listener was set by the most recent purchase request; if it was cleared, the
	 * result is dropped.
	 */
	protected void doSuccessfulPurchase()
	{
		if (mCurrentPurchaseListener != null)
		{
			mCurrentPurchaseListener.onPurchaseSuccess();
		}
	}

	
	/**********************************
	 * 
	 * 
	 *    Purchase Methods
	 * 
	 *      
	 **********************************/
	

	
	/**
	 * Start purchase of a subscription
	 */
	public void requestSubscriptionPurchase(Activity context, String itemId, String pubGuid, PurchaseListener purchaseListener)
	{
		if (mBillingManager != null)
		{
			// Only one purchase listener is held at a time, so a new request replaces the listener
			// of any purchase still pending.
			mCurrentPurchaseListener = purchaseListener;
			mBillingManager.requestSubscriptionPurchase(context, itemId, pubGuid);
		}
	}
	
	/**
	 * Start purchase of a single edition
	 */
	public void requestSinglePurchase(Activity context, String itemId, String editionGuid, PurchaseListener purchaseListener)
	{
		if (mBillingManager != null)
		{
			mCurrentPurchaseListener = purchaseListener;
			mBillingManager.requestEditionPurchase(context, itemId, editionGuid);
		}
	}
	
	public void clearPurchaseListener()
	{
		mCurrentPurchaseListener = null;
	}
	
	public void restoreTransactions(TransactionRestoreListener transactionRestoreListener)
	{
		if (mBillingManager != null)
		{
			// The caller's listener is stored in a field rather than called directly, so Amazon
			// subscription verifications can also complete the restore. Nulling it after the first
			// call makes it fire at most once.
			this.mTransactionRestoreListener = transactionRestoreListener;
			mBillingManager.restoreTransactions(new TransactionRestoreListener() {
				
				@Override
				public void onTransactionsRestored() {
					if (!isDestroyed)
					{
						// A restore marks subscription verification as done, so a later
						// initialize() pass skips that stage.
						mSubcheck = true;
						if (mTransactionRestoreListener != null)
						{
							mTransactionRestoreListener.onTransactionsRestored();
							mTransactionRestoreListener = null;
						}
					}
				}
			});				
		}
	}
	
	
	/**********************************
	 * 
	 * 
	 *    Publication Access Methods
	 * 
	 *      
	 **********************************/

	
	public void requestPermission(String publicationGuid, String editionGuid, GetAccessListener getAccessListener)
	{
		// Only the publication GUID is lower-cased, so the stored keys for publications must be
		// lower-case; edition GUIDs are compared exactly as given.
		publicationGuid = publicationGuid.toLowerCase();
		
		// Sources are checked in order: legacy, in-app subscriptions, login publications, login
		// edition credits, purchased single editions. The first match grants access. All five
		// managers must already exist, which happens only after billing is ready.
		if (this.mLegacyManager.containsKey(publicationGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else if (this.mIAPSubManager.containsKey(publicationGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else if (this.mLoginManager.containsKey(publicationGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else if (this.mLoginManager.containsCredit(editionGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else if (this.mSingleEditionsManager.containsKey(editionGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else
		{
			getAccessListener.onAccessDenied();
		}
		
	}
	
	/**
	 * Same lookup order as the listener version above, returning the result instead of calling
	 * back.
	 */
	public boolean requestPermission(String publicationGuid, String editionGuid)
	{
		publicationGuid = publicationGuid.toLowerCase();
		
		if (this.mLegacyManager.containsKey(publicationGuid))
		{
			return true;
		}
		else if (this.mIAPSubManager.containsKey(publicationGuid))
		{
			return true;
		}
		else if (this.mLoginManager.containsKey(publicationGuid))
		{
			return true;
		}
		else if (this.mLoginManager.containsCredit(editionGuid))
		{
			return true;
		}
		else if (this.mSingleEditionsManager.containsKey(editionGuid))
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isEditionPurchased(String editionGuid)
	{
		// An edition counts as purchased if the login manager holds a credit for it or the
		// single-edition manager holds it.
		return this.mLoginManager.containsCredit(editionGuid) || this.mSingleEditionsManager.containsKey(editionGuid);
	}
	
	
	/**********************************
	 * 
	 * 
	 *    Observers
	 * 
	 *      
	 **********************************/
	
	/**
	 * Add observer to listen for changes to subscriptions
	 */
	public void addObserver(SubsObserver observer)
	{
		mObservers.add(observer);
	}
	
	/**
	 * Called after a verified Amazon subscription and after a simulated purchase, the two places
	 * that add to the subscription manager here.
	 */
	private void notifyObservers()
	{
		for (SubsObserver observer : mObservers)
		{
			observer.onSubsUpdated();
		}
	}
	
	
	/**********************************
	 * 
	 * 
	 *    Simulation For Debugging 
	 * 
	 *      
	 **********************************/
	
	public void simulatePuchase(String item_id, String purchase_token)
	{
		// Verifies against a fixed test user and grants the result in memory only; nothing is
		// written to the data source or reported to a purchase listener.
		API_Helper.verifyAmazonSubscription(item_id, "testuser", purchase_token, this.mContext.getPackageName(), this.mContext, new API_Helper.VerifySubscriptionListener() {
			
			@Override
			public void onVerified(PS_SubscriptionPurchase subscription) {
				if (subscription != null)
				{
					mIAPSubManager.put(subscription.publication_guid, subscription);
					notifyObservers();
				}
			}
		});
	}
	
	
	/**********************************
	 * 
	 * 
	 *    Product Information
	 * 
	 *      
	 **********************************/
	
	/**
	 * Get the list of products available for purchase
	 */
	public void getProducts(GetProductsListener listener)
	{
		// Once the list has been downloaded, the cached list is returned at once and the server is
		// not contacted again.
		if (purchaseProducts != null)
		{
			listener.onSuccess(purchaseProducts);
		}
		else
		{
			API_Helper.getProducts(mPlatform, mBundleID, mContext, listener);
		}
	}
	
	public ArrayList<PS_SubscriptionProduct> getProductList()
	{
		if (this.purchaseProducts != null)
		{
			return this.purchaseProducts;				
		}
		return null;
	}
	
	public ArrayList<PS_SubscriptionProduct> getSubscriptionList()
	{
		// subscriptionProducts and singleProducts are created with the object, so these getters
		// return empty lists until products are downloaded; only getProductList can return null.
		if (this.subscriptionProducts != null)
		{
			return this.subscriptionProducts;				
		}
		return null;
	}
	
	public ArrayList<PS_SubscriptionProduct> getSingleProductList()
	{
		if (this.singleProducts != null)
		{
			return this.singleProducts;				
		}
		return null;
	}
	

	/**********************************
	 * 
	 * 
	 *    Managers
	 * 
	 *      
	 **********************************/
	
	public PS_IAPSubManager getSubsManager()
	{
		return this.mIAPSubManager;
	}
	
	public PS_SingleEditionManager getSingleEditionManager()
	{
		return this.mSingleEditionsManager;
	}
	
	public PS_BillingManager getBillingManager()
	{
		// Returns the manager only after the ready callback has set availability to true.
		if (this.isBillingAvailable())
		{
			return this.mBillingManager;			
		}
		return null;
	}
	
	private ArrayList<SubsObserver> mObservers = new ArrayList<SubsObserver>();
	/**
	 * Checked by callbacks that may arrive after destroy(), so they do not use the managers and
	 * context that destroy() sets to null.
	 */
	private boolean isDestroyed = false;
	public void destroy()
	{
		// The flag is set before anything is released, so callbacks that fire during teardown
		// already see the manager as destroyed.
		this.isDestroyed = true;
		mContext = null;
		
		if (mBillingManager != null)
			mBillingManager.destroy();
		mBillingManager = null;
		
		if (mDataSource != null)
			mDataSource.destroy();
		mDataSource = null;
		
		if (mLegacyManager != null)
			mLegacyManager.destroy();
		
		mLegacyManager = null;
		
		if (mLoginManager != null)
			mLoginManager.destroy();
		
		mLoginManager = null;
		
		if (this.mIAPSubManager != null)
			this.mIAPSubManager.destroy();
		
		this.mIAPSubManager = null;

		if (this.mSingleEditionsManager != null)
			this.mSingleEditionsManager.destroy();
		
		this.mSingleEditionsManager = null;
				
		mSubscriptionsVerifiedListener = null;
		mTransactionRestoreListener = null;
	}
	

    public boolean hasUnverifiedSubscription() {

        // Uses a temporary data source that is not tied to the current user and is closed on both
        // branches. The result is true whenever any stored subscription row exists, for any user.
        PS_SubsDataSource dataSource = new PS_SubsDataSource(mContext, "");
        IndexedHashMap<String, PS_SubscriptionPurchase> subs = dataSource.getAllSubscriptionsMapAnyUser();

        boolean result;

        if (subs.size() > 0) {
            dataSource.destroy();
            result = true;
        } else {
            dataSource.destroy();
            result = false;
        }

        return result;
    }
}
