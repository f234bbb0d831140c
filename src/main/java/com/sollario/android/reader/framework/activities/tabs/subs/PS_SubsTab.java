/*
 * Passes Back presses up to the parent activity instead of handling them here.
 */
package com.sollario.android.reader.framework.activities.tabs.subs;

import android.app.Activity;

public class PS_SubsTab extends Activity {

    public void onBackPressed() {
        getParent().onBackPressed();
    }
    
}
