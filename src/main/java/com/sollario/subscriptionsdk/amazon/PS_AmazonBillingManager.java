/*
 * Connects the Amazon in-app purchasing SDK to the shared billing-manager callbacks. The
 * constructor registers an observer whose callbacks drive everything. SDK availability triggers a
 * user ID request, and a successful user ID triggers a purchase updates request from the user's
 * saved offset. Update pages are fetched until none remain, and then products are reported ready.
 * A purchase takes two steps: a request first fetches item data for the SKU, and only a successful
 * item data response starts the actual purchase. The current user and the per-user offset kept in
 * SharedPreferences are the state shared between these steps.
 */
package com.sollario.subscriptionsdk.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.TXLogger;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PS_AmazonBillingManager extends PS_BillingManager {

    /**
     * Set by restoreTransactions and cleared by destroy; notified when an update cycle ends or the
     * user ID lookup fails.
     */
    private PS_Misc.TransactionRestoreListener mTransactionRestoreListener;
    /**
     * Edition GUID from the latest requestEditionPurchase, returned with consumable purchases;
     * subscription requests leave it unchanged.
     */
    private String PURCHASE_GUID;

    private static final String TAG = "amazon";
    /**
     * Key for the last purchase updates offset, stored in a preferences file named after the
     * Amazon user ID.
     */
    private static final String OFFSET = "offset";

    public PS_AmazonBillingManager(final Activity context, PS_Misc.BillingReadyListener billingReadyListener, PS_Misc.ItemPurchaseListener itemPurchaseListener){
        super(context, billingReadyListener, itemPurchaseListener);

        // The SDK delivers these callbacks asynchronously, and each one chains further requests,
        // so control passes from callback to callback rather than back to the caller.
        PurchasingObserver purchasingObserver = new PurchasingObserver(context) {

            @Override
            public void onSdkAvailable(boolean isSandboxMode) {
                // The sandbox flag is stored globally on the subscription manager, not per
                // instance.
                PS_SubscriptionManager.SANDBOX = isSandboxMode;

                PurchasingManager.initiateGetUserIdRequest();
            }

            @Override
            public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
                // if successful the amazon user id will be here
                final GetUserIdResponse.GetUserIdRequestStatus status = getUserIdResponse.getUserIdRequestStatus();
                // mCurrentUser is set before any update request because purchase responses and
                // clearOffset read it later. Updates then resume from the saved offset, so only
                // changes since the last sync are delivered.
                if (status == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                    final String amazonID = getUserIdResponse.getUserId();
                    mCurrentUser = amazonID;
                    if(mBillingReadyListener != null){
                        mBillingReadyListener.onBillingReady(amazonID);
                    }
                    final Offset offset = getOffset(amazonID);
                    PurchasingManager.initiatePurchaseUpdatesRequest(offset);
                }else{
                    // On failure, code 1 is reported, and the ready and restore callbacks still
                    // fire just as at the end of a normal update cycle.
                    if(mBillingReadyListener != null){
                        mBillingReadyListener.onBillingNotSupported(1);
                    }
                    onProductsReady();
                    if(mTransactionRestoreListener != null)
                        mTransactionRestoreListener.onTransactionsRestored();
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {

                // Stays true for any non-successful status, so a failed page also ends the cycle
                // with the ready callbacks.
                boolean finished = true;
                String thisPurchaseUser = purchaseUpdatesResponse.getUserId();

                TXLogger.recordActivity(mContext, "UserID: " + thisPurchaseUser);

                // store the offset
                final SharedPreferences.Editor settingsEd = getSharedPreferences(thisPurchaseUser).edit();

                final Set<String> revokedSkus = purchaseUpdatesResponse.getRevokedSkus();
                // Revoked SKUs are reported whatever the request status, always with a null token.
                for (final String sku : revokedSkus) {
                    TXLogger.recordActivity(mContext, "Item Revoked: " + sku);
                    mItemPurchaseListener.onItemRevoked(thisPurchaseUser, sku, null);
                }


                switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                    case SUCCESSFUL:
                        final List<Receipt> receipts = new LinkedList<Receipt>();

                        for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                            final String sku = receipt.getSku();

                            TXLogger.recordActivity(mContext, "Receipt: " + receipt.toString());
                            TXLogger.recordActivity(mContext, "Type: " + receipt.getItemType());
                            TXLogger.recordActivity(mContext, "SKU: " + sku);

                            // Only subscription receipts are acted on; receipts of other item
                            // types are logged and skipped.
                            switch (receipt.getItemType()) {
                                case SUBSCRIPTION:
                                    final SubscriptionPeriod subsPeriod = receipt.getSubscriptionPeriod();
                                    Date start = subsPeriod.getStartDate();
                                    Date endDate = subsPeriod.getEndDate();
                                    // Line breaks are stripped from the token before it is logged
                                    // and passed on.
                                    final String token = receipt.getPurchaseToken().replace("\n", "");

                                    TXLogger.recordActivity(mContext, "endDate: " + endDate);
                                    TXLogger.recordActivity(mContext, "token: " + token);

                                    // A subscription with no end date counts as active and is
                                    // reported as purchased with an empty GUID. One with an end
                                    // date goes to onItemRevoked along with its token.
                                    if (endDate == null) {
                                        mItemPurchaseListener.onItemPurchased(receipt.getItemType(), "", thisPurchaseUser, sku, token);
                                    } else {
                                        mItemPurchaseListener.onItemRevoked(thisPurchaseUser, sku, token);
                                    }
                                    break;
                            }
                        }

                        final Offset newOffest = purchaseUpdatesResponse.getOffset();
                        // The offset is saved after each successful page, so a later sync resumes
                        // after it; commit writes synchronously.
                        settingsEd.putString(OFFSET, newOffest.toString());
                        settingsEd.commit();

                        // Example: a page with isMore true leaves finished false and requests the
                        // next page from the new offset. This callback then runs again, and only
                        // the last page, with isMore false, triggers onProductsReady.
                        finished = !purchaseUpdatesResponse.isMore();
                        if (purchaseUpdatesResponse.isMore()) {
                            // initiate another purchase updates request
                            PurchasingManager.initiatePurchaseUpdatesRequest(newOffest);
                        }

                        break;
                }

                if(finished){
                    onProductsReady();
                    if(mTransactionRestoreListener != null)
                        mTransactionRestoreListener.onTransactionsRestored();
                }
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                Log.i(TAG, "onPurchaseResponse");

                TXLogger.recordActivity(mContext, "onPurchaseResponse: " + purchaseResponse.toString());

                // We check to make sure the user has not changed in this time.
                if (!purchaseResponse.getUserId().equals(mCurrentUser)) {
                }
                // Only SUCCESSFUL, INVALID_SKU, ALREADY_ENTITLED and FAILED are handled; any other
                // status does nothing.
                switch (purchaseResponse.getPurchaseRequestStatus()) {
                    case SUCCESSFUL:
                        Receipt receipt = purchaseResponse.getReceipt();

                        switch (receipt.getItemType()) {
                            // Consumables are reported at once, with the GUID saved by
                            // requestEditionPurchase.
                            case CONSUMABLE:
                                if(mItemPurchaseListener != null)
                                    mItemPurchaseListener.onItemPurchased(receipt.getItemType(), PURCHASE_GUID, purchaseResponse.getUserId(), receipt.getSku(), receipt.getPurchaseToken());
                                break;
                            // Subscriptions are not reported from this receipt. Instead, a
                            // purchase updates request fetches the new receipt, and
                            // onPurchaseUpdatesResponse reports it.
                            case SUBSCRIPTION:
                                final Offset offset = getOffset(mCurrentUser);
                                PurchasingManager.initiatePurchaseUpdatesRequest(offset);
                                break;
                        }
                        break;
                    case INVALID_SKU:
                    case ALREADY_ENTITLED:
                    case FAILED:
                        if(mItemPurchaseListener != null)
                            mItemPurchaseListener.onPurchaseFailed();
                }
            }

            @Override
            public void onItemDataResponse(ItemDataResponse itemDataResponse) {
                switch (itemDataResponse.getItemDataRequestStatus()) {
                    case SUCCESSFUL:
                        // you can get all the item data here that was requested.
                        final Map<String, Item> itemData = itemDataResponse.getItemData();

                        // Each SKU in the returned item data starts a purchase request; both
                        // request methods ask for one SKU, so this is normally a single purchase.
                        for (String key : itemData.keySet()) {
                            final Item i = itemData.get(key);
                            PurchasingManager.initiatePurchaseRequest(i.getSku());
                        }
                        break;
                    // If any requested SKU is unavailable, the purchase fails and no purchase
                    // request is made.
                    case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                        if(mItemPurchaseListener != null)
                            mItemPurchaseListener.onPurchaseFailed();
                        break;
                    case FAILED:
                        if(mItemPurchaseListener != null)
                            mItemPurchaseListener.onPurchaseFailed();
                        break;
                }
            }
        };
        // Registering the observer lets the SDK report availability, and that report is what
        // starts the user ID request.
        PurchasingManager.registerObserver(purchasingObserver);
    }

    @Override
    public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener) {

        TXLogger.recordActivity(mContext, "Start Restore");
        this.mTransactionRestoreListener = transactionRestoreListener;
        // With the saved offset removed, the next updates request starts from the beginning and
        // replays every receipt. The offset is looked up under mCurrentUser from an earlier user
        // ID response.
        clearOffset();
        PurchasingManager.initiateGetUserIdRequest();
    }

    /**
     * Only logs here; the restore listener itself is called from the observer.
     */
    @Override
    public void onTransactionsRestored(){
        //Has been restored
        TXLogger.recordActivity(mContext, "Finish Restore");
    }

    @Override
    public void destroy() {
        this.mTransactionRestoreListener = null;
    }

    @Override
    public void requestSubscriptionPurchase(Activity context, String purchaseId, String editionGuid) {
        // Only fetches item data; the purchase starts in onItemDataResponse, and PURCHASE_GUID is
        // left as it was.
        TXLogger.recordActivity(mContext, "Request subscription purchase: " + purchaseId);
        final Set<String> skus = new HashSet<String>();
        skus.add(purchaseId);
        PurchasingManager.initiateItemDataRequest(skus);
    }

    @Override
    public void requestEditionPurchase(Activity context, String purchaseId, String editionGuid) {
        // Read by the consumable branch of onPurchaseResponse; a newer request overwrites it.
        PURCHASE_GUID = editionGuid;
        TXLogger.recordActivity(mContext, "Request single purchase: " + purchaseId);
        final Set<String> skus = new HashSet<String>();
        skus.add(purchaseId);
        PurchasingManager.initiateItemDataRequest(skus);
    }

    @Override
    public IabHelper getGooglePurchaseHelper() {
        return null;
    }

    private Offset getOffset(final String currentUser) {
        final SharedPreferences settings = mContext.getApplicationContext().getSharedPreferences(currentUser, Context.MODE_PRIVATE);
        // With no saved value the offset defaults to the beginning, which requests the full
        // purchase history.
        final String offsetString = settings.getString(OFFSET, Offset.BEGINNING.toString());

        return Offset.fromString(offsetString);
    }

    private void clearOffset() {

        final SharedPreferences settings =
                mContext.getApplicationContext().getSharedPreferences(
                        mCurrentUser,
                        Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = settings.edit();
        editor.remove(OFFSET);
        editor.commit();

    }

    private SharedPreferences getSharedPreferences(final String user) {
        // Uses the activity context directly, while getOffset and clearOffset go through the
        // application context; both reach the same app-wide preferences file for a given name.
        final SharedPreferences settings = mContext.getSharedPreferences(user, Context.MODE_PRIVATE);
        return settings;
    }
}
