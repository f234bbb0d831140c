// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Tracker): keeps the hits it is sent (nothing leaves
// the machine), for getHits().
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker() {
	}

	public synchronized void send(Map<String, String> hit) {
		hits.add(hit);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
