// Stand-in for Google Play services (com.google.android.gms.gcm.GoogleCloudMessaging): registration hands back a
// registration id made from the app and its senders (the same on every call); no message server is reached.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	/** The action of a received message, and the extra naming its type when it is not a plain message. */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object per call, unlike the real singleton.
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		// Never throws or blocks, unlike the real call.
		String key = context.getPackageName() + ":" + Arrays.toString(senderIds);
		return "gcm-" + UUID.nameUUIDFromBytes(key.getBytes());
	}

	public void unregister() throws IOException {
	}

	/** The type of a received message; null for an intent that is not one. */
	public String getMessageType(Intent intent) {
		if (!RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
