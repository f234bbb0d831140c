/*
 * Checks PS_SubscriptionManager's purchase, restore, login and permission paths. Each test starts
 * the app, builds a manager for one store, and waits in verified until the manager's initialize
 * callback fires. The Amazon test expects purchases and login to fail and nothing to be granted.
 * The Google test puts each kind of access into the manager's stores one at a time and reads
 * requestPermission's answer through granted. The shared outcome slot carries each asynchronous
 * result back to the test and is reset to null before each wait.
 */
package com.sollario.subscriptionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.misc.PublicKey;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PS_SubscriptionManagerTest {

	/**
	 * EDITION and OTHER differ, which lets a grant for one edition be told apart from a grant for
	 * the whole publication.
	 */
	static final String PAID = "8d4e1f7a-2c6b-4a93-b5e0-7c1f3d9a2e02", FREE = "3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01";
	static final String EDITION = "e5a1c002-2015-4302-a002-000000000201", OTHER = "e5a1c002-2015-4301-a002-000000000101";

	PS_TabHostActivity tabs;
	/**
	 * A one-element array, so that the anonymous listeners and lambdas can write to it; each
	 * runUntil waits for it to become non-null.
	 */
	String[] outcome = new String[1];

	@Before
	public void start() {
		tabs = App.start();
	}

	@Test
	public void onAmazonVerificationEndsAndPurchasesRestoreAndLoginAreRefused() {
		// as PS_Application.initializePayments builds it when ps_operating_system is amazon
		PS_Application application = (PS_Application) RuntimeEnvironment.getApplication();
		PS_SubscriptionManager manager = verified(new PS_SubscriptionManager(tabs, PS_SubscriptionManager.AMAZON,
				application.PACKAGE_NAME, false, null, null, PublicKey.GOOGLE_PUBLIC_KEY));
		assertEquals(2, manager.getProductList().size());	// the monthly subscription and the single edition on Amazon
		assertFalse(granted(manager, PAID, EDITION));

		manager.requestSubscriptionPurchase(tabs, "ltr_monthly", PAID, purchase());
		App.runUntil(() -> outcome[0] != null, 30);
		assertEquals("failed", outcome[0]);
		outcome[0] = null;
		manager.requestSinglePurchase(tabs, "ltr_single", EDITION, purchase());
		App.runUntil(() -> outcome[0] != null, 30);
		assertEquals("failed", outcome[0]);

		outcome[0] = null;
		// The restore is awaited only for its callback; the check that follows shows it granted
		// nothing.
		manager.restoreTransactions(() -> outcome[0] = "restored");
		App.runUntil(() -> outcome[0] != null, 30);
		assertFalse(granted(manager, PAID, EDITION));

		outcome[0] = null;
		manager.getLoginManager().login("reader@ala.example", "secret", new PS_LoginManager.LoginListener() {
			@Override
			public void success() {
				outcome[0] = "logged in";
			}

			@Override
			public void failure(String message) {
				outcome[0] = message;
			}
		});
		App.runUntil(() -> outcome[0] != null, 30);
		// The login listener is expected to report this exact failure message.
		assertEquals("Invalid email or password", outcome[0]);
		assertFalse(granted(manager, PAID, EDITION));
	}

	/** requestPermission grants on a legacy subscription, a store subscription, a login, a login's credit, a single edition */
	@Test
	public void requestPermissionGrantsOnEachKindOfAccess() throws Exception {
		PS_SubscriptionManager manager = verified(new PS_SubscriptionManager(tabs, PS_SubscriptionManager.GOOGLE,
				tabs.getPackageName(), false, AnsweredLogin.class, null, PublicKey.GOOGLE_PUBLIC_KEY));
		assertFalse(granted(manager, PAID, EDITION));

		// mLegacyManager is private, so reflection reaches it; the field must stay a Map keyed by
		// publication GUID for this test to work.
		Field field = PS_SubscriptionManager.class.getDeclaredField("mLegacyManager");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, PS_SubscriptionPurchase> legacy = (Map<String, PS_SubscriptionPurchase>) field.get(manager);
		legacy.put(PAID, new PS_SubscriptionPurchase(PAID, ""));
		// Access is granted with the GUID in upper case, so the legacy lookup ignores case.
		assertTrue(granted(manager, PAID.toUpperCase(), EDITION));
		// Each kind of access is cleared before the next one, so every grant shown comes from that
		// kind alone.
		legacy.clear();

		manager.getSubsManager().put(PAID, new PS_SubscriptionPurchase());
		assertTrue(granted(manager, PAID, EDITION));
		assertFalse(granted(manager, FREE, EDITION));
		manager.getSubsManager().clear();
		manager.getSubsManager().put("00000000-0000-0000-0000-000000000000", new PS_SubscriptionPurchase());	// no payload: every title
		assertTrue(granted(manager, FREE, EDITION));
		manager.getSubsManager().clear();

		AnsweredLogin login = (AnsweredLogin) manager.getLoginManager();
		// answer feeds this JSON to loginResult; a subscription with an end date still ahead
		// grants the publication.
		login.answer("{\"status\":200,\"subscriptions\":[{\"publicationGUID\":\"" + PAID + "\",\"endDate\":\"2030-12-31\"}]}");
		assertTrue(granted(manager, PAID, EDITION));
		// With endDate "null" and a redeemed credit for EDITION, only that edition is granted, and
		// OTHER is refused on the next check.
		login.answer("{\"status\":200,\"subscriptions\":[{\"publicationGUID\":\"" + PAID + "\",\"endDate\":\"null\","
				+ "\"redeemedCredits\":[{\"editionGUID\":\"" + EDITION + "\"}]}]}");
		assertTrue(granted(manager, PAID, EDITION));
		assertFalse(granted(manager, PAID, OTHER));

		manager.getSingleEditionManager().put(OTHER, new PS_SubscriptionPurchase());
		assertTrue(granted(manager, PAID, OTHER));
		// Unlike the legacy lookup, the single-edition lookup is case-sensitive.
		assertFalse(granted(manager, PAID, OTHER.toUpperCase()));
	}

	/** A login manager that takes the publisher's login answer from the test */
	public static class AnsweredLogin extends PS_LoginManager {
		/**
		 * Passes the given JSON to loginResult with the same credentials the Amazon test uses, and
		 * null as the last argument.
		 */
		void answer(String json) {
			loginResult("reader@ala.example", "secret", json, null);
		}
	}

	/**
	 * Runs the looper for up to 60 seconds until initialize's callback has run; every permission
	 * check in these tests uses a manager returned from here.
	 */
	PS_SubscriptionManager verified(PS_SubscriptionManager manager) {
		boolean[] verified = new boolean[1];
		manager.initialize(() -> verified[0] = true);
		App.runUntil(() -> verified[0], 60);
		return manager;
	}

	PS_Misc.PurchaseListener purchase() {
		return new PS_Misc.PurchaseListener() {
			@Override
			public void onPurchaseSuccess() {
				outcome[0] = "bought";
			}

			@Override
			public void onPurchaseFail() {
				outcome[0] = "failed";
			}
		};
	}

	/**
	 * requestPermission must answer before it returns, because the slot is read right after the
	 * call; a slot still null would fail on unboxing.
	 */
	static boolean granted(PS_SubscriptionManager manager, String publication, String edition) {
		Boolean[] granted = new Boolean[1];
		manager.requestPermission(publication, edition, new PS_Misc.GetAccessListener() {
			@Override
			public void onAccessGranted() {
				granted[0] = true;
			}

			@Override
			public void onAccessDenied() {
				granted[0] = false;
			}
		});
		return granted[0];
	}
}
