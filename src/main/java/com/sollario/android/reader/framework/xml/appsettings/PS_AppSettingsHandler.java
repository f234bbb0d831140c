/*
 * Parses an app-settings XML document through SAX callbacks into one PS_AppSettings object that
 * holds a list of PS_PublicationSettings. A start tag named titles creates the settings object and
 * its list, and copies the root attributes into it. Each start tag named title builds a fresh
 * publication entry in a working field. The matching end tag appends that entry to the shared
 * list. The caller runs a SAX parse with this handler and then reads the result from
 * getAppSettings, so element order matters: a titles start tag must come before any title end tag.
 */
package com.sollario.android.reader.framework.xml.appsettings;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler state carries across callbacks, so one instance serves one parse at a time; running a
 * second document through the same instance restarts the result whenever that document has its own
 * titles start tag.
 */
public class PS_AppSettingsHandler  extends DefaultHandler {
	//===========================================================
	// Fields
	//===========================================================
	private PS_PublicationSettings title;
	/**
	 * Collects finished title entries in document order; it is the same list object assigned to
	 * appSettings.publications, so every add here is visible through the returned settings.
	 */
	private ArrayList<PS_PublicationSettings> titles;
	/**
	 * Stays null until a titles start tag is seen, which makes getAppSettings return null for a
	 * document without one.
	 */
	private PS_AppSettings appSettings;
	
	/**
	 * Leaves all three fields null; they are created lazily by startElement when the matching tags
	 * appear.
	 */
	public PS_AppSettingsHandler() {

	}
	
	/**
	 * Dispatches on the local name only; uri and qName are not consulted, so the parser must
	 * report local names for the comparisons to match. Elements other than titles and title, and
	 * all text content, are ignored.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		
		// Every attribute in this branch follows one pattern: read by name and assign only when
		// present, so a missing attribute leaves the PS_AppSettings field as that class
		// initialised it. A present but empty attribute is not null and does overwrite the field
		// with the empty string.
		if (localName.equals("titles")) {
			// A second titles start tag would replace both the list and the settings object,
			// dropping every entry gathered under the first one.
			titles = new ArrayList<PS_PublicationSettings>();
			this.appSettings = new PS_AppSettings();
			// Linking the list before any title is parsed lets endElement fill
			// appSettings.publications without ever touching appSettings itself.
			this.appSettings.publications = titles;
			// Values are stored as raw strings; no flag, number or colour is converted or checked
			// here, so interpreting them falls to whatever reads PS_AppSettings.
			if(atts.getValue("appid") != null) this.appSettings.appid = atts.getValue("appid");
			if(atts.getValue("appdetails") != null) this.appSettings.appdetails = atts.getValue("appdetails");
			if(atts.getValue("usesPayments") != null) this.appSettings.usesPayments = atts.getValue("usesPayments");
			if(atts.getValue("showSelectedTitle") != null) this.appSettings.showSelectedTitle = atts.getValue("showSelectedTitle");
			if(atts.getValue("usesiPadAdvertsOtherScreens") != null) this.appSettings.usesiPadAdvertsOtherScreens = atts.getValue("usesiPadAdvertsOtherScreens");
			if(atts.getValue("CustomAdvertURLReader") != null) this.appSettings.CustomAdvertURLReader = atts.getValue("CustomAdvertURLReader");
			if(atts.getValue("CustomAdvertURLOtherScreens") != null) this.appSettings.CustomAdvertURLOtherScreens = atts.getValue("CustomAdvertURLOtherScreens");
			if(atts.getValue("ChangeAdvertOnSwipe") != null) this.appSettings.ChangeAdvertOnSwipe = atts.getValue("ChangeAdvertOnSwipe");
			if(atts.getValue("bgColour") != null) this.appSettings.bgColour = atts.getValue("bgColour");
			if(atts.getValue("useGradientBackground") != null) this.appSettings.useGradientBackground = atts.getValue("useGradientBackground");
			// Only the two gradient colours gain a leading hash, e.g. gradientTopColour="1A2B3C"
			// becomes "#1A2B3C", while bgColour, selectedColour and the button colours are stored
			// exactly as written. An empty attribute here yields just "#".
			if(atts.getValue("gradientTopColour") != null) this.appSettings.gradientTopColour = "#"+atts.getValue("gradientTopColour");
			if(atts.getValue("gradientBottomColour") != null) this.appSettings.gradientBottomColour = "#"+atts.getValue("gradientBottomColour");
			if(atts.getValue("useBackgroundImage") != null) this.appSettings.useBackgroundImage = atts.getValue("useBackgroundImage");
			if(atts.getValue("backgroundTileImage") != null) this.appSettings.backgroundTileImage = atts.getValue("backgroundTileImage"); 
			if(atts.getValue("selectedColour") != null) this.appSettings.selectedColour = atts.getValue("selectedColour"); 
			if(atts.getValue("selectedFont") != null) this.appSettings.selectedFont = atts.getValue("selectedFont");
			if(atts.getValue("showHeader") != null) this.appSettings.showHeader = atts.getValue("showHeader");
			if(atts.getValue("showlogo") != null) this.appSettings.showlogo = atts.getValue("showlogo");
			if(atts.getValue("LogoPortPhone") != null) this.appSettings.LogoPortPhone = atts.getValue("LogoPortPhone");
			if(atts.getValue("LogoPortTablet") != null) this.appSettings.LogoPortTablet = atts.getValue("LogoPortTablet");
			if(atts.getValue("LogoLandPhone") != null) this.appSettings.LogoLandPhone = atts.getValue("LogoLandPhone");
			if(atts.getValue("LogoLandTablet") != null) this.appSettings.LogoLandTablet = atts.getValue("LogoLandTablet");
			if(atts.getValue("useRedLinks") != null) this.appSettings.useRedLinks = atts.getValue("useRedLinks");
			
			// The four logo variants with the Ret suffix keep the attribute name unchanged as the
			// field name, unlike brandlogoret and placeholderimageret further down.
			if(atts.getValue("LogoPortPhoneRet") != null) this.appSettings.LogoPortPhoneRet = atts.getValue("LogoPortPhoneRet");
			if(atts.getValue("LogoLandPhoneRet") != null) this.appSettings.LogoLandPhoneRet = atts.getValue("LogoLandPhoneRet");
			if(atts.getValue("LogoPortTabletRet") != null) this.appSettings.LogoPortTabletRet = atts.getValue("LogoPortTabletRet");
			if(atts.getValue("LogoLandTabletRet") != null) this.appSettings.LogoLandTabletRet = atts.getValue("LogoLandTabletRet");
			
			// Intro and button settings come in groups of a show flag plus background and text
			// colour strings, none prefixed or validated.
			if(atts.getValue("showIntro") != null) this.appSettings.showIntro = atts.getValue("showIntro");
			if(atts.getValue("showDownloadButton") != null) this.appSettings.showDownloadButton = atts.getValue("showDownloadButton");
			if(atts.getValue("btnDownloadBGColour") != null) this.appSettings.btnDownloadBGColour = atts.getValue("btnDownloadBGColour");
			if(atts.getValue("btnDownloadTextColour") != null) this.appSettings.btnDownloadTextColour = atts.getValue("btnDownloadTextColour");
			if(atts.getValue("showReadButton") != null) this.appSettings.showReadButton = atts.getValue("showReadButton");
			if(atts.getValue("btnReadBGColour") != null) this.appSettings.btnReadBGColour = atts.getValue("btnReadBGColour");
			if(atts.getValue("btnReadTextColour") != null) this.appSettings.btnReadTextColour = atts.getValue("btnReadTextColour");
			if(atts.getValue("showListViewButton") != null) this.appSettings.showListViewButton = atts.getValue("showListViewButton");
			if(atts.getValue("btnListViewBGColour") != null) this.appSettings.btnListViewBGColour = atts.getValue("btnListViewBGColour");
			if(atts.getValue("btnListViewTextColour") != null) this.appSettings.btnListViewTextColour = atts.getValue("btnListViewTextColour");
			if(atts.getValue("autodownload") != null) this.appSettings.autodownload = atts.getValue("autodownload");
			if(atts.getValue("rememberlastpage") != null) this.appSettings.rememberlastpage = atts.getValue("rememberlastpage");
			if(atts.getValue("aboutlocation") != null) this.appSettings.aboutlocation = atts.getValue("aboutlocation");
			
			// Location, sharing and analytics account values are copied verbatim like the rest;
			// nothing here contacts a service or checks their format.
			if(atts.getValue("faqlocation") != null) this.appSettings.faqlocation = atts.getValue("faqlocation");
			if(atts.getValue("SHKMyAppURL") != null) this.appSettings.SHKMyAppURL = atts.getValue("SHKMyAppURL");
			if(atts.getValue("facebookApiKey") != null) this.appSettings.facebookApiKey = atts.getValue("facebookApiKey");
			if(atts.getValue("facebookApiSecret") != null) this.appSettings.facebookApiSecret = atts.getValue("facebookApiSecret");
			if(atts.getValue("SHKTwitterConsumerKey") != null) this.appSettings.SHKTwitterConsumerKey = atts.getValue("SHKTwitterConsumerKey");
			if(atts.getValue("SHKTwitterSecret") != null) this.appSettings.SHKTwitterSecret = atts.getValue("SHKTwitterSecret");
			if(atts.getValue("SHKTwitterCallbackUrl") != null) this.appSettings.SHKTwitterCallbackUrl = atts.getValue("SHKTwitterCallbackUrl");
			if(atts.getValue("Mobclix") != null) this.appSettings.Mobclix = atts.getValue("Mobclix");
			
			if(atts.getValue("namereader") != null) this.appSettings.namereader = atts.getValue("namereader");
			if(atts.getValue("namearchive") != null) this.appSettings.namearchive = atts.getValue("namearchive");
			if(atts.getValue("namedownloads") != null) this.appSettings.namedownloads = atts.getValue("namedownloads");
			if(atts.getValue("namesettings") != null) this.appSettings.namesettings = atts.getValue("namesettings");
			if(atts.getValue("nametitles") != null) this.appSettings.nametitles = atts.getValue("nametitles");
			if(atts.getValue("namesubs") != null) this.appSettings.namesubs = atts.getValue("namesubs");
			
			// splashtime is kept as text; any numeric parsing happens outside this handler.
			if(atts.getValue("splashtime") != null) this.appSettings.splashtime = atts.getValue("splashtime");
			if(atts.getValue("CustomAdvertSplash") != null) this.appSettings.CustomAdvertSplash = atts.getValue("CustomAdvertSplash");
			if(atts.getValue("brandlogo") != null) this.appSettings.brandlogo = atts.getValue("brandlogo");
			// Attribute and field names differ here: brandlogoret is stored in brandlogoretina.
			if(atts.getValue("brandlogoret") != null) this.appSettings.brandlogoretina = atts.getValue("brandlogoret");
			
			
			// The preload count and tiling flags are strings too, so a non-numeric value is
			// accepted without error at parse time.
			if(atts.getValue("numberofpagespreloading") != null) this.appSettings.numberofpagespreloading = atts.getValue("numberofpagespreloading");
			if(atts.getValue("hastiling") != null) this.appSettings.hastiling = atts.getValue("hastiling");
			if(atts.getValue("hastilingpad") != null) this.appSettings.hastilingpad = atts.getValue("hastilingpad");
			
			if(atts.getValue("AppShutdownSecs") != null) this.appSettings.AppShutdownSecs = atts.getValue("AppShutdownSecs");
			
			if(atts.getValue("LoadFirstTitle") != null) this.appSettings.LoadFirstTitle = atts.getValue("LoadFirstTitle");
			if(atts.getValue("InitGoogleInLibrary") != null) this.appSettings.InitGoogleInLibrary = atts.getValue("InitGoogleInLibrary");
			
			// From here on many settings come in phone and tablet pairs, each read independently,
			// so one of a pair may be set while the other keeps its default.
			if(atts.getValue("GAIphoneCode") != null) this.appSettings.GAIphoneCode = atts.getValue("GAIphoneCode");
			if(atts.getValue("GAIpadCode") != null) this.appSettings.GAIpadCode = atts.getValue("GAIpadCode");
			
			if(atts.getValue("IPadCustomAdvertURLInReader") != null) this.appSettings.IPadCustomAdvertURLInReader = atts.getValue("IPadCustomAdvertURLInReader");
			if(atts.getValue("IPadCustomAdvertURLOnOtherScreens") != null) this.appSettings.IPadCustomAdvertURLOnOtherScreens = atts.getValue("IPadCustomAdvertURLOnOtherScreens");
			
			
			if(atts.getValue("IPadSplashTime") != null) this.appSettings.IPadSplashTime = atts.getValue("IPadSplashTime");
			if(atts.getValue("IPadCustomAdvertSplash") != null) this.appSettings.IPadCustomAdvertSplash = atts.getValue("IPadCustomAdvertSplash");
			
			if(atts.getValue("IPhonePositionAdvertInReader") != null) this.appSettings.IPhonePositionAdvertInReader = atts.getValue("IPhonePositionAdvertInReader");
			if(atts.getValue("IPadPositionAdvertInReader") != null) this.appSettings.IPadPositionAdvertInReader = atts.getValue("IPadPositionAdvertInReader");
			
			
			if(atts.getValue("IPhoneMobclixEnabled") != null) this.appSettings.IPhoneMobclixEnabled = atts.getValue("IPhoneMobclixEnabled");
			if(atts.getValue("IPadMobclixEnabled") != null) this.appSettings.IPadMobclixEnabled = atts.getValue("IPadMobclixEnabled");
			

			if(atts.getValue("IPhoneOmniture") != null) this.appSettings.IPhoneOmniture = atts.getValue("IPhoneOmniture");
			if(atts.getValue("IPadOmniture") != null) this.appSettings.IPadOmniture = atts.getValue("IPadOmniture");
			
			
			if(atts.getValue("IPhoneYahoo") != null) this.appSettings.IPhoneYahoo = atts.getValue("IPhoneYahoo");
			if(atts.getValue("IPadYahoo") != null) this.appSettings.IPadYahoo = atts.getValue("IPadYahoo");
			
			if(atts.getValue("IPhoneWebTrends") != null) this.appSettings.IPhoneWebTrends = atts.getValue("IPhoneWebTrends");
			if(atts.getValue("IPadWebTrends") != null) this.appSettings.IPadWebTrends = atts.getValue("IPadWebTrends");
			
			if(atts.getValue("IPhoneVideoEnabled") != null) this.appSettings.IPhoneVideoEnabled = atts.getValue("IPhoneVideoEnabled");
			if(atts.getValue("IPadVideoEnabled") != null) this.appSettings.IPadVideoEnabled = atts.getValue("IPadVideoEnabled");
			
			if(atts.getValue("IPhoneLinksEnabled") != null) this.appSettings.IPhoneLinksEnabled = atts.getValue("IPhoneLinksEnabled");
			if(atts.getValue("IPadLinksEnabled") != null) this.appSettings.IPadLinksEnabled = atts.getValue("IPadLinksEnabled");
			
			if(atts.getValue("IPhoneWebEnabled") != null) this.appSettings.IPhoneWebEnabled = atts.getValue("IPhoneWebEnabled");
			if(atts.getValue("IPadWebEnabled") != null) this.appSettings.IPadWebEnabled = atts.getValue("IPadWebEnabled");
			
			if(atts.getValue("ContactDeveloperEmail") != null) this.appSettings.ContactDeveloperEmail = atts.getValue("ContactDeveloperEmail");
			
			if(atts.getValue("usesAdvertsOtherScreens") != null) this.appSettings.usesAdvertsOtherScreens = atts.getValue("usesAdvertsOtherScreens");
			
			if(atts.getValue("crossapptext") != null) this.appSettings.crossapptext = atts.getValue("crossapptext");
			if(atts.getValue("crossappurl") != null) this.appSettings.crossappurl = atts.getValue("crossappurl");
			if(atts.getValue("crossappimageurl") != null) this.appSettings.crossappimageurl = atts.getValue("crossappimageurl");
			
			if(atts.getValue("iadid") != null) this.appSettings.iadid = atts.getValue("iadid");
			if(atts.getValue("adwhirlid") != null) this.appSettings.adwhirlid = atts.getValue("adwhirlid");
			if(atts.getValue("adwhirlidiphone") != null) this.appSettings.adwhirlidiphone = atts.getValue("adwhirlidiphone");
			
			
			if(atts.getValue("crossapptextipad") != null) this.appSettings.crossapptextipad = atts.getValue("crossapptextipad");
			if(atts.getValue("crossappurlipad") != null) this.appSettings.crossappurlipad = atts.getValue("crossappurlipad");
			if(atts.getValue("crossappimageurlipad") != null) this.appSettings.crossappimageurlipad = atts.getValue("crossappimageurlipad");
			
			if(atts.getValue("crossappposition") != null) this.appSettings.crossappposition = atts.getValue("crossappposition");
			if(atts.getValue("crossapppositionipad") != null) this.appSettings.crossapppositionipad = atts.getValue("crossapppositionipad");
			
			if(atts.getValue("crossappalturl") != null) this.appSettings.crossappalturl = atts.getValue("crossappalturl");
			if(atts.getValue("crossappalturlipad") != null) this.appSettings.crossappalturlipad = atts.getValue("crossappalturlipad");
			
			if(atts.getValue("privacylocation") != null) this.appSettings.privacylocation = atts.getValue("privacylocation");
			if(atts.getValue("showregistration") != null) this.appSettings.showregistration = atts.getValue("showregistration");
			
			if(atts.getValue("openingscreenurlIPhone") != null) this.appSettings.openingscreenurlIPhone = atts.getValue("openingscreenurlIPhone");
			
			if(atts.getValue("placeholderimage") != null) this.appSettings.placeholderimage = atts.getValue("placeholderimage");
			// Another renamed mapping: the placeholderimageret attribute fills
			// placeholderimageretina.
			if(atts.getValue("placeholderimageret") != null) this.appSettings.placeholderimageretina = atts.getValue("placeholderimageret");
			
			
			if(atts.getValue("openingscreenurlIPad") != null) this.appSettings.openingscreenurlIPad = atts.getValue("openingscreenurlIPad");
			if(atts.getValue("openingscreenurlIPhoneLand") != null) this.appSettings.openingscreenurlIPhoneLand = atts.getValue("openingscreenurlIPhoneLand");
			if(atts.getValue("openingscreenurlIPadLand") != null) this.appSettings.openingscreenurlIPadLand = atts.getValue("openingscreenurlIPadLand");

			if(atts.getValue("showRefreshButton") != null) this.appSettings.showRefreshButton = atts.getValue("showRefreshButton");
			if(atts.getValue("refreshButtonBackgroundColour") != null) this.appSettings.refreshButtonBackgroundColour = atts.getValue("refreshButtonBackgroundColour");
			if(atts.getValue("refreshButtonTextColour") != null) this.appSettings.refreshButtonTextColour = atts.getValue("refreshButtonTextColour");
			
			if(atts.getValue("SHKAppName") != null) this.appSettings.SHKAppName = atts.getValue("SHKAppName");
			
			if(atts.getValue("disableSinglePage") != null) this.appSettings.disableSinglePage = atts.getValue("disableSinglePage");			
			if(atts.getValue("alternativeSkin") != null) this.appSettings.alternativeSkin = atts.getValue("alternativeSkin");
			if(atts.getValue("TabbarBGColor") != null) this.appSettings.TabbarBGColor = atts.getValue("TabbarBGColor");
			if(atts.getValue("TabbarTextColor") != null) this.appSettings.TabbarTextColor = atts.getValue("TabbarTextColor");
			
			if(atts.getValue("MainTabbarBGColor") != null) this.appSettings.MainTabbarBGColor = atts.getValue("MainTabbarBGColor");
			
			// lastModified is copied as text with no date parsing.
			if(atts.getValue("lastModified") != null) this.appSettings.lastModified = atts.getValue("lastModified");
			
			
			if(atts.getValue("showsubinfobox") != null) this.appSettings.showsubinfobox = atts.getValue("showsubinfobox");
			if(atts.getValue("subinfoboximage") != null) this.appSettings.subinfoboximage = atts.getValue("subinfoboximage");
			if(atts.getValue("subinfoboxtext") != null) this.appSettings.subinfoboxtext = atts.getValue("subinfoboxtext");
			
			if(atts.getValue("purchaseButtonText") != null) this.appSettings.purchaseButtonText = atts.getValue("purchaseButtonText");
			if(atts.getValue("restoreButtonText") != null) this.appSettings.restoreButtonText = atts.getValue("restoreButtonText");
			
			// The custom login attributes use lowercase names that map onto differently named
			// camel-case fields, e.g. customloginfirstedittext fills customLoginFirstPlaceholder.
			if(atts.getValue("showcustomlogin") != null) this.appSettings.showCustomLogin = atts.getValue("showcustomlogin");
			if(atts.getValue("customloginscreenimage") != null) this.appSettings.customLoginImage = atts.getValue("customloginscreenimage");
			if(atts.getValue("customloginscreendescription") != null) this.appSettings.customLoginDescription = atts.getValue("customloginscreendescription");
			if(atts.getValue("customloginfirstedittext") != null) this.appSettings.customLoginFirstPlaceholder = atts.getValue("customloginfirstedittext");
			if(atts.getValue("customloginsecondedittext") != null) this.appSettings.customLoginSecondPlaceholder = atts.getValue("customloginsecondedittext");
			
			if(atts.getValue("reverseReader") != null) this.appSettings.reverseReader = atts.getValue("reverseReader");
			// usePushNotifications is stored in the shorter field usePush.
			if(atts.getValue("usePushNotifications") != null) this.appSettings.usePush = atts.getValue("usePushNotifications");
			if(atts.getValue("showSecondBox") != null) this.appSettings.showSecondBox = atts.getValue("showSecondBox");
			
			// These are the last root attributes read; any attribute on the titles element not
			// listed in this branch is silently ignored.
			if(atts.getValue("euromoneyID") != null) this.appSettings.euromoneyID = atts.getValue("euromoneyID");
			if(atts.getValue("euromoneyPass") != null) this.appSettings.euromoneyPass = atts.getValue("euromoneyPass");
			
		} else if (localName.equals("title")) {
			// Each title start tag discards the previous working entry and starts a new one; the
			// earlier entry is kept only if its end tag already appended it. The same present-only
			// copy rule applies, and values are stored verbatim with no hash prefix on any field.
			this.title = new PS_PublicationSettings();
			// name, GUID and appid identify the publication; none is required, so an entry can be
			// appended with all three left at their defaults.
			if(atts.getValue("name") != null) this.title.name = atts.getValue("name");
			if(atts.getValue("GUID") != null) this.title.GUID = atts.getValue("GUID");
			if(atts.getValue("appid") != null) this.title.appid = atts.getValue("appid");
			
			// Many publication attributes share names with root attributes but are stored only on
			// this entry; nothing here merges them with or falls back to the app-level values.
			if(atts.getValue("usesPayments") != null) this.title.usesPayments = atts.getValue("usesPayments");
			if(atts.getValue("CustomAdvertURLReader") != null) this.title.CustomAdvertURLReader = atts.getValue("CustomAdvertURLReader");
			if(atts.getValue("CustomAdvertURLOtherScreens") != null) this.title.CustomAdvertURLOtherScreens = atts.getValue("CustomAdvertURLOtherScreens");
			
			if(atts.getValue("splashtime") != null) this.title.splashtime = atts.getValue("splashtime");
			if(atts.getValue("CustomAdvertSplash") != null) this.title.CustomAdvertSplash = atts.getValue("CustomAdvertSplash");
			if(atts.getValue("brandlogo") != null) this.title.brandlogo = atts.getValue("brandlogo");
			
			if(atts.getValue("IPadCustomAdvertURLInReader") != null) this.title.IPadCustomAdvertURLInReader = atts.getValue("IPadCustomAdvertURLInReader");
			if(atts.getValue("IPadCustomAdvertURLOnOtherScreens") != null) this.title.IPadCustomAdvertURLOnOtherScreens = atts.getValue("IPadCustomAdvertURLOnOtherScreens");
			
			
			if(atts.getValue("IPadSplashTime") != null) this.title.IPadSplashTime = atts.getValue("IPadSplashTime");
			if(atts.getValue("IPadCustomAdvertSplash") != null) this.title.IPadCustomAdvertSplash = atts.getValue("IPadCustomAdvertSplash");
			
			if(atts.getValue("IPhonePositionAdvertInReader") != null) this.title.IPhonePositionAdvertInReader = atts.getValue("IPhonePositionAdvertInReader");
			if(atts.getValue("IPadPositionAdvertInReader") != null) this.title.IPadPositionAdvertInReader = atts.getValue("IPadPositionAdvertInReader");
			
			
			if(atts.getValue("IPhoneMobclixEnabled") != null) this.title.IPhoneMobclixEnabled = atts.getValue("IPhoneMobclixEnabled");
			if(atts.getValue("IPadMobclixEnabled") != null) this.title.IPadMobclixEnabled = atts.getValue("IPadMobclixEnabled");
			
			if(atts.getValue("IPhoneVideoEnabled") != null) this.title.IPhoneVideoEnabled = atts.getValue("IPhoneVideoEnabled");
			if(atts.getValue("IPadVideoEnabled") != null) this.title.IPadVideoEnabled = atts.getValue("IPadVideoEnabled");
			
			if(atts.getValue("IPhoneLinksEnabled") != null) this.title.IPhoneLinksEnabled = atts.getValue("IPhoneLinksEnabled");
			if(atts.getValue("IPadLinksEnabled") != null) this.title.IPadLinksEnabled = atts.getValue("IPadLinksEnabled");
			
			if(atts.getValue("IPhoneWebEnabled") != null) this.title.IPhoneWebEnabled = atts.getValue("IPhoneWebEnabled");
			if(atts.getValue("IPadWebEnabled") != null) this.title.IPadWebEnabled = atts.getValue("IPadWebEnabled");
			
			if(atts.getValue("iadid") != null) this.title.iadid = atts.getValue("iadid");
			if(atts.getValue("adwhirlid") != null) this.title.adwhirlid = atts.getValue("adwhirlid");
			if(atts.getValue("adwhirlidiphone") != null) this.title.adwhirlidiphone = atts.getValue("adwhirlidiphone");
			
			// The per-device account, server and debug tracking strings are copied as plain text,
			// in phone and tablet groups that are read independently.
			if(atts.getValue("omnitureaccountiphone") != null) this.title.omnitureaccountiphone = atts.getValue("omnitureaccountiphone");
			if(atts.getValue("omnituretrackingserveriphone") != null) this.title.omnituretrackingserveriphone = atts.getValue("omnituretrackingserveriphone");
			if(atts.getValue("omnituredebugtrackingiphone") != null) this.title.omnituredebugtrackingiphone = atts.getValue("omnituredebugtrackingiphone");
			
			if(atts.getValue("omnitureaccountipad") != null) this.title.omnitureaccountipad = atts.getValue("omnitureaccountipad");
			if(atts.getValue("omnituretrackingserveripad") != null) this.title.omnituretrackingserveripad = atts.getValue("omnituretrackingserveripad");
			if(atts.getValue("omnituredebugtrackingipad") != null) this.title.omnituredebugtrackingipad = atts.getValue("omnituredebugtrackingipad");
			
			if(atts.getValue("omnitureprop1iphone") != null) this.title.omnitureprop1iphone = atts.getValue("omnitureprop1iphone");
			if(atts.getValue("omnitureprop2iphone") != null) this.title.omnitureprop2iphone = atts.getValue("omnitureprop2iphone");
			
			if(atts.getValue("omnitureprop1ipad") != null) this.title.omnitureprop1ipad = atts.getValue("omnitureprop1ipad");
			if(atts.getValue("omnitureprop2ipad") != null) this.title.omnitureprop2ipad = atts.getValue("omnitureprop2ipad");
			
			if(atts.getValue("sectionsenablediphone") != null) this.title.sectionsenablediphone = atts.getValue("sectionsenablediphone");
			if(atts.getValue("sectionsenabledipad") != null) this.title.sectionsenabledipad = atts.getValue("sectionsenabledipad");
			
			// The alternative path string is stored unchanged; no trailing separator is added or
			// checked.
			if(atts.getValue("altcdnpath") != null) this.title.altcdnpath = atts.getValue("altcdnpath");
			
			// The latest-edition fields describe the newest issue as given in the document;
			// latestdate and latestpages stay strings with no parsing.
			if(atts.getValue("psintegration") != null) this.title.psintegration = atts.getValue("psintegration");
			if(atts.getValue("latesteditionguid") != null) this.title.latesteditionguid = atts.getValue("latesteditionguid");
			if(atts.getValue("latestname") != null) this.title.latestname = atts.getValue("latestname");
			if(atts.getValue("latestdate") != null) this.title.latestdate = atts.getValue("latestdate");
			if(atts.getValue("latestpages") != null) this.title.latestpages = atts.getValue("latestpages");
			
			// category is the last publication attribute read; any other attribute on a title
			// element is ignored.
			if(atts.getValue("category") != null) this.title.category = atts.getValue("category");
			
		}
	}
	
	/**
	 * Only title end tags do anything; closing titles adds nothing, because the list is already
	 * attached to appSettings.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Appends the entry built by the matching start tag. This depends on a titles start tag
		// having created the list first; otherwise titles is still null and the call throws a
		// NullPointerException.
		if (localName.equals("title")) {
			//Add the title to the list
			titles.add(title);
		}
	}
	
	/**
	 * Returns the live settings object, not a snapshot, so calling this during a parse shows only
	 * the titles appended so far. It returns null when no titles element has been seen.
	 */
	public PS_AppSettings getAppSettings() {
		//Return the parsed app settings
		return appSettings;
	}
}
