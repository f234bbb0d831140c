/*
 * Wraps the subscription backend's REST calls. Each static method picks the stage or live base
 * address from PS_SubscriptionManager.SANDBOX. It then puts the parameters into a JSON body or the
 * URL path and hands the request to PS_HttpPoster or PS_HttpRetriever, whose execute() starts it
 * and later calls back finished or cancelled. Those callbacks parse replies through JSON_Helper
 * where a result is needed and report to the caller's listener. Steps in most methods are also
 * written to TXLogger and, while debug is on, to logcat under the APIHelper tag.
 */
package com.sollario.subscriptionsdk.api;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.sollario.httputils.PS_HttpPoster;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.json.JSON_Helper;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API_Helper {

    /**
     * Live base address; each endpoint below appends its own path to it when SANDBOX is false.
     */
    public static final String API_URL = "https://mobileapi.vendor.example/api";
    /**
     * Used instead of API_URL whenever PS_SubscriptionManager.SANDBOX is true, so that one flag
     * moves every call in this class at once.
     */
    public static final String STAGE_API_URL = "https://stage.mobileapi.vendor.example/api";

    /**
     * Gates log(); with it false, log() does nothing, while the TXLogger recording in each method
     * carries on unchanged.
     */
    private static boolean debug = true;
    /**
     * Appending an empty string turns a null message into the text "null", so Log.d is never
     * handed null.
     */
    public static void log(String message){
        if(debug){
            Log.d("APIHelper",message + "");
        }
    }

    /**
     * Reports a one-off purchase, including the order id. listener.finished() runs once the post
     * completes, and listener.failed() runs on cancellation or if the body cannot be built.
     */
    public static void addGoogleSinglePurchase(final Context context, String bundle_id, String mCurrentUser, String product_id,
                                               String token, String edid_guid, String orderID, final PS_Misc.APIFinishedListener listener) {
        final String url;
        if (PS_SubscriptionManager.SANDBOX)
            url = STAGE_API_URL + "/google/singlepayment";
        else
            url = API_URL + "/google/singlepayment";

        log(url);
        TXLogger.recordActivity(context, "addGoogleSinglePayment, url:" + url);
        try
        {
            // These keys are the names the endpoint reads; edid_guid goes out under purchase_guid.
            JSONObject postObject = new JSONObject();
            postObject.put("bundle_id", bundle_id);
            postObject.put("user_id", mCurrentUser);
            postObject.put("product_id", product_id);
            postObject.put("purchase_token", token);
            postObject.put("purchase_guid", edid_guid);
            postObject.put("order_id", orderID);
            TXLogger.recordActivity(context, "addGoogleSinglePayment, postObject:" + postObject.toString());
            log(postObject.toString());

            // The reply text is only logged, not parsed, so its content never changes which
            // listener method runs.
            PS_HttpPoster httpPoster = new PS_HttpPoster(url, postObject, new PS_HttpPoster.HttpPosterListener() {
                @Override
                public void finished(String result) {
                    TXLogger.recordActivity(context, "addGoogleSinglePayment:finished, result:" + result);
                    log(result);
                    listener.finished();
                }

                @Override
                public void cancelled() {
                    TXLogger.recordActivity(context, "addGoogleSinglePayment:cancelled");
                    listener.failed();
                }
            });
            httpPoster.execute();
        }
        catch (JSONException e)
        {
            // This catch can only be reached while the body is being built, before any request
            // exists, so failed() is called on the caller's thread before this method returns.
            e.printStackTrace();
            listener.failed();
        }
    }

    /**
     * Same flow as addGoogleSinglePurchase but against the amazon path, and the body carries no
     * order id.
     */
    public static void addAmazonSinglePurchase(final Context context, String bundle_id, String mCurrentUser, String product_id, String token, String edid_guid, final PS_Misc.APIFinishedListener listener) {
        final String url;
        if (PS_SubscriptionManager.SANDBOX)
            url = STAGE_API_URL + "/amazon/singlepayment";
        else
            url = API_URL + "/amazon/singlepayment";

        log(url);
        TXLogger.recordActivity(context, "addAmazonSinglePayment, url:" + url);
        try
        {
            JSONObject postObject = new JSONObject();
            postObject.put("bundle_id", bundle_id);
            postObject.put("user_id", mCurrentUser);
            postObject.put("product_id", product_id);
            postObject.put("purchase_token", token);
            postObject.put("purchase_guid", edid_guid);
            TXLogger.recordActivity(context, "addAmazonSinglePayment, postObject:" + postObject.toString());
            log(postObject.toString());

            PS_HttpPoster httpPoster = new PS_HttpPoster(url, postObject, new PS_HttpPoster.HttpPosterListener() {
                @Override
                public void finished(String result) {
                    TXLogger.recordActivity(context, "addAmazonSinglePayment:finished, result:" + result);
                    log(result);
                    listener.finished();
                }

                @Override
                public void cancelled() {
                    TXLogger.recordActivity(context, "addAmazonSinglePayment:cancelled");
                    listener.failed();
                }
            });
            httpPoster.execute();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            listener.failed();
        }
    }

    /**
     * Fetches the user's one-off purchases for a package. mPlatform 1 selects the amazon path and
     * any other value selects google. The user id is Base64-encoded into the path, and the reply
     * must be a JSON array that JSON_Helper turns into PS_EditionPurchase items.
     */
    public static void getSinglePurchase(final Context context, String mCurrentUser, int mPlatform, String packageName, final PS_Misc.GetSinglePurchasesListener listener) {
        String platform = "google";

        if(mPlatform == 1)
            platform = "amazon";

        // A separate final copy is needed because the anonymous listener below can capture only
        // effectively final locals, and platform may be reassigned above.
        final String finalPlatform = platform;
        String userId = encodeBase64(mCurrentUser);

        // For example, user "ab", platform 0 and package p give
        // .../google/singlepayment/userid/YWI=/package/p; packageName is inserted as is.
        String url = API_URL + "/" + platform + "/singlepayment/userid/" + userId + "/package/" + packageName;

        // In sandbox mode the live address built above is simply replaced, with the same path.
        if (PS_SubscriptionManager.SANDBOX)
            url = STAGE_API_URL + "/" + platform + "/singlepayment/userid/" + userId + "/package/" + packageName;

        log(url);
        TXLogger.recordActivity(context, "get" + platform + "SinglePayments, url:" + url);
        new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                try
                {
                    TXLogger.recordActivity(context, "get" + finalPlatform + "SinglePayments:finished, result:" + result);
                    // A reply that is a JSON object, or not JSON at all, throws here and is
                    // reported through onFail() instead of onSuccess().
                    JSONArray jArray = new JSONArray(result);
                    ArrayList<PS_EditionPurchase> singleEdition = JSON_Helper.parseSinglePayment(jArray);
                    listener.onSuccess(singleEdition);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    TXLogger.recordActivity(context, "get" + finalPlatform + "SinglePayments:cancelled");
                    listener.onFail();
                }
            }

            @Override
            public void cancelled() {
                listener.onFail();
                TXLogger.recordActivity(context, "get" + finalPlatform + "SinglePayments:cancelled");
            }
        }).execute();
    }

    /**
     * Registers a subscription purchase, using the same request and callback flow as
     * addGoogleSinglePurchase. The package name is sent as bundle_id and no purchase guid is
     * included. The Activity is only passed on as the Context for TXLogger.
     */
    public static void addGoogleSubscription(final Activity context, String packageName, String mCurrentUser, String product_id, String token, String orderID, final PS_Misc.APIFinishedListener listener) {
        final String url;
        if (PS_SubscriptionManager.SANDBOX)
            url = STAGE_API_URL + "/google/subscription/add";
        else
            url = API_URL + "/google/subscription/add";

        log(url);
        TXLogger.recordActivity(context, "addGoogleV3Subscription, url:" + url);
        try
        {
            JSONObject postObject = new JSONObject();
            postObject.put("bundle_id", packageName);
            postObject.put("user_id", mCurrentUser);
            postObject.put("product_id", product_id);
            postObject.put("purchase_token", token);
            postObject.put("order_id", orderID);
            log(postObject.toString());
            TXLogger.recordActivity(context, "addGoogleV3Subscription, postObject:" + postObject.toString());
            PS_HttpPoster httpPoster = new PS_HttpPoster(url, postObject, new PS_HttpPoster.HttpPosterListener() {
                @Override
                public void finished(String result) {
                    log(result);
                    TXLogger.recordActivity(context, "addGoogleV3Subscription:finished, result:" + result);
                    listener.finished();
                }

                @Override
                public void cancelled() {
                    TXLogger.recordActivity(context, "addGoogleV3Subscription:cancelled");
                    listener.failed();
                }
            });
            httpPoster.execute();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            listener.failed();
        }
    }

    /**
     * Posts an amazon subscription receipt and returns the parsed PS_SubscriptionPurchase. Every
     * failure (body not built, request cancelled, reply not a JSON object) arrives as
     * onVerified(null), so callers must treat null as failure.
     */
    public static void verifyAmazonSubscription(String product_id, String user_id, String purchase_token, String bundle_id, final Context context, final VerifySubscriptionListener listener) {
        final String url;
        if (PS_SubscriptionManager.SANDBOX)
            url = STAGE_API_URL + "/amazon/subscription";
        else
            url = API_URL + "/amazon/subscription";

        log(url);
        TXLogger.recordActivity(context, "verifyAmazonSubscription, url:" + url);
        try {
            JSONObject postObject = new JSONObject();
            postObject.put("bundle_id", bundle_id);
            postObject.put("user_id", user_id);
            postObject.put("product_id", product_id);
            postObject.put("purchase_token", purchase_token);
            TXLogger.recordActivity(context, "verifyAmazonSubscription, postObject:" + postObject.toString());
            PS_HttpPoster httpPoster = new PS_HttpPoster(url, postObject, new PS_HttpPoster.HttpPosterListener() {
                @Override
                public void finished(String result) {
                    try
                    {
                        TXLogger.recordActivity(context, "verifyAmazonSubscription:finished, result:" + result);
                        // The reply is expected to be a single JSON object;
                        // JSON_Helper.parseJSONSubscription maps it to the purchase model.
                        JSONObject jsonObj = new JSONObject(result);
                        PS_SubscriptionPurchase verifiedSubscription = JSON_Helper.parseJSONSubscription(jsonObj);
                        listener.onVerified(verifiedSubscription);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onVerified(null);
                    }
                }

                @Override
                public void cancelled() {
                    TXLogger.recordActivity(context, "verifyAmazonSubscription:cancelled");
                    listener.onVerified(null);
                }
            });
            httpPoster.execute();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            listener.onVerified(null);
        }
    }

    /**
     * Asks the server for a subscription tied to this device rather than to a user, keyed by
     * bundle id and getDeviceID(). Like verifyAmazonSubscription, it signals any failure with
     * onVerified(null). Unlike the other calls, it records nothing to TXLogger.
     */
    public static void checkLegacySubscription(String bundle_id, final Context context, final VerifySubscriptionListener listener) {
        String url = API_URL + "/legacy/bundleid/" + bundle_id + "/deviceid/" + getDeviceID(context);

        // getDeviceID runs again for the sandbox address; it hashes the same device values, so the
        // path carries the same id as the live form.
        if (PS_SubscriptionManager.SANDBOX)
            url = STAGE_API_URL + "/legacy/bundleid/" + bundle_id + "/deviceid/" + getDeviceID(context);

        log(url);
        PS_HttpRetriever httpRetriever = new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                try
                {
                    JSONObject jsonObj = new JSONObject(result);
                    PS_SubscriptionPurchase verifiedSubscription = JSON_Helper.parseJSONSubscription(jsonObj);
                    listener.onVerified(verifiedSubscription);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    listener.onVerified(null);
                }
            }

            @Override
            public void cancelled() {
                listener.onVerified(null);
            }
        });
        httpRetriever.execute();
    }

    // Builds a device identifier from the telephony device id, SIM serial and Android id
    protected static String getDeviceID(Context context)
    {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with "" turns a null result into the text "null", so hashCode() below is
        // never called on null.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android id's hash fills the high 64 bits. The device id's hash is shifted into the
        // upper half of the low 64 bits, and the SIM serial's hash is ORed into them. Every part
        // comes from String.hashCode(), so the same three values always give the same UUID.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());

        // toString() gives the usual 36-character hyphenated form, which checkLegacySubscription
        // places in its path.
        String deviceId = deviceUuid.toString();

        return deviceId;
    }

    /**
     * Lists the products for a bundle. platform 1 means amazon and anything else means google,
     * matching getSinglePurchase. The reply must be a JSON array for
     * JSON_Helper.parseJSONProducts, otherwise onFail() runs, as it also does on cancellation.
     */
    public static void getProducts(int platform, String bundle_id, final Context context, final PS_Misc.GetProductsListener listener) {
        String platformString = "google";
        if(platform == 1)
            platformString = "amazon";
        String url = API_URL + "/" + platformString + "/products/bundleid/" + bundle_id;

        if (PS_SubscriptionManager.SANDBOX)
            url = STAGE_API_URL + "/" + platformString + "/products/bundleid/" + bundle_id;

        log(url);
        PS_HttpRetriever httpRetriever = new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                try
                {
                    JSONArray jsonObj = new JSONArray(result);
                    listener.onSuccess(JSON_Helper.parseJSONProducts(jsonObj));
                }catch (JSONException e)
                {
                    e.printStackTrace();
                    listener.onFail();
                }
            }

            @Override
            public void cancelled() {
                listener.onFail();
            }
        });
        httpRetriever.execute();
    }

    /**
     * Encodes the user id's UTF-8 bytes for the URL path. trim() drops the trailing newline that
     * Base64.DEFAULT adds, so "ab" becomes "YWI=\n" and then "YWI=".
     */
    private static String encodeBase64(String currentUser) {
        String userIdEncoded;
        try {
            byte[] data = currentUser.getBytes("UTF-8");
            userIdEncoded = Base64.encodeToString(data, Base64.DEFAULT).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            userIdEncoded = "";
        }
        return userIdEncoded;
    }

    /**
     * Result callback for verifyAmazonSubscription and checkLegacySubscription; a null
     * subscription is how every failure path in both reports.
     */
    public interface VerifySubscriptionListener {
        public void onVerified(PS_SubscriptionPurchase subscription);
    }

    public interface APIListener {
        public void onFinished();
    }

}
