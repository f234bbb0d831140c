// Stand-in for Google Play services ads (com.google.android.gms.ads.doubleclick.PublisherAdView): a banner view that
// loads nothing, so it takes no room; each loadAd reports the failure (error 3, no ad to show) to its listener on the
// UI thread.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {

	private static final int ERROR_NO_FILL = 3;

	private AdListener adListener;

	public PublisherAdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSizes(AdSize... adSizes) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest request) {
		final AdListener listener = adListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onAdFailedToLoad(ERROR_NO_FILL);
				}
			});
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
