/*
 * WebView for ad pages that enables JavaScript, lays pages out in a single column and re-centres
 * its scroll position each time a new picture of the content is drawn.
 */
package com.sollario.android.reader.framework.activities;

import android.content.Context;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class PS_BannerAdWebView extends WebView {

    /**
     * Each constructor calls init, so the settings and the listener apply whether the view is
     * inflated from a layout or created in code.
     */
    public PS_BannerAdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PS_BannerAdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PS_BannerAdWebView(Context context) {
        super(context);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        setPictureListener(new PictureListener() {

            @Override
            public void onNewPicture(WebView view, Picture picture) {
                centerImage();
            }
        });
    }

    public void centerImage() {

        // Scrolls to half the overflow on each axis: content 1000 px wide in a 600 px view gives
        // centerX (1000 - 600) / 2 = 200.
        int centerX = (computeHorizontalScrollRange() - getWidth()) / 2;
        int centerY = (computeVerticalScrollRange() - getHeight()) / 2;

        scrollTo(centerX, centerY);
    }

}
