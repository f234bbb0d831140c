/*
 * Runs the app's main tab screen. onCreate first checks that the application is ready, then
 * applies settings for fullscreen, tab bar, payments, push prompt, analytics, header, background
 * and banner advert, adds the tabs, and may jump to a tab chosen by the "firstCommand" extra. If
 * the check fails, or settings or publications are missing, it starts the splash activity and
 * finishes. Every tab change passes through changeTheTab, which shows or hides the header and
 * banner using the PS_TabInfo that addTab stored in tabInfos, and records lastTab and oldTab for
 * goBack. Payment setup runs at most once and shows a progress dialog that onSubscriptionsVerified
 * closes.
 */
package com.sollario.android.reader.framework.activities.tabs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.downloads.PS_DownloadsTab;
import com.sollario.android.reader.framework.activities.tabs.home.PS_HomeTab;
import com.sollario.android.reader.framework.activities.tabs.settings.PS_SettingsTab;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.core.PS_TabInfo;
import com.sollario.android.reader.framework.thirdparty.googleanalytics.PS_GoogleAnalytics;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.pushsdk.PushSDK;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PS_TabHostActivity extends TabActivity
{
	//Tag for logging
	private static String TAG = "PSREADER";

	//Tab TAGS
	public static String HOME_TAB = "home_tab";
	/**
	 * These tags are passed to newTabSpec by addTab and used again by the open*Tab methods and by
	 * getLocalActivityManager().getActivity() to find each tab's activity.
	 */
	public static String TITLES_TAB = "titles_tab";
	public static String ARCHIVE_TAB = "archive_tab";
	public static String READER_TAB = "reader_tab";
	public static String DOWNLOADS_TAB = "downloads_tab";
	public static String SUBS_TAB = "subs_tab";
	public static String SETTINGS_TAB = "settings_tab";
	public static String MORE_TAB = "more_tab";

	/**
	 * Created only when payments start while the network is available; set back to null once
	 * dismissed.
	 */
	protected ProgressDialog verifyProgressDialog;

	private PS_GoogleAnalytics googleAnalytics;

	public PS_Application application;
	public PS_AppSettings appSettings;

	/**
	 * Set to true by addTabs when a home tab is added; addTabs and resetTabs read it before
	 * looking up the home activity.
	 */
	public boolean hasHomeTab = false;

	public TabHost tabHost;

	/**
	 * Keyed by tab tag and filled by addTab; when resetTabs adds the same tags again, put replaces
	 * the old entries.
	 */
	public HashMap<String, PS_TabInfo> tabInfos;

	// array list of publications
	public ArrayList<PS_Publication> publications;

	// boolean for using a banner ad
	public String lastTab = "";
	/**
	 * Set to true only when onCreate finds a non-empty advert URL for this device size;
	 * showHideBanner also checks network and orientation.
	 */
	public boolean showBanner = false;
	public WebView bannerAd;

	public String advertUrl;
	public boolean usesPayments;
	public boolean paymentsInitialised;
	/**
	 * Holds the value lastTab had when the latest tab change began, so goBack can return one step
	 * further back after access is denied.
	 */
	private String oldTab;

	/**
	 * Stays 0 when the extra is missing, because getInt then returns 0. A value of 1, 2 or 3 picks
	 * the downloads, settings or reader tab.
	 */
	private int initialCommand;

	/**
	 * Receives every tab change, including those made by setCurrentTab calls in this class, and
	 * passes it to changeTheTab.
	 */
	protected TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener()
	{
		public void onTabChanged( String tabId )
		{
			changeTheTab( tabId );
		}
	};

	/**
	 * goBack reads this flag and clears it.
	 */
	public boolean accessDeniedFlag = false;

	/**
	 * Set by setResetFlag and cleared in onResume, which then calls goBack.
	 */
	boolean resetFlag = false;

	protected void onCreate( Bundle savedInstanceState )
	{
		Log.i( TAG, "TABHOST: oncreate" );

		super.onCreate( savedInstanceState );

		// Must be assigned before validityCheck runs, because validityCheck reads this field.
		application = (PS_Application) getApplication();

		if( getIntent().getExtras() != null )
		{
			initialCommand = getIntent().getExtras().getInt("firstCommand");
		}

		if( validityCheck() )
		{
			// Make the app fullscreen on Amazon devices when configured
			if( Boolean.parseBoolean( getString( R.string.ps_fullscreen_mode ) ) && application.isAmazon() )
			{
				getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN );
			}

			// set the content view
			setContentView( R.layout.ps_main );

			// Boolean.parseBoolean returns true only for "true" in any letter case, so any other
			// resource text hides the tab bar.
			boolean showTabBar = Boolean.parseBoolean( getString( R.string.ps_show_tab_bar ));

			tabHost = getTabHost();
			tabHost.getTabWidget().setStripEnabled( false );

			if( !showTabBar )
			{
				tabHost.getTabWidget().setVisibility( View.GONE );
			}

			tabHost.getTabWidget().setDividerDrawable( null);

			// Created before the listener is attached and before addTabs runs, so showHideHeader
			// and showHideBanner always find a map.
			tabInfos = new HashMap<String, PS_TabInfo>( );

			tabHost.setOnTabChangedListener( tabChangeListener );

			application.getDownloadManager().setContext( this );

			// Registers this activity so the application and its download manager can call back
			// into it.
			application.setTabActivity( this );

			appSettings = application.getAppSettingsManager().getAppSettings();

			// With a network, the account lookup decides whether payments start. Without one,
			// payments start at once.
			if( application.usesPayments ) 
			{	
				if( application.isNetworkAvailable() )
				{
					checkAccounts();
				}
				else 
				{
					initializePayments();
				}
			}

			// The prompt appears only when push is enabled in settings and
			// PushSDK.checkUserPreference returns false. Cancelling it, whether by back, by
			// touching outside or by choosing "No", stores false.
			if( appSettings != null && appSettings.usePush.equalsIgnoreCase("yes" ) && !PushSDK.checkUserPreference( this ) )
			{
				Dialog accountDialog = showPushDialog();
				accountDialog.setCancelable( true );
				accountDialog.setCanceledOnTouchOutside( true );
				accountDialog.show();
				// The listener is attached after show(), but it still runs for any later cancel of
				// this dialog.
				accountDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						PushSDK.setUserPreference( application, false );
					}
				});

			}

			publications = application.getPublications();

			// If either value is missing, the user is sent to splash without the firstCommand
			// extra.
			if( ( appSettings != null ) && ( publications != null ) )
			{

				// more set up required
				doMoreCreating();

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics( metrics );
				int density = metrics.densityDpi; 

				setScreenDensity( density );

				// The tracking code is chosen by isTab. A null or empty code leaves
				// googleAnalytics null, so onDestroy skips the close calls.
				if( application.isTab )
				{
					if( appSettings.GAIpadCode != null && appSettings.GAIpadCode.length() > 0 )
					{
						googleAnalytics = application.getGoogleAnalytics();
						googleAnalytics.initialize( appSettings.GAIpadCode, getApplicationContext() );
					}
				}
				else
				{

					if( appSettings.GAIphoneCode != null && appSettings.GAIphoneCode.length() > 0 )
					{
						googleAnalytics = application.getGoogleAnalytics();
						googleAnalytics.initialize( appSettings.GAIphoneCode, getApplicationContext() );
					}

				}

				// if the header img is meant to be shown
				if( appSettings.showHeader != null  && appSettings.showHeader.equalsIgnoreCase("yes"  ) )
				{
					// load and set the header img
					setHeaderImg();
				}

				// if the bg colour has been set
				if( appSettings.bgColour != null )
				{
					// if the background colour is meant to be a gradient
					if( appSettings.useGradientBackground.equalsIgnoreCase( "yes" ) )
					{
						// set the gradient bg up
						setBgGradient();
					}
					else
					{
						setBgColour( appSettings.bgColour );
					}
				}

				// The view is looked up in all cases, but a URL is loaded into it only when one is
				// configured.
				bannerAd = (WebView) findViewById( R.id.ps_main_banner );

				//Set up banner ad if required
				if( application.isXLargeTab )
				{
					// On extra-large tablets the advert URL comes from the iPad field; on other
					// devices it comes from the general field.
					if( ( appSettings.IPadCustomAdvertURLOnOtherScreens != null ) && ( appSettings.IPadCustomAdvertURLOnOtherScreens.length() > 0 ) )
					{
						advertUrl = appSettings.IPadCustomAdvertURLOnOtherScreens;
						showBanner = true;
						// load the webview with the banner ad
						bannerAd.loadUrl( advertUrl );
					}
				}
				else
				{
					if( ( appSettings.CustomAdvertURLOtherScreens != null ) && ( appSettings.CustomAdvertURLOtherScreens.length() > 0 ) )
					{
						advertUrl = appSettings.CustomAdvertURLOtherScreens;
						showBanner = true;
						// load the webview with the banner ad
						bannerAd.loadUrl( advertUrl );
					}
				}

				if( showBanner )
				{
				}

				// Sets the first banner visibility before any tab exists; after this, tab changes
				// adjust it.
				showHideBanner();

				// set the usesPayments boolean
				usesPayments = application.usesPayments;

				// Runs after usesPayments is copied, so tab activities created here can read it.
				addTabs();

				// For example, firstCommand 2 gives initialCommand 2, which opens the settings tab
				// once all tabs exist.
				if (initialCommand == 1)
					openDownloadsTab();
				else if (initialCommand == 2)
					openSettingsTab();
				else if (initialCommand == 3)
					openReaderTab();

			}
			else
			{
				// Settings or publications are missing, so the app goes back through splash to
				// load them.
				Intent intent = new Intent( this, application.getSplashClass() );
				startActivity( intent );
				finish();
			}
		}
		else
		{
			Intent intent = new Intent( this, application.getSplashClass() );
			// Passes the requested command on, so splash can hand it back when this activity
			// restarts.
			intent.putExtra("firstCommand", initialCommand);
			startActivity( intent );
			finish();
		}

	}

	/**
	 * Starts one server lookup for each account of the two matched types. Each result may call
	 * initializePayments, but its guard lets payments start only once.
	 */
	private void checkAccounts()
	{
		Account[] accounts = AccountManager.get( this ).getAccounts();
		for ( Account account : accounts )
		{
			String email = account.name;
			Log.d("ReaderDebug", "name " + email);
			if( account.type.equals("com.google") || account.type.equals( "com.amazon.account" ))
			{
				doAccountCheck( email );
			}
		}
	}

	/**
	 * Builds the lookup URL from the package name and the account name, then fetches it in the
	 * background. A response_code of "OK" shows a toast and turns off payments on the application.
	 * Any other code, unparseable JSON (response stays ""), or a cancelled request calls
	 * initializePayments.
	 */
	private void doAccountCheck( String email )
	{
		String bundleID = getPackageName();
		String url = "https://mobileapi.example/api/users/bundleid/"+ bundleID + "/email/" + email; 
		PS_HttpRetriever retriever = new PS_HttpRetriever( this, url, new PS_HttpRetriever.HttpRetrieverListener()
		{
			@Override
			public void finished(String result)
			{
				String response = "";
				try
				{
					JSONObject jObj = new JSONObject( result );
					// optString returns "" when the key is missing, which leads to the payments
					// branch.
					response = jObj.optString( "response_code" );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}

				if ( !response.equals( "OK" ))
				{
					initializePayments();
				}
				else
				{
					Toast.makeText(PS_TabHostActivity.this, "You are logged in as a test user", Toast.LENGTH_SHORT).show();
					// Only the application's flag changes here; the activity's usesPayments keeps
					// the value copied in onCreate.
					application.usesPayments = false;
				}
			}

			@Override
			public void cancelled()
			{
				initializePayments();
			}
		});
		retriever.execute();
	}

	/**
	 * Builds the dialog without showing it. "Yes" stores a true preference and registers for push.
	 * "No" cancels the dialog, so the cancel listener set in onCreate stores false.
	 */
	private Dialog showPushDialog()
	{
		android.content.DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick( DialogInterface dialog, int which )
		    {
		        if( which == DialogInterface.BUTTON_POSITIVE )
	            {
		        	PushSDK.setUserPreference( application, true );
		        	application.registerForPush( application, null );
	            } 
	            else
	            {
	                dialog.cancel();
	            }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( getString( R.string.str_push ) );
		builder.setMessage( getString( R.string.str_push_preference ) );
		builder.setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener);
		return builder.create();

	}

	/**
	 * When the ps_override_backbutton resource is true, back moves toward tab 0 before leaving.
	 * With more than one publication, tab 3 goes to 1, 1 goes to 0, and 0 falls through to the
	 * default back action. Otherwise any tab except 0 goes straight to 0.
	 */
	public void onBackPressed() {

		if( this.getResources().getBoolean( R.bool.ps_override_backbutton ))
		{
			if( appSettings.publications.size() > 1 )
			{
				if( tabHost.getCurrentTab() == 0 )
				{
					super.onBackPressed();
				}
				else if( tabHost.getCurrentTab() == 1 )
				{
					tabHost.setCurrentTab( 0 );
				} 
				else 
				{
					tabHost.setCurrentTab( 1 );
				}
			}
			else
			{
				if( tabHost.getCurrentTab() == 0 )
				{
					super.onBackPressed();
				}
				else
				{
					tabHost.setCurrentTab( 0 );
				}
			}

		}
		else 
		{
			super.onBackPressed();
		}
	}

	/**
	 * Sets at most one density flag on the application; a density that matches none of these
	 * constants leaves every flag untouched.
	 */
	private void setScreenDensity( int density )
	{
		if( density == DisplayMetrics.DENSITY_MEDIUM )
		{
			application.setMidDensity( true );
		}
		else if ( density == DisplayMetrics.DENSITY_HIGH )
		{
			application.setHighDensity( true );
		}
		else if ( density == DisplayMetrics.DENSITY_XHIGH )
		{
			application.setXHighDensity( true );
		}
		else if ( density == DisplayMetrics.DENSITY_TV )
		{
			application.setTVDensity(true);
		}
		else if( density == DisplayMetrics.DENSITY_XXHIGH )
		{
			application.setXXHighDensity( true );
		}
	}


	/**
	 * The flag is set before any work, so later calls from other account lookups or the offline
	 * path do nothing. The spinner appears only when online.
	 */
	protected void initializePayments()
	{
		if (!paymentsInitialised)
		{
			paymentsInitialised = true;
			if( application.isNetworkAvailable() )
			{
				showVerifySpinner();
			}

			application.initializePayments( this );

			PS_SubscriptionManager subManager = application.getSubscriptionManager();

			Log.i("verify", "initializePayments PS_TabHostActivity 253");
			// Completion is forwarded to onSubscriptionsVerified, which subclasses can override.
			subManager.initialize( new PS_Misc.SubscriptionsVerifiedListener() 
			{
				@Override

				public void onSubscriptionsVerified() 
				{
					PS_TabHostActivity.this.onSubscriptionsVerified();
				}

			});
		}
	}


	protected void showVerifySpinner()
	{
		this.verifyProgressDialog = new ProgressDialog( this );
		verifyProgressDialog.setMessage( "Verifying subscription" );
		verifyProgressDialog.show();
	}

	/**
	 * The dialog may not exist if payments started offline, or if it was already dismissed, so it
	 * is null-checked.
	 */
	protected void onSubscriptionsVerified()
	{
		if (this.verifyProgressDialog != null) 
		{
			verifyProgressDialog.dismiss();
			verifyProgressDialog = null;
		}
	}


	/**
	 * Hook that onCreate calls right after settings and publications are confirmed, and before
	 * density, analytics, visual setup and addTabs.
	 */
	protected void doMoreCreating()
	{

	}

	protected boolean validityCheck()
	{
		// True only when the application object exists and reports that it is initialized;
		// onCreate and onResume depend on this result.
		return ( ( application != null ) && ( application.isInitialized ) );
	}

	/**
	 * Forwards the change to the reader and archive tab activities if they exist. It reloads the
	 * header, because the image depends on orientation, and checks the banner again, because
	 * landscape hides it.
	 */
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		Activity activity = getLocalActivityManager().getActivity( READER_TAB );
		if (activity != null) 
		{
			activity.onConfigurationChanged(newConfig);
		}

		activity = getLocalActivityManager().getActivity( ARCHIVE_TAB );
		if (activity != null) 
		{
			activity.onConfigurationChanged(newConfig);
		}

		if( appSettings.showHeader != null  && appSettings.showHeader.equalsIgnoreCase("yes" ) )
		{
			setHeaderImg();
		}

		showHideBanner( tabHost.getCurrentTabTag() );
	}

	/**
	 * Adds tabs in this order: home (optional), titles (only with more than one publication),
	 * archive, reader (optional), downloads, settings. A tab's index therefore depends on which
	 * optional tabs are present.
	 */
	protected void addTabs()
	{
		// add home tab if required
		if( application.showHomeTab() )
		{
			hasHomeTab = true;
			addTab( application.getHomeTabInfo() );
		}

		// If there are multiple title, show the title tab
		if (publications.size() > 1 )
		{
			addTab( application.getTitlesTabInfo() );
		}

		addTab( application.getArchiveTabInfo() );


		// add the reader tab if required
		if( application.showReaderTab() )
		{
			addTab( application.getReaderTabInfo() );
		}


		// add the downloads tab
		addTab( application.getDownloadsTabInfo() );

		// add the settings tab
		addTab( application.getSettingsTabInfo() );

		if( hasHomeTab )
		{
			Activity homeTab = getLocalActivityManager().getActivity( HOME_TAB );

			if( homeTab instanceof PS_HomeTab )
			{
				// Index 1 is the tab right after home: titles when there are several publications,
				// otherwise archive.
				tabHost.setCurrentTab( 1 );
			}
		}

		// Matches the header to whichever tab ended up current.
		showHideHeader( tabHost.getCurrentTabTag() );

	}

	/**
	 * Wraps the fields in a PS_TabInfo and passes it to the other overload.
	 */
	protected void addTab( final String tag, String label, int icon, Class activityClass, boolean showHeader )
	{
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = tag;
		tabInfo.label = label;
		tabInfo.icon = icon;
		tabInfo.c = activityClass;
		tabInfo.showHeader = showHeader;
		addTab( tabInfo );
	}

	/**
	 * Each tab runs tabInfo.c as its content activity, and its indicator is inflated from
	 * ps_tab_indicator with the label and icon. The info is stored by tag so header and banner
	 * lookups can find it.
	 */
	protected void addTab( PS_TabInfo tabInfo )
	{
		Intent intent = new Intent( this, tabInfo.c );

		TabHost.TabSpec spec = tabHost.newTabSpec( tabInfo.TAG ); 

		View tabview = LayoutInflater.from(this).inflate( R.layout.ps_tab_indicator, getTabWidget(), false );

		TextView title = (TextView) tabview.findViewById( R.id.title );
		title.setText( tabInfo.label );

		ImageView icon = (ImageView) tabview.findViewById( R.id.icon );
		icon.setImageResource( tabInfo.icon );

		spec.setIndicator( tabview );
		spec.setContent( intent );

		tabHost.addTab( spec );

		tabInfos.put( tabInfo.TAG, tabInfo );

	}

	/**
	 * Rebuilds every tab and then tries to select the tag that was current before. The home tab is
	 * set inactive during the rebuild and active again afterwards.
	 */
	public void resetTabs()
	{
		if( tabHost != null )
		{
			String tabTag = tabHost.getCurrentTabTag();

			if( hasHomeTab )
			{
				Activity homeTab = getLocalActivityManager().getActivity( HOME_TAB );

				if( homeTab instanceof PS_HomeTab )
				{
					((PS_HomeTab)homeTab).setActive( false );
				}
			}

			// Set the current tab to zero before clearing the tabs
			tabHost.setCurrentTab(0);
			// The current tab is set to 0 first, as the preceding comment notes, and then every
			// tab is removed.
			tabHost.clearAllTabs();

			addTabs();

			tabHost.setCurrentTabByTag( tabTag );

			// Marks the restored tab's indicator as selected and gives it focus.
			tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab()).setSelected( true );
			tabHost.getTabWidget().getChildTabViewAt( tabHost.getCurrentTab() ).requestFocus();

			if( hasHomeTab )
			{
				Activity homeTab = getLocalActivityManager().getActivity( HOME_TAB );

				if( homeTab instanceof PS_HomeTab )
				{
					((PS_HomeTab)homeTab).setActive( true );
				}

			}

		}
	}


	public void openReaderTab()
	{

		// Any exception from switching to the reader tab is caught and only logged.
		try 
		{
			if( READER_TAB != null ) 
			{
				tabHost.setCurrentTabByTag( READER_TAB );	
			}
		}
		catch( Exception ex ) 
		{

			ex.printStackTrace();

		}

	}

	public void openDownloadsTab()
	{
		tabHost.setCurrentTabByTag( DOWNLOADS_TAB );
	}

	/**
	 * Switches to the downloads tab first, so its activity exists, then shows page downloads. A
	 * missing activity or an activity of another class raises an exception, which is logged.
	 */
	public void openDownloadsTabToPages()
	{
		tabHost.setCurrentTabByTag( DOWNLOADS_TAB );
		try
		{
			PS_DownloadsTab downloadsTab = (PS_DownloadsTab) getLocalActivityManager().getActivity( DOWNLOADS_TAB );
			downloadsTab.showPageDownloads();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Same steps as openDownloadsTabToPages, but it shows edition downloads instead.
	 */
	public void openDownloadsTabToEditions()
	{
		tabHost.setCurrentTabByTag( DOWNLOADS_TAB );
		try
		{
			PS_DownloadsTab downloadsTab = (PS_DownloadsTab) getLocalActivityManager().getActivity( DOWNLOADS_TAB );
			downloadsTab.showEditionsDownloads();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	public void openTitleTab()
	{
		tabHost.setCurrentTabByTag( TITLES_TAB );
	}

	public void openArchiveTab()
	{
		tabHost.setCurrentTabByTag( ARCHIVE_TAB );
	}

	public void openSettingsTab()
	{
		tabHost.setCurrentTabByTag( SETTINGS_TAB );
	}

	public void openHomeTab()
	{
		tabHost.setCurrentTabByTag( HOME_TAB );
	}

	public void openSubsTab() 
	{
		tabHost.setCurrentTabByTag( SUBS_TAB );
	}

	/**
	 * load the main header img and set it to the imageview
	 */
	protected void setHeaderImg()
	{
		// get the image header view
		ImageView view = (ImageView) findViewById( R.id.main_banner );
		setImageViewToHeaderImg( view );
	}

	/**
	 * Casts the given view, so any view that is not an ImageView throws ClassCastException.
	 */
	public void setThisImageViewToHeader( View imgView )
	{
		setImageViewToHeaderImg( (ImageView) imgView );
	}

	/**
	 * When settings are dynamic, it decodes header_port.jpg, or header_land.jpg in landscape, from
	 * the resources folder under the app's files directory; a missing file is only logged.
	 * Otherwise it uses the bundled portrait drawable.
	 */
	protected void setImageViewToHeaderImg( ImageView view )
	{
		// dynamic header images are loaded from the resources folder
		if( appSettings.isDynamic )
		{
			try
			{
				String img = "header_port.jpg";

				if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
				{
					img = "header_land.jpg";
				}

				//Load in file
				File file = new File( getFilesDir() + "/resources/" + img );
				// Throws FileNotFoundException here when the image has not been saved yet.
				FileInputStream fis = new FileInputStream( file );

				//Set up BitMap options
				BitmapFactory.Options bfOptions=new BitmapFactory.Options();
				// Turns off dithering and marks the bitmap as purgeable with a shareable input,
				// for header decoding.
				bfOptions.inDither=false; 
				bfOptions.inPurgeable=true; 
				bfOptions.inInputShareable=true;

				if( fis != null )
				{
					//Set image on view
					view.setImageBitmap( BitmapFactory.decodeStream( fis, null, bfOptions ) );
					// The stream is closed only after decodeStream has read it all.
					fis.close();

				}

			}
			catch( FileNotFoundException e )
			{
				e.printStackTrace();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		else
		{
			view.setImageResource( R.drawable.ps_header_img_port );
		}
	}

	/**
	 * sets a gradient bg for the appliaction
	 */
	private void setBgGradient()
	{
		// get the application bg colour view, this is the root layout of the container
		View view = findViewById( R.id.root_container );

		// get the colours for the gradient from the app settings
		int[] colors = {
				Color.parseColor( appSettings.gradientTopColour ),
				Color.parseColor( appSettings.gradientBottomColour )
		};

		// set up the gradient object
		GradientDrawable gradient = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, colors );

		// add the gradient to the background view
		view.setBackgroundDrawable( gradient );
	}


	/**
	 * sets the background colour of the applications view
	 */
	private void setBgColour( String bgColour )
	{
		View view = findViewById( R.id.root_container );
		// PS_Sollario.getColourCode turns the settings string into the colour int the view needs.
		view.setBackgroundColor( PS_Sollario.getColourCode( bgColour ));
	}

	/**
	 * Stores lastTab in oldTab before anything changes, then sets header and banner for the
	 * requested tab. application.tabSwitch returns the tab id to record; a null result leaves
	 * lastTab as it was. For example, moving from home to settings gives oldTab home, lastTab
	 * settings, and a refreshed cache size.
	 */
	public void changeTheTab( String tabId )
	{
		oldTab = lastTab;

		showHideHeader( tabId );
		showHideBanner( tabId );

		String newTabId = application.tabSwitch( this, this, tabId );

		if( newTabId != null ) 
		{
			// set the last tab id
			lastTab = newTabId;

			if( newTabId.equalsIgnoreCase( SETTINGS_TAB )  ) 
			{
				//Update cache size
				updateCacheSize();
			}
		}
		else
		{
			Log.d("ReaderDebug", "NULLL");
		}

		// Animates only when the show_tab_animation resource parses as true.
		if( Boolean.parseBoolean( getString( R.string.show_tab_animation ) ) ) 
		{
			animateView();
		}

	}

	/**
	 * The slide applies to the content view of the tab that is now current.
	 */
	protected void animateView()
	{
		View currentView = getTabHost().getCurrentView();
		currentView.setAnimation( inFromRightAnimation( ));
	}

	public void animateViewBack()
	{
		View currentView = getTabHost().getCurrentView();
		currentView.setAnimation( outToRightAnimation( ) );
	}

	public Animation inFromRightAnimation( ) 
	{
		// Starts one full parent width to the right and slides to rest in 240 ms, speeding up as
		// it goes.
		Animation inFromRight = new TranslateAnimation( Animation.RELATIVE_TO_PARENT,   +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f );
		inFromRight.setDuration( 240 );
		inFromRight.setInterpolator( new AccelerateInterpolator( ) );
		return inFromRight;
	}

	public Animation outToRightAnimation() {
		// Starts one full parent width to the left and slides to rest in 240 ms, speeding up as it
		// goes.
		Animation outtoLeft = new TranslateAnimation(  Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,    0.0f,  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f );
		outtoLeft.setDuration( 240 );
		outtoLeft.setInterpolator( new AccelerateInterpolator( ) );
		return outtoLeft;
	}

	/**
	 * Tags not found in tabInfos leave the header as it is. Otherwise the tab's showHeader flag
	 * decides whether the header container is visible.
	 */
	protected void showHideHeader( String tag )
	{
		if( tabInfos.containsKey( tag ) )
		{
			PS_TabInfo tabInfo = tabInfos.get( tag );

			View header = this.findViewById( R.id.ps_main_banner_container );

			if( header != null )
			{
				if( tabInfo.showHeader )
				{
					header.setVisibility( View.VISIBLE );
				}
				else
				{
					header.setVisibility( View.GONE );
				}
			}
		}
	}

	/**
	 * Does nothing for unknown tags or when no banner is configured. The reader tab always hides
	 * the banner; other tabs go through the network and orientation check.
	 */
	protected void showHideBanner( String tag )
	{
		if( tabInfos.containsKey( tag ) && showBanner )
		{
			if( tag.equals( READER_TAB ) )
			{
				hideBanner();
			}
			else
			{
				showHideBanner();
			}
		}
	}

	protected void showHideBanner()
	{
		// Visible only when all three hold: network available, banner configured, and not
		// landscape.
		if( application.isNetworkAvailable() && showBanner && !application.isLandscape() )
		{
			showBanner();
		}
		else
		{
			hideBanner();
		}
	}

	protected void showBanner()
	{
		if( bannerAd != null )
		{
			bannerAd.setVisibility( View.VISIBLE );
		}
	}

	protected void hideBanner()
	{
		if( bannerAd != null )
		{
			bannerAd.setVisibility( View.GONE );
		}
	}

	/**
	 * After an access denial it returns once to oldTab and clears the flag. Otherwise it returns
	 * to lastTab. For example, after moving from home to a denied subs tab, it goes back to home.
	 */
	public void goBack()
	{
		if (accessDeniedFlag)
		{
			accessDeniedFlag = false;
			if (oldTab != null)
			{
				tabHost.setCurrentTabByTag( oldTab );
				return;
			}
		}

		if( lastTab != null ) 
		{
			tabHost.setCurrentTabByTag( lastTab );
		}
	}

	protected void onResume()
	{
		Log.i( TAG, "TABHOST: onresume" );
		super.onResume();

		// return to the previous tab once the reset flag has been set
		if ((validityCheck()) && (resetFlag)){
			resetFlag = false;
			goBack();
		}

		try 
		{
			// lastTab starts as "", so before any tab change this comparison is simply false. The
			// catch handles the case where lastTab is null.
			if( lastTab.equalsIgnoreCase( SETTINGS_TAB ) ) 
			{
				//Update cache size
				updateCacheSize();
			}
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Refreshes the size shown on the settings tab. It is skipped if that activity does not exist
	 * yet, and other failures are logged.
	 */
	protected void updateCacheSize()
	{
		try 
		{
			PS_SettingsTab settingsTab = (PS_SettingsTab) getLocalActivityManager().getActivity( SETTINGS_TAB );
			if( settingsTab != null )
			{
				settingsTab.updateCacheSize();
			}
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}
	}

	public void setResetFlag(){
		resetFlag = true;
	}

	/**
	 * Stops analytics, runs the subclass hook, shuts down the application and unregisters this
	 * activity, then drops references so they are not used after destruction.
	 */
	protected void onDestroy()
	{
		Log.i( TAG, "ondestroy" );
		super.onDestroy();

		if( googleAnalytics != null )
		{
			googleAnalytics.track_app_close();
			googleAnalytics.stop();
			googleAnalytics = null;
		}

		doDestroying();

		application.destroy();
		application.setTabActivity( null );

		application = null;
		tabHost = null;
		publications = null;
		appSettings = null;
	}

	/**
	 * Hook that runs after analytics has stopped and before application.destroy().
	 */
	protected void doDestroying()
	{

	}

}
