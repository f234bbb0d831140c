/*
 * Checks PS_SubsDataSource, which keeps subscription and single-edition purchases in a database
 * that several users share, reading through the user given at construction. Subscriptions come
 * back keyed by publication GUID in an IndexedHashMap, and singles keyed by token. Rows can be
 * deleted by token, id or edition GUID, and removeAll clears both kinds.
 */
package com.sollario.subscriptionsdk.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Amazon purchases kept to be verified again at the next start, per store user */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PS_SubsDataSourceTest {

	@Test
	public void keepsEachUsersPurchasesUntilDeleted() {
		// A row for user-b is made first, so the checks below can show that user-a's reads leave
		// it out while getAllSubscriptionsMapAnyUser includes it.
		new PS_SubsDataSource(RuntimeEnvironment.getApplication(), "user-b").createSubscription("ltr_monthly", "token-b", "pub-b", "B", "user-b", "");
		PS_SubsDataSource source = new PS_SubsDataSource(RuntimeEnvironment.getApplication(), "user-a");
		PS_SubscriptionPurchase sub = source.createSubscription("ltr_monthly", "token-a", "pub-a", "A", "user-a", "2030-12-31");
		assertEquals("token-a", sub.google_token);
		// Only user-a's publication appears, so getSubscriptions filters by user.
		assertEquals(Collections.singleton("pub-a"), source.getSubscriptions().keySet());
		assertEquals(2, source.getAllSubscriptionsMapAnyUser().size());
		source.deleteSubscriptionByToken("token-a");
		assertTrue(source.getSubscriptions().isEmpty());
		// Stores the purchase object again; the id of the re-read purchase is what
		// deleteSubscription takes.
		source.createSubscription(sub);
		source.deleteSubscription(source.getSubscriptions().get("pub-a").id);
		assertTrue(source.getSubscriptions().isEmpty());

		source.createSingleEdition("ltr_single", "edition-1", "user-a", "token-s");
		new PS_SubsDataSource(RuntimeEnvironment.getApplication(), "user-b").createSingleEdition("ltr_single", "edition-2", "user-b", "token-t");
		// getSingles is keyed by token, not by edition.
		assertEquals("edition-1", source.getSingles().get("token-s").edition_guid);
		assertEquals(1, source.getSingles().size());
		// deleteSinglePurchase takes the edition GUID rather than the token.
		source.deleteSinglePurchase("edition-1");
		assertTrue(source.getSingles().isEmpty());
	}

	@Test
	public void eachRowIsReachedByIndexWhenTwoShareAPublication() {
		PS_SubsDataSource source = new PS_SubsDataSource(RuntimeEnvironment.getApplication(), "user-c");
		source.createSubscription("ltr_monthly", "token-1", "pub-a", "A", "user-c", "");
		// A second row for pub-a: the map holds one entry per publication, and the later row,
		// token-2, wins.
		source.createSubscription("ltr_annual", "token-2", "pub-a", "A", "user-c", "");
		source.createSubscription("ltr_monthly", "token-3", "pub-b", "B", "user-c", "");
		IndexedHashMap<String, PS_SubscriptionPurchase> subs = source.getSubscriptions();
		assertEquals(2, subs.size());
		// getByIndex follows the order in which keys were first added: pub-a first, then pub-b,
		// even though pub-a's value was replaced.
		assertEquals("token-2", subs.getByIndex(0).google_token);
		assertEquals("token-3", subs.getByIndex(1).google_token);
	}

	@Test
	public void removeAllForgetsTheSinglesKept() {
		PS_SubsDataSource source = new PS_SubsDataSource(RuntimeEnvironment.getApplication(), "user-d");
		source.createSingleEdition("ltr_single", "edition-3", "user-d", "token-u");
		source.createSubscription("ltr_monthly", "token-v", "pub-d", "D", "user-d", "");
		// removeAll clears both kinds for this user; the checks look only at this user's reads.
		source.removeAll();
		assertTrue(source.getSingles().isEmpty());
		assertTrue(source.getSubscriptions().isEmpty());
	}
}
