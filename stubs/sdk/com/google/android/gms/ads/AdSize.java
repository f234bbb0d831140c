// Stand-in for Google Play services ads (com.google.android.gms.ads.AdSize): a banner size (nothing is shown, so it holds no dimensions).
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
	public static final AdSize LEADERBOARD = new AdSize();

	private AdSize() {
	}
}
