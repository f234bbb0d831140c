// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM): registration hands back a registration id
// made from the app (the same on every call) through the app's ADMMessageReceiver, as a REGISTRATION broadcast;
// no message server is reached.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {

	static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	public void startRegister() {
		broadcast(EXTRA_REGISTRATION_ID);
	}

	public void startUnregister() {
		broadcast(EXTRA_UNREGISTERED);
	}

	private void broadcast(String extra) {
		String registrationId = "amzn1.adm-registration." + UUID.nameUUIDFromBytes(context.getPackageName().getBytes());
		Intent intent = new Intent(REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(extra, registrationId);
		context.sendBroadcast(intent);
	}
}
