package com.sollario.android.reader.framework.activities.tabs.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_DownloadsModule;
import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;
import com.sollario.android.reader.framework.animations.PS_SlideAnimation;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Module;

import java.util.ArrayList;

/**
 * This module contains sub modules such as Settings & Downloads.
 * When a child list item is clicked, and animation is commited
 * changing the current view on the view flipper
 *
 *
 */
public class PS_MoreTab extends Activity {

	private PS_Application replicApplication;
	private ViewFlipper flipper;
	private ArrayList<ChildPage> pages;
	/**
	 * 0 means the list is shown. n > 0 means pages.get(n-1) is shown, as flipper child n.
	 */
	private int activePage;

	public PS_MoreTab(){

		//This ArrayList holds the various sub modules, and their titles
		//- used to check the onResume(), & onPause()
		pages = new ArrayList<ChildPage>();
		activePage = 0;

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the sub module on screen gets onDestroy(); the others were never resumed through
		// this activity.
		if (activePage > 0){
			pages.get(activePage-1).module.onDestroy();
		}

		for (ChildPage page : pages){
			page.destoy();
		}
		// After this, pages is null, so no lifecycle call may reach this instance again.
		pages.clear();
		pages = null;
		flipper = null;
		replicApplication = null;


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		replicApplication = (PS_Application) getApplication();

		//Add the two child modules 'Downloads' & 'Settings'
		pages.add(new ChildPage(new PS_DownloadsModule(this, replicApplication), "Downloads"));
		// The add order sets the list order and the flipper index of each module: Downloads at 1,
		// Settings at 2.
		pages.add(new ChildPage(new PS_SettingsModule(this, replicApplication), "Settings"));

		setContentView(R.layout.ps_more);
		flipper = (ViewFlipper) findViewById(R.id.more_view_flipper);

		//Instantiate the ListView Component
		ListView list = (ListView) findViewById(R.id.more_list);

		for (int i=0; i<pages.size(); i++){
			// Index i+1 only works if the flipper already holds its first child from the layout.
			// Child 0 is the list, and module i goes after it.
			flipper.addView(pages.get(i).module, i+1);
		}

		PS_MoreAdapter adapter = new PS_MoreAdapter(pages, this, replicApplication);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List position 0 maps to activePage 1 and flipper child 1.
				moveForward(position+1);

			}
		});

	}


	@Override
	protected void onResume() {
		super.onResume();
		
		//Notify the currently viewable sub module, it has been resumed
		if (activePage > 0)
			pages.get(activePage-1).module.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();
		
		//Notify the currently viewable sub module, it has started
		if (activePage > 0)
			pages.get(activePage-1).module.onStart();
	}


	@Override
	protected void onPause() {
		super.onPause();
		//Notify the currently viewable sub module, it has paused
		if (activePage > 0)
			pages.get(activePage-1).module.onPause();
	}


	/**
	 * A method called whenever we want to 'drill down' and view
	 * a submodule. This sets animations and changes the view on the flipper
	 * 
	 * @param number
	 */
	private void moveForward(int number){
		//Set the active page at the index + 1
		activePage = number;

		//Notify the sub Module, its about to be opened
		pages.get(activePage-1).module.onResume();

		//Set the animations
		flipper.setInAnimation(PS_SlideAnimation.inFromRightAnimation());
		// The in and out animations must be set before setDisplayedChild(), or the switch uses the
		// previous pair.
		flipper.setOutAnimation(PS_SlideAnimation.outToLeftAnimation());

		//Set the displayed child to this modules
		flipper.setDisplayedChild(number);
	}

	/**
	 * Called whenever we want to take the view 
	 * back to the main list view
	 */
	private void moveBack(){
		//Set the active page 0
		activePage = 0;
		//Set the animations
		flipper.setInAnimation(PS_SlideAnimation.inFromLeftAnimation());
		flipper.setOutAnimation(PS_SlideAnimation.outToRightAnimation());
		//Set the displayed child to this modules
		flipper.setDisplayedChild(0);
	}

	public void onBackPressed(){
		// Any child past 0 is a sub module, so back returns to the list. Only from the list does
		// back reach the hosting activity.
		if (flipper.getDisplayedChild() > 0){
			//take back to the main view
			moveBack();
		} else {
			//Display the default backPressed
			getParent().onBackPressed();
		}
	}


	/**
	 * Pairs a sub module with its title; the adapter is given the same list.
	 */
	class ChildPage{

		public PS_Module module;
		public String title;

		public ChildPage(PS_Module module, String title){
			this.module = module;
			this.title = title;
		}

		public void destoy(){
			module = null;
			title = null;
		}

	}



}
