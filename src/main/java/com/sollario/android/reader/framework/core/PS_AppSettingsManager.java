/*
 * Builds the single PS_AppSettings object the application reads its configuration from, and can
 * store it back to the default shared preferences. For a non-dynamic application, initialize fills
 * the object from string resources. For a dynamic application, it rebuilds the object from
 * preference keys, but only after updateAppSettings has written them once. setAppSettings replaces
 * the object, recomputes the application's payments flag from the publications, and then calls
 * updateAppSettings, so the next initialize can restore the same values. The publication list is
 * stored as two pipe-separated strings, one of GUIDs and one of titles, matched by position.
 */
package com.sollario.android.reader.framework.core;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;

/**
 * Loads application settings from resources or, for dynamic apps, from the shared preferences
 */
public class PS_AppSettingsManager {

    /**
     * Owning application, which supplies the resources, the preferences context and the dynamic
     * flag, and receives the payments flag; destroy sets it to null, after which every method but
     * the getter and destroy will fail.
     */
    protected PS_Application application;
    /**
     * Current settings: null until initialize or setAppSettings assigns it, and kept unchanged by
     * initialize for a dynamic app whose preferences have not been written yet.
     */
    protected PS_AppSettings appSettings;

    /**
     * Only stores the application; no settings are loaded until initialize runs.
     */
    public PS_AppSettingsManager(PS_Application application) {
        this.application = application;
    }

    /**
     * Chooses the source from application.isDynamic(): resources for a fixed app, preferences for
     * a dynamic one. Each call that reaches a source replaces appSettings with a new object
     * instead of merging into the old one.
     */
    protected void initialize() {
        if (!application.isDynamic()) {
            Resources res = application.getResources();
            appSettings = new PS_AppSettings();
            // Resource-built settings are marked non-dynamic, and only the subset of fields listed
            // here is filled; every other field keeps whatever default PS_AppSettings gives it.
            appSettings.isDynamic = false;
            appSettings.usesPayments = res.getString(R.string.ps_uses_payments);
            appSettings.bgColour = res.getString(R.string.ps_bg_color);
            appSettings.selectedColour = res.getString(R.string.ps_selected_colour);
            appSettings.showlogo = res.getString(R.string.ps_show_logo);
            appSettings.facebookApiKey = res.getString(R.string.ps_facebook_key);
            appSettings.facebookApiSecret = res.getString(R.string.ps_facebook_secret);
            appSettings.SHKTwitterConsumerKey = res.getString(R.string.ps_twitter_key);
            appSettings.SHKTwitterSecret = res.getString(R.string.ps_twitter_secret);
            appSettings.showHeader = res.getString(R.string.ps_show_header);
            appSettings.privacylocation = res.getString(R.string.ps_privacy_url);
            appSettings.aboutlocation = res.getString(R.string.ps_terms_url);
            appSettings.faqlocation = res.getString(R.string.ps_faq_url);
            appSettings.showListViewButton = res.getString(R.string.ps_show_listview_button);
            appSettings.btnListViewBGColour = res.getString(R.string.ps_button_listview_bg_colour);
            appSettings.btnListViewTextColour = res.getString(R.string.ps_button_listview_text_colour);
            appSettings.showReadButton = res.getString(R.string.ps_show_read_button);
            appSettings.btnReadBGColour = res.getString(R.string.ps_button_read_bg_colour);
            appSettings.btnReadTextColour = res.getString(R.string.ps_button_read_text_colour);
            appSettings.showSelectedTitle = res.getString(R.string.ps_show_selected_title);
            appSettings.showDownloadButton = res.getString(R.string.ps_show_download_button);
            appSettings.btnDownloadBGColour = res.getString(R.string.ps_button_download_bg_colour);
            appSettings.btnDownloadTextColour = res.getString(R.string.ps_button_download_text_colour);
            appSettings.showRefreshButton = res.getString(R.string.ps_show_refresh_button);
            appSettings.refreshButtonBackgroundColour = res.getString(R.string.ps_button_refresh_bg_colour);
            appSettings.refreshButtonTextColour = res.getString(R.string.ps_button_refresh_text_colour);
            appSettings.namereader = res.getString(R.string.ps_namereader);
            appSettings.namesubs = res.getString(R.string.ps_namesubs);
            appSettings.namearchive = res.getString(R.string.ps_namearchive);
            appSettings.namedownloads = res.getString(R.string.ps_namedownloads);
            appSettings.namesettings = res.getString(R.string.ps_namesettings);
            appSettings.ContactDeveloperEmail = res.getString(R.string.ps_contactdeveloperemail);
            appSettings.reverseReader = res.getString(R.string.ps_reverse_reader);
            appSettings.usePush = res.getString(R.string.ps_use_push);
            appSettings.showSecondBox = res.getString(R.string.ps_show_second_box);
            // Handle config of multiple publications
            String pubGuidsStr = res.getString(R.string.ps_pub_guids);
            // Titles pair with GUIDs by index, so the titles resource must hold at least as many
            // entries as the GUID resource.
            String pubTitlesStr = res.getString(R.string.ps_pub_titles);
            // Without a limit, split drops trailing empty entries, so "g1|g2|" gives two GUIDs. An
            // empty resource still gives one element, the empty string, and this loop has no
            // length check, so that case adds one publication with an empty GUID.
            String[] pubGuids = pubGuidsStr.split("\\|");
            String[] pubTitles = pubTitlesStr.split("\\|");
            // Each GUID becomes one publication, in resource order, added to whatever list the new
            // PS_AppSettings starts with.
            for (int i = 0; i < pubGuids.length; i++) {
                String thisGuid = pubGuids[i];
                String thisTitle = pubTitles[i];
                PS_PublicationSettings thisPublication = new PS_PublicationSettings();
                thisPublication.GUID = thisGuid;
                thisPublication.name = thisTitle;
                appSettings.publications.add(thisPublication);
            }
        } else {
            // Reads the same default preferences file that updateAppSettings writes, so the key
            // names in both methods have to match exactly.
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(application);
            // "first_run" defaults to true when absent, so on a fresh install this branch is
            // skipped and appSettings stays as it was. It turns false only once updateAppSettings
            // has committed the whole set.
            if(!mPrefs.getBoolean("first_run",true)){
                appSettings = new PS_AppSettings();
                // Marks the loaded copy as dynamic whatever value it had when it was saved, since
                // this flag is not among the stored keys.
                appSettings.isDynamic = true;
                // Keys in this first block default to null when missing, so readers of these
                // fields must allow for null.
                appSettings.appid = mPrefs.getString("appid", null);
                appSettings.appdetails = mPrefs.getString("appdetails", null);
                appSettings.usesPayments = mPrefs.getString("usesPayments", null);
                appSettings.showSelectedTitle = mPrefs.getString("showSelectedTitle", null);
                appSettings.usesiPadAdvertsOtherScreens = mPrefs.getString("usesiPadAdvertsOtherScreens", null);
                appSettings.CustomAdvertURLReader = mPrefs.getString("CustomAdvertURLReader", null);
                appSettings.CustomAdvertURLOtherScreens = mPrefs.getString("CustomAdvertURLOtherScreens", null);
                appSettings.ChangeAdvertOnSwipe = mPrefs.getString("ChangeAdvertOnSwipe", null);
                appSettings.bgColour = mPrefs.getString("bgColour", null);
                appSettings.useRedLinks = mPrefs.getString("useRedLinks", null);
                appSettings.useGradientBackground = mPrefs.getString("useGradientBackground", null);
                appSettings.gradientTopColour = mPrefs.getString("gradientTopColour", null);
                appSettings.gradientBottomColour = mPrefs.getString("gradientBottomColour", null);
                appSettings.useBackgroundImage = mPrefs.getString("useBackgroundImage", null);
                appSettings.backgroundTileImage = mPrefs.getString("backgroundTileImage", null);
                appSettings.selectedColour = mPrefs.getString("selectedColour", null);
                appSettings.selectedFont = mPrefs.getString("selectedFont", null);
                appSettings.showHeader = mPrefs.getString("showHeader", null);
                appSettings.showlogo = mPrefs.getString("showlogo", null);
                appSettings.LogoPortPhone = mPrefs.getString("LogoPortPhone", null);
                appSettings.LogoPortTablet = mPrefs.getString("LogoPortTablet", null);
                appSettings.LogoLandPhone = mPrefs.getString("LogoLandPhone", null);
                appSettings.LogoLandTablet = mPrefs.getString("LogoLandTablet", null);
                appSettings.showIntro = mPrefs.getString("showIntro", null);
                appSettings.showDownloadButton = mPrefs.getString("showDownloadButton", null);
                appSettings.btnDownloadBGColour = mPrefs.getString("btnDownloadBGColour", null);
                appSettings.btnDownloadTextColour = mPrefs.getString("btnDownloadTextColour", null);
                appSettings.showReadButton = mPrefs.getString("showReadButton", null);
                appSettings.btnReadBGColour = mPrefs.getString("btnReadBGColour", null);
                appSettings.btnReadTextColour = mPrefs.getString("btnReadTextColour", null);
                appSettings.showListViewButton = mPrefs.getString("showListViewButton", null);
                appSettings.btnListViewBGColour = mPrefs.getString("btnListViewBGColour", null);
                appSettings.btnListViewTextColour = mPrefs.getString("btnListViewTextColour", null);
                appSettings.autodownload = mPrefs.getString("autodownload", null);
                appSettings.rememberlastpage = mPrefs.getString("rememberlastpage", null);
                appSettings.aboutlocation = mPrefs.getString("aboutlocation", null);
                appSettings.faqlocation = mPrefs.getString("faqlocation", null);
                appSettings.SHKMyAppURL = mPrefs.getString("SHKMyAppURL", null);
                appSettings.facebookApiKey = mPrefs.getString("facebookApiKey", null);
                appSettings.facebookApiSecret = mPrefs.getString("facebookApiSecret", null);
                appSettings.SHKTwitterConsumerKey = mPrefs.getString("SHKTwitterConsumerKey", null);
                appSettings.SHKTwitterSecret = mPrefs.getString("SHKTwitterSecret", null);
                appSettings.SHKTwitterCallbackUrl = mPrefs.getString("SHKTwitterCallbackUrl", null);
                appSettings.Mobclix = mPrefs.getString("Mobclix", null);
                appSettings.namereader = mPrefs.getString("namereader", null);
                appSettings.namearchive = mPrefs.getString("namearchive", null);
                appSettings.namedownloads = mPrefs.getString("namedownloads", null);
                appSettings.namesettings = mPrefs.getString("namesettings", null);
                appSettings.nametitles = mPrefs.getString("nametitles", null);
                appSettings.namesubs = mPrefs.getString("namesubs", null);
                appSettings.splashtime = mPrefs.getString("splashtime", null);
                appSettings.CustomAdvertSplash = mPrefs.getString("CustomAdvertSplash", null);
                appSettings.brandlogo = mPrefs.getString("brandlogo", null);
                // The key "brandlogoret" differs from the field name brandlogoretina;
                // updateAppSettings uses the same short key, and both places must change together.
                appSettings.brandlogoretina = mPrefs.getString("brandlogoret", null);
                appSettings.numberofpagespreloading = mPrefs.getString("numberofpagespreloading", null);
                appSettings.hastiling = mPrefs.getString("hastiling", null);
                appSettings.hastilingpad = mPrefs.getString("hastilingpad", null);
                appSettings.AppShutdownSecs = mPrefs.getString("AppShutdownSecs", null);
                appSettings.LoadFirstTitle = mPrefs.getString("LoadFirstTitle", null);
                appSettings.InitGoogleInLibrary = mPrefs.getString("InitGoogleInLibrary", null);
                appSettings.GAIphoneCode = mPrefs.getString("GAIphoneCode", null);
                appSettings.GAIpadCode = mPrefs.getString("GAIpadCode", null);
                appSettings.IPadCustomAdvertURLInReader = mPrefs.getString("IPadCustomAdvertURLInReader", null);
                appSettings.IPadCustomAdvertURLOnOtherScreens = mPrefs.getString("IPadCustomAdvertURLOnOtherScreens", null);
                appSettings.IPadSplashTime = mPrefs.getString("IPadSplashTime", null);
                appSettings.IPadCustomAdvertSplash = mPrefs.getString("IPadCustomAdvertSplash", null);
                appSettings.IPhonePositionAdvertInReader = mPrefs.getString("IPhonePositionAdvertInReader", null);
                appSettings.IPadPositionAdvertInReader = mPrefs.getString("IPadPositionAdvertInReader", null);
                appSettings.IPhoneMobclixEnabled = mPrefs.getString("IPhoneMobclixEnabled", null);
                appSettings.IPadMobclixEnabled = mPrefs.getString("IPadMobclixEnabled", null);
                appSettings.IPhoneOmniture = mPrefs.getString("IPhoneOmniture", null);
                appSettings.IPadOmniture = mPrefs.getString("IPadOmniture", null);
                appSettings.IPhoneYahoo = mPrefs.getString("IPhoneYahoo", null);
                appSettings.IPadYahoo = mPrefs.getString("IPadYahoo", null);
                appSettings.IPhoneWebTrends = mPrefs.getString("IPhoneWebTrends", null);
                appSettings.IPadWebTrends = mPrefs.getString("IPadWebTrends", null);
                appSettings.IPhoneVideoEnabled = mPrefs.getString("IPhoneVideoEnabled", null);
                appSettings.IPadVideoEnabled = mPrefs.getString("IPadVideoEnabled", null);
                appSettings.IPhoneLinksEnabled = mPrefs.getString("IPhoneLinksEnabled", null);
                appSettings.IPadLinksEnabled = mPrefs.getString("IPadLinksEnabled", null);
                appSettings.IPhoneWebEnabled = mPrefs.getString("IPhoneWebEnabled", null);
                appSettings.IPadWebEnabled = mPrefs.getString("IPadWebEnabled", null);
                appSettings.ContactDeveloperEmail = mPrefs.getString("ContactDeveloperEmail", null);
                appSettings.usesAdvertsOtherScreens = mPrefs.getString("usesAdvertsOtherScreens", null);
                appSettings.crossapptext = mPrefs.getString("crossapptext", null);
                appSettings.crossappurl = mPrefs.getString("crossappurl", null);
                appSettings.crossappimageurl = mPrefs.getString("crossappimageurl", null);
                appSettings.iadid = mPrefs.getString("iadid", null);
                appSettings.adwhirlid = mPrefs.getString("adwhirlid", null);
                appSettings.adwhirlidiphone = mPrefs.getString("adwhirlidiphone", null);
                appSettings.crossapptextipad = mPrefs.getString("crossapptextipad", null);
                appSettings.crossappurlipad = mPrefs.getString("crossappurlipad", null);
                appSettings.crossappimageurlipad = mPrefs.getString("crossappimageurlipad", null);
                appSettings.crossappposition = mPrefs.getString("crossappposition", null);
                appSettings.crossapppositionipad = mPrefs.getString("crossapppositionipad", null);
                appSettings.crossappalturl = mPrefs.getString("crossappalturl", null);
                appSettings.crossappalturlipad = mPrefs.getString("crossappalturlipad", null);
                appSettings.privacylocation = mPrefs.getString("privacylocation", null);
                appSettings.showregistration = mPrefs.getString("showregistration", null);
                appSettings.openingscreenurlIPhone = mPrefs.getString("openingscreenurlIPhone", null);
                appSettings.placeholderimage = mPrefs.getString("placeholderimage", null);
                // Same short-key pairing as the brand logo: "placeholderimageret" holds
                // placeholderimageretina.
                appSettings.placeholderimageretina = mPrefs.getString("placeholderimageret", null);
                appSettings.openingscreenurlIPad = mPrefs.getString("openingscreenurlIPad", null);
                appSettings.openingscreenurlIPhoneLand = mPrefs.getString("openingscreenurlIPhoneLand", null);
                appSettings.openingscreenurlIPadLand = mPrefs.getString("openingscreenurlIPadLand", null);
                appSettings.showRefreshButton = mPrefs.getString("showRefreshButton", null);
                appSettings.refreshButtonBackgroundColour = mPrefs.getString("refreshButtonBackgroundColour", null);
                appSettings.refreshButtonTextColour = mPrefs.getString("refreshButtonTextColour", null);
                appSettings.SHKAppName = mPrefs.getString("SHKAppName", null);
                appSettings.disableSinglePage = mPrefs.getString("disableSinglePage", null);
                appSettings.alternativeSkin = mPrefs.getString("alternativeSkin", null);
                appSettings.TabbarBGColor = mPrefs.getString("TabbarBGColor", null);
                appSettings.TabbarTextColor = mPrefs.getString("TabbarTextColor", null);
                appSettings.MainTabbarBGColor = mPrefs.getString("MainTabbarBGColor", null);
                // From here on, missing keys default to the empty string rather than null, so a
                // check for null alone will not detect an absent value in these fields.
                appSettings.lastModified = mPrefs.getString("lastModified", "");
                appSettings.showsubinfobox = mPrefs.getString("showsubinfobox", "");
                appSettings.subinfoboximage = mPrefs.getString("subinfoboximage", "");
                appSettings.subinfoboxtext = mPrefs.getString("subinfoboxtext", "");
                appSettings.purchaseButtonText = mPrefs.getString("purchaseButtonText", "");
                appSettings.restoreButtonText = mPrefs.getString("restoreButtonText", "");
                // These custom-login keys are lowercase and worded differently from their fields,
                // for example "customloginscreenimage" for customLoginImage; they must stay
                // matched with the writes in updateAppSettings.
                appSettings.showCustomLogin = mPrefs.getString("showcustomlogin", "");
                appSettings.customLoginImage = mPrefs.getString("customloginscreenimage", "");
                appSettings.customLoginDescription = mPrefs.getString("customloginscreendescription", "");
                appSettings.customLoginFirstPlaceholder = mPrefs.getString("customloginfirstedittext", "");
                appSettings.customLoginSecondPlaceholder = mPrefs.getString("customloginsecondedittext", "");
                appSettings.reverseReader = mPrefs.getString("reverseReader", "");
                appSettings.usePush = mPrefs.getString("usePush", "");
                appSettings.showSecondBox = mPrefs.getString("showSecondBox", "");
                appSettings.euromoneyID = mPrefs.getString("euromoneyID", "");
                appSettings.euromoneyPass = mPrefs.getString("euromoneyPass", "");
                // Load pub settings
                String pubGuidsStr = mPrefs.getString("pubGuids", null);
                // Both strings are read with a null default, but updateAppSettings writes
                // "pubGuids" and "pubTitles" in the same commit that sets first_run to false, so
                // after that commit they are present.
                String pubTitlesStr = mPrefs.getString("pubTitles", null);
                // The limit of -1 keeps trailing empty entries, so both arrays have the same
                // length. For example, "g1|g2|" and "T1|T2|" each give three elements, the last
                // one empty, which keeps the titles aligned by index.
                String[] pubGuids = pubGuidsStr.split("\\|", -1);
                String[] pubTitles = pubTitlesStr.split("\\|", -1);
                for (int i = 0; i < pubGuids.length; i++) {
                    String thisGuid = pubGuids[i];
                    String thisTitle = pubTitles[i];
                    // Skips empty GUIDs. That covers the empty element after the final separator,
                    // any publication saved with a null or empty GUID, and the single element from
                    // an empty string. For example, "g1||g3|" keeps g1 and g3 with their own
                    // titles. A null title was saved as "" and comes back as "", not null.
                    if (thisGuid.length() > 0) {
                        PS_PublicationSettings thisPublication = new PS_PublicationSettings();
                        thisPublication.GUID = thisGuid;
                        thisPublication.name = thisTitle;
                        appSettings.publications.add(thisPublication);
                    }
                }
            }
        }
    }

    protected void updateAppSettings() {
        // Writes to the default preferences file that the dynamic branch of initialize reads.
        // appSettings must be non-null here, since every field is read from it directly.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = mPrefs.edit();
        // Clearing "first_run" in the same commit as the values is what lets initialize trust that
        // the rest of the keys exist.
        editor.putBoolean("first_run",false);
        editor.putString("appid", appSettings.appid);
        editor.putString("appdetails", appSettings.appdetails);
        editor.putString("usesPayments", appSettings.usesPayments);
        editor.putString("showSelectedTitle", appSettings.showSelectedTitle);
        editor.putString("usesiPadAdvertsOtherScreens", appSettings.usesiPadAdvertsOtherScreens);
        editor.putString("CustomAdvertURLReader", appSettings.CustomAdvertURLReader);
        editor.putString("CustomAdvertURLOtherScreens", appSettings.CustomAdvertURLOtherScreens);
        editor.putString("ChangeAdvertOnSwipe", appSettings.ChangeAdvertOnSwipe);
        editor.putString("bgColour", appSettings.bgColour);
        editor.putString("useRedLinks", appSettings.useRedLinks);
        editor.putString("useGradientBackground", appSettings.useGradientBackground);
        editor.putString("gradientTopColour", appSettings.gradientTopColour);
        editor.putString("gradientBottomColour", appSettings.gradientBottomColour);
        editor.putString("useBackgroundImage", appSettings.useBackgroundImage);
        editor.putString("backgroundTileImage", appSettings.backgroundTileImage);
        editor.putString("selectedColour", appSettings.selectedColour);
        editor.putString("selectedFont", appSettings.selectedFont);
        editor.putString("showHeader", appSettings.showHeader);
        editor.putString("showlogo", appSettings.showlogo);
        editor.putString("LogoPortPhone", appSettings.LogoPortPhone);
        editor.putString("LogoPortTablet", appSettings.LogoPortTablet);
        editor.putString("LogoLandPhone", appSettings.LogoLandPhone);
        editor.putString("LogoLandTablet", appSettings.LogoLandTablet);
        editor.putString("showIntro", appSettings.showIntro);
        editor.putString("showDownloadButton", appSettings.showDownloadButton);
        editor.putString("btnDownloadBGColour", appSettings.btnDownloadBGColour);
        editor.putString("btnDownloadTextColour", appSettings.btnDownloadTextColour);
        editor.putString("showReadButton", appSettings.showReadButton);
        editor.putString("btnReadBGColour", appSettings.btnReadBGColour);
        editor.putString("btnReadTextColour", appSettings.btnReadTextColour);
        editor.putString("showListViewButton", appSettings.showListViewButton);
        editor.putString("btnListViewBGColour", appSettings.btnListViewBGColour);
        editor.putString("btnListViewTextColour", appSettings.btnListViewTextColour);
        editor.putString("autodownload", appSettings.autodownload);
        editor.putString("rememberlastpage", appSettings.rememberlastpage);
        editor.putString("aboutlocation", appSettings.aboutlocation);
        editor.putString("faqlocation", appSettings.faqlocation);
        editor.putString("SHKMyAppURL", appSettings.SHKMyAppURL);
        editor.putString("facebookApiKey", appSettings.facebookApiKey);
        editor.putString("facebookApiSecret", appSettings.facebookApiSecret);
        editor.putString("SHKTwitterConsumerKey", appSettings.SHKTwitterConsumerKey);
        editor.putString("SHKTwitterSecret", appSettings.SHKTwitterSecret);
        editor.putString("SHKTwitterCallbackUrl", appSettings.SHKTwitterCallbackUrl);
        editor.putString("Mobclix", appSettings.Mobclix);
        editor.putString("namereader", appSettings.namereader);
        editor.putString("namearchive", appSettings.namearchive);
        editor.putString("namedownloads", appSettings.namedownloads);
        editor.putString("namesettings", appSettings.namesettings);
        editor.putString("nametitles", appSettings.nametitles);
        editor.putString("namesubs", appSettings.namesubs);
        editor.putString("splashtime", appSettings.splashtime);
        editor.putString("CustomAdvertSplash", appSettings.CustomAdvertSplash);
        editor.putString("brandlogo", appSettings.brandlogo);
        // Written under the short key that initialize reads back into brandlogoretina.
        editor.putString("brandlogoret", appSettings.brandlogoretina);
        editor.putString("numberofpagespreloading", appSettings.numberofpagespreloading);
        editor.putString("hastiling", appSettings.hastiling);
        editor.putString("hastilingpad", appSettings.hastilingpad);
        editor.putString("AppShutdownSecs", appSettings.AppShutdownSecs);
        editor.putString("LoadFirstTitle", appSettings.LoadFirstTitle);
        editor.putString("InitGoogleInLibrary", appSettings.InitGoogleInLibrary);
        editor.putString("GAIphoneCode", appSettings.GAIphoneCode);
        editor.putString("GAIpadCode", appSettings.GAIpadCode);
        editor.putString("IPadCustomAdvertURLInReader", appSettings.IPadCustomAdvertURLInReader);
        editor.putString("IPadCustomAdvertURLOnOtherScreens", appSettings.IPadCustomAdvertURLOnOtherScreens);
        editor.putString("IPadSplashTime", appSettings.IPadSplashTime);
        editor.putString("IPadCustomAdvertSplash", appSettings.IPadCustomAdvertSplash);
        editor.putString("IPhonePositionAdvertInReader", appSettings.IPhonePositionAdvertInReader);
        editor.putString("IPadPositionAdvertInReader", appSettings.IPadPositionAdvertInReader);
        editor.putString("IPhoneMobclixEnabled", appSettings.IPhoneMobclixEnabled);
        editor.putString("IPadMobclixEnabled", appSettings.IPadMobclixEnabled);
        editor.putString("IPhoneOmniture", appSettings.IPhoneOmniture);
        editor.putString("IPadOmniture", appSettings.IPadOmniture);
        editor.putString("IPhoneYahoo", appSettings.IPhoneYahoo);
        editor.putString("IPadYahoo", appSettings.IPadYahoo);
        editor.putString("IPhoneWebTrends", appSettings.IPhoneWebTrends);
        editor.putString("IPadWebTrends", appSettings.IPadWebTrends);
        editor.putString("IPhoneVideoEnabled", appSettings.IPhoneVideoEnabled);
        editor.putString("IPadVideoEnabled", appSettings.IPadVideoEnabled);
        editor.putString("IPhoneLinksEnabled", appSettings.IPhoneLinksEnabled);
        editor.putString("IPadLinksEnabled", appSettings.IPadLinksEnabled);
        editor.putString("IPhoneWebEnabled", appSettings.IPhoneWebEnabled);
        editor.putString("IPadWebEnabled", appSettings.IPadWebEnabled);
        editor.putString("ContactDeveloperEmail", appSettings.ContactDeveloperEmail);
        editor.putString("usesAdvertsOtherScreens", appSettings.usesAdvertsOtherScreens);
        editor.putString("crossapptext", appSettings.crossapptext);
        editor.putString("crossappurl", appSettings.crossappurl);
        editor.putString("crossappimageurl", appSettings.crossappimageurl);
        editor.putString("iadid", appSettings.iadid);
        editor.putString("adwhirlid", appSettings.adwhirlid);
        editor.putString("adwhirlidiphone", appSettings.adwhirlidiphone);
        editor.putString("crossapptextipad", appSettings.crossapptextipad);
        editor.putString("crossappurlipad", appSettings.crossappurlipad);
        editor.putString("crossappimageurlipad", appSettings.crossappimageurlipad);
        editor.putString("appid", appSettings.appid);
        editor.putString("crossappposition", appSettings.crossappposition);
        editor.putString("crossapppositionipad", appSettings.crossapppositionipad);
        editor.putString("crossappalturl", appSettings.crossappalturl);
        editor.putString("crossappalturlipad", appSettings.crossappalturlipad);
        editor.putString("privacylocation", appSettings.privacylocation);
        editor.putString("showregistration", appSettings.showregistration);
        editor.putString("openingscreenurlIPhone", appSettings.openingscreenurlIPhone);
        editor.putString("placeholderimage", appSettings.placeholderimage);
        // Written under the short key that initialize reads back into placeholderimageretina.
        editor.putString("placeholderimageret", appSettings.placeholderimageretina);
        editor.putString("openingscreenurlIPad", appSettings.openingscreenurlIPad);
        editor.putString("openingscreenurlIPhoneLand", appSettings.openingscreenurlIPhoneLand);
        editor.putString("openingscreenurlIPadLand", appSettings.openingscreenurlIPadLand);
        editor.putString("showRefreshButton", appSettings.showRefreshButton);
        editor.putString("refreshButtonBackgroundColour", appSettings.refreshButtonBackgroundColour);
        editor.putString("refreshButtonTextColour", appSettings.refreshButtonTextColour);
        editor.putString("SHKAppName", appSettings.SHKAppName);
        editor.putString("disableSinglePage", appSettings.disableSinglePage);
        editor.putString("alternativeSkin", appSettings.alternativeSkin);
        editor.putString("TabbarBGColor", appSettings.TabbarBGColor);
        editor.putString("TabbarTextColor", appSettings.TabbarTextColor);
        editor.putString("MainTabbarBGColor", appSettings.MainTabbarBGColor);
        editor.putString("lastModified", appSettings.lastModified);
        editor.putString("showsubinfobox", appSettings.showsubinfobox);
        editor.putString("subinfoboximage", appSettings.subinfoboximage);
        editor.putString("subinfoboxtext", appSettings.subinfoboxtext);
        editor.putString("purchaseButtonText", appSettings.purchaseButtonText);
        editor.putString("restoreButtonText", appSettings.restoreButtonText);
        // Lowercase keys, matching the reads in initialize, not the field names.
        editor.putString("showcustomlogin", appSettings.showCustomLogin);
        editor.putString("customloginscreenimage", appSettings.customLoginImage);
        editor.putString("customloginscreendescription", appSettings.customLoginDescription);
        editor.putString("customloginfirstedittext", appSettings.customLoginFirstPlaceholder);
        editor.putString("customloginsecondedittext", appSettings.customLoginSecondPlaceholder);
        editor.putString("reverseReader", appSettings.reverseReader);
        editor.putString("usePush", appSettings.usePush);
        editor.putString("showSecondBox", appSettings.showSecondBox);
        editor.putString("euromoneyID", appSettings.euromoneyID);
        editor.putString("euromoneyPass", appSettings.euromoneyPass);
        // Save pub settings
        String pubGuidsStr = "";
        // Builds the two parallel strings, each entry followed by a "|" separator. Two
        // publications (g1, "News") and (g2, null) give "g1|g2|" and "News||".
        String pubTitlesStr = "";
        // Iterates in list order, which is the order initialize rebuilds, so publication order
        // survives a save and reload.
        for (PS_PublicationSettings publication : appSettings.publications) {
            // Null GUIDs and names are written as empty entries so the two strings keep the same
            // number of separators and stay aligned by index. Initialize later drops an entry
            // whose GUID is empty.
            pubGuidsStr += publication.GUID != null ? publication.GUID : "";
            pubGuidsStr += "|";
            pubTitlesStr += publication.name != null ? publication.name : "";
            pubTitlesStr += "|";
        }
        // An empty publication list stores empty strings here. Reloading then yields one empty
        // element, which the GUID-length check skips, so the list comes back empty.
        editor.putString("pubGuids", pubGuidsStr);
        editor.putString("pubTitles", pubTitlesStr);
        // commit writes synchronously, so the keys are on disk before this method returns, and an
        // initialize that runs afterwards sees them all.
        editor.commit();
    }

    /**
     * Returns the live object, not a copy, so changes a caller makes are only stored when
     * setAppSettings or updateAppSettings runs.
     */
    public PS_AppSettings getAppSettings() {
        return appSettings;
    }

    /**
     * Replaces the settings, derives the payments state from the publications, then stores
     * everything. The argument must be non-null, since its publications list is read right away.
     */
    public void setAppSettings(PS_AppSettings appSettings) {
        this.appSettings = appSettings;
        // Reset usesPayments flag, then set it again if one of the publications uses payments.
        application.setUsesPayments(false);
        // The application flag was cleared just above, so it ends up true only if a publication
        // matches. The loop stops at the first publication whose usesPayments is "YES" in any
        // case, for example "yes" or "Yes".
        for (PS_PublicationSettings publication : appSettings.publications) {
            if (publication.usesPayments != null && publication.usesPayments.equalsIgnoreCase("YES")) {
                application.setUsesPayments(true);
                // This forces the app-level field to "YES" when any publication pays. When none
                // does, the field keeps the value that came in with the argument, even though the
                // application flag is now false.
                appSettings.usesPayments = "YES";
                break;
            }
        }
        // Stores the new settings in every mode, including non-dynamic apps, and sets "first_run"
        // to false as part of that.
        updateAppSettings();
    }

    /**
     * Releases the references held by this manager
     */
    public void destroy() {
        // After this, getAppSettings returns null, and initialize, updateAppSettings or
        // setAppSettings would fail on the null application or settings.
        application = null;
        appSettings = null;
    }

}
