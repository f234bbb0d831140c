/*
 * Map of legacy subscriptions keyed by publication guid, filled by one asynchronous server check.
 * A flag in the activity's preferences turns the check off for good once the server reports no
 * legacy subscription. The context must be an Activity, because preferences are read through that
 * cast. After destroy, a late server reply neither changes the map nor notifies the listener.
 */
package com.sollario.subscriptionsdk.managers.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.LinkedHashMap;

public class PS_LegacyManager extends LinkedHashMap<String, PS_SubscriptionPurchase> {

	private Context mContext;
	private boolean isDestroyed = false;
	private static String LEGACY_FLAG = "legacy_flag";
	private String mBundle_id;

	private static final long serialVersionUID = 1L;


	public PS_LegacyManager(Context mContext, String bundle_id){
		this.mContext = mContext;
		mBundle_id = bundle_id;
	}

	/**
	 * The listener is called once. In the asynchronous case it is called only if destroy has not
	 * run in the meantime.
	 */
	public void doLegacyCheck(final PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener){
		if(legacyCheckRequired()){
			API_Helper.checkLegacySubscription(mBundle_id, mContext, new API_Helper.VerifySubscriptionListener() {
				@Override
				public void onVerified(PS_SubscriptionPurchase subscription) {
					if(!isDestroyed){
						if(subscription !=null){
							// A second subscription with the same guid replaces the first, as map
							// put does.
							put( subscription.publication_guid,	subscription);
						}
						else{
							// No legacy subscription found, skip the check next time
							SharedPreferences prefs = ((Activity) mContext).getPreferences(0);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(LEGACY_FLAG,false);
							editor.apply();
						}

						subscriptionsVerifiedListener.onSubscriptionsVerified();
					}
				}
			});
		}
		else{
			subscriptionsVerifiedListener.onSubscriptionsVerified();
		}
	}



	/**
	 * Defaults to true when the flag was never written, and returns false once destroy has cleared
	 * the context.
	 */
	private Boolean legacyCheckRequired(){
		Boolean legacy = false;
		if(mContext!=null){
			SharedPreferences prefs = ((Activity) mContext).getPreferences(0);
			legacy = prefs.getBoolean(LEGACY_FLAG, true);
		}

		return legacy;
	}


	public void destroy(){
		isDestroyed = true;
		mContext = null;
	}
}
