/*
 * Shows one publication edition as a PDF inside a tab of a parent tab host. The document comes
 * from one of three sources: a fully saved local file, a single saved page when offline, or a
 * download streamed page by page from the edition's URL. onCreate initialises the PDF library and
 * view, then a delayed step configures the view and picks the edition and starting page. start
 * then either opens stored content or asks the application for download permission before doStart
 * loads the document. Page-change callbacks from the view save the last page with a timestamp,
 * refresh the ad banner, notify the link and article loaders and update the page label. Shared
 * flags (pageChange, editionFlag, firstScale) carry state between those callbacks, the navigation
 * buttons and onResume, which restarts loading whenever editionFlag was set.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.PS_FullPageAd;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.reader.atex.PS_AtexLoader;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber.PS_PageNumberDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages.PS_PagesDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search.PS_SearchBox;
import com.sollario.android.reader.framework.activities.tabs.reader.tools.PS_ToolsManager;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_CacheCleaner;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.misc.WebTrendsTracker;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.twitter.android.BitLyTask;
import com.twitter.android.TwitterWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

/**
 * Activity subclass whose many protected members are hooks or shared state that subclasses can
 * override or read; empty hooks such as cancelPDF, getEdition and postRenderingComplete do nothing
 * here.
 */
public class PS_Reader extends Activity {

    protected PS_AppSettings appSettings ;
    protected Handler handler ;
    protected PDFViewCtrl mPDFView ;
    /**
     * Zoom captured at the first pinch after a page or orientation change; scaleChanged compares
     * the live zoom against it to decide whether the banner shows.
     */
    protected double initialZoom ;
    protected PS_Application application ;
    protected Context context ;

    private PS_AtexLoader atexLoader ;
    private PS_LinkLoader linkLoader ;

    protected PS_Publication publication ;
    protected PS_Edition edition ;
    /**
     * Set when the open document is dropped or cannot be shown. onResume clears it and reloads the
     * selected edition from scratch, so setting it is how other code asks for a full reload on
     * return.
     */
    public boolean editionFlag = false ;
    /**
     * True only after doStart opened the complete local file; the value is passed to page
     * tracking.
     */
    protected boolean isDownloaded = false ;
    /**
     * Set from the reverseReader setting; the navigation buttons swap direction while it is true.
     */
    protected boolean readerReversed = false ;

    protected String editionGuid = "", publicationGuid = "" ;
    protected PS_TabHostActivity tabHost ;
    protected Button menuButton ;
    protected RelativeLayout bannerPanel ;

    /**
     * startingPage is chosen by getGUIDS and applied when the document opens, or when streaming
     * delivers that page; pageCount comes from the edition's pages value, or is 1 for a single
     * saved page.
     */
    protected int pageCount = 0, startingPage = 1 ;
    /**
     * Last label written by setCurrentPageTv; page tracking fires only when a new label differs
     * from it.
     */
    protected String oldPageText = "" ;
    /**
     * Starts at -1, so the first configuration change is always treated as a new orientation.
     */
    protected int currentOrientation = -1 ;

    protected String publicationName = "", publicationDate = "" ;

    /**
     * Page numbers of the visible spread, written only by setPages; 0 means no page in that slot.
     */
    private int leftPage = 1, rightPage = 1, centerPage = 1 ;

    //Facebook
    static final int SHARE_VIA_FACEBOOK = 1 ;
    /**
     * Created on the first Facebook share, or when onCreate restores a saved session.
     */
    protected FacebookWrapper facebookWrapper ;

    //twitter
    static final int SHARE_VIA_TWITTER = 2 ;

    //Email
    static final int SHARE_VIA_EMAIL = 3 ;

    //Save Edition
    static final int DOWNLOAD_EDITION = 4 ;

    //Save page
    static final int DOWNLOAD_PAGE = 5 ;

    public interface RenderFinishedListener {
        public void finished();
    }



    protected View leftSpinner, centerSpinner, rightSpinner ;

    private enum PAGE_STATE { NOT_LOADED, LOADING, DOWNLOADED, INSERTED }
    protected boolean savedPageMode = false ;
    private ArrayList<Integer> displayedPages = new ArrayList<Integer>() ;
    protected PublisherAdView adBanner ;
    /**
     * Maps page number to whether its data is on hand: all true for a fully saved edition, all
     * false before streaming, then each is set true as its stream event arrives.
     */
    protected HashMap<Integer, Boolean> downloadFlags = new HashMap<Integer, Boolean>() ;
    /**
     * In this class these two are only cleared, by closeDoc.
     */
    protected HashMap<Integer, PAGE_STATE> pages = new HashMap<Integer, PAGE_STATE>() ;
    protected ArrayList<Integer> pageQueue = new ArrayList<Integer>() ;

    /**
     * Built in initialSetup; cancelling it by back key or outside touch calls cancelPDF.
     */
    protected ProgressDialog progressDialog ;

    /**
     * Maps a page reported by the view to the page the rest of the reader treats as current.
     * Anything below 1 gives 1 and anything at or past the last page gives pageCount. In landscape
     * an even page moves up by one, so the right-hand odd page of a spread is used. With 10 pages
     * in landscape, page 4 gives 5, page 5 stays 5 and page 12 gives 10.
     */
    private int getCurrentPage(int pnum){
        int correctedPage = 1 ;
        if(pnum >= 1){
            if(pnum >= pageCount){ //Last page
                correctedPage = pageCount ;
            } else {
                boolean left = false;
                if(pnum % 2 == 1){
                    left = false ;
                } else {
                    left = true ;
                }
                // Portrait shows one page at a time, so the page is used as given.
                if(portraitMode || !left){
                    correctedPage = pnum ;
                } else {
                    correctedPage = pnum + 1 ;
                }
            }
        }

        return correctedPage ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // application is looked up only if not already set, so a subclass may provide it before
        // calling super.
        if(application == null){
            application = (PS_Application) getApplication();
        }
        // The title feature must be requested before any content view is set, and initialSetup is
        // where the content view gets set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen applies only when the resource flag is true and the application reports an
        // Amazon device.
        if(Boolean.parseBoolean(getString(R.string.ps_fullscreen_mode))){
            if(application.isAmazon()){
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        initialSetup() ;
        if(!application.isInitialized){
            return ; // initialSetup has finished the reader: it has no content view to set up
        }
        // Wires the controls, then schedules the delayed PDF setup.
        doCreating() ;
        // A non-null bundle means the activity is being recreated, so the Facebook session saved
        // in onSaveInstanceState is restored.
        if(savedInstanceState != null){
            //Restore the facebook state
            facebookWrapper = new FacebookWrapper(application.getFacebookAPIKey());
            facebookWrapper.restoreSession(this, savedInstanceState) ;
        }
    }

    /**
     * Builds the loading dialog, reads the app settings and, if the application is initialised,
     * starts the PDF library and creates the view before setting the content view. If the
     * application is not initialised, it finishes the activity instead.
     */
    private void initialSetup(){
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.str_loading));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true) ;

            // The cancel hook lets a subclass stop a load that is in progress when the user
            // dismisses the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelPDF();
                }
            });

            // Settings are read before the initialisation check, so appSettings is set even when
            // the activity finishes right away.
            appSettings = application.getAppSettingsManager().getAppSettings();

            if(!application.isInitialized){
                finish();
            } else {
                // context is kept as a field for dialogs, intents and loaders, and onDestroy
                // clears it. The library has to be initialised before the view object on the next
                // lines can be built.
                context = this ;

                // Initialize the Core module
                PDFNet.initialize(this, R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");

                // Create a new PDFViewCtrl
                mPDFView = new PDFViewCtrl(this, null);
                // Case-insensitive match, so "Yes" or "YES" also switch the viewer to
                // right-to-left paging.
                if(appSettings.reverseReader != null && appSettings.reverseReader.equalsIgnoreCase("yes")){
                    readerReversed = true ;
                    mPDFView.setRightToLeftLanguage(true) ;
                }

                // The view built above is not placed yet; setupPDFView adds it to the pdfcontainer
                // group of this layout.
                setContentView(R.layout.ps_reader) ;
            }
        } catch (PDFNetException e) {
            // After a library exception mPDFView may stay null, and setupPDFView checks for that
            // before doing anything.
            e.printStackTrace();
        }

    }

    protected void doCreating(){
        // initialize looks up views, so it relies on the content view set in initialSetup.
        initialize();
        // getParent is null when the activity is not embedded in a tab host; most later uses check
        // tabHost for null.
        tabHost = ((PS_TabHostActivity) getParent());
        // Every delayed step in this class runs on this handler; the PDF setup waits one second
        // after creation.
        handler = new Handler();

        // Load PDF
        handler.postDelayed(new Runnable(){

            @Override
            public void run() {
                setupPDFView();
            }}, 1000);
    }

    /**
     * Empty hook run when the loading dialog is cancelled.
     */
    protected void cancelPDF(){}

    /**
     * Configures paging, zoom and rendering options, installs the pinch listener, places the view
     * in its container, then picks the edition and starts loading. Library and other exceptions
     * are only printed, which leaves the reader without a document.
     */
    protected void setupPDFView(){

        try {
            // Presentation mode must be set before the document opens. currentOrientation is not
            // updated here, so the next configuration change is applied whatever its orientation.
            setOrientation(getResources().getConfiguration().orientation);
            if(mPDFView != null){
                mPDFView.setupThumbnails(true, false, false, 0, 52428800, 0.1) ;
                mPDFView.setPageSpacing(0, 3, 0, 0) ;
                mPDFView.setZoomLimits(2, 1, 6) ;
                mPDFView.setBuiltInPageSlidingSpeed(5000, 200) ;
                mPDFView.setAntiAliasing(true) ;
                mPDFView.setImageSmoothing(true);
                mPDFView.setCaching(true) ;
                PS_ToolsManager tm = new PS_ToolsManager(mPDFView) ;
                tm.setScaleChangeListener(new PS_Sollario.ScaleChangeToolListener() {
                    @Override
                    public void scaleChanged(float x, float y) {
                        // With an initial zoom of 1.0, zooming to 1.6 hides the banner; going back
                        // to 1.3 shows it again.
                        if (Math.abs(mPDFView.getZoom() - initialZoom) >= 0.5) {
                            showHideDFP(true) ;
                        } else {
                            showHideDFP(false) ;
                        }
                    }

                    @Override
                    public void scaleEnd(float x, float y) {
                    }

                    @Override
                    public void scaleBegin(float x, float y) {
                        // Only the first pinch after firstScale is cleared records the baseline;
                        // pageChange and onConfigurationChanged clear it.
                        if(!firstScale){
                            initialZoom = mPDFView.getZoom() ;
                            Log.d("Alex", "Zoom: "+initialZoom);
                            firstScale = true ;
                        }
                    }
                }) ;
                mPDFView.setToolManager(tm) ;
                // The view is attached only after the tool manager is set on it.
                ViewGroup vg = (ViewGroup) findViewById(R.id.pdfcontainer);
                vg.addView(mPDFView);

                // getGUIDS must run first because start uses editionGuid and publicationGuid, and
                // startingPage is needed when the document opens.
                getGUIDS();
                start();
                // Registered only after loading has begun.
                application.registerReaderTab(this);

                mPDFView.setClientBackgroundColor(0xFF, 0xFF, 0xFF, false);
                Log.d("Sam", "PDF Version: "+pdftron.PDF.PDFNet.getVersion());
            }
        } catch (PDFNetException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace() ;
        }
    }

    /**
     * Drops the document and its loaders; the raised editionFlag makes the next onResume reload
     * the selected edition.
     */
    public void unloadCurrentEdition(){
        closeDoc();
        editionFlag = true;
    }

    /**
     * Prepares the search box and the menu button; the button is registered for a context menu so
     * a long press opens it.
     */
    protected void initialize() {
        setTextListener() ;
        menuButton = (Button) findViewById(R.id.ps_reader_menu_btn);

        registerButton() ;
    }

    /**
     * openMenu and onPrepareOptionsMenu both open this menu through a long click on the button.
     */
    protected void registerButton(){
        registerForContextMenu(menuButton);
    }

    /**
     * Counterpart of hideSpinners; only the center spinner and the dialog are shown.
     */
    private void showSpinners(){
        if(centerSpinner != null){
            centerSpinner.setVisibility(View.VISIBLE);
        }
        if(progressDialog != null){
            progressDialog.show();
        }
    }

    /**
     * 0 means no page was requested, so the saved-page and selected-page rules in the overload
     * decide.
     */
    protected void getGUIDS(){
        getGUIDS(0);
    }

    /**
     * Copies guids, name and date from the application's selected edition and looks up its
     * publication, then chooses startingPage. A positive pnum always wins. Otherwise, if
     * remembering is enabled, a page saved in this edition's preferences within the last hour is
     * used, falling back to the application's selected page. Opening from downloads always uses
     * the selected page.
     */
    protected void getGUIDS(int pnum){
        edition = application.getSelectedEdition();
        editionGuid = edition.editionguid;
        publicationGuid = edition.pubguid;
        publicationName = edition.pubName;
        publicationDate = edition.date ;

        publication = application.getPublication(publicationGuid) ;

        //Get saved page number
        SharedPreferences savedPrefs = getSharedPreferences ("reader_ed_"+edition.editionguid,
                MODE_PRIVATE);
        // A missing timestamp reads as 0, so an edition never saved is far older than an hour and
        // the selected page is used.
        Long editionTime = savedPrefs.getLong("edition_timestamp", 0) ;

        if(pnum <= 0 && getResources().getBoolean(R.bool.ps_remember_last_page)){
            // The downloads flag is one-shot: it is cleared here after its page is taken.
            if(!application.isFromDownloads()){
                // Saved 30 minutes ago, the stored page is restored; saved two hours ago,
                // application.selectedPage is used instead.
                if((System.currentTimeMillis() - editionTime)< DateUtils.HOUR_IN_MILLIS){ //60 minutes
                    //Only restore the saved page if it was saved within the last hour.
                    startingPage = savedPrefs.getInt("edition_page", application.selectedPage);
                } else {
                    startingPage = application.selectedPage;
                }
            } else {
                startingPage = application.selectedPage;
                application.setFromDownloads(false);
            }
        } else {
            // With remembering disabled and no page requested, the application's selected page is
            // used.
            if(pnum > 0){
                startingPage = pnum;
            } else {
                startingPage = application.selectedPage;
            }
        }
    }

    /**
     * Empty hooks run inside doStart's delayed task before the document is opened.
     */
    protected void getEdition(){

    }

    protected void getPublication(){

    }

    /**
     * Decides how the edition opens. A pending saved page is taken and cleared so it applies only
     * once; offline, if that page exists locally, it alone is shown. Otherwise, an edition stored
     * with download_state 4 starts at once. Any other edition first needs the application's
     * download permission, granted or denied through the listener.
     */
    protected void start() {

        try {
            if(progressDialog != null){
                progressDialog.show();
            }

            // Reset so the save item returns to the menu unless a single saved page is loaded
            // below.
            savedPageMode = false ;
            if(application.getSelectedPageGuid() != null){
                String pageGuid = application.getSelectedPageGuid();
                application.setSelectedPageGuid(null);
                // Online, the pending page is dropped and the full edition is loaded instead.
                if(!application.isNetworkAvailable()){
                    PS_PageModel thisPage = application.getDownloadManager().
                            getEditionDataSource().getPage(pageGuid) ;
                    if(thisPage != null){
                        loadSinglePage(thisPage) ;
                        return;
                    }
                }
            }

            PS_EditionModel thisEdition = application.getDownloadManager().
                    getEditionDataSource().getEdition(editionGuid) ;
            if(thisEdition != null && thisEdition.download_state == 4){
                doStart() ;
            } else {
                //Check edition download permissions
                application.requestDownloadPermission(this, publicationGuid,
                        editionGuid, false, new PS_Misc.GetAccessListener() {
                            @Override
                            public void onAccessGranted() {
                                doStart() ;
                            }

                            @Override
                            public void onAccessDenied() {
                                // Marks the reader for a full reload, since no document was
                                // opened.
                                editionFlag = true ;
                                application.accessDenied(PS_Reader.this, publicationGuid, editionGuid, publicationDate) ;
                                // After 100 ms the dialog is dismissed and the tab host is told
                                // access was denied and sent back.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if(progressDialog != null){
                                                progressDialog.dismiss();
                                            }
                                            editionFlag = true ;
                                            if(tabHost != null){
                                                tabHost.accessDeniedFlag = true;
                                                tabHost.goBack();
                                            }
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }, 100);

                            }
                        }) ;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one locally saved page as a one-page document. Both loaders are destroyed first so no
     * links or article overlays from an earlier edition remain. savedPageMode removes the save
     * item from the context menu.
     */
    private void loadSinglePage(PS_PageModel page){
        try {
            if(linkLoader != null){
                linkLoader.destroy();
            }
            if (atexLoader != null) {
                atexLoader.destroy();
            }
            linkLoader = null ;
            atexLoader = null ;

            TextView tvPageNum = (TextView) findViewById(R.id.reader_pagenumber);
            tvPageNum.setText("1/1");
            // The label is fixed at 1/1 and pageCount is 1 for the page maths in this mode.
            pageCount = 1 ;

            savedPageMode = true ;

            PDFDoc doc = new PDFDoc(new FileInputStream(
                    PS_Application.getPagePath(this, editionGuid, page.page)));
            mPDFView.setDoc(doc);
            waitForRendering();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (PDFNetException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading indicators, schedules the actual load 500 ms later and, when online,
     * starts the full-page splash ad at once. The splash is not delayed, so it opens before the
     * document.
     */
    private void doStart(){
        showSpinners() ;

        handler.postDelayed(new Runnable(){

            @Override
            public void run() {
                // Forces the first page-change callback to run the full label and loader update
                // whatever its state value.
                pageChange = true ;
                try {
                    getEdition() ;
                    getPublication() ;

                    // Ads load only when the resource flag allows them and the network is up.
                    if (getResources().getBoolean(R.bool.dfp_showads) &&
                            application.isNetworkAvailable()) {
                        loadAds() ;
                    }

                    if (edition != null) {
                        application.trackEdition(publicationGuid, editionGuid);
                        // A non-numeric pages value throws here and ends in the generic catch
                        // below, leaving no document open.
                        pageCount = Integer.parseInt(edition.pages);

                        // The listener is set before any document is loaded, so the first
                        // callbacks from that document reach pageChange.
                        mPDFView.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {
                            @Override
                            public void onPageChange(int old, int now, int state) {
                                pageChange(old, now, state);
                            }
                        });

                        PS_EditionModel thisEdition = application.getDownloadManager().
                                getEditionDataSource().getEdition(editionGuid) ;
                        if(thisEdition != null){
                            // Fully downloaded: every page is flagged available, the local file is
                            // opened and jumped to startingPage, and both loaders are created.
                            if(thisEdition.download_state == PS_EditionModel.DOWNLOAD_FINISHED){
                                for(int i = 1; i <= pageCount; i++){
                                    downloadFlags.put(i, true);
                                }
                                isDownloaded = true ;
                                PDFDoc doc = new PDFDoc(new FileInputStream(application.getFullEditionPath(editionGuid)));
                                mPDFView.setDoc(doc);
                                mPDFView.setCurrentPage(startingPage);
                                createLinkLoader() ;
                                Log.e("Kai", "Test1");
                                createAtexLoader() ;
                                if (atexLoader != null) {
                                    // Nothing will stream, so the article loader is told up front
                                    // that all pages are available.
                                    for(int i = 1; i <= pageCount; i++){
                                        atexLoader.pageDownloaded(i);
                                    }
                                }
                                // Links are attached only once the view reports rendering
                                // finished.
                                waitForRendering();
                            } else {
                                // Not fully downloaded or not stored at all: the edition streams
                                // from its URL.
                                loadDynamic() ;
                            }
                        } else {
                            loadDynamic() ;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (PDFNetException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace() ;
                }
            }}, 500);

        if(application.isNetworkAvailable()){
            if(application.isTab) {
                // Tablets use the iPad splash settings and phones the standard ones; both the
                // target and the time must be non-empty.
                if (appSettings.IPadCustomAdvertSplash != null && appSettings.IPadSplashTime != null) {
                    if (!appSettings.IPadCustomAdvertSplash.equalsIgnoreCase("") &&
                            !appSettings.IPadSplashTime.equalsIgnoreCase("")) {
                        Intent fullPageAd = new Intent(this, PS_FullPageAd.class);
                        fullPageAd.putExtra("urlTarget", appSettings.IPadCustomAdvertSplash);
                        fullPageAd.putExtra("timeDelay", Integer.parseInt(appSettings.IPadSplashTime));
                        startActivity(fullPageAd);
                    }
                }
            } else {
                if (appSettings.CustomAdvertSplash != null && appSettings.splashtime != null) {
                    if (!appSettings.CustomAdvertSplash.equalsIgnoreCase("") &&
                            !appSettings.splashtime.equalsIgnoreCase("")) {
                        Intent fullPageAd = new Intent(this, PS_FullPageAd.class);
                        fullPageAd.putExtra("urlTarget", appSettings.CustomAdvertSplash);
                        fullPageAd.putExtra("timeDelay", Integer.parseInt(appSettings.splashtime));
                        startActivity(fullPageAd);
                    }
                }
            }
        }
    }

    /**
     * Creates and loads a new banner in the banner container. The ad unit is the tablet tag on
     * extra-large screens, the seven-inch tag on mid-size tablets, and the mobile tag otherwise.
     * Extra-large screens get the leaderboard size; all others get the standard banner.
     */
    protected void loadAds(){
        bannerPanel = (RelativeLayout) findViewById(R.id.banner_container);

        String adUnitId = getString(R.string.dfp_mobiletag);
        if(application.isXLargeTablet()){
            adUnitId = getString(R.string.dfp_tablettag);
        } else {
            if(application.isMidTab){
                adUnitId = getString(R.string.dfp_seventag) ;
            }
        }
        Log.d("Alex", ""+adUnitId);
        if(adBanner != null){
            // An edition loaded again: the banner of the one before goes
            bannerPanel.removeView(adBanner);
            adBanner.destroy();
        }
        adBanner = new PublisherAdView(this) ;
        adBanner.setAdUnitId(adUnitId);
        if(application.isXLargeTablet()){
            adBanner.setAdSizes(AdSize.LEADERBOARD);
        } else {
            adBanner.setAdSizes(AdSize.BANNER);
        }
        adBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The panel becomes visible only once an ad arrives; failures are only logged.
                bannerPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d("Alex", "Ad Failed: "+errorCode) ;
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centered in the container and sized to its content.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        adBanner.setLayoutParams(params);

        bannerPanel.addView(adBanner);
        loadAdUnit() ;
    }

    /**
     * Each call builds a fresh request, so pageChange can call this to show a new ad on every page
     * turn.
     */
    private void loadAdUnit(){
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adBanner.loadAd(adRequest);
    }

    /**
     * Only switches between VISIBLE and GONE; a panel that is INVISIBLE is left untouched. Showing
     * works even before an ad has loaded.
     */
    protected void showHideDFP(boolean hide){
        if(bannerPanel != null) {
            if (hide) {
                if (bannerPanel.getVisibility() == View.VISIBLE) {
                    bannerPanel.setVisibility(View.GONE);
                }
            } else {
                if (bannerPanel.getVisibility() == View.GONE) {
                    bannerPanel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Pre-fills the search box with the application's saved term. Pressing the keyboard's search
     * action opens the search screen with the typed text, and any other action is left to the
     * default handling.
     */
    protected void setTextListener(){
        EditText et = (EditText) findViewById(R.id.ps_reader_search_box);
        if(et != null){
            et.setText(application.savedSearchTerm);
            et.setOnEditorActionListener(
                    new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                openSearchStr(v.getText().toString());
                                handled = true;
                            }
                            return handled;
                        }
                    });
            // Subclass hook for extra listeners on the same box.
            setAdditionalSearchActions(et) ;
        }
    }

    protected void setAdditionalSearchActions(EditText et){

    }

    /**
     * The cast assumes the parent is the tab host.
     */
    public void openArchive(View v){
        PS_TabHostActivity parent = (PS_TabHostActivity) getParent();
        parent.openArchiveTab();
    }

    /**
     * False until a pinch begins and records the baseline zoom.
     */
    protected boolean firstScale = false ;

    /**
     * Handles each page-change callback from the view. It always saves the new page and timestamp
     * under the edition's preferences, which getGUIDS reads back. A state of -1 hides the
     * spinners. A state of 0 with a new page, or a pending pageChange flag, shows the banner,
     * requests a new ad and resets the pinch baseline. A state of 1, or the flag, corrects the
     * page, updates the article loader and spread, clears the flag and redraws the label.
     */
    protected void pageChange(int old, int newPage, int state){
        //Save page number and timestamp

        // Access the Shared Preferences
        SharedPreferences savedPrefs = getSharedPreferences ("reader_ed_" +
                edition.editionguid, MODE_PRIVATE);
        // Get an editor
        Editor editor = savedPrefs.edit();
        // Written on every callback, even when the page is unchanged, so the one-hour restore
        // window counts from the latest callback.
        editor.putInt("edition_page", newPage) ;
        editor.putLong("edition_timestamp", System.currentTimeMillis()) ;
        editor.commit() ;

        if (state == -1) {
            hideSpinners();
        }
        if((state == 0 && newPage != old) || pageChange){
            showHideDFP(false);
            if(adBanner != null){
                loadAdUnit();
            }
            firstScale = false ;
        }
        if (state == 1 || pageChange) {
            int correctedPage = getCurrentPage(newPage);
            if (atexLoader != null) {
                atexLoader.pageChange(correctedPage);
                // In two-page mode the page before the corrected right-hand page is also
                // announced; for corrected page 5 that is 4.
                if(!singlePageMode)
                    atexLoader.pageChange(correctedPage-1);
            }
            setPages(correctedPage) ;
            pageChange = false ;
            setCurrentPageTv(correctedPage) ;
            // In landscape with single-page mode, the view is switched to page view mode 1 after
            // each update.
            if(!portraitMode){
                if(singlePageMode){
                    if(mPDFView != null) mPDFView.setPageViewMode(1);
                }
            }
        }
    }
    /**
     * Closes the document and runs the whole start sequence again with whatever getGUIDS last set.
     */
    protected void reload(){
        closeDoc();
        start();
    }
    /**
     * Polls every 200 ms until the view reports rendering finished, then calls renderingFinished
     * once. The loop stops without calling it if the activity starts finishing.
     */
    private void waitForRendering(){
        if(!isFinishing()){
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if(!isFinishing()){
                        if(mPDFView.isFinishedRendering(true)){
                            renderingFinished();
                        } else {
                            waitForRendering();
                        }
                    }
                }
            }, 200);
        }
    }

    /**
     * Tells the link loader every page is ready, which only happens on the full-file and
     * single-page paths, then hides the spinners.
     */
    private void renderingFinished(){
        if (linkLoader != null) {
            for (int i = 1; i <= pageCount; i++) {
                linkLoader.pageReady(i);
            }
        }
        hideSpinners();
    }

    /**
     * Hook run 750 ms after streaming delivers the starting page, when the loading dialog is
     * dismissed.
     */
    protected void postRenderingComplete(){}

    protected void setCurrentPageTv(){
        setCurrentPageTv(mPDFView.getCurrentPage());
    }

    /**
     * Works out which pages make up the visible spread. Page 1 is the front cover alone on the
     * right. With an even page count, the last page is the back cover alone on the left, and
     * rightPage keeps its value. Otherwise an even page moves up by one to make the pair: with 12
     * pages, page 4 gives left 4 and right 5.
     */
    private void setPages(int newPage){
        // Portrait sets centerPage, but the spread logic below still runs and fills leftPage and
        // rightPage.
        if(portraitMode){
            leftPage = 0 ;
            rightPage = 0 ;
            centerPage = newPage ;
        } else {
            centerPage = 0 ;
        }
        boolean evenPageCount = false;
        if(pageCount % 2 == 0){
            evenPageCount = true;
        }
        if (newPage == 1) { //Front Cover
            rightPage = newPage;
            leftPage = 0;
        } else if (newPage >= pageCount && evenPageCount) { //Back cover
            leftPage = newPage;
        } else {
            if (isEven(newPage)) {
                newPage++;
            }
            leftPage = newPage - 1;
            rightPage = newPage;
        }
    }

    /**
     * Builds the label as "page / count". In landscape it shows the spread, matching setPages:
     * with 12 pages, page 1 shows "1 / 12", page 4 or 5 shows "4-5 / 12" and page 12 shows "12 /
     * 12". With 11 pages, page 11 is odd and shows "10-11 / 11". Non-positive pages leave the
     * label as it is.
     */
    private void setCurrentPageTv(int newPage){
        if(newPage > 0){
            TextView tvPageNum = (TextView) findViewById(R.id.reader_pagenumber);
            String newValue;
            if(portraitMode){
                newValue = ""+newPage;
            } else {
                boolean evenPageCount = false;
                if(pageCount % 2 == 0){
                    evenPageCount = true;
                }
                if (newPage == 1) { //Front Cover
                    newValue = "" + newPage;
                } else if (newPage >= pageCount && evenPageCount) { //Back cover
                    newValue = "" + newPage;
                } else {
                    if (isEven(newPage)) {
                        newPage++;
                    }
                    newValue = "" + (newPage - 1) + "-" + newPage;
                }
            }

            String newPageText = newValue+" / "+pageCount ;

            if (tvPageNum != null) {
                // Page tracking runs only when the label changes, so turning from 4 to 5 in
                // landscape is tracked once; the label is written either way.
                if(!oldPageText.equalsIgnoreCase(newPageText)){
                    if(application != null && edition != null){
                        trackPageChange(newValue) ;

                        application.trackPage(edition.name, newValue, isDownloaded, edition.date);
                    }
                    tvPageNum.setText(newValue +" / "+pageCount);
                    oldPageText = newPageText ;
                } else {
                    tvPageNum.setText(oldPageText);
                }
            }

        }

    }

    /**
     * Sends the label, such as "4-5", to WebTrends; subclasses may replace it.
     */
    protected void trackPageChange(String newValue){
        WebTrendsTracker.trackWebTrendsPageNumber(this, "Edition_Name", edition.name, "Paper",
                "Page_Viewed", newValue);
    }

    /**
     * Spinners hide at once, but the dialog closes 750 ms later.
     */
    private void hideSpinners(){
        if(centerSpinner != null){
            centerSpinner.setVisibility(View.GONE);
        }
        if(leftSpinner != null){
            leftSpinner.setVisibility(View.GONE);
        }
        if(rightSpinner != null){
            rightSpinner.setVisibility(View.GONE);
        }
        if(progressDialog != null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 750);

        }
    }

    /**
     * Streams the edition from its URL. All pages start flagged unavailable, and each stream event
     * for a page flips its flag and notifies both loaders. When the starting page arrives, the
     * label is set, the view jumps to it and the dialog closes 750 ms later. A download error
     * closes the document and shows an alert that leads to the archive tab.
     */
    private void loadDynamic() {
        for (int i = 1; i <= pageCount; i++) {
            downloadFlags.put(i, false);
        }

        mPDFView.setDocumentDownloadListener(new PDFViewCtrl.DocumentDownloadListener() {
            @Override
            public void onDownloadEvent(int type, int pnum, int pages_downloaded, int page_count, String message) {
                // Only type 5 events that name a page count as a failure.
                if (type == 5 && pnum != 0) {
                    // Could not download
                    closeDoc();
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getResources().getString(R.string.str_the_edition_failed_to_load))
                            .setCancelable(false)
                            .setNeutralButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    // Whichever way the alert closes, the user lands on the archive tab when a tab
                    // host exists.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(tabHost != null){
                                tabHost.openArchiveTab();
                            }
                        }
                    });
                    alert.show();
                }
                if (type == 0) { // Stream Page
                    // pageCount is known by now, and both create methods do nothing once their
                    // loader exists, so repeated events are cheap.
                    createLinkLoader();
                    createAtexLoader();
                    if(pnum == startingPage){
                        setCurrentPageTv(pnum);
                        if(progressDialog != null){
                            handler.postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    postRenderingComplete() ;
                                }}, 750);
                        }
                        mPDFView.setCurrentPage(startingPage);

                    }
                    // Every streamed page, including the starting one, is flagged and passed to
                    // the loaders.
                    downloadFlags.put(pnum, true);
                    if (linkLoader != null) {
                        linkLoader.pageReady(pnum);
                    }
                    if (atexLoader != null) {
                        atexLoader.pageDownloaded(pnum);
                    }
                }
            }
        });

        // Falls back to the edition's own publication guid when the publication lookup in getGUIDS
        // returned null.
        String pubGuid = publication == null ? edition.pubguid : publication.guid ;

        String url = application.getFullPDFLocation(pubGuid, edition.editionguid);
        Log.d("Sam", "PDF url: "+url);
        openURL(url);
    }

    /**
     * Opens the URL in the view with a local cache file. Exceptions are shown as a centered toast.
     * Offline, a dialog offers Retry, which calls this method again and so shows the same dialog
     * while still offline, or Cancel, which gives up.
     */
    protected void openURL(String url){
        if(application.isNetworkAvailable()){
            try {
                String use_cache = getResources().getString(R.string.ps_use_cache);
                // Without the cache setting every edition shares one cache.pdf. With it, each
                // edition gets its own file named after its guid, so switching editions keeps the
                // earlier file.
                String cacheFileName = context.getCacheDir()+"/cache.pdf";
                if(use_cache.equalsIgnoreCase("true")){
                    cacheFileName = context.getCacheDir()+"/"+edition.editionguid+".pdf";
                }

                mPDFView.openURL(url, cacheFileName, "", null);

            } catch (Exception e) {
                Toast t = Toast.makeText(mPDFView.getContext(), e.getMessage(), Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getResources().getString(R.string.str_no_network_available))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.str_retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            openURL(url);// User clicked Retry!
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            progressDialog.dismiss();
                            editionFlag = true; // PDF cannot be downloaded so tab host should reload reader to create a new one when back to reader
                            dialog.cancel();
                            goBackToActivity();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }
    /**
     * The cast assumes the parent is the tab host.
     */
    protected void goBackToActivity(){
        ((PS_TabHostActivity)getParent()).goBack();
    }
    /**
     * Built once per document; closeDoc and loadSinglePage destroy it and set it back to null.
     */
    protected void createLinkLoader(){
        if (linkLoader == null) {
            linkLoader = new PS_LinkLoader(context, editionGuid, mPDFView, pageCount);
        }
    }

    /**
     * The article loader exists only when the ps_use_atex resource is true, so callers check it
     * for null.
     */
    protected void createAtexLoader(){
        if(getResources().getBoolean(R.bool.ps_use_atex)){
            if(atexLoader == null){
                atexLoader = new PS_AtexLoader(context, edition, mPDFView, pageCount) ;
            }
        }
    }

    /**
     * Closes the dialog, reports the failure and sends the user to the archive tab.
     */
    protected void errorLoading(){
        progressDialog.dismiss();
        Toast.makeText(context, "Error loading PDF", Toast.LENGTH_LONG).show();
        if(tabHost != null){
            tabHost.openArchiveTab();
        }
    }

    /**
     * Read by pageChange in landscape; setOrientation clears it in portrait.
     */
    boolean singlePageMode = false ;

    /**
     * Set by setOrientation and used by the page maths and the label.
     */
    boolean portraitMode = false ;

    /**
     * Raised by the navigation buttons, goToPage and doStart so the next page-change callback runs
     * the full update.
     */
    protected boolean pageChange = false ;

    /**
     * Only a remainder of exactly 1 counts as odd.
     */
    private static boolean isEven(int x)
    {
        if ((x % 2 == 1)) {
            return false ;
        } else {
            return true ;
        }
    }
    /**
     * The argument is not used here; the activity just finishes.
     */
    protected void reboot(int startingPage)
    {
        finish() ;
    }

    /**
     * When hosted in a tab the parent handles back, so the whole tab host reacts rather than this
     * child.
     */
    public void backClick (View v){


        if(getParent() != null){
            getParent().onBackPressed();
        }else{
            onBackPressed();
        }
    }

    /**
     * Pauses rendering and the ad while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause() ;
        if(mPDFView != null){
            mPDFView.pause();
        }
        if(adBanner != null){
            adBanner.pause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume() ;
        // After onDestroy application is null, so the check needs the null guard; an uninitialised
        // application closes the reader.
        if(application != null && !application.isInitialized){
            finish();
        } else {
            Log.e("Kai", "onResume: " + mPDFView + " & editionFlag: " + editionFlag);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if(mPDFView != null) {
                // Memory is collected before the view resumes rendering.
                System.gc() ;
                mPDFView.resume();
            }
            // Runs the full reload: clear the label, re-read the selected edition and page, drop
            // the old document and start again.
            if(editionFlag){
                editionFlag = false ;
                resetText() ;
                getGUIDS() ;
                closeDoc();
                start() ;
            }
            if(adBanner != null){
                adBanner.resume();
            }
        }
    }

    /**
     * Placeholder label shown while a new edition loads.
     */
    protected void resetText(){
        TextView pageNumTv = (TextView) findViewById(R.id.reader_pagenumber) ;
        pageNumTv.setText(".../...");
    }

    /**
     * Destroys both loaders and the view's document and clears the page bookkeeping. downloadFlags
     * is left as is; the next load rewrites entries 1 to pageCount.
     */
    protected void closeDoc(){
        if(linkLoader != null){
            linkLoader.destroy();
            linkLoader = null;
        }
        if(atexLoader != null){
            atexLoader.destroy();
            atexLoader = null;
        }
        if(mPDFView != null){
            mPDFView.closeDoc();
        }
        pages.clear();
        pageQueue.clear();
    }

    /**
     * Lets the view drop its cached render data when the system is low on memory.
     */
    @Override
    public void onLowMemory(){
        super.onLowMemory();
        if(mPDFView != null){
            mPDFView.purgeMemory();
        }
    }

    /**
     * Acts only when the orientation really changed. It re-applies paging, resets the pinch
     * baseline and shows the banner again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if(currentOrientation != newConfig.orientation) {
            if(mPDFView != null){
                setOrientation(newConfig.orientation);
                currentOrientation = newConfig.orientation;
                firstScale = false ;
                showHideDFP(false);
            }
        }
    }

    /**
     * Landscape uses presentation mode 5 and clears portraitMode. Portrait uses mode 1, clears
     * single-page mode and resets the sliding speed. Either way the label is redrawn for the new
     * layout. Other orientation values change nothing except the label.
     */
    private void setOrientation(int orientation){
        if(mPDFView != null){
            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                portraitMode = false;
                // Landscape
                mPDFView.setPagePresentationMode(5);
                mPDFView.setPageViewMode(0);
            }
            else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                portraitMode = true;
                // Portrait always shows one page at a time, so single-page mode only makes sense
                // in landscape.
                singlePageMode = false;

                mPDFView.setPagePresentationMode(1);
                mPDFView.setPageViewMode(0);
                mPDFView.setBuiltInPageSlidingSpeed(5000, 200);
            }
            setCurrentPageTv(mPDFView.getCurrentPage());
        }
    }

    /**
     * Closes only this activity, not the tab host.
     */
    public void quit(View v){
        finish();
    }

    /**
     * Each button raises pageChange first so the callback does the full update. With a reversed
     * reader the directions swap, so first goes to the last page and next goes to the previous
     * page.
     */
    public void goFirst(View v){
        pageChange = true ;
        if(readerReversed){
            mPDFView.gotoLastPage() ;
        } else {
            mPDFView.gotoFirstPage();
        }
    }

    public void goBack(View v){
        pageChange = true ;
        if(readerReversed){
            mPDFView.gotoNextPage() ;
        } else {
            mPDFView.gotoPreviousPage();
        }
    }

    public void goNext(View v){
        pageChange = true ;
        if(readerReversed){
            mPDFView.gotoPreviousPage() ;
        } else {
            mPDFView.gotoNextPage();
        }
    }

    public void goLast(View v){
        pageChange = true ;
        if(readerReversed){
            mPDFView.gotoFirstPage() ;
        } else {
            mPDFView.gotoLastPage();
        }
    }

    /**
     * A long click on the menu button opens its registered context menu.
     */
    public void openMenu(View v){
        v.performLongClick();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ps_menu, menu);

        // Share items are hidden when their keys are empty in the settings; Twitter needs both key
        // and secret.
        if(appSettings.facebookApiKey.equals("")){
            menu.findItem(R.id.ps_menu_item_share_facebook).setVisible(false);
        }
        
        if(appSettings.SHKTwitterConsumerKey.equals("") || appSettings.SHKTwitterSecret.equals("")){
        	menu.findItem(R.id.ps_menu_item_share_twitter).setVisible(false);
        }
        // A single saved page cannot be saved again, so the save item is removed.
        if(savedPageMode){
            menu.removeItem(R.id.ps_menu_item_save) ;
        }
    }

    /**
     * The hardware menu key opens the reader's context menu before the normal options menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(menuButton != null){
            menuButton.performLongClick();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Child dialogs return a page number through onActivityResult under their request codes.
     */
    public void openPagesDialog(View v){
        Intent pagesDialogIntent = new Intent(context, PS_PagesDialog.class);
        pagesDialogIntent.putExtra("eid", editionGuid) ;
        pagesDialogIntent.putExtra("pageCount", pageCount) ;
        startActivityForResult(pagesDialogIntent, PS_PagesDialog.PAGES_RESULT_CODE);
    }

    public void openPageNumberDialog(View v){
        Intent pageNumDialogIntent = new Intent(context, PS_PageNumberDialog.class);
        pageNumDialogIntent.putExtra("pageCount", pageCount) ;
        startActivityForResult(pageNumDialogIntent, PS_PageNumberDialog.RESULT_CODE);
    }

    /**
     * Saves the current page object through the download manager, keyed as the edition guid, an
     * underscore and the page number; page 7 gives "<guid>_7".
     */
    protected void savePage(){
        int pageNum = mPDFView.getCurrentPage() ;
        try {
            application.getDownloadManager().savePage(mPDFView.getDoc().getPage(pageNum),
                    edition.editionguid+"_"+pageNum, edition.editionguid, edition.pubguid, pageNum,
                    edition.name) ;
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every context-menu item and always returns true. The share values are built first,
     * whatever the item. Saving the edition, saving the page and opening the pages list also work
     * offline. The parent share item does nothing. Every other item needs a connection, and
     * offline a toast explains why.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        // The edition's own publication name is used when the application has none for the
        // publication.
        String appName = application.getPubName(publication) ;
        if(appName == null){
            appName = edition.pubName ;
        }
        String description = application.getShareText(edition.name) ;
        String link = PS_Sollario.generateShareUrl(editionGuid, mPDFView.getCurrentPage()) ;
        String emailBody = "<p>"+application.getGetEmailBody(appName, edition.name,
                link)+"</p>" ;
        // thumb is an image address built from the edition guid and used only by the Facebook
        // share.
        String thumb = "http://images.example/get_image.aspx?h=200&eid="+
                editionGuid ;
        int itemId = item.getItemId();
        if (itemId == R.id.ps_menu_item_save_edition) {
            //Download edition code
            application.getDownloadManager().downloadEdition(edition, context) ;
        } else if (itemId == R.id.ps_menu_item_save_page) {
            //Download page code
            savePage() ;
        } else if (itemId == R.id.ps_menu_item_pages) {
            //Open pages dialog
            openPagesDialog(null) ;
        } else if (itemId != R.id.ps_menu_item_share) {
            // Sharing and search need a connection
            if (application.isNetworkAvailable()) {
                if (itemId == R.id.ps_menu_item_share_facebook) {
                    //Share to Facebook
                    application.trackFacebookShare(publicationGuid, editionGuid, mPDFView.getCurrentPage());
                    // The wrapper is reused so onActivityResult can forward its results.
                    if(facebookWrapper == null){
                        facebookWrapper = new FacebookWrapper(application.getFacebookAPIKey());
                    }
                    // The caption names the Amazon app on Kindle devices and the Android app
                    // otherwise.
                    String caption = getString(R.string.app_name)+" Android App";
                    if(application.isKindle()){
                        caption = getString(R.string.app_name)+" Amazon App";
                    }
                    
                    facebookWrapper.share(context, link, thumb, description, caption);
                } else if (itemId == R.id.ps_menu_item_share_email) {
                    application.trackEmailShare(publicationGuid, editionGuid, mPDFView.getCurrentPage());
                    //Share via email
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, description);
                        if(application.isKindle()){
                            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody + Html.fromHtml("<p>" + context.getString(R.string.SentByAppAmazon) + "</p>")));
                        } else {
                            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody + Html.fromHtml("<p>" + context.getString(R.string.SentByApp) + "</p>")));
                        }
                        
                        // The mail type limits the chooser to email apps; if none handles it, the
                        // catch shows a toast.
                        intent.setType("message/rfc822");
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context,
                                getResources().getString(R.string.str_no_email_client_found),
                                Toast.LENGTH_SHORT).show();
                    }
                } else if (itemId == R.id.ps_menu_item_share_twitter) {
                    // Shorten the edition URL before posting
                    BitLyTask task = new BitLyTask(link, new BitLyTask.BitLyListener() {
                        @Override
                        public void finished(String bitLyLink) {
                            // Runs once shortening finishes, with the short link in the tweet
                            // text; tracking happens only at this point.
                            application.trackTwitterShare(publicationGuid, editionGuid, mPDFView.getCurrentPage()) ;
                            String twitterText = application.getTwitterShareText(bitLyLink, edition.name);
                        	String twitterOverride = getString(R.string.override_twitter_size);
                        	
                        	TwitterWrapper twitter = null;
                        	// The override resource forces false as the wrapper's second argument;
                        	// otherwise it is true on phones and false on tablets.
                        	if(twitterOverride.equalsIgnoreCase("true")){
                        		
                        		twitter = new TwitterWrapper(context, false, application.getTwitterAPIKey(), application.getTwitterAPISecret());
                        		
                        	} else {
                        		
                        		twitter = new TwitterWrapper(context, !application.isTab, application.getTwitterAPIKey(), application.getTwitterAPISecret());
                        		
                        	}
                        	
                            twitter.post(context, twitterText);
                        }
                    });
                    // Shortening runs as a background task, and the tweet is posted from its
                    // callback.
                    task.execute();
                } else if (itemId == R.id.ps_menu_item_search) {
                    //Open search box
                    openSearch(null);
                }
            } else {
                // Search and sharing get different offline messages.
                Toast.makeText(this,
                        itemId == R.id.ps_menu_item_search
                                ? "Connection error: An internet connection is required to search this page."
                                : "No Internet: You can only read saved articles and downloads offline.",
                        Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    /**
     * Opens search pre-filled with a term; openSearch opens it without one.
     */
    protected void openSearchStr(String searchStr){
        Intent searchIntent = new Intent(context, PS_SearchBox.class);
        searchIntent.putExtra("eid", editionGuid) ;
        searchIntent.putExtra("term", searchStr) ;
        searchIntent.putExtra("editionName", edition.name) ;
        startActivityForResult(searchIntent, PS_SearchBox.SEARCH_RESULT_CODE);
    }

    public void openSearch(View v){
        Intent searchIntent = new Intent(context, PS_SearchBox.class);
        searchIntent.putExtra("eid", editionGuid) ;
        searchIntent.putExtra("editionName", edition.name) ;
        startActivityForResult(searchIntent, PS_SearchBox.SEARCH_RESULT_CODE);
    }

    /**
     * A search result in this edition jumps to its page. A result in another edition of the same
     * publication selects that edition and reloads with the hit as starting page. Pages-dialog and
     * page-number results jump to the returned page. Any other request code goes to the Facebook
     * wrapper when one exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        if (requestCode == PS_SearchBox.SEARCH_RESULT_CODE) {
            if (data != null){
                Bundle extras = data.getExtras() ;
                if (extras != null) {
                    String eguid = extras.getString("eid") ;
                    // getInt returns 0 when the extra is missing.
                    int pnum = extras.getInt("pnum") ;
                    if(editionGuid.equals(eguid)){
                        goToPage(pnum);
                    } else {
                        PS_Edition newEdition = application.getEdition(publicationGuid, eguid);
                        if(newEdition != null){
                            application.setSelectedEdition(newEdition);
                            resetText();
                            // A positive pnum makes getGUIDS use it as startingPage, overriding
                            // any saved page.
                            getGUIDS(pnum);
                            reload() ;
                        } else {
                            Toast.makeText(context, "Could not load edition", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }  else if (requestCode == PS_PagesDialog.PAGES_RESULT_CODE) {
            if (data != null){
                Bundle extras = data.getExtras() ;
                if (extras != null) {
                    int pnum = extras.getInt("pnum") ;
                    goToPage(pnum);
                }
            }
        } else if (requestCode == PS_PageNumberDialog.RESULT_CODE) {
            if (data != null){
                Bundle extras = data.getExtras() ;
                if (extras != null) {
                    int pnum = extras.getInt("pnum") ;
                    goToPage(pnum);
                }
            }
        }else{
        	if(facebookWrapper != null)
        		facebookWrapper.onComplete(this, requestCode, resultCode, data) ;
        }
    }

    /**
     * Raises pageChange so the callback for the jump runs the full label and loader update.
     */
    protected void goToPage(int pnum){
        pageChange = true ;
        mPDFView.setCurrentPage(pnum);
    }

    /**
     * Search requests open the reader's own search screen before the default handling.
     */
    @Override
    public boolean onSearchRequested() {
        openSearch(null);
        return super.onSearchRequested();
    }

    /**
     * The ad is destroyed before super. The view is destroyed before the library is terminated,
     * and the cache cleaner runs on the application context because this activity is going away.
     */
    @Override
    protected void onDestroy() {
        if(adBanner != null){
            adBanner.destroy();
        }
        super.onDestroy() ;

        if(mPDFView != null){
            mPDFView.destroy();
            mPDFView = null ;
            System.gc() ;
        }
        new PS_CacheCleaner(getApplicationContext()).execute() ;


        context = null ;
        // Clearing application makes the null guard in onResume necessary.
        application = null ;
        PDFNet.terminate();
    }

    /**
     * Inside a tab host the parent decides what back means.
     */
    @Override
    public void onBackPressed() {
        if(getParent() != null){
            getParent().onBackPressed();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Saves the Facebook session so onCreate can restore it from the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(facebookWrapper != null)
        	facebookWrapper.saveInstanceState(savedInstanceState) ;
    }
}
