/*
 * Shows the user's saved editions or saved pages in one list, chosen with a radio group, with an
 * empty message when the chosen set has none. Data comes from the download manager's edition data
 * source. Both the manager's database listener and radio changes call refreshList, which runs
 * doRefreshList on the handler's thread to reload the chosen set and rebind one shared adapter.
 * The owning activity must forward onResume, onPause and onDestroy, which add or remove the
 * listener by TAG and drop references.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.IndexedHashMap;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Module;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;

import java.util.ArrayList;

public class PS_DownloadsModule extends PS_Module {

	/**
	 * The same key is used to add and remove the database listener in the download manager.
	 */
	private static String TAG = "downloads_module";
	
	protected Context context;
	protected PS_Application application;
	
	protected IndexedHashMap<String, PS_EditionModel> savedEditions;
	protected ArrayList<PS_PageModel> savedPages;
	
	protected PS_EditionDataSource editionDataSource;

	protected GradientDrawable buttonBackgroundNormal = null;
	protected GradientDrawable buttonBackgroundPressed = null;
	
	protected PS_SavedAdapter adapter;
	protected ListView listView;
	
	protected RadioGroup radioGroup;
	
	protected Handler handler;

	/**
	 * Called when the download manager's database work finishes, reloading whichever list is
	 * selected; a cancel needs no action.
	 */
	PS_Sollario.GenericListener dbListener = new PS_Sollario.GenericListener() {

		@Override
		public void finished() {
			refreshList();			
		}
		@Override
		public void cancelled() {}
		
    };
    
    /**
     * Given to the adapter so that finished items reach the trackPage and trackEdition hooks.
     */
    protected AdapterInteface adapterInterface = new AdapterInteface() {

		@Override
		public void finishedPage(String name, String pageNumber) {
			trackPage(name,pageNumber);
		}

		@Override
		public void finishedEdition(String name) {
			trackEdition(name);
		}
		
	};

	public PS_DownloadsModule(Context context, PS_Application replicApplication){
		super(context);
		// A Handler binds to the thread running the constructor, and refreshList later posts
		// doRefreshList to that thread.
		this.handler = new Handler();
		this.context = context;
		this.application = replicApplication;

		LayoutInflater inflater = LayoutInflater.from(context);
		this.addView(inflater.inflate(R.layout.ps_downloads, this, false));

		// The listener is added here and again in onResume under the same TAG.
		replicApplication.getDownloadManager().addDbListener(TAG, dbListener);
		
		editionDataSource = application.getDownloadManager().getEditionDataSource();
		
		// Runs after the inflate above, since setupViews looks up views from that layout.
		setupViews();
	}

	@Override
	public void onDestroy() {
		// Removing the listener first stops a finishing database task from reaching refreshList
		// after the fields below are cleared.
		application.getDownloadManager().removeDbListener(TAG);
		handler = null;
		dbListener = null;
		context = null;
		application = null;
		savedEditions = null;
		savedPages = null;
		editionDataSource = null;
		// The adapter only exists if some refresh found a non-empty list, since it is built lazily
		// in doRefreshList.
		if(adapter!=null) {
			adapter.destroy();
			adapter = null;
		}
		listView = null;
		dbListener = null;
	}
	
	private void refreshList() {
		// The worker thread does nothing but post back to the handler, so doRefreshList, data
		// source queries included, runs on the handler's thread, not on the worker.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						doRefreshList();
					}
				});
			}
		});
		thread.start();
	}

	protected void setupViews() {
		//Assign local variables to layout
        listView = (ListView)findViewById(R.id.downloads_list);

        //Setup listview and listeners
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PS_EditionModel thisEdition = adapter.getItem(position);

                if(thisEdition.download_state == PS_EditionModel.DOWNLOAD_FINISHED) {
                }

            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each tab change reloads the list for the newly checked button.
                refreshList();
            }
        });
	}
	
	public void deleteEdition(String guid) {
		application.getDownloadManager().deleteEdition(guid);
	}
	
	public void deletePage(String pageGuid) {
		application.getDownloadManager().deletePage(pageGuid);
	}
	
	/**
	 * Picks editions or pages from the checked radio id, and leaves everything as it is if neither
	 * is checked. Flipper child 0 holds the empty text and child 1 the list. The checked button's
	 * text turns white and the other's black.
	 */
	protected void doRefreshList() {
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.downloads_flipper);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);

        int selectedRadioId = radioGroup.getCheckedRadioButtonId();

        if(selectedRadioId == R.id.rbEditions) {
            RadioButton editionsButton = (RadioButton) findViewById(R.id.rbEditions);
            editionsButton.setTextColor(getResources().getColor(android.R.color.white));

            RadioButton pagesButton = (RadioButton) findViewById(R.id.rbPages);
            pagesButton.setTextColor(getResources().getColor(android.R.color.black));

            // Fetched anew on every refresh, replacing the field's previous list.
            savedEditions = editionDataSource.getEditions();

            if(savedEditions.size()>0) {
                flipper.setDisplayedChild(1);

                // One adapter serves both modes. It is built on the first non-empty refresh from
                // the current fields; for example, if editions load first, savedPages is still
                // null when the adapter is made. Later refreshes push the new list and the mode
                // into it.
                if(adapter == null) {
                    adapter = getAdapter();
                    adapter.setEditionMode(true);
                    if (buttonBackgroundNormal != null && buttonBackgroundPressed != null)
                        adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
                    adapter.setAdapterInteface(adapterInterface);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setEditions(savedEditions);
                    adapter.setEditionMode(true);
                    if (buttonBackgroundNormal != null && buttonBackgroundPressed != null)
                        adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);

                    adapter.notifyDataSetChanged();
                }
            } else {
                // Nothing saved: show the empty message
                TextView tv = (TextView) findViewById(R.id.ps_downloads_empty_text);
                tv.setText(application.getResources().getString(R.string.str_you_have_no_saved_editions));
                flipper.setDisplayedChild(0);
            }
        } else if(selectedRadioId == R.id.rbPages) {
            RadioButton editionsButton = (RadioButton) findViewById(R.id.rbEditions);
            editionsButton.setTextColor(getResources().getColor(android.R.color.black));

            RadioButton pagesButton = (RadioButton) findViewById(R.id.rbPages);
            pagesButton.setTextColor(getResources().getColor(android.R.color.white));

            // Pages are fetched across all editions, not for one edition.
            savedPages = editionDataSource.getAllPages();
            if(savedPages.size()>0) {
                flipper.setDisplayedChild(1);

                if(adapter == null) {
                    adapter = getAdapter();
                    adapter.setEditionMode(false);

                    if (buttonBackgroundNormal != null && buttonBackgroundPressed != null)
                        adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
                    adapter.setAdapterInteface(adapterInterface);
                    listView.setAdapter(adapter);
                } else {
                    if (buttonBackgroundNormal != null && buttonBackgroundPressed != null)
                        adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);

                    adapter.setSavedPages(savedPages);
                    adapter.setEditionMode(false);

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            }
            else {
                // Nothing saved: show the empty message
                TextView tv = (TextView) findViewById(R.id.ps_downloads_empty_text);
                tv.setText(application.getResources().getString(R.string.str_you_have_no_saved_pages));
                flipper.setDisplayedChild(0);
            }
        }
	}
	
	/**
	 * Reads savedEditions and savedPages at call time, so it must run after the fetch in
	 * doRefreshList. Being protected, it can be overridden to supply another adapter.
	 */
	protected PS_SavedAdapter getAdapter() {
		return new PS_SavedAdapter(context, savedEditions, savedPages, application, this);
	}
	
	public PS_EditionDataSource getEditionDataSource() {
		return editionDataSource;
	}
	
	public void pauseDownload(String guid) {
		application.getDownloadManager().pauseEdition(guid);
	}
	
	public void resumeDownload(String guid) {
		application.getDownloadManager().resumeDownload(guid);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-adds the listener removed in onPause and reloads at once, so changes made while
		// paused appear.
		application.getDownloadManager().addDbListener(TAG, dbListener);
        refreshList();
	}
	
	@Override
	public void onPause() {
		// After this, finished database work no longer refreshes the list until onResume adds the
		// listener back.
		application.getDownloadManager().removeDbListener(TAG);
	}

    public void openEditions() {
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.rgdownloads);
        // Checking fires the group's change listener, which refreshes the list; RadioGroup ignores
        // a check of the button already checked, so that causes no reload.
        radioGroup.check(R.id.rbEditions);
    }

    public void openPages() {
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.rgdownloads);
        radioGroup.check(R.id.rbPages);
    }
	
	/**
	 * Empty hooks reached through adapterInterface when the adapter reports a finished edition or
	 * page, for subclasses to override.
	 */
	protected void trackEdition(String name) {}
	protected void trackPage(String name, String number) {}
	
	/**
	 * The adapter reports a finished page or edition through this callback.
	 */
	public static interface AdapterInteface {
		public void finishedPage(String name, String number);
		public void finishedEdition(String name);
	}

	
}
