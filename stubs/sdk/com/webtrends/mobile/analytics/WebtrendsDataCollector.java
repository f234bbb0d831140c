// Stand-in for the WebTrends mobile analytics SDK (com.webtrends.mobile.analytics.WebtrendsDataCollector): the event collector; events are dropped
// (nothing leaves the machine).
package com.webtrends.mobile.analytics;

import java.util.Map;

public class WebtrendsDataCollector {

	private static final WebtrendsDataCollector instance = new WebtrendsDataCollector();

	public static WebtrendsDataCollector getInstance() {
		return instance;
	}

	public static void setConfigured(boolean configured) {
	}

	/**
	 * Never throws here, whatever the parameters.
	 */
	public void onCustomEvent(String eventPath, String eventDescription, Map<String, String> customData)
			throws IllegalWebtrendsParameterValueException {
	}
}
