// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADMMessageHandlerBase): the app's service for ADM
// intents, which it hands to onRegistered, onUnregistered or onMessage.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	public ADMMessageHandlerBase(String className) {
		super(className);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ADM.RECEIVE.equals(intent.getAction())) {
			onMessage(intent);
		} else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
			onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
		} else if (intent.hasExtra(ADM.EXTRA_REGISTRATION_ID)) {
			onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
		}
	}

	protected abstract void onMessage(Intent intent);

	/**
	 * Never called in this stub; the library calls it when registration fails.
	 */
	protected abstract void onRegistrationError(String error);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);
}
