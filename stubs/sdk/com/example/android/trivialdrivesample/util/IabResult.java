// Stand-in for the Google Play billing helper (TrivialDrive sample, com.example.android.trivialdrivesample.util):
// the result of a billing call, 0 for success.
package com.example.android.trivialdrivesample.util;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isFailure() {
		return response != 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
