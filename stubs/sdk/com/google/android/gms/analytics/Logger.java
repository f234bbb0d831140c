// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Logger): the SDK's log, which writes nothing here.
package com.google.android.gms.analytics;

public class Logger {

	public static class LogLevel {
		public static final int VERBOSE = 0;
	}

	public void setLogLevel(int level) {
	}
}
