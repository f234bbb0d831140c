/*
 * Holds the process-wide state of the reader app: the parsed publication list, the selected
 * publication, edition and page, screen-size flags, and the managers for settings, notifications,
 * downloads, images and subscriptions. onCreate reads resource flags and builds the settings,
 * notification and download managers, while appReady later creates the image manager. Publication
 * lists are fetched per publication over HTTP, parsed, and stored by index into publications.
 * Launching an edition finds it in publications, their supplements or the local edition database,
 * asks for permission when payments apply, and then opens the reader tab. Subclasses can override
 * the protected hooks, tab descriptors and URL builders.
 */
package com.sollario.android.reader.framework.core;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.PS_Splashscreen;
import com.sollario.android.reader.framework.activities.PS_WebActivity;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveTab;
import com.sollario.android.reader.framework.activities.tabs.downloads.PS_DownloadsTab;
import com.sollario.android.reader.framework.activities.tabs.home.PS_HomeTab;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_Reader;
import com.sollario.android.reader.framework.activities.tabs.reader.tools.PS_LinkAction;
import com.sollario.android.reader.framework.activities.tabs.settings.PS_SettingsTab;
import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;
import com.sollario.android.reader.framework.activities.tabs.subs.PS_SubsTab;
import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_SubscriptionDialog;
import com.sollario.android.reader.framework.activities.tabs.titles.PS_TitlesTab;
import com.sollario.android.reader.framework.download.PS_DownloadManager;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.android.reader.framework.misc.PublicKey;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.android.reader.framework.thirdparty.googleanalytics.PS_GoogleAnalytics;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.omniture.PS_Omniture;
import com.sollario.pushsdk.Interfaces;
import com.sollario.pushsdk.PushSDK;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Most fields are public, so they can be read and written directly as well as through the
 * accessors below.
 */
public class PS_Application extends Application {
	/**
	 * Set through setActivity, which also calls initializeOmniture on every assignment.
	 */
	public Activity activity;
	public final static String AMAZON = "amazon";
	public final static String GOOGLE = "google";
	/**
	 * Read from a string resource in onCreate; isGoogle and isAmazon compare it exactly, so they
	 * must not be called before onCreate has set it.
	 */
	public String mOperatingSystem;
    /**
     * Base for getFullPDFLocation, which appends the edition guid and a fixed file name.
     */
    private static String EDITION_URL = "http://cdn.publisher.example/zip/";

    /**
     * Page to open in the reader; launchEdition stores it on access granted, before the reader tab
     * is opened, and its overloads pass 1 when no page is given.
     */
    public int selectedPage = 1;
	
	/**
	 * Global payment switch: requestDownloadPermission checks a publication's own payment setting
	 * only while this is true.
	 */
	public Boolean usesPayments = false;
	/**
	 * PACKAGE_NAME through FRAMEWORK_VERSION are filled in onCreate and feed getFeedbackEmailBody;
	 * any that come after a failing step keep the empty default.
	 */
	public String PACKAGE_NAME = "";
    public String APP_VERSION = "";
    public String OS_VERSION = "";
    public String MODEL = "";
    public String DEVICE_ID = "";
    public String FRAMEWORK_VERSION = "";
	
	public String savedSearchTerm = "";
	public boolean savedSearchArchiveMode;

    /**
     * Becomes true in appReady, at the same time the image manager is created.
     */
    public boolean isInitialized = false;
    /**
     * The three tablet flags are computed once in onCreate from the screen layout and are not
     * recomputed afterwards.
     */
    public boolean isTab = false;
    public boolean isMidTab = false;
    public boolean isXLargeTab = false;
    /**
     * The density flags default to false and change in this class only through their setters.
     */
    public boolean isMidDensity = false;
    public boolean isHighDensity = false;
    public boolean isXHighDensity = false;
    public boolean isTVDensity = false;
    public boolean isXXHighDensity = false;
    /**
     * Index into publications, with -1 meaning none; getSelectedPublication and
     * refreshPublicationXml both rely on it.
     */
    public int selectedPublication = -1;
	
	protected PS_ImageManager imageManager;
	protected PS_TabHostActivity tabActivity;
    protected Activity currentBillingActivity;
    protected PS_GoogleAnalytics googleAnalytics;
	protected PS_SubscriptionManager mSubscriptionManager;
	protected PS_AppSettingsManager appSettingsManager;
	protected PS_NotificationHelper notificationHelper;
	protected PS_DownloadManager downloadManager;
	protected PS_Omniture omniture;
	
	/**
	 * Positions follow the order of appSettings.publications once downloadPublicationsXml runs,
	 * and entries may be null until their own fetch finishes, so lookups skip nulls.
	 */
	public ArrayList<PS_Publication> publications = new ArrayList<PS_Publication>();
	
	private String currencySymbol = "&pound;";
	private boolean isDynamic;
	/**
	 * Starts true, so isBillingSupported reports true until the billing listener in
	 * initializePayments reports otherwise.
	 */
	private boolean mBillingSupported = true;
	private Resources res;
    protected boolean detectSupplements;
    /**
     * Reader tab registered through registerReaderTab; launch paths set its editionFlag when it is
     * present.
     */
    private PS_Reader readerTab;
  
    public boolean isInitialized(){
        return isInitialized;
    }
	
	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

    public void doAtexAction(Context context, PS_AtexHandler.AtexObject object) {
        Log.i("Atex", object.target);
        if (PS_LinkAction.isUrl(object.target))
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(object.target)));
    }

    public void atexObjectServed(Context context, PS_AtexHandler.AtexObject object) {
        Log.i("Atex Object served", object.target);
    }

    public boolean isMidDensity() {
        return isMidDensity;
    }

    public void setMidDensity(boolean isMidDensity) {
        this.isMidDensity = isMidDensity;
    }

    public boolean isHighDensity() {
        return isHighDensity;
    }

    public void setHighDensity(boolean isHighDensity) {
        this.isHighDensity = isHighDensity;
    }

    public boolean isXHighDensity() {
        return isXHighDensity;
    }

    public void setXHighDensity(boolean isXHighDensity) {
        this.isXHighDensity = isXHighDensity;
    }

    public boolean isTVDensity() {
        return isTVDensity;
    }

    public void setTVDensity(boolean isTVDensity) {
        this.isTVDensity = isTVDensity;
    }

    public boolean isXXHighDensity() {
        return isXXHighDensity;
    }

    public void setXXHighDensity(boolean isXXHighDensity) {
        this.isXXHighDensity = isXXHighDensity;
    }

    /**
     * Falls back lazily to the first edition of the first publication, which requires publications
     * to hold a loaded publication with at least one edition when nothing has been selected.
     */
    public PS_Edition getSelectedEdition() {
        if (selectedEdition == null){
            PS_Publication publication = publications.get(0);
            selectedEdition = publication.editions.get(0);

        }
        return selectedEdition;
    }

    /**
     * Assigned by setSelectedEdition and by launchEdition, which sets it before the permission
     * check completes.
     */
    private PS_Edition selectedEdition;
    /**
     * Stored by the pageGuid overload of launchEdition.
     */
    private String selectedPageGuid;

    public void setSelectedEdition(PS_Edition edition) {
        selectedEdition = edition;
    }

    public PS_Omniture getOmniture(){
		return omniture;
	}

	public Boolean getUsesPayments() {
		return usesPayments;
	}

	public void setUsesPayments(Boolean usesPayments) {
		this.usesPayments = usesPayments;
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public PS_TabHostActivity getTabActivity() {
		return tabActivity;
	}
	
	public void setTabActivity(PS_TabHostActivity tabActivity) {
		this.tabActivity = tabActivity;	
	}

	/**
	 * Created on first use; onCreate calls this and then initialize, so the manager is ready
	 * before any other startup step uses it.
	 */
	public PS_AppSettingsManager getAppSettingsManager() {
		if (appSettingsManager == null){
			appSettingsManager = new PS_AppSettingsManager(this);
		}
		return appSettingsManager;
	}
	
	/**
	 * Created on first call; the track methods below test the field directly, so they send nothing
	 * until this getter has run once.
	 */
	public PS_GoogleAnalytics getGoogleAnalytics(){
		if (googleAnalytics == null)
			googleAnalytics = new PS_GoogleAnalytics();
		return googleAnalytics;
	}
	
	public void setDetectSupplements(boolean detectSupplements){
		this.detectSupplements = detectSupplements;
	}
	
	public boolean isDetectSupplements(){
		return detectSupplements;
	}
	
	/**
	 * Checks to see if Google app
	 * @return if this is a Google app
	 */
	public boolean isGoogle(){
		return mOperatingSystem.equals(GOOGLE);
	}
	
	/**
	 * Checks to see if Amazon app
	 * @return if this is an Amazon app
	 */
	public boolean isAmazon(){
		return mOperatingSystem.equals(AMAZON);
	}

    /**
     * Returns if this is a Kindle or Kindle Fire device
     * @return If this is Kindle
     */
    public boolean isKindle(){
        // Checks the device maker, independently of the billing flavour held in mOperatingSystem.
        return (Build.MANUFACTURER.equalsIgnoreCase("amazon"));
    }
	
	@Override
	public void onCreate() {
        // Runs ahead of super.onCreate and before res is assigned, which is why activateWebtrends
        // reads through getResources() directly.
        activateWebtrends();
        super.onCreate();
		// res must be set before setDetectSupplements and the tablet checks, which read it.
		this.res = getResources();
		this.mOperatingSystem = getResources().getString(R.string.ps_operating_system);
		setDetectSupplements();
        isTab = isTablet();
        isMidTab = isMidTablet();
        isXLargeTab = isXLargeTablet();
		this.isDynamic = Boolean.parseBoolean(res.getString(R.string.ps_is_dynamic));
		// initialize is called only after the manager exists, so the getter and this call cannot
		// be swapped.
		this.appSettingsManager = getAppSettingsManager();
		this.appSettingsManager.initialize();
		// notificationHelper must be created first, because initializeDownloadManager passes it
		// into the download manager.
		this.notificationHelper = new PS_NotificationHelper(this);
		this.downloadManager = initializeDownloadManager();

		// Each assignment runs in order, so if getPackageInfo throws, PACKAGE_NAME is already set
		// while APP_VERSION and all later fields stay empty.
		try {
            this.PACKAGE_NAME = getPackageName();
            this.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            this.OS_VERSION = android.os.Build.VERSION.RELEASE;
            this.MODEL = android.os.Build.MODEL;
            this.DEVICE_ID = getDeviceID(this);
            this.FRAMEWORK_VERSION = res.getString(R.string.ps_framework_version);
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

    protected void activateWebtrends(){
        // Webtrends is configured only when the boolean resource enables it.
        if (getResources().getBoolean(R.bool.ps_use_webtrends)){
            WebtrendsConfigurator.ConfigureDC(this);
            WebtrendsDataCollector.setConfigured(true);
        }
    }

    /**
     * Registration uses mOperatingSystem to tell the push service which platform this build
     * targets.
     */
    public void registerForPush(Context context, final Interfaces.SuccessListener listener){
        PushSDK.registerDevice(context,mOperatingSystem,listener);
    }

    public void unregisterPush(Context context, final Interfaces.SuccessListener listener){
        PushSDK.unregisterDevice(context,mOperatingSystem,listener);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so any other resource text
     * disables supplement detection.
     */
    public void setDetectSupplements(){
	    this.detectSupplements = Boolean.parseBoolean(res.getString(R.string.ps_detect_supplements));
	}
	
	/**
	 * Used to send an edition launch event to google analytics
	 * @param pid
	 * @param eid
	 */
	public void trackEdition(String pid, String eid){	
		// Skipped when getGoogleAnalytics has not yet created the tracker.
		if (googleAnalytics != null){
			googleAnalytics.track_edition_launch(pid, eid);
		}
	}
    /**
     * Used to send an edition download to google analytics
     * @param pid
     * @param eid
     */
    public void trackDownload(String pid, String eid){
        if (googleAnalytics != null){
            googleAnalytics.track_edition_download(pid,eid);
        }
    }

    /**
     * Used to send an edition track page event to google analytics
     * @param editionName
     * @param pages
     */
    public void trackPage(String editionName, String pages,  Boolean isDownloaded, String editionDate){
        if (googleAnalytics != null){
            googleAnalytics.track_page_turn(editionName,pages,isDownloaded);
        }
    }

    public void trackFacebookShare(String publicationGuid, String editionGuid, int pnum) {
        if (googleAnalytics != null){
            googleAnalytics.track_social_share(publicationGuid, editionGuid, pnum, PS_GoogleAnalytics.FACEBOOK);
        }
    }

    public void trackTwitterShare(String publicationGuid, String editionGuid, int pnum) {
        if (googleAnalytics != null){
            googleAnalytics.track_social_share(publicationGuid,editionGuid,pnum,PS_GoogleAnalytics.TWITTER);
        }
    }

    public void trackEmailShare(String publicationGuid, String editionGuid, int pnum) {
        if (googleAnalytics != null){
            googleAnalytics.track_social_share(publicationGuid,editionGuid,pnum, PS_GoogleAnalytics.EMAIL);
        }
    }

    public void trackSearch(String term){

    }
	
	/**
	 * Builds the image manager from the app settings that are current at this point, so settings
	 * should be loaded first.
	 */
	public void appReady(){
		this.isInitialized = true;
        imageManager = new PS_ImageManager(this,appSettingsManager.getAppSettings());
	}

    /**
     * Releases the managers and drops references; imageManager, downloadManager and
     * appSettingsManager are dereferenced, so appReady and onCreate must have run.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        imageManager.destroy();
        imageManager = null;
        notificationHelper = null;
        downloadManager.destroy();
        downloadManager = null;
        publications.clear();
        publications = null;
        appSettingsManager.destroy();
        appSettingsManager = null;
        tabActivity = null;
    }

    protected void initializeOmniture(){
		// implement in app class
	}
		
	/**
	 * Builds a UUID from three hashes: the most significant 64 bits come from the Android ID hash,
	 * and the least significant 64 bits OR the device id hash shifted left 32 with the SIM serial
	 * hash.
	 */
	protected static String getDeviceID(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", so hashCode is always
		// called on a real string.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId;
	}

    /**
     * Releases the subscription manager if one has been created.
     */
    @Override
    public void destroy() {
        if (mSubscriptionManager != null)
            mSubscriptionManager.destroy();
    }

    /**
     * Passed to the subscription manager in initilizeSubscriptionManager; subclasses can return a
     * different key.
     */
    protected String getPublicKey(){
        return PublicKey.GOOGLE_PUBLIC_KEY;
    }
	
	/**
	 * Chooses the billing platform from the build flavour, discards any earlier subscription
	 * manager, and creates a new one whose listener updates mBillingSupported.
	 */
	public void initializePayments(final Activity ctx){
		// billing platform: 0 = Google, 1 = Amazon
		int subOS = 0;
		// A flavour that is neither Google nor Amazon keeps the default of 0.
		if (isGoogle()){
			subOS = 0;
		} else if (isAmazon()){
			subOS = 1;
		}
		
		// Destroying the previous manager first keeps repeated calls from leaving two managers
		// alive.
		if (mSubscriptionManager != null)
			mSubscriptionManager.destroy();

        boolean skipLegacy = getResources().getBoolean(R.bool.ps_skip_legacy);

        initilizeSubscriptionManager(ctx,subOS,skipLegacy,new PS_Misc.BillingReadyListener(){
			@Override
			public void onBillingReady(String user_id) {
				mBillingSupported = true;	
			}
					
			@Override
			public void onBillingNotSupported(int mPlatform) {
				mBillingSupported = false;
				String message = getString(R.string.str_failed_to_initialize);
				// The Google-specific text is appended only when the platform reported back is 0.
				if (mPlatform == 0)
					message += getString(R.string.str_failed_to_initialize_google);
				Toast.makeText(ctx,message,Toast.LENGTH_LONG).show();					
			}
		});
	}

    /**
     * Hook that builds the manager; it uses PACKAGE_NAME, which onCreate fills before any activity
     * runs.
     */
    protected void initilizeSubscriptionManager(Activity ctx, int subOS, boolean skipLegacy, PS_Misc.BillingReadyListener billingReadyListener) {
        mSubscriptionManager = new PS_SubscriptionManager(ctx,subOS, PACKAGE_NAME,skipLegacy,null,billingReadyListener,getPublicKey());
    }

    public boolean isBillingSupported(){
		return mBillingSupported;
	}

    /**
     * Marks the registered reader so it reloads its edition; does nothing if no reader is
     * registered.
     */
    public void flagReader() {
        if (readerTab !=null){
            readerTab.editionFlag = true;
        }
    }

    public void registerNewBillingActivity(Activity ctx) {
        currentBillingActivity = ctx;
	}
	
	public PS_SubscriptionManager getSubscriptionManager(){
		return mSubscriptionManager;
	}

    /**
     * Overridable factory, called from onCreate after notificationHelper has been assigned.
     */
    protected PS_DownloadManager initializeDownloadManager(){
        return new PS_DownloadManager(this,notificationHelper);
    }
	
	public PS_ImageManager getImageManager(){
		return imageManager;
	}
	
	public PS_DownloadManager getDownloadManager(){
		return downloadManager;
	}	
	
	public void setDownloadManager(PS_DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}
	
	/**
	 * Returns the selected edition based on edition guid and pub guid
	 * @param pid - Publication Guid
	 * @param eid - edition guid
	 * @return selected edition
	 */
	public PS_Edition getEdition(String pid, String eid){
		for (PS_Publication publication : publications){
			if (publication != null && publication.guid.equalsIgnoreCase(pid)){
				if (publication.editions != null){
					for (PS_Edition edition : publication.editions){
						if (edition.editionguid.equalsIgnoreCase(eid)){
							return edition;
						}
					}
				}
			}			
		}
		
		// edition could be a supplement
		for (PS_Publication publication : publications){
			if (publication == null) continue;
			for (PS_Edition edition : publication.editions){
				for (PS_Edition supplement : edition.supplements){
					if (supplement.editionguid.equalsIgnoreCase(eid) && supplement.pubguid.equalsIgnoreCase(pid)){
						return supplement;
					}
				}
			}
		}
		
		// might be downloaded but just not fetched
		PS_EditionModel thisEdition = getDownloadManager().getEditionDataSource().getEdition(eid);
		if (thisEdition != null){
			PS_Edition newEdition = new PS_Edition();
			newEdition.date = thisEdition.name;
			newEdition.name = thisEdition.name;
			newEdition.editionguid = thisEdition.guid;
			newEdition.pubguid = thisEdition.pubGuid;
			newEdition.pages = String.valueOf(thisEdition.pageCount);
			return newEdition;
		}
		
		return null;
	}
	
	/**
	 * Returns the selected publication for the app
	 * @return a PS_Publication object of the selected pub, if not it will return null
	 */
	public PS_Publication getSelectedPublication(){
		if (selectedPublication > -1 && publications.size() != 0) {
			return publications.get(selectedPublication);	
		}
		return null;
	}

    /**
     * A large layout at high density counts as this shape; the context must be an Activity because
     * it is cast to reach the window manager.
     */
    public boolean isGalaxyTab(Context context){
        if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
            // handle galaxy tab shaped screens
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH){
                return true;
            }
        }
        return false;
    }

    /**
     * For an xlarge screen, isTablet and isXLargeTablet return true while isMidTablet returns
     * false; for a large screen, isTablet and isMidTablet return true.
     */
    public boolean isMidTablet(){
        return (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

	public boolean isTablet(){
        return ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                || ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

    public boolean isXLargeTablet(){
        return (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
	
	public boolean isNetworkAvailable() {
		return PS_HttpUtils.isNetworkAvailable(this);
	}
	
	/**
	 * Re-fetches the selected publication's edition list and replaces it in place; with no
	 * selection it calls finished immediately without a request.
	 */
	public void refreshPublicationXml(final PS_Sollario.GenericListener listener){
		final PS_Publication thisPublication = getSelectedPublication();
		if (thisPublication != null){
			PS_HttpRetriever httpRetriever = new PS_HttpRetriever(this,getEditionListURL(thisPublication.guid),
			new PS_HttpRetriever.HttpRetrieverListener() {
				@Override
				public void finished(String result) {
					PS_XmlParser parser = new PS_XmlParser();
					// The old publication's settings are passed to the parser so the replacement
					// keeps them.
					PS_Publication publication = parser.parsePublicationListResponse(result,thisPublication.settings, detectSupplements);
					// Writes to whatever index selectedPublication holds when the response
					// arrives.
					publications.set(selectedPublication, publication);
					listener.finished();	
				}

				@Override
				public void cancelled() {
					listener.cancelled();
				}
			});
			
			httpRetriever.execute();			
		} else {
			listener.finished();
		}	
	}
	
	/**
	 * Function that will download editions for all the publications parsed from the app xml
	 */
	public void downloadPublicationsXml(final PS_Counter.CounterListener listener){
		publications.clear();
		PS_AppSettings appSettings = appSettingsManager.getAppSettings();
		// The counter starts at the number of publications, and each successful parse calls
		// dec(true).
		final PS_Counter counter = new PS_Counter(appSettings.publications.size(),listener);
		for(int i = 0; i < appSettings.publications.size(); i++){
			final int position = i;
			// A null placeholder at each index lets responses arriving in any order be stored with
			// set(position).
			publications.add(null);
			final PS_PublicationSettings publicationSettings = appSettings.publications.get(i);
			
			PS_HttpRetriever httpRetriever = new PS_HttpRetriever(this,getEditionListURL(publicationSettings.GUID),
				new PS_HttpRetriever.HttpRetrieverListener() {
					@Override
					public void finished(String result) {
						PS_XmlParser parser = new PS_XmlParser();
						PS_Publication publication = parser.parsePublicationListResponse(result,publicationSettings, detectSupplements);
						publications.set(position,publication);
						counter.dec(true);
					}

					@Override
					public void cancelled() {
						// A cancelled request reports finished(false) straight to the caller,
						// without going through the counter.
						listener.finished(false);	
					}
				});
				
				httpRetriever.execute();
		}
	}
	
	
	/**
	 * Returns publications
	 * @return publications
	 */
	public ArrayList<PS_Publication> getPublications() {
		return publications;
	}
	
	/**
	 * Returns publications by specified Guid
	 * @param pubGuid
	 * @return pubication
	 */
	public PS_Publication getPublication(String pubGuid){
		for (PS_Publication publication : publications){
			if (publication != null && publication.guid.equalsIgnoreCase(pubGuid)){
				return publication;
			}				
		}		
		return null;
	}

	/**
	 * Sets publications
	 * @param publications
	 */
	public void setPublications(ArrayList<PS_Publication> publications) {
		this.publications = publications;
	}

	/**
	 * Falls back to "ffffff" when no colour has been configured.
	 */
	public int getTextColor(){
		PS_AppSettings appSettings = appSettingsManager.getAppSettings();
		return appSettings.selectedColour != null ? PS_Sollario.getColourCode(appSettings.selectedColour) :  PS_Sollario.getColourCode("ffffff"); 
	}
	

	/**
	 * Each tab descriptor is built fresh on every call; the labels come from app settings, so
	 * settings must be loaded first.
	 */
	public PS_TabInfo getTitlesTabInfo(){
		PS_AppSettings appSettings = appSettingsManager.getAppSettings();
		
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = PS_TabHostActivity.TITLES_TAB;
		tabInfo.label = appSettings.nametitles;
		tabInfo.icon = R.drawable.reader_tab_icon_selector;
		tabInfo.c = PS_TitlesTab.class;	
		tabInfo.showHeader = true;
		return tabInfo;
	}
	
	public PS_TabInfo getArchiveTabInfo(){
		PS_AppSettings appSettings = appSettingsManager.getAppSettings();
		
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = PS_TabHostActivity.ARCHIVE_TAB;
		tabInfo.label = appSettings.namearchive;
		tabInfo.icon = R.drawable.archive_tab_icon_selector;
		tabInfo.c = PS_ArchiveTab.class;	
		tabInfo.showHeader = true;
		return tabInfo;
	}

	/**
	 * Default visibility hooks: the reader tab is shown and the home tab is hidden unless a
	 * subclass overrides them.
	 */
	public boolean showReaderTab(){
        return true;
    }
	
	public PS_TabInfo getReaderTabInfo(){
		PS_AppSettings appSettings = appSettingsManager.getAppSettings();
		
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = PS_TabHostActivity.READER_TAB;
		tabInfo.label = appSettings.namereader;
		tabInfo.icon = R.drawable.reader_tab_icon_selector;
		tabInfo.c = PS_Reader.class;	
		// The reader tab alone is built without a header.
		tabInfo.showHeader = false;
		return tabInfo;
	}

    public boolean showHomeTab(){
        return false;
    }

	public PS_TabInfo getHomeTabInfo(){
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = PS_TabHostActivity.HOME_TAB;
		// The home tab uses a fixed label rather than one from app settings.
		tabInfo.label = "Home";
		tabInfo.icon = R.drawable.home_icon_selector;
		tabInfo.c = PS_HomeTab.class;
		tabInfo.showHeader = true;
		return tabInfo;
	}
	
	public PS_TabInfo getSubsTabInfo(){
		PS_AppSettings appSettings = appSettingsManager.getAppSettings();
		
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = PS_TabHostActivity.SUBS_TAB;
		tabInfo.label = appSettings.namesubs;
		tabInfo.icon = R.drawable.subs_icon_selector;
		tabInfo.c = PS_SubsTab.class;
		tabInfo.showHeader = true;
		return tabInfo;
	}

	public PS_TabInfo getDownloadsTabInfo(){
		PS_AppSettings appSettings = appSettingsManager.getAppSettings();
		
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = PS_TabHostActivity.DOWNLOADS_TAB;
		tabInfo.label = appSettings.namedownloads;
		tabInfo.icon = R.drawable.downloads_icon_selector;
		tabInfo.c = PS_DownloadsTab.class;
		tabInfo.showHeader = true;
		return tabInfo;
	}
	
	public PS_TabInfo getSettingsTabInfo(){
		PS_AppSettings appSettings = appSettingsManager.getAppSettings();
		
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = PS_TabHostActivity.SETTINGS_TAB;
		tabInfo.label = appSettings.namesettings;
		tabInfo.icon = R.drawable.settings_icon_selector;
		tabInfo.c = PS_SettingsTab.class;	
		tabInfo.showHeader = true;
		return tabInfo;
	}
	
	public Class getTabHostActivity(){
		return PS_TabHostActivity.class;
	}

    public Class getSplashClass(){
        return PS_Splashscreen.class;
    }

    /**
     * Values are appended without encoding: eid "E1" and page 3 give a query ending
     * "eid=E1&pnum=3".
     */
    public String getPDFUrl(String eid, int pageNum) {
        return "http://pdf.publisher.example/get_pdf_page.aspx?eid=" + eid + "&pnum=" + pageNum;
    }


    public String getEditionListURL(String pid){
		return "http://mobile.publisher.example/list_editions_android.aspx?includepubname=true&publicationguid="+pid;
	}
	
	/**
	 * User and password come from string resources and are appended to the query without encoding.
	 */
	public String getAppSettingsURL(){
		String user = res.getString(R.string.ps_app_user);
		String pass = res.getString(R.string.ps_app_pass);
		return "http://mobile.publisher.example/get_app_xml.aspx?u=" + user + "&p="+pass;
	}
	
	/**
	 * Returns the location of where the file is downloaded to
	 * @param eid
	 * @param pageNum
	 * @return filepath
	 */
	public String getFilePath(String eid, int pageNum){
	    // Does not create the folder; the repeated slashes resolve like single ones, so this names
	    // the same file that getPagePath returns for the same eid and page.
	    return getFilesDir()+"/pdf//"+eid+"//"+pageNum+".pdf";
	}

	
	/**
	 * Returns the stored path of the full pdf of the edition
	 * @param eid
	 * @return filepath
	 */
	public String getFullEditionPath(String eid){	
		return getFilesDir()+"/pdf//"+eid+"//full.pdf";
	}
	
	/**
	 * Returns Page path, creating its folder if needed
	 * @param context
	 * @param eid
	 * @param pnum
	 * @return filepath
	 */
	public static String getPagePath(Context context, String eid, int pnum){

		// mkdirs returns false when the folder already exists; the result is ignored and the path
		// is returned either way.
		String folderPath = context.getFilesDir()+"/pdf/"+eid+"/";
		File folder = new File(folderPath);
		folder.mkdirs();
		return folderPath+pnum+".pdf";
	}
	
	/*
	 * Handles app side of tab switches. By default a switch to the subs tab makes the parent go back
	 * and returns null, so the app remains on its current tab; other tab ids are returned unchanged.
	 * @param context
	 * @param parent
	 * @param tabId
	 * @return the current selected tab id
	 */
	public String tabSwitch(Context context, PS_TabHostActivity parent, String tabId){

		// tabId must be non-null, since the comparison is called on it.
		if(tabId.equalsIgnoreCase(PS_TabHostActivity.SUBS_TAB)){
			parent.goBack();
			tabId = null;
		}
		return tabId;
	}

    /**
     * Returns the latest edition for the first publication
     * @return edition
     */
    public PS_Edition getLatestEdition(){
        if (publications.size() > 0){
            PS_Publication pub = publications.get(0);
            if (pub != null){
                PS_Edition edition = pub.editions.get(0);
                if (edition != null){
                    return edition;
                }
            }
        }
        return null;
    }

    /**
     * Downloads the latest edition, useful if you just want a button to download
     */
    public void downloadLatestEdition(Context context, PS_Sollario.DownloaderListener currentDownloadListener){
        if (publications.size() > 0){
            PS_Publication pub = publications.get(0);
            PS_Edition ed = pub.editions.get(0);
            getDownloadManager().setCurrentDownloadListener(currentDownloadListener);
            getDownloadManager().downloadEdition(ed,context);
        }
    }

    /**
     * Reads the latest edition, much like above but for reading
     */
    public void readLatestEdition(Context context){
        if (publications.size() > 0){
            PS_Publication pub = publications.get(0);
            PS_Edition ed = pub.editions.get(0);
            launchEdition(context,ed.pubguid,ed.editionguid);
        }
    }

	/**
	 * Grants at once when payments are off or access is already allowed. Otherwise, a publication
	 * whose usesPayments is "yes" in any case is sent to the subscription manager when the network
	 * is up, or denied with a toast when it is down; any other value, including null, is granted.
	 */
	public void requestDownloadPermission(Context context, String pid, String eid, boolean allowAccess, PS_Misc.GetAccessListener listener){
		try {
			if (usesPayments && !allowAccess){
				PS_Publication thisPub = getPublication(pid);
				if (thisPub != null && thisPub.settings != null){
					if (thisPub.settings.usesPayments != null){
						if (thisPub.settings.usesPayments.equalsIgnoreCase("YES")){
							if (isNetworkAvailable()){
								mSubscriptionManager.requestPermission(pid, eid,listener);
							} else {
								listener.onAccessDenied();
								Toast t = Toast.makeText(context, getResources().getString(R.string.str_no_network_available), Toast.LENGTH_LONG);
								t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
								t.show();
							}
						} else {
							listener.onAccessGranted();
						}	
					} else {
						listener.onAccessGranted();
					}
				}
			} else {
				listener.onAccessGranted();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Opens the subscription dialog with the guids and date under the keys "pguid", "eguid" and
     * "date"; a null context does nothing.
     */
    public void accessDenied(Context context, String pguid, String eguid, String date) {
        if (context != null){
            Intent intent = new Intent(context, PS_SubscriptionDialog.class);
            intent.putExtra("pguid", pguid);
            intent.putExtra("eguid", eguid);
            intent.putExtra("date", date);
            context.startActivity(intent);
        }
    }

    /**
     * Requires tabActivity to have been set through setTabActivity.
     */
    public void accessDenied2(Context context) {
        tabActivity.openArchiveTab();
    }

	public String getCurrencySymbol(){
		return currencySymbol;
	}
	
	public String getShareText(String name){
        return getResources().getString(R.string.str_check_out_this_e_edition);
	}

    public String getTwitterShareText(String url, String name) {
        return url + " " + name;
    }

    /**
     * Returns "" when the publication or its settings are null, because the exception is caught.
     */
    public String getPubName(PS_Publication publication) {
        String name = "";
        try{
            name = publication.settings.name;
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return name;
    }

    /**
     * The Google flavour returns HTML, e.g. "App - <a href='L'>Edition Mon</a>", while other
     * flavours return plain "Mon - L".
     */
    public String getGetEmailBody(String appName, String editionName, String link) {
        return GOOGLE.equals(mOperatingSystem) ? (appName + " - "+"<a href='"+link+"'>Edition " + editionName + "</a>"):(editionName + " - " + link);
    }

    /**
     * These overloads resolve the edition by guids and default to page 1 and no pre-granted
     * access.
     */
    public void launchEdition(Context context, String pid, String eid, boolean allowAccess){
        PS_Edition edition = getEdition(pid,eid);
        launchEdition(context,edition,1,allowAccess);
    }

    public void launchEdition(Context context, String pid, String eid){
        PS_Edition edition = getEdition(pid,eid);
        launchEdition(context,edition,1,false);
    }

    public String getSelectedPageGuid() {
        return selectedPageGuid;
    }

    public void setSelectedPageGuid(String selectedPageGuid) {
        this.selectedPageGuid = selectedPageGuid;
    }

    /**
     * Takes eid before pid, unlike the overloads above. A page already stored in the local
     * database grants access without the payment check.
     */
    public void launchEdition(Context context, String eid, String pid, int selectedPage, String pageGuid) {
        setSelectedPageGuid(pageGuid);
        PS_Edition edition = getEdition(pid,eid);
        PS_PageModel page = getDownloadManager().getEditionDataSource().getPage(pageGuid);
        if (page != null){
            launchEdition(context,edition,selectedPage,true);
        } else {
            launchEdition(context,edition,selectedPage);
        }
    }

    public void launchEdition(Context context, PS_Edition edition){
        launchEdition(context,edition,1,false);
    }

	public void launchEdition(Context context, PS_Edition edition, int selectedPage){
		launchEdition(context,edition,selectedPage,false);
	}

	public boolean isFromDownloads() {
		return fromDownloads;
	}

	public void setFromDownloads(boolean fromDownloads) {
		this.fromDownloads = fromDownloads;
	}

	protected boolean fromDownloads = false;

	/**
	 * Null editions return silently. selectedEdition changes before permission is known, and an
	 * edition whose stored download_state is 4 skips the payment check.
	 */
	public void launchEdition(final Context context, final PS_Edition edition, final int selectedPage, boolean allowAccess){
		if (edition == null) return;
		selectedEdition = edition;

		String eid = edition.editionguid;
		String pid = edition.pubguid;
        boolean grantAccess = allowAccess;
        PS_EditionModel thisEdition = getDownloadManager().getEditionDataSource().getEdition(eid);
        // editions already fully downloaded are always readable
        if (thisEdition != null && thisEdition.download_state == 4){
            grantAccess = true;
        }

		// The progress dialog is dismissed in both callbacks, so every path through the listener
		// closes it.
		final ProgressDialog dialog = ProgressDialog.show(context, "", getResources().getString(R.string.str_please_wait), true);
		requestDownloadPermission(context, pid, eid, grantAccess, new PS_Misc.GetAccessListener(){
			@Override
			public void onAccessGranted() {
                // Set before the reader tab opens so the reader reads the requested page.
                PS_Application.this.selectedPage = selectedPage;
                if (readerTab != null){
                    readerTab.editionFlag = true;
                }
				if (tabActivity != null){
					tabActivity.openReaderTab();
				}
				dialog.dismiss();
			}

			@Override
			public void onAccessDenied() {
				dialog.dismiss();
				// Without a network connection, a denial closes the dialog and opens nothing.
				if (isNetworkAvailable()){
					accessDenied(context, edition.pubguid, edition.editionguid,edition.date);
				}
			}
		});
	}

    /**
     * Same steps as the granted path of launchEdition but without a permission check or dialog;
     * tabActivity must be set.
     */
    protected void startReader(Context context, int selectedPage) {
        this.selectedPage = selectedPage;
        if (readerTab != null){
            readerTab.editionFlag = true;
        }
        tabActivity.openReaderTab();
    }

    public void registerReaderTab(PS_Reader readerTab) {
        this.readerTab = readerTab;
    }

    public void unloadCurrentEdition() {
        if (readerTab != null){
            readerTab.unloadCurrentEdition();
        }
    }

    /**
     * Unloads the open edition first, then clears data in the background behind a non-cancelable
     * dialog; only a finished clear refreshes the settings module's cache size.
     */
    public void clearData(final Context context, final PS_SettingsModule module) {
        try{
            unloadCurrentEdition();
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.str_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            PS_DataClearer dataClearer = new PS_DataClearer(PS_Application.this,new PS_Sollario.GenericListener(){

                @Override
				public void finished() {
					progressDialog.dismiss();					
					Toast.makeText(context,getResources().getString(R.string.str_application_data_cleared),Toast.LENGTH_SHORT).show();
                    module.updateCacheSize();
				}

				@Override
				public void cancelled() {
					progressDialog.dismiss();									
					// A cancelled clear shows the same "cleared" message as a finished one.
					Toast.makeText(context,getResources().getString(R.string.str_application_data_cleared),Toast.LENGTH_SHORT).show();
				}
            });
            dataClearer.execute();

        } catch(Exception e){
            e.printStackTrace();
            Toast.makeText(context,getResources().getString(R.string.str_could_not_clear_data),Toast.LENGTH_SHORT).show();
        }
    }

	
	/**
	 * Same flow as the overload above, without refreshing a settings module.
	 */
	public void clearData(final Context context){
		try{
            unloadCurrentEdition();
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(R.string.str_please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
			PS_DataClearer dataClearer = new PS_DataClearer(PS_Application.this,new PS_Sollario.GenericListener(){

				@Override
				public void finished() {
					progressDialog.dismiss();					
					Toast.makeText(context,getResources().getString(R.string.str_application_data_cleared),2000).show();
				}

				@Override
				public void cancelled() {
					progressDialog.dismiss();									
					Toast.makeText(context,getResources().getString(R.string.str_application_data_cleared),2000).show();
				}
				
			});
			dataClearer.execute();
					
		} catch(Exception e){
			e.printStackTrace();
			Toast.makeText(context,getResources().getString(R.string.str_could_not_clear_data),2000).show();
		}
	}
	
	/**
	 * Function that returns the facebook api key
	 * @return The facebook API key from the app settings manager
	 */
	public String getFacebookAPIKey(){		
		// Reads the settings field directly rather than through getAppSettings.
		return appSettingsManager.appSettings.facebookApiKey;
	}
	
	/**
	 * Function that returns twitter consumer key
	 * @return The consumer key fetched from the app settings manager
	 */
	public String getTwitterAPIKey(){		
		return  appSettingsManager.appSettings.SHKTwitterConsumerKey;
	}
	
	/**
	 * Function that returns twitter app secret
	 * @return The app secret from the app settings manager
	 */
	public String getTwitterAPISecret(){		
		return appSettingsManager.appSettings.SHKTwitterSecret;
	}

    /**
     * Lines are joined with <br/>; Html.fromHtml turns them into line breaks, and toString drops
     * the markup.
     */
    public String getFeedbackEmailBody() {
        String text = "Android App_ID: " + PACKAGE_NAME + "<br/>";
        text += "UDID: " + DEVICE_ID + "<br/>";
        text += "Device Model: " + MODEL + "<br/>";
        text += "OS Version: " + OS_VERSION + "<br/>";
        text += "App Version: " + APP_VERSION + "<br/>";
        text += "Framework Version: " + FRAMEWORK_VERSION + "<br/>";
        return Html.fromHtml(text).toString();
    }

    public String getFeedbackEmailSubject() {
        return getString(R.string.feedbackSubject);
    }

    /**
     * Reads the current configuration on every call, unlike the tablet flags fixed in onCreate.
     */
    public boolean isLandscape() {
       return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

    /**
     * Passes the URL and title to the web activity under the keys "url" and "title".
     */
    public void showWebDialog(Context context,  String url, String titleText) {
        Intent intent = new Intent(context,PS_WebActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("title",titleText);
        context.startActivity(intent);

    }

    /**
     * Built from the edition guid alone: eid "E1" gives EDITION_URL followed by "E1/edition.pdf".
     */
    public String getFullPDFLocation(String pid, String eid) {
        return EDITION_URL + eid  +"/edition.pdf" ;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Every assignment also calls initializeOmniture.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        initializeOmniture();
    }
}
