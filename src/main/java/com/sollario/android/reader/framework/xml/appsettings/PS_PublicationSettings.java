/*
 * Plain holder of publication settings in which every field is a String, including flags, times
 * and page counts. Callers must parse or compare text themselves.
 */
package com.sollario.android.reader.framework.xml.appsettings;

public class PS_PublicationSettings {

    /**
     * No constructor or defaults exist, so every field starts null until assigned.
     */
    public String appid;  
    public String GUID;   
    public String psintegration;
    public String name;  
    public String category;

    public String adwhirlid;
    public String adwhirlidiphone;
    public String latestdate;
    public String brandlogo;
    public String altcdnpath;
    public String CustomAdvertSplash;
    public String CustomAdvertURLReader;
    public String CustomAdvertURLOtherScreens;
    /**
     * Splash times here and splashtime below are text and need parsing before any arithmetic.
     */
    public String IPadSplashTime;
    public String IPadCustomAdvertSplash;
    public String IPadCustomAdvertURLInReader;
    public String IPadCustomAdvertURLOnOtherScreens;
    public String IPhonePositionAdvertInReader;
    public String IPhoneMobclixEnabled;
    public String IPhoneVideoEnabled;
    /**
     * The enabled flags are strings, so a check must compare text rather than test a boolean.
     */
    public String IPhoneWebEnabled;
    public String IPhoneLinksEnabled;
    public String IPadPositionAdvertInReader;
    public String IPadMobclixEnabled;
    public String IPadVideoEnabled;
    public String IPadWebEnabled;
    public String IPadLinksEnabled;
    public String sectionsenablediphone;
    public String omnitureaccountiphone;
    public String omnitureprop1iphone;
    public String omnitureprop2iphone;
    public String omnituretrackingserveriphone;
    public String omnituredebugtrackingiphone;
    public String splashtime;
    public String sectionsenabledipad;
    public String omnitureaccountipad;
    public String omnitureprop1ipad;
    public String omnitureprop2ipad;
    public String omnituretrackingserveripad;
    public String omnituredebugtrackingipad;
    public String iadid;
    /**
     * Also text, so a payments check is a string comparison, and a null value needs handling
     * first.
     */
    public String usesPayments;
    public String latesteditionguid;
    public String latestname;
    /**
     * Page count kept as text like the rest; convert before treating it as a number.
     */
    public String latestpages;
	
}
