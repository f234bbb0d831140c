/*
 * Converts between the SDK's model objects and org.json values: one subscription purchase to and
 * from a JSONObject, and arrays of product or single-payment records into lists. Every read uses
 * the opt getters, so a missing key yields an empty string, 0 or false instead of an exception. In
 * the array parsers, an element that is not a JSON object throws JSONException, which is printed
 * and that element alone is dropped, so the returned list can be shorter than the input. Product
 * parsing also derives the special-payment days and the item type from flags in the record.
 */
package com.sollario.subscriptionsdk.json;

import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON_Helper {

    //Subscription Vars
    public static String ID = "id";
    public static String PRODUCT_ID = "product_id";
    public static String GOOGLE_TOKEN = "google_token";
    public static String PUBLICATION_GUID = "publication_guid";
    public static String PUBLICATION_NAME = "publication_name";
    public static String EXPIRY = "expiry";
    public static String USER_ID = "user_id";

    /**
     * If any put throws, the whole result is null rather than a partly filled object.
     */
    public static JSONObject parseSubscription(PS_SubscriptionPurchase thisSub){

        JSONObject json = null;
        try {

            json = new JSONObject();
            json.put(ID, thisSub.id);
            json.put(PRODUCT_ID, thisSub.product_id);
            json.put(GOOGLE_TOKEN, thisSub.google_token);
            json.put(PUBLICATION_GUID, thisSub.publication_guid);
            json.put(PUBLICATION_NAME, thisSub.publication_name);
            json.put(EXPIRY, thisSub.expiry);
            json.put(USER_ID, thisSub.user_id);


        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    /**
     * Reads back every key parseSubscription writes except ID, so the returned object's id keeps
     * whatever value a new PS_SubscriptionPurchase starts with.
     */
    public static PS_SubscriptionPurchase parseJSONSubscription(JSONObject thisSub){

        PS_SubscriptionPurchase thisSubsciption = new PS_SubscriptionPurchase();
        thisSubsciption.product_id = thisSub.optString(PRODUCT_ID);
        thisSubsciption.google_token = thisSub.optString(GOOGLE_TOKEN);
        thisSubsciption.expiry = thisSub.optString(EXPIRY);
        thisSubsciption.publication_guid = thisSub.optString(PUBLICATION_GUID);
        thisSubsciption.publication_name = thisSub.optString(PUBLICATION_NAME);
        thisSubsciption.user_id = thisSub.optString(USER_ID);

        return thisSubsciption;
    }

    public static ArrayList<PS_SubscriptionProduct> parseJSONProducts(JSONArray json){

        ArrayList<PS_SubscriptionProduct> products = new ArrayList<>();

        // The bound i<=length-1 is the same as i<length; an empty array gives an empty list.
        for(int i = 0;i<=json.length()-1;i++) {

            try {
                PS_SubscriptionProduct product = new PS_SubscriptionProduct();
                JSONObject jsonProduct = json.getJSONObject(i);

                if (jsonProduct != null) {
                    product.BundleID = jsonProduct.optString("BundleID");
                    product.Guid = jsonProduct.optString("Guid");
                    product.Name = jsonProduct.optString("Name");
                    product.application_id = jsonProduct.optInt("application_id");
                    product.id = jsonProduct.optInt("id");
                    product.platform_id = jsonProduct.optInt("platform_id");
                    product.platform_name = jsonProduct.optString("platform_name");
                    product.product_id = jsonProduct.optString("product_id");
                    product.publication_id = jsonProduct.optInt("publication_id");
                    product.publication_name = jsonProduct.optString("publication_name");
                    product.is_parent = jsonProduct.optBoolean("is_parent");
                    product.weekly = jsonProduct.optBoolean("weekly");
                    product.bi_weekly = jsonProduct.optBoolean("bi_weekly");
                    product.monthly = jsonProduct.optBoolean("monthly");
                    product.bi_monthly = jsonProduct.optBoolean("bi_monthly");
                    product.quarterly = jsonProduct.optBoolean("quarterly");
                    product.semi_annually = jsonProduct.optBoolean("semi_annually");
                    product.annually = jsonProduct.optBoolean("annually");
                    // The JSON key "singleproduct" feeds the singlepayment field, and "one_off"
                    // below feeds entitlement, so key and field names differ here.
                    product.singlepayment = jsonProduct.optBoolean("singleproduct");
                    product.display_price = jsonProduct.optString("display_price");
                    product.entitlement = jsonProduct.optBoolean("one_off");

                    // Each day flagged true sets specialpayment and is appended in
                    // Monday-to-Sunday order. For example, friday and monday both true give
                    // ["monday", "friday"]. dayOfWeek must already be a list for add to work.
                    String[] days = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
                    for (String day : days) {
                        if(jsonProduct.optBoolean(day)) {
                            product.specialpayment = true;
                            product.dayOfWeek.add(day);
                        }
                    }

                    // Entitlement wins over single payment: one_off true gives ENTITLEMENT even if
                    // singleproduct is also true. singleproduct alone gives CONSUMBLE, and neither
                    // gives SUBSCRIPTION.
                    if (!product.entitlement && product.singlepayment) {
                        product.item_type = PS_SubscriptionManager.CONSUMBLE;
                    } else if (product.entitlement) {
                        product.item_type = PS_SubscriptionManager.ENTITLEMENT;
                    } else
                        product.item_type = PS_SubscriptionManager.SUBSCRIPTION;

                    products.add(product);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return products;
    }

    /**
     * Maps the server's user_id to emailAddress and purchase_guid to editionGuid; all other keys
     * in a record are ignored.
     */
    public static ArrayList<PS_EditionPurchase> parseSinglePayment(JSONArray jArray){

        ArrayList<PS_EditionPurchase> purchases = new ArrayList<>();

        for(int i = 0;i<=jArray.length()-1;i++){


            try {
                PS_EditionPurchase purchase = new PS_EditionPurchase();

                JSONObject jsonPurchase = jArray.getJSONObject(i);
                if(jsonPurchase!=null){
                    purchase.emailAddress = jsonPurchase.optString("user_id");
                    purchase.token = jsonPurchase.optString("token");
                    purchase.productId = jsonPurchase.optString("product_id");
                    purchase.editionGuid = jsonPurchase.optString("purchase_guid");

                    purchases.add(purchase);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return purchases;
    }
}
