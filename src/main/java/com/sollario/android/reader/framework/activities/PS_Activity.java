/*
 * Base activity for the app's screens: when the ps_fullscreen_mode string resource reads as true,
 * it puts the window in fullscreen, but only when both application flags tested below hold.
 */
package com.sollario.android.reader.framework.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

public class PS_Activity extends Activity {

    /*
     * Base activity providing basic functionality for Sollario screens
     */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PS_Application app = (PS_Application)getApplication();
        
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other resource
        // value, including an empty one, keeps the normal window.
        if (Boolean.parseBoolean(getString(R.string.ps_fullscreen_mode))) {
            if (app.isMidTab && app.isAmazon()) { //Only Amazon mid-size tablets
                //Go fullscreen
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
