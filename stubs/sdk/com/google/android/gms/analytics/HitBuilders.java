// Stand-in for Google Play services analytics (com.google.android.gms.analytics.HitBuilders): builders of the hits a Tracker sends,
// each a map of parameter names to values.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hits are maps keyed by plain names like hitType and category, unlike the real library's
 * parameter keys &t and &ec.
 */
public class HitBuilders {

	public static class AppViewBuilder {

		private final Map<String, String> hit = new HashMap<String, String>();

		public AppViewBuilder() {
			hit.put("hitType", "appview");
		}

		public AppViewBuilder setNewSession() {
			hit.put("session", "start");
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class EventBuilder {

		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder() {
			hit.put("hitType", "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}
}
