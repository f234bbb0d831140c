// Stand-in for the WebTrends mobile analytics SDK (com.webtrends.mobile.analytics.WebtrendsConfigurator): reads the collector's settings; there is
// no collector to set up.
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {

	public static void ConfigureDC(Context context) {
	}
}
