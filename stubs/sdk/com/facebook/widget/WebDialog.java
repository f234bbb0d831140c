// Stand-in for the Facebook SDK 3.x (com.facebook.widget.WebDialog): the feed dialog. Nothing is posted anywhere:
// show() completes at once and hands its listener a new post id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {

		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(listener);
		}
	}

	private final OnCompleteListener listener;

	private WebDialog(OnCompleteListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike the real dialog, the listener runs before show() returns.
	 */
	public void show() {
		if (listener != null) {
			Bundle values = new Bundle();
			values.putString("post_id", UUID.randomUUID().toString());
			listener.onComplete(values, null);
		}
	}
}
