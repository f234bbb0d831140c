/*
 * Shows a pick list of the strings passed in the launching intent and reports the chosen row back
 * to the caller. The "mode" extra selects the heading text and the row adapter, and the click
 * listener returns the tapped index as the activity result code. Closing, tapping and back all
 * exit through finishActivity, which plays the reverse of the entry animation.
 */
package com.sollario.android.reader.framework.activities.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.settings.SingleEditions_Adapter;
import com.sollario.android.reader.framework.core.PS_Application;

public class PS_Picker extends Activity
{ 
	/**
	 * Values expected in the "mode" extra; any other value leaves the heading unset and uses the
	 * plain adapter.
	 */
	public static final int EDITION_MODE = 0;
	public static final int TITLE_MODE = 1;
	public static final int ARCHIVE_MODE = 2;
	
	private String[] strings;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	overridePendingTransition(R.anim.animation_enterup,R.anim.animation_leaveup);
		setContentView(R.layout.ps_picker);
		// Default result until a row is tapped, so closing or going back reports RESULT_OK (-1), a
		// value no row index has.
		setResult(RESULT_OK);

    	// Both extras must be supplied by the caller; a missing extras bundle would fail here.
    	strings = getIntent().getExtras().getStringArray("strings");
    	final int mode = getIntent().getExtras().getInt("mode");

    	TextView tv = (TextView)findViewById(R.id.ps_picker_title);
    	
    	PS_Application application = (PS_Application)getApplication();
    	Resources res = getResources();
    	switch(mode)
    	{
	    	case EDITION_MODE:
	    		tv.setText(res.getString(R.string.str_list_of_editions));
	    		break;
	    	case TITLE_MODE:
	    		tv.setText(res.getString(R.string.str_list_of_titles));
	    		break;
	    	case ARCHIVE_MODE:
	    		tv.setText(res.getString(R.string.str_singles));
	    		break;
    	}

		ListView lv = (ListView)findViewById(R.id.picker_list);
        // Archive mode renders the same strings through SingleEditions_Adapter; the other modes
        // show them as plain text rows.
        if( mode != ARCHIVE_MODE )
        {
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.ps_picker_list_item,R.id.picker_list_item_tv,strings);
			lv.setAdapter(adapter); 
        }
        else
        {
        	SingleEditions_Adapter adapter = new SingleEditions_Adapter(this,strings);
			lv.setAdapter(adapter); 
        }
       
		
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		    @Override
			public void onItemClick(AdapterView <?> parent, View view, int position, long id)
		    {
		    	if( mode == ARCHIVE_MODE )
		    	{
		    		Intent returnIntent = new Intent();
		    		returnIntent.putExtra("eguid", strings[position]);
		    		// The tapped index becomes the result code, so the third row gives 2; archive
		    		// mode also returns that row's string under "eguid".
		    		setResult(position,returnIntent);	   
		    	}else
		    		setResult(position);
		    	finishActivity();
		    }
		});
    }
    
    public void close(View v)
    {
    	finishActivity();
    }
    
    private void finishActivity() 
	{
		// The animation override follows finish() so that it applies to this exit.
		finish();
		overridePendingTransition(R.anim.animation_leaveup_back,R.anim.animation_enterup_back);
	}
    
    @Override
    public void onBackPressed()
    {
    	finishActivity();
    }
}
