// Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing): the app's observer of the store's answers, called on the UI thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class PurchasingObserver {

	final Context context;

	public PurchasingObserver(Context context) {
		this.context = context;
	}

	public abstract void onSdkAvailable(boolean isSandboxMode);

	public abstract void onGetUserIdResponse(GetUserIdResponse response);

	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

	public abstract void onPurchaseResponse(PurchaseResponse response);

	public abstract void onItemDataResponse(ItemDataResponse response);
}
