/*
 * Wraps a Google Analytics Tracker and turns app, reading, download, page, login and share actions
 * into event hits. initialize creates the tracker from a tracking code, opens a session with an
 * app-view hit, sets the dispatch period from a resource flag and sends the launch event. Every
 * send method dereferences tracker, so initialize must succeed before any of them runs, and stop
 * clears it again. The isDebug flag gates each method, turning the whole class into a no-op when
 * true.
 */
package com.sollario.android.reader.framework.thirdparty.googleanalytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.sollario.android.reader.framework.R;

public class PS_GoogleAnalytics {

    /**
     * Null until initialize succeeds and again after stop; a send made while it is null throws
     * NullPointerException.
     */
    protected Tracker tracker;
    /**
     * Nothing in this class changes it, so only subclasses or package code can switch the tracking
     * off.
     */
    protected boolean isDebug = false;

    public void initialize(String UACode, Context context){
        if(!isDebug)
        {
            try{
            	
            	if(!isDebug){
            		
					Log.d("Rowan","GA Code: " + UACode);
                	tracker = GoogleAnalytics.getInstance(context).newTracker(UACode);
                	
                	// A new session is opened with an app-view hit before any event goes out on
                	// this tracker.
                	tracker.send(new HitBuilders.AppViewBuilder()
                    .setNewSession()
                    .build());

                	// The resource is compared with the exact string "true", so any other value,
                	// such as "True", takes the 20-second branch.
                	if (context.getString(R.string.gaDevMode).equals("true"))
                	{
                		//Set Google Analytics dispatch period to 1, and have log output in Logcat 
                		GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
                		GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(1);
                		
                	}else{
                		GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(20);
                	}
                	
                	// The launch event is sent after the dispatch period is set, so it is queued
                	// under that setting.
                	track_app_launch();
            	}
             }catch(Exception ex){
                 // Failures are only printed, so tracker keeps whatever value it reached, possibly
                 // null, and later sends may throw.
                 ex.printStackTrace();
             }
        }
    }

    /*
     * Methods
     */
    public void stop(){
        if(!isDebug)
        {
            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Events")
                .setAction("app")
                .setLabel("stop")
                .build());

            // The stop event is sent before the tracker is cleared; any track call after this
            // needs a fresh initialize.
            tracker = null;
        }
    }

    public void track_app_launch(){
        if(!isDebug)
        {

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Events")
                    .setAction("app")
                    .setLabel("launch")
                    .build());
        }
    }

    public void track_app_close(){
        if(!isDebug)
        {

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Events")
                    .setAction("app")
                    .setLabel("close")
                    .build());
        }
    }



    /**
     * Read event with the publication id as action and the edition id as label; the download event
     * below uses the same layout.
     */
    public void track_edition_launch(String pid,String eid){
        if(!isDebug)
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Read")
                    .setAction(pid)
                    .setLabel(eid)
                    .build());
        }
    }

    public void track_edition_download(String pid,String eid){
        if(!isDebug)
        {

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Download")
                    .setAction(pid)
                    .setLabel(eid)
                    .build());

        }
    }

    /**
     * Page Turn event with the edition name as action and the caller's pages string as label.
     */
    public void track_page_turn(String editionName,String pages,
                                Boolean isDownloaded){
        if(!isDebug)
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Page Turn")
                    .setAction(editionName)
                    .setLabel(pages)
                    .build());

        }
    }

    /**
     * Unlike the other events, the category comes from the caller.
     */
    public void track_login(String cat,String name,String session_id){
        if(!isDebug)
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(cat)
                    .setAction(name)
                    .setLabel(session_id)
                    .build());
        }
    }


    // Share types accepted by track_social_share

    public static String FACEBOOK = "fb";
    public static String TWITTER = "twitter";
    public static String EMAIL = "email";

    /**
     * Matches share_key by exact, case-sensitive equals against FACEBOOK, TWITTER and EMAIL in
     * that order. Any other key sends nothing, and a null key throws NullPointerException. Because
     * those constants are not final, reassigning one changes which key is accepted.
     */
    public void track_social_share(String pub,String edition, int pnum, String share_key){
        if(!isDebug)
        {
            if(share_key.equals(FACEBOOK))
                track_fb(pub, edition, pnum);
            else if(share_key.equals(TWITTER))
                track_twitter(pub, edition, pnum);
            else if(share_key.equals(EMAIL))
                track_email(pub, edition, pnum);
        }
    }

    /**
     * Sends a Facebook Share event with publication as action and edition as label; the Twitter
     * and email helpers differ only in category.
     */
    private void track_fb(String pub,String edition, int pnum){
        if(!isDebug)
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Facebook Share")
                    .setAction(pub)
                    .setLabel(edition)
                    .build());
        }
    }

    private void track_twitter(String pub,String edition, int pnum){
        if(!isDebug)
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Twitter Share")
                    .setAction(pub)
                    .setLabel(edition)
                    .build());
        }
    }

    private void track_email(String pub,String edition, int pnum){
        if(!isDebug)
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Email Share")
                    .setAction(pub)
                    .setLabel(edition)
                    .build());
        }
    }

}
