/*
 * Checks JSON_Helper's parsers for the subscription API's answers. parseJSONProducts is expected
 * to set item_type from each product's flags, copy the display fields, and collect the weekday
 * flags into dayOfWeek. parseSinglePayment and parseJSONSubscription map the fields of bought
 * editions and of a verified subscription onto model fields.
 */
package com.sollario.subscriptionsdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The subscription API's answers (products, single editions bought, a verified subscription) */
public class JSON_HelperTest {

	@Test
	public void readsTheProductsAndTheirKinds() throws Exception {
		// Product 0 (monthly, not single) is expected as SUBSCRIPTION, product 1 (single, not
		// one_off) as CONSUMBLE, and product 3 (single and one_off) as ENTITLEMENT; product 2 adds
		// weekday flags.
		List<PS_SubscriptionProduct> products = JSON_Helper.parseJSONProducts(new JSONArray("["
				+ "{\"BundleID\":\"app\",\"Guid\":\"pub\",\"product_id\":\"ltr_monthly\",\"monthly\":true,\"annually\":false,"
				+ "\"singleproduct\":false,\"one_off\":false,\"display_price\":\"$4.99 / month\"},"
				+ "{\"Guid\":\"pub\",\"product_id\":\"ltr_single\",\"singleproduct\":true,\"one_off\":false,\"display_price\":\"$2.99\"},"
				+ "{\"Guid\":\"pub\",\"product_id\":\"ltr_weekend\",\"singleproduct\":true,\"saturday\":true,\"sunday\":true},"
				+ "{\"Guid\":\"pub\",\"product_id\":\"ltr_archive\",\"singleproduct\":true,\"one_off\":true}]"));
		PS_SubscriptionProduct monthly = products.get(0), single = products.get(1), weekend = products.get(2);
		assertEquals(PS_SubscriptionManager.SUBSCRIPTION, monthly.item_type);
		assertTrue(monthly.monthly && !monthly.annually);
		assertEquals("pub", monthly.Guid);
		assertEquals("$4.99 / month", monthly.display_price);
		assertEquals(PS_SubscriptionManager.CONSUMBLE, single.item_type);
		assertFalse(single.specialpayment);
		// specialpayment is set where weekday flags are present, and stays off for a plain single.
		assertTrue(weekend.specialpayment);
		// dayOfWeek lists the true weekday keys, saturday first and then sunday.
		assertEquals(Arrays.asList("saturday", "sunday"), weekend.dayOfWeek);
		assertEquals(PS_SubscriptionManager.ENTITLEMENT, products.get(3).item_type);
	}

	@Test
	public void readsTheEditionsBoughtAndAVerifiedSubscription() throws Exception {
		assertEquals("edition-1", JSON_Helper.parseSinglePayment(new JSONArray(
				"[{\"user_id\":\"reader@ala.example\",\"token\":\"t\",\"product_id\":\"ltr_single\",\"purchase_guid\":\"edition-1\"}]"))
				.get(0).editionGuid);
		PS_SubscriptionPurchase sub = JSON_Helper.parseJSONSubscription(new JSONObject(
				"{\"product_id\":\"ltr_monthly\",\"google_token\":\"t\",\"expiry\":\"2030-12-31\",\"publication_guid\":\"pub\",\"user_id\":\"u\"}"));
		assertEquals("pub", sub.publication_guid);
		assertEquals("t", sub.google_token);
		assertEquals("u", sub.user_id);
	}
}
