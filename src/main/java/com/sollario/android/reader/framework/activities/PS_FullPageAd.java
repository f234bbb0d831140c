/*
 * Full-screen activity that loads a URL into a PS_BannerAdWebView, choosing the landscape URL when
 * the screen is in landscape. The launch extras pick one of two modes. In splash mode the
 * countdown text is hidden and the activity stays open until a local SPLASH_KILL_INTENT broadcast
 * arrives. Otherwise a Handler ticks once a second, updating the remaining-seconds text, and
 * finishes the activity when the count runs out. Back presses are ignored in both modes.
 */
package com.sollario.android.reader.framework.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;

public class PS_FullPageAd extends PS_Activity {

    private int timeDelay;
    private Handler timeDelayHandler;
    private PS_BannerAdWebView webView;
    private TextView textView;
    private boolean splashMode = false;
    /**
     * Action string shared with PS_Splashscreen, whose finish() broadcasts it locally to close
     * this activity while it is in splash mode.
     */
    public static String SPLASH_KILL_INTENT = "killsplash";
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver killReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps_fullpagead);

        Bundle bundle = getIntent().getExtras();
        timeDelayHandler = new Handler();
        // With no extras, loadContent is never called: no page loads, no countdown starts and no
        // receiver is registered.
        if (bundle != null) {
            String url = bundle.getString("urlTarget");
            timeDelay = bundle.getInt("timeDelay");
            splashMode = bundle.getBoolean("splashMode", false);
            
            String urlLand = bundle.getString("urlTargetLand");
            // A missing landscape URL falls back to the portrait one, so the same page shows in
            // both orientations.
            if (urlLand == null){
               urlLand = url;
            }

            loadContent(url , urlLand);
        }

    }

    protected void loadContent(String url, String urlLand) {

        webView = (PS_BannerAdWebView) findViewById(R.id.ps_fullpagead_webview);
        webView.loadUrl(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? urlLand : url);

        textView = (TextView) findViewById(R.id.ps_fullpagead_textview);
        if (splashMode) {
            textView.setVisibility(View.GONE);
            broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.registerReceiver(killReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver unregisters itself before finishing, so a second broadcast does
                    // not reach this activity.
                    broadcastManager.unregisterReceiver(this);
                    //Kill the splash
                    finish();
                }
            } , new IntentFilter(SPLASH_KILL_INTENT));
        }
        else {
            textView.setText(Integer.toString(timeDelay) + " seconds remaining");
            // Removing pending callbacks before posting keeps at most one tick queued.
            timeDelayHandler.removeCallbacks(timeRunner);
            timeDelayHandler.postDelayed(timeRunner, 1000);
        }
    }

    /**
     * The empty override swallows the back press, so the ad can't be dismissed this way.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Gone before its time: the countdown and the kill receiver end with it
        timeDelayHandler.removeCallbacks(timeRunner);
        if (killReceiver != null) {
            broadcastManager.unregisterReceiver(killReceiver);
        }
    }

    /**
     * Each tick decrements first, then redraws: with timeDelay 3 the text shows 3, then 2, 1 and 0
     * at one-second steps, and the activity finishes on the tick that reaches 0, about 3 seconds
     * after start.
     */
    protected Runnable timeRunner = new Runnable() {

        @Override
        public void run() {

            timeDelay--;
            textView.setText(Integer.toString(timeDelay) + " seconds remaining");

            if (timeDelay > 0) {
                timeDelayHandler.removeCallbacks(timeRunner);
                timeDelayHandler.postDelayed(timeRunner, 1000);
            }

            else {
                finish();
            }

        }
    };
}
