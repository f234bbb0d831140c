/*
 * Sets up Google Play in-app billing for one chosen account and forwards subscription and edition
 * purchases to an IabHelper. The constructor picks the user in one of three ways: the only Google
 * account on the device, or the account name saved from an earlier run, or a dialog that the user
 * must answer, which then saves the choice. Only after the user is known does intializeSetup
 * create the helper and start its setup. Setup then reports either billing ready or not supported
 * to the listener. mHelper is assigned only in intializeSetup, so the purchase methods and
 * getGooglePurchaseHelper depend on that having run.
 */
package com.sollario.subscriptionsdk.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.R;

import java.util.ArrayList;
import java.util.List;

public class PS_GoogleBillingManager extends PS_BillingManager {

    private static String TAG = "PS_GoogleBillingManager";
    private IabHelper mHelper;

    /**
     * The same string is both the preferences file name and the key under which the chosen account
     * name is stored.
     */
    private String SHARED_PREFS_FILE = "currentUser";
    private static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";
    private SharedPreferences sharedPrefs;
    private String publicKey;

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Both purchase flows use this one code, so a result cannot be told apart as a subscription or
     * an edition purchase by its request code.
     */
    private int RC_REQUEST = 10001; // Request code to use when launching the purchase flow

    public PS_GoogleBillingManager(Activity context,
                                   PS_Misc.BillingReadyListener billingReadyListener,
                                   String publicKey,
                                   IabHelper.OnIabPurchaseFinishedListener mPurchaseListener) {
        super(context, billingReadyListener, null);

        this.publicKey = publicKey;
        this.mCurrentUser = DEFAULT_USER;
        this.mPurchaseListener = mPurchaseListener;

        sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILE, 0);

        //Discover a user if we can
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // With exactly one account there is nothing to choose, so setup starts at once; zero or
        // several accounts fall through to the saved choice.
        if (accounts.length == 1) {
            this.mCurrentUser = accounts[0].name;
            intializeSetup();
        }
        else{
            // An empty string means saveUser has never stored a name in this preferences file.
            mCurrentUser = sharedPrefs.getString(SHARED_PREFS_FILE, "");
            if(mCurrentUser.equals("")) {
                final Dialog accountDialog = showAccountDialog(accounts);
                // Back and outside touches cannot dismiss the dialog, so setup proceeds only once
                // an account is picked.
                accountDialog.setCancelable(false);
                accountDialog.setCanceledOnTouchOutside(false);
                accountDialog.show();
            }
            else{
                intializeSetup();
            }
        }
    }

    /**
     * Builds the dialog without showing it; the names list keeps the order of the accounts array,
     * so a clicked index maps to the matching name.
     */
    private Dialog showAccountDialog(final Account[] thisAccount){
        List<String> listItems_names = new ArrayList<String>();

        for(Account account:thisAccount){
            listItems_names.add(account.name);
        }
        final CharSequence[] charSequenceItems = listItems_names.toArray(new CharSequence[listItems_names.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Please select your main Google Play account");

        ListAdapter adapter = new ArrayAdapter<CharSequence>(mContext, R.layout.listitem, charSequenceItems);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // The cast holds because every item was built from an account name string.
                String user = (String) charSequenceItems[item];
                mCurrentUser = user;

                // The choice is saved before setup starts, so the next construction finds it in
                // preferences and skips the dialog.
                saveUser(user);
                dialog.dismiss();
                intializeSetup();
            }
        });

        return builder.create();
    }

    private void saveUser(String user){
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(SHARED_PREFS_FILE, user);
        // commit writes the change synchronously instead of queueing it as apply does.
        editor.commit();
    }

    /**
     * Each call creates a fresh helper. Setup counts as successful only if it did not fail and
     * subscriptions are supported; onProductsReady sits inside the listener null check, so it runs
     * only when a listener was given. Failure reports code 0 to the listener.
     */
    private void intializeSetup(){
        Log.d("Kestrel", "Current user "+mCurrentUser);
        mHelper = new IabHelper(mContext, publicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isFailure() && mHelper.subscriptionsSupported()) {
                    if (mBillingReadyListener != null) {
                        mBillingReadyListener.onBillingReady(mCurrentUser);
                        onProductsReady();
                    }
                } else {
                    if (mBillingReadyListener != null) {
                        // Setup failed or subscriptions are not supported
                        mBillingReadyListener.onBillingNotSupported(0);
                    }
                }
            }
        });
    }

    /**
     * Nothing is restored for Google Play, and the given listener is not invoked.
     */
    @Override
    public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener)
    {

    }

    @Override
    public void onTransactionsRestored() {}


    @Override
    public void requestSubscriptionPurchase(Activity context, String sku, String id){
        // The id is passed as the helper's extra data argument, and the outcome goes to the
        // listener supplied at construction.
        mHelper.launchSubscriptionPurchaseFlow(context, sku, RC_REQUEST,
                mPurchaseListener, id);
    }

    @Override
    public void requestEditionPurchase(Activity context, String sku, String id){
        // Launch edition purchase
        mHelper.launchPurchaseFlow(context, sku, RC_REQUEST,
                mPurchaseListener, id);
    }

    @Override
    public IabHelper getGooglePurchaseHelper(){
        // This is null until intializeSetup has run.
        return mHelper;
    }
}
