// Stand-in for Adobe ADMS AppMeasurement (com.adobe.adms.measurement.ADMS_Measurement): keeps the variables it is set;
// track() sends nothing (nothing leaves the machine).
package com.adobe.adms.measurement;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ADMS_Measurement {

	private static ADMS_Measurement instance;

	private final Map<Integer, String> hierarchies = new HashMap<Integer, String>();
	private String appState;

	private ADMS_Measurement() {
	}

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (instance == null) {
			instance = new ADMS_Measurement();
		}
		return instance;
	}

	/**
	 * Ignores the report suite and tracking server, which the Adobe library keeps as the
	 * destination of its hits.
	 */
	public void configureMeasurement(String reportSuiteIds, String trackingServer) {
	}

	public void setSSL(boolean ssl) {
	}

	public void setOfflineTrackingEnabled(boolean enabled) {
	}

	public void setOfflineHitLimit(int limit) {
	}

	public void startActivity(Context context) {
	}

	public void stopActivity() {
	}

	public void setHier(int index, String hierarchy) {
		hierarchies.put(index, hierarchy);
	}

	public String getHier(int index) {
		return hierarchies.get(index);
	}

	public void setAppState(String appState) {
		this.appState = appState;
	}

	public String getAppState() {
		return appState;
	}

	public void track() {
	}

	public void clearVars() {
		hierarchies.clear();
		appState = null;
	}
}
