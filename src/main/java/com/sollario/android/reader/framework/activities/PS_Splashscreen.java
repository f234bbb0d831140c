/*
 * Startup screen that obtains app settings, either stored or downloaded, dresses the screen from
 * them, downloads the publication feeds and then starts the application's tab host activity,
 * passing on the firstCommand extra. tryBoot is the hub: with stored settings it boots at once,
 * refreshing them first when isDynamic is set, and without them initialize downloads settings and
 * re-enters tryBoot. loadNewSettings parses the settings XML, then saves changed images to
 * files/resources through retrieveResource, counting completions with a PS_Counter before calling
 * its listener. Failures lead to initializeError, whose Retry restarts from initialize. launch
 * sets loaded and finishes, which also closes a PS_FullPageAd running in splash mode.
 */
package com.sollario.android.reader.framework.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Counter;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.core.PS_Resource;
import com.sollario.android.reader.framework.download.PS_BitmapRetriever;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PS_Splashscreen extends PS_Activity {

    /*
     * App settings
     */
    private PS_AppSettings appSettings;
    protected PS_Application application;
    /**
     * Set by launch just before finishing; once true, initializeError shows no dialog, the
     * background setters do nothing and the dynamic logo is not reloaded.
     */
    protected boolean loaded = false;
    /**
     * Set by doesUseCustomSplash; gates both loadCustomSplash and the kill broadcast in finish.
     */
    boolean usesCustomSplash = false;
    /**
     * Opening-screen image URLs picked by doesUseCustomSplash; loadNewSettings saves them as
     * splash_port.png and land_port.png, which loadCustomSplash reads back by orientation.
     */
    private String portURL = null;
    private String landURL = null;
    /**
     * Read from the firstCommand extra and passed on unchanged in launch; stays 0 when the intent
     * has no extras or no such key.
     */
    private int initialCommand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launch only brings an existing task to the front, the activity finishes at once
        // and leaves the task's current screens in place instead of booting a second time.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {

            application  = (PS_Application) getApplication();
            application.setActivity(this);
            setOrientation();

            if (Boolean.parseBoolean(getString(R.string.ps_fullscreen_mode))) {
                // Unlike the narrower check already run in super.onCreate, this goes fullscreen on
                // any mid-size tablet when the resource flag is true.
                if (application.isMidTab) {
                    //Go fullscreen
                    setFullScreen();
                }
            }

            // The layout must be in place before tryBoot, because boot and loadLogoImg look up
            // splash_background and splash_logo in it.
            setContentView(R.layout.ps_splashscreen);

            if (getIntent().getExtras() != null) {
                initialCommand = getIntent().getExtras().getInt("firstCommand");
            }

            tryBoot();
        }
    }

    protected void setFullScreen(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void setOrientation() {
        //Phones are locked to portrait
        if (!application.isTab) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        application = null;
    }

    /**
     * Reached from onCreate and again from initialize once settings have been downloaded and
     * stored; the isFinishing check stops a boot on an activity that is already closing.
     */
    protected void tryBoot() {
        if (!this.isFinishing()) {
            appSettings = application.getAppSettingsManager().getAppSettings();

            if (appSettings != null) {
                //We already have app settings, boot
                boot();

                //Load the logo Img
                loadLogoImg();

                // With dynamic settings the screen is first drawn from the stored copy and then
                // refreshed; feeds load only after the refresh finishes, and appSettingsLoaded is
                // called as soon as preLoadFeeds returns, without waiting for the feeds.
                if (appSettings.isDynamic) {
                    //refresh settings
                    loadNewSettings(new PS_Sollario.GenericListener() {

                        @Override
                        public void finished() {
                            preLoadFeeds();
                            appSettingsLoaded();
                        }

                        @Override
                        public void cancelled() {
                            initializeError();
                        }
                    });
                } else {
                    //Try pre loading the feeds, then launching...
                    preLoadFeeds();
                }
            } else {
                //Load in the app settings from remote source, then boot
                initialize();
            }
        }
    }
    
    /**
     * A partial failure counts as failure: only allSuccessful true launches, and any other result
     * shows the retry dialog.
     */
    protected void preLoadFeeds(){
        if (!isFinishing()){
            application.downloadPublicationsXml(new PS_Counter.CounterListener(){
                
                @Override
                public void finished(boolean allSuccessful) {
                    if (allSuccessful){
                        tryLaunch();
                    }
                    else {
                        //Error Loading feeds
                        initializeError();
                    }
                }
            });
        }
    }
    
    /**
     * Overridable step between feed loading and launch; here it launches at once.
     */
    protected void tryLaunch(){
        launch();
    }

    public void launch() {
        if (!this.isFinishing()) {
            //Fire up a new intent
            application.appReady();

            Intent i = new Intent(this, application.getTabHostActivity());
            i.putExtra("firstCommand", initialCommand);
            startActivity(i);
            loaded = true;
            this.finish();
        }
        //Do nothing
    }
    
    /**
     * Launch, the dialog's Cancel button and the back button all end here; with a custom splash in
     * use, the local SPLASH_KILL_INTENT broadcast closes a PS_FullPageAd waiting in splash mode.
     */
    @Override
    public void finish() {
        super.finish();
        
        //Tell intent fullpagead to kill itself
        if (usesCustomSplash) {
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
            bm.sendBroadcast(new Intent(PS_FullPageAd.SPLASH_KILL_INTENT));
        }
    }

    /**
     * No background is set unless both bgColour and useGradientBackground are non-null, and the
     * gradient uses gradientTopColour and gradientBottomColour rather than bgColour. The logo is
     * loaded here only when showlogo is set and not "no" in any case, though tryBoot calls
     * loadLogoImg again afterwards.
     */
    protected void boot() {
    	// Set background colour if option given in app config
    	if (appSettings.bgColour != null
    			&& appSettings.useGradientBackground != null) {
    		if (appSettings.useGradientBackground.equalsIgnoreCase("yes")) {
    			setBgGradient();
    		} else {
    			setBgColour(appSettings.bgColour);
    		}
    	}

    	if (appSettings.showlogo != null
    			&& !appSettings.showlogo.equalsIgnoreCase("no")) {
    		loadLogoImg();
    	}
    	
    	doesUseCustomSplash();
        if (usesCustomSplash) {
            loadCustomSplash();
        }
    }
    
    /**
     * Android calls this only for configuration changes the activity is declared to handle itself;
     * reloading picks the splash file that matches the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        loadCustomSplash();
    }
    
    /**
     * Tablets (isTab) read the first pair of opening-screen fields and phones the second pair. A
     * URL counts only when longer than one character, so "" or "x" leaves usesCustomSplash false.
     * A missing or too-short landscape URL falls back to the portrait one, e.g. portrait "a.png"
     * with landscape null gives landURL "a.png".
     */
    protected void doesUseCustomSplash(){
        usesCustomSplash = false;
        
        if (application.isTab){
            if(appSettings.openingscreenurlIPad!=null && appSettings.openingscreenurlIPad.length()>1){
                usesCustomSplash = true;
                portURL = appSettings.openingscreenurlIPad;
                landURL = portURL;
                if (appSettings.openingscreenurlIPadLand!=null && appSettings.openingscreenurlIPadLand.length()>1){
                    landURL = appSettings.openingscreenurlIPadLand;
                }
            }
        }
        else {
            if(appSettings.openingscreenurlIPhone!=null && appSettings.openingscreenurlIPhone.length()>1){
                usesCustomSplash = true;
                portURL = appSettings.openingscreenurlIPhone;
                landURL = portURL;
                if (appSettings.openingscreenurlIPhoneLand!=null && appSettings.openingscreenurlIPhoneLand.length()>1){
                    landURL = appSettings.openingscreenurlIPhoneLand;
                }
            }
        }
    }
    
    protected void loadCustomSplash() {
        if (usesCustomSplash) {
            String fileUri;
            // Any orientation other than portrait, including undefined, reads the landscape file;
            // both names match those loadNewSettings writes for portURL and landURL.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                fileUri = getFilesDir() + "/resources/splash_port.png";
            }
            else {
                fileUri = getFilesDir() + "/resources/land_port.png";
            }

            final Bitmap bm = getBitmap(fileUri);
            // A missing or unreadable file makes getBitmap return null and the current layout
            // stays; on success the whole content view is replaced by the custom splash layout.
            if (bm != null) {
                
                // runOnUiThread runs the swap at once when already on the UI thread and posts it
                // otherwise, since this method is also reached from download callbacks.
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        
                        setContentView(R.layout.ps_custom_splash);
                        ImageView iv = (ImageView) findViewById(R.id.iv_custom_splash);
                        
                        iv.setImageBitmap(bm);
                    }
                });
            }
        }
    }

    /**
     * Downloads the settings from getAppSettingsURL and stores them in the settings manager. It
     * then fetches the images the new settings name, but only when their lastModified differs from
     * the value saved after the last fully successful image batch. Cancellation of the settings
     * download goes straight to initializeError.
     */
    protected void loadNewSettings(final PS_Sollario.GenericListener listener) {

        final String url = application.getAppSettingsURL();
        Log.d("Robin", "" + url);
        // Get a refresh of the settings
        PS_HttpRetriever retriever = new PS_HttpRetriever(this, url,
                new PS_HttpRetriever.HttpRetrieverListener() {

                    @Override
                    public void finished(String response) {

                        // When the activity is finishing, the response is dropped and the listener
                        // is never called.
                        if (!isFinishing()) {

                            PS_XmlParser xmlParser = new PS_XmlParser();
                            appSettings = xmlParser
                                    .parseAppSettingsResponse(response);

                            // Set the new settings in app object
                            application.getAppSettingsManager().setAppSettings(
                                    appSettings);

                            //Does this app use custom splashscreens?
                            doesUseCustomSplash();

                            // Can we set the bg color for the splash screen?
                            if (appSettings.bgColour != null) {

                                if (appSettings.useGradientBackground
                                        .equalsIgnoreCase("yes")) {
                                    setBgGradient();
                                } else {
                                    setBgColour(appSettings.bgColour);
                                }
                            }

                            final ArrayList<PS_Resource> resources = new ArrayList<PS_Resource>();
                            // Get resources that need updating....
                            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                            // The "never" default means that on a first run any other lastModified
                            // value forces every listed image to download.
                            String lastModified = prefs.getString("lastModified",
                                    "never");
                            // When the values match, the list stays empty and no image is fetched.
                            if (!lastModified.equals(appSettings.lastModified)) {
                                // Headers are queued only when showHeader is "yes" in any case;
                                // tablets take the tablet logos, while phones prefer the ...Ret
                                // fields when non-null and fall back to the plain ones.
                                if (appSettings.showHeader != null
                                        && appSettings.showHeader
                                                .equalsIgnoreCase("yes")) {

                                    if (application.isTab) {
                                        resources.add(new PS_Resource(
                                                appSettings.LogoPortTablet,
                                                "header_port.jpg"));
                                        resources.add(new PS_Resource(
                                                appSettings.LogoLandTablet,
                                                "header_land.jpg"));
                                    } else {
                                        if (appSettings.LogoPortPhoneRet != null) {
                                            resources
                                                    .add(new PS_Resource(
                                                            appSettings.LogoPortPhoneRet,
                                                            "header_port.jpg"));
                                        } else {
                                            resources
                                                    .add(new PS_Resource(
                                                            appSettings.LogoPortPhone,
                                                            "header_port.jpg"));
                                        }
                                        if (appSettings.LogoLandPhoneRet != null) {
                                            resources
                                                    .add(new PS_Resource(
                                                            appSettings.LogoLandPhoneRet,
                                                            "header_land.jpg"));
                                        } else {
                                            resources
                                                    .add(new PS_Resource(
                                                            appSettings.LogoLandPhone,
                                                            "header_land.jpg"));
                                        }
                                    }
                                }

                                // The retina logo takes precedence whenever it is non-empty; in
                                // that case brandlogo is not considered, and nothing is queued
                                // unless showlogo is "yes".
                                if (appSettings.brandlogoretina != null
                                        && !appSettings.brandlogoretina.isEmpty()) {
                                    if (appSettings.showlogo != null
                                            && appSettings.showlogo
                                                    .equalsIgnoreCase("yes")) {
                                        resources.add(new PS_Resource(
                                                appSettings.brandlogoretina,
                                                "logo.jpg"));
                                    }
                                } else if (appSettings.brandlogo != null
                                        && !appSettings.brandlogo.isEmpty()) {
                                    if (appSettings.showlogo != null
                                            && appSettings.showlogo
                                                    .equalsIgnoreCase("yes")) {
                                        resources.add(new PS_Resource(
                                                appSettings.brandlogo,
                                                "logo.jpg"));
                                    }
                                }

                                // The placeholder prefers the retina URL, and unlike the logo it
                                // is queued without any showlogo check.
                                if (appSettings.placeholderimageretina != null
                                        && !appSettings.placeholderimageretina
                                                .isEmpty()) {
                                    resources
                                            .add(new PS_Resource(
                                                    appSettings.placeholderimageretina,
                                                    "placeholder.png"));
                                } else if (appSettings.placeholderimage != null
                                        && !appSettings.placeholderimage
                                                .isEmpty()) {
                                    resources
                                            .add(new PS_Resource(
                                                    appSettings.placeholderimage,
                                                    "placeholder.png"));
                                }

                                // These use the URLs set by doesUseCustomSplash, saved under the
                                // names loadCustomSplash reads.
                                if (portURL != null) {
                                    resources.add(new PS_Resource(portURL,
                                            "splash_port.png"));
                                }

                                if (landURL != null) {
                                    resources.add(new PS_Resource(landURL,
                                            "land_port.png"));
                                }

                                if (appSettings.backgroundTileImage != null
                                        && !appSettings.backgroundTileImage
                                                .isEmpty()) {
                                    resources
                                            .add(new PS_Resource(
                                                    appSettings.backgroundTileImage,
                                                    "background_tile.png"));
                                }
                            }
                            
                            // lastModified is saved only when every image was written; after any
                            // failure the old value stays, so the next run downloads the whole set
                            // again. The logo, custom splash and the caller's listener are
                            // refreshed in both cases.
                            PS_Counter.CounterListener counterListener = new PS_Counter.CounterListener(){

                                @Override
                                public void finished(boolean allSuccessful) {
                                    if (allSuccessful){
                                        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("lastModified", appSettings.lastModified);
                                        editor.commit();
                                    }
                                    
                                    loadLogoImg();
                                    loadCustomSplash();
                                    listener.finished();
                                }
                        
                            };

                            // The counter starts at the list size, so each retrieveResource call
                            // must decrement it exactly once for the listener to see the batch
                            // complete.
                            PS_Counter counter = new PS_Counter(resources.size(), counterListener);
                            
                            for (PS_Resource resource : resources) {
                                retrieveResource(resource, counter);
                            }
                        }
                    }

                    @Override
                    public void cancelled() {
                        initializeError();
                    }
                });
        retriever.execute();
    }
    
    protected void retrieveResource(final PS_Resource resource, final PS_Counter counter){
        // mkdirs creates files/resources when absent and just returns false when it already
        // exists.
        final String folderPath = getFilesDir() + "/resources";
        File folder = new File(folderPath);
        folder.mkdirs();
        
        PS_BitmapRetriever bitmapRetriever = new PS_BitmapRetriever(resource.url,
                new PS_BitmapRetriever.BitmapRetrieverListener() {

                    @Override
                    public void finished(Bitmap bitmap) {
                        // While finishing, nothing is written and the counter is not decremented
                        // for this resource.
                        if (!isFinishing()) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 40 is ignored; files named
                            // .jpg therefore hold PNG data, which BitmapFactory still decodes by
                            // content.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);

                            try {
                                File file = new File(folderPath + "/" + resource.filePath);
                                // createNewFile returns false for an existing file, and the
                                // FileOutputStream then truncates it, so older images are
                                // overwritten.
                                file.createNewFile();
                                FileOutputStream fo = new FileOutputStream(file);
                                fo.write(bytes.toByteArray());
                                fo.close();
                                
                                // Returning here keeps the failure decrement below for the
                                // exception paths only.
                                counter.dec(true);
                                return;
                            }  catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            counter.dec(false);
                        }
                    }
                    
                    @Override
                    public void cancelled() {
                        // A failed download still decrements the counter, so the batch completes
                        // with allSuccessful false.
                        counter.dec(false);
                    }
                });
        bitmapRetriever.execute();
    }

    /**
     * Used for the first load and by Retry; once settings arrive, tryBoot runs with the stored
     * copy and then appSettingsLoaded is called.
     */
    protected void initialize() {

        this.loadNewSettings(new PS_Sollario.GenericListener() {

            @Override
            public void finished() {
                tryBoot();
                appSettingsLoaded();
            }

            @Override
            public void cancelled() {
                initializeError();
            }
        });

    }
    
    /**
     * Empty hook run after settings load, for subclasses to override.
     */
    protected void appSettingsLoaded(){
        //Optional override for subclasses
    }

    /**
     * Suppressed once launch has set loaded or the activity is finishing. Retry restarts from
     * initialize, downloading the settings again even when only the feed download failed, and
     * Cancel finishes the activity. setCancelable(false) stops back presses from dismissing the
     * dialog, so one of the two buttons must be chosen.
     */
    protected void initializeError() {

        if (!this.loaded
                && !PS_Splashscreen.this.isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("A problem occurred. Check your network connection.")
                    .setCancelable(false)
                    .setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                        final int id) {
                                    dialog.cancel();
                                    initialize();
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                        final int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * The work is posted to the view so it runs on the UI thread; both colour strings go through
     * Color.parseColor, so they must be in its accepted forms such as "#RRGGBB".
     */
    private void setBgGradient() {

        if (!this.loaded) {
            // Can set bg of splash screen
            final View view = findViewById(R.id.splash_background);
            if (view != null) {
                view.post(new Runnable() {

                    @Override
                    public void run() {

                        int[] colors = {
                                Color.parseColor(appSettings.gradientTopColour),
                                Color.parseColor(appSettings.gradientBottomColour) };

                        GradientDrawable gradient = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM, colors);

                        view.setBackgroundDrawable(gradient);
                    }
                });
            }
        }
    }
    
    /**
     * Same guards as the gradient: nothing happens once loaded or when the current layout has no
     * splash_background; the string is converted by PS_Sollario.getColourCode.
     */
    protected void setBgColour(final String bgColour){
        if (!this.loaded) {
            // Can set bg of splash screen
            final View view = findViewById(R.id.splash_background);
            if (view != null) {
                view.post(new Runnable() {

                    @Override
                    public void run() {
                        view.setBackgroundColor(PS_Sollario.getColourCode(bgColour));

                    }
                });
            }
        }
    }
    
    /**
     * Returns null for a missing file, an undecodable image or an OutOfMemoryError, so callers
     * only need a null check.
     */
    protected Bitmap getBitmap(String fileUri){
        Bitmap bitmap = null;
        FileInputStream fis;
        try {
            File file = new File(fileUri);
            fis = new FileInputStream(file);
            
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false; //Disable Dithering mode
            bfOptions.inPurgeable = true; //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            bfOptions.inInputShareable = true; //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
            if (fis != null) {
                bitmap = BitmapFactory.decodeStream(fis, null, bfOptions); 
                fis.close();
            }
          } catch (OutOfMemoryError e) {
              e.printStackTrace();
          }catch (FileNotFoundException e) {
              e.printStackTrace();
          }catch (IOException e) {
              e.printStackTrace();
          }
        
        return bitmap;
    }

    /**
     * Dynamic settings show logo.jpg saved by retrieveResource, skipped once loaded and kept
     * unchanged when the file is absent; otherwise the bundled drawable is used. appSettings is
     * read when the posted runnable runs, so it reflects the latest settings.
     */
    protected void loadLogoImg() {
        final ImageView view = (ImageView) findViewById(R.id.splash_logo);
        if (view != null) {
            view.post(new Runnable() {

                @Override
                public void run() {

                    if (appSettings.isDynamic) {
                        if (!loaded) {
                            //Local file
                            Bitmap bm = getBitmap(getFilesDir()
                                        + "/resources/logo.jpg");
                            if (bm != null) {
                                view.setImageBitmap(bm);
                            }
                        }
                    } else {
                        // Bundled logo
                        view.setImageResource(R.drawable.ps_splash_logo);
                    }

                }
            });
        }
    }

    /**
     * Unlike PS_FullPageAd, back closes this screen, and through the finish override also sends
     * the kill broadcast to a splash-mode PS_FullPageAd.
     */
    @Override
    public void onBackPressed() {

        finish();
    }
}
