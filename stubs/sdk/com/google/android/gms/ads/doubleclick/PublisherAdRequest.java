// Stand-in for Google Play services ads (com.google.android.gms.ads.doubleclick.PublisherAdRequest): a request for an ad.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static class Builder {

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
