/*
 * Shows a dialog-styled screen that loads subscription products and offers a monthly and an annual
 * purchase button for them. onCreate shows a progress dialog, checks the network, then asks the
 * subscription manager for products. With at least one product, doStart inflates the layout and
 * wires the buttons. Otherwise an error alert is shown and the screen closes. A button click reads
 * the SKU and guid stored on that button and starts a purchase. Outside touches, Back and a
 * successful purchase all close the screen through finishActivity, and purchase results come back
 * through onActivityResult to the billing helper.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

public class PS_GooglePurchaseDialog extends Activity {

    /**
     * Set once in onCreate; it supplies the tablet flag, network check, strings and subscription
     * manager used throughout.
     */
    private PS_Application mApplication;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (PS_Application) getApplication();

        // Must run before any content is set, which happens later in doStart.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); // Does allow Window to lose focus, so touch outside dialog window passes through to screen below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH); // Allows window to receive touch events from outside its bounds.
        // Tablets get a wrap-content window in any orientation, while phones are locked to
        // portrait and span the full width.
        if (mApplication.isTab) {
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Shown before the network check so that every branch below can dismiss it; it is not
        // cancelable while the load runs.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        if (mApplication.isNetworkAvailable()) {
            mApplication.getSubscriptionManager().getProducts(
                    new PS_Misc.GetProductsListener() {
                        public void onSuccess(ArrayList<PS_SubscriptionProduct> products) {

                            progressDialog.dismiss();
                            // An empty product list is handled the same way as a failed fetch.
                            if (products.size() > 0) {
                                doStart(products);
                            } else {
                                showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_error));
                                finishActivity(false);
                            }
                        }

                        public void onFail() {
                            progressDialog.dismiss();
                            showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_error));
                            finishActivity(false);
                        }
                    }
            );
        } else {
            // Without a network the screen is not finished, so the alert stays over a window with
            // no layout set.
            progressDialog.dismiss();
            showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_no_network_available));
        }
    }

    private void doStart(final ArrayList<PS_SubscriptionProduct> products) {
        // The layout is only inflated once products have arrived, so the buttons exist only after
        // this call.
        setContentView(R.layout.ps_google_purchase_dialog);

        Button btnMonth;
        Button btnAnnual;

        for (PS_SubscriptionProduct product : products) {

            // A product flagged both monthly and annually goes only to the monthly button; if
            // several products share a flag, the last one overwrites the SKU, guid and price on
            // that button.
            if (product.monthly) {
                btnMonth = (Button) this.findViewById(R.id.btn_monthly);
                btnMonth.setVisibility(View.VISIBLE);
                // The SKU and guid are kept as view tags so purchase can read them back from
                // whichever button was clicked.
                btnMonth.setTag(R.id.productSku, product.product_id);
                btnMonth.setTag(R.id.guid, product.Guid);
                btnMonth.setText(product.display_price);
                btnMonth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchase(v);
                    }
                });
            } else if (product.annually) {
                btnAnnual = (Button) this.findViewById(R.id.btn_annual);
                btnAnnual.setVisibility(View.VISIBLE);
                btnAnnual.setTag(R.id.productSku, product.product_id);
                btnAnnual.setTag(R.id.guid, product.Guid);
                btnAnnual.setText(product.display_price);
                btnAnnual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchase(v);
                    }
                });
            }
        }
    }

    public void purchase(View v) {
        if (mApplication != null) {
            // A clicked view without a SKU tag does nothing.
            String product_id = (String) v.getTag(R.id.productSku);
            String guid = (String) v.getTag(R.id.guid);
            Log.d("Tamsin", "id " + product_id + " + guid + " + guid);
            if (product_id != null) {
                final ProgressDialog progressDialog = new ProgressDialog(PS_GooglePurchaseDialog.this);
                progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // This activity is passed so the billing flow can start from it; its result
                // returns through onActivityResult below.
                mApplication.getSubscriptionManager().requestSubscriptionPurchase(this, product_id, guid, new PS_Misc.PurchaseListener() {
                    @Override
                    public void onPurchaseSuccess() {
                        progressDialog.dismiss();
                        finishActivity(true);
                        // The toast uses the application context, so it stays valid after the
                        // activity has finished.
                        Toast.makeText(mApplication, mApplication.getString(R.string.str_purchase_success), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPurchaseFail() {
                        // On failure the screen stays open, so the user can try another button.
                        progressDialog.dismiss();
                        Toast.makeText(mApplication, mApplication.getString(R.string.str_purchase_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_OUTSIDE arrives only because of FLAG_WATCH_OUTSIDE_TOUCH set in onCreate;
        // returning true consumes the event.
        if (MotionEvent.ACTION_OUTSIDE == ev.getAction()) {
            finishActivity(false);
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Every close path in this class comes through here, passing true only after a successful
     * purchase.
     */
    protected void finishActivity(boolean purchasedSub) {
        finish();
    }

    private void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Not cancelable, so only the OK button, which has no listener, dismisses the alert.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mApplication.getString(R.string.str_ok), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen the same way as an outside touch.
        finishActivity(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Tamsin", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Results go to the billing helper first; default handling runs only when there is no
        // helper or the helper did not handle the result.
        if (mApplication.getSubscriptionManager().getBillingManager().getGooglePurchaseHelper() == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (!mApplication.getSubscriptionManager().getBillingManager().getGooglePurchaseHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("Tamsin", "onActivityResult handled by IABUtil.");
        }
    }
}
