/*
 * Wraps the shared ADMS_Measurement instance for one report suite and tracking server: the
 * constructor configures it with SSL off, and startActivity forwards lifecycle calls to it. Track
 * builds a hierarchy string and an app state string from an edition, a page and a method, sends
 * one hit, then clears the variables.
 */
package com.sollario.omniture;

import android.app.Activity;
import android.util.Log;

import com.adobe.adms.measurement.ADMS_Measurement;

/**
 * Base class for functionality involved with Omniture
 *
 */
public class PS_Omniture
{
	protected ADMS_Measurement _measurement;
	
	protected String TRACKING_RSID;
	protected String TRACKING_SERVER;
	 
	 /**
     * Construct a new instance of Omniture
     */	
    public PS_Omniture(Activity activity, String omnitureAccount, String omnitureTrackingServer)
    {
    	TRACKING_RSID = omnitureAccount;
    	TRACKING_SERVER = omnitureTrackingServer;
    	initOmniture(activity);
    }

    /**
     * Initialise Omniture
     */    
    protected void initOmniture(Activity activity)
    {
        try
        {
        	// If this setup throws, the error is printed and _measurement keeps its earlier value.
        	_measurement = ADMS_Measurement.sharedInstance(activity);
        	_measurement.configureMeasurement(TRACKING_RSID,TRACKING_SERVER);
			_measurement.setSSL(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }		
	
	public void startActivity(Activity activity){
		_measurement.startActivity(activity);
	}
	 
    /**
     * For example, EditionName "E", PageNumber "3" and Method "M" give the hierarchy
     * "Android:Downloadable Paper:M:E" and the state "Android-Downloadable Paper-E-p3". Any
     * exception is swallowed.
     */
    private void Track(String EditionName, String PageNumber, String Method)
	{
		try
		{
			_measurement.setHier(1, "Android:Downloadable Paper:" + Method + ":" + EditionName);
			_measurement.setAppState("Android-Downloadable Paper-" + EditionName + "-p" + PageNumber);
			Log.d("Omniture",_measurement.getHier(1));
			Log.i("Omniture",_measurement.getAppState());
			_measurement.track();
			// Clearing after track stops these values from carrying into the next hit.
			_measurement.clearVars();
		}
		catch (Exception e)
		{
			
		}
	}

}
