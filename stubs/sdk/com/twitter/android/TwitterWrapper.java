// Stand-in for the Twitter helper library (com.twitter.android.TwitterWrapper): no sign-in and nothing sent; post()
// keeps the text it was asked to post, for getPosts().
package com.twitter.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TwitterWrapper {

	private static final List<String> posts = new ArrayList<String>();

	public TwitterWrapper(Context context, boolean fullScreen, String consumerKey, String consumerSecret) {
	}

	public void post(Context context, String text) {
		synchronized (posts) {
			posts.add(text);
		}
	}

	/** The texts posted so far, oldest first. */
	public static List<String> getPosts() {
		synchronized (posts) {
			return new ArrayList<String>(posts);
		}
	}
}
