/*
 * Base activity for a cover-flow archive tab that reloads its ps_archive layout when the
 * orientation may have changed and styles its header and buttons from app settings. onCreate sets
 * the layout and calls doCreate, which records the orientation. onResume repeats both only if the
 * orientation differs from that record, and onConfigurationChanged repeats them every time.
 * initialise looks up the CoverFlow view, attaches the subclass's adapter and click listener, and
 * styles the buttons.
 */
package com.sollario.android.reader.framework.coverflow;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;

public abstract class CoverFlowTab extends Activity {
	protected PS_Application application;
	protected int orientation;
	protected Handler handler;
	protected PS_AppSettings appSettings;
	protected boolean titleMode;
	protected CoverFlow coverFlow;
	
	
	public CoverFlowTab(){
		titleMode = false;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        handler = new Handler();
        application = (PS_Application)getApplication();
    	
    	setContentView(R.layout.ps_archive);
    	        
    	doCreate();    	
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	doResume();    	
    }

    
    /**
     * Compares against the orientation saved by the last doCreate, so a rotation that happened
     * while paused rebuilds the layout on return. An override of doCreate that skips super leaves
     * the field at 0, which causes a rebuild on every resume.
     */
    protected void doResume() {
    	Configuration newConfig = getResources().getConfiguration();
    	if (newConfig.orientation != orientation){
    		setContentView(R.layout.ps_archive);
    		doCreate();
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	//reload the layout for the new configuration
    	doConfiguration();
    }
    
    protected void doConfiguration() {
  		setContentView(R.layout.ps_archive);
  		doCreate();
    }

    protected void doCreate()
    {
    	orientation = getResources().getConfiguration().orientation;
    }
    
    @Override    
    public void onBackPressed() {
    	// Forwards back presses to the hosting parent activity, so this activity must run embedded
    	// in one, since getParent() is otherwise null.
    	getParent().onBackPressed();

    }
    
    protected void initialise(){
    	coverFlow = (CoverFlow) findViewById(R.id.coverflow);
    	
       	// The adapter is set 200 ms later through the handler, so coverFlow has no adapter until
       	// then, while the click listener is attached at once. The Runnable reads the coverFlow
       	// field when it runs.
       	handler.postDelayed( new Runnable(){
    		public void run(){
    			coverFlow.setAdapter(getAdapter());    	
            	((BaseAdapter)coverFlow.getAdapter()).notifyDataSetChanged();
    		}
    	}, 200);
    
    	coverFlow.setOnItemClickListener(getOnItemClickListener());
    	
    	setUpButtons();
    }
    
    protected void setUpButtons() {

    	appSettings = application.getAppSettingsManager().getAppSettings();
		
		//set up buttons for layout
		TextView button = (TextView) findViewById(R.id.cover_flow_header);
		// Only the title header treats a null setting as shown, while the other show flags are
		// dereferenced directly and must be non-null. Each element stays visible only for "YES" in
		// any letter case.
		if(appSettings.showSelectedTitle != null && !appSettings.showSelectedTitle.equalsIgnoreCase("YES")) 
		{
			button.setVisibility(View.GONE);
		}
		
		button = (TextView) findViewById(R.id.cover_read_button);
		if(!appSettings.showReadButton.equalsIgnoreCase("YES")) 
		{
			button.setVisibility(View.GONE);		
		}
		else
		{
			// Each visible button gets the roundedborder shape, filled with its background colour
			// and given its text colour, both converted from six-digit hex through getColourCode.
			GradientDrawable shape =  (GradientDrawable)getResources().getDrawable(R.drawable.roundedborder);	
			
			shape.setColor(PS_Sollario.getColourCode(appSettings.btnReadBGColour));
			button.setBackgroundDrawable(shape);
			
			button.setTextColor(PS_Sollario.getColourCode(appSettings.btnReadTextColour));
		}

		button = (TextView) findViewById(R.id.cover_download_button);
		if(!appSettings.showDownloadButton.equalsIgnoreCase("YES")) 
		{
			button.setVisibility(View.GONE);		
		}
		else
		{
			GradientDrawable shape =  (GradientDrawable)getResources().getDrawable(R.drawable.roundedborder);	
			
			shape.setColor(PS_Sollario.getColourCode(appSettings.btnDownloadBGColour));
			button.setBackgroundDrawable(shape);
			
			button.setTextColor(PS_Sollario.getColourCode(appSettings.btnDownloadTextColour));
		}

		button = (TextView) findViewById(R.id.cover_list_button);
		if(!appSettings.showListViewButton.equalsIgnoreCase("YES")) 
		{
			button.setVisibility(View.GONE);	
		}
		else
		{
			GradientDrawable shape =  (GradientDrawable)getResources().getDrawable(R.drawable.roundedborder);	
			
			shape.setColor(PS_Sollario.getColourCode(appSettings.btnListViewBGColour));
			button.setBackgroundDrawable(shape);
			
			button.setTextColor(PS_Sollario.getColourCode(appSettings.btnListViewTextColour));
		}

		button = (TextView) findViewById(R.id.archive_refresh_button);
		if(!appSettings.showRefreshButton.equalsIgnoreCase("YES")) 
		{
			button.setVisibility(View.GONE);	
		}
		else
		{
			GradientDrawable shape =  (GradientDrawable)getResources().getDrawable(R.drawable.roundedborder);	
			
			// The refresh button takes the list-view button colours.
			shape.setColor(PS_Sollario.getColourCode(appSettings.btnListViewBGColour));
			button.setBackgroundDrawable(shape);
			
			button.setTextColor(PS_Sollario.getColourCode(appSettings.btnListViewTextColour));
		}
    }
    
    protected abstract CoverAdapter getAdapter();
   	
   	protected abstract AdapterView.OnItemClickListener getOnItemClickListener();
}
