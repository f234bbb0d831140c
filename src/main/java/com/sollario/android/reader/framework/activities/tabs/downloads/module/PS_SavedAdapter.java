/*
 * Feeds a list with rows for either downloaded editions or saved single pages, choosing between
 * the two by the editionMode flag. getView inflates or reuses one row layout, fills its name,
 * count text and thumbnail, and flips a ViewFlipper between download-progress controls (child 0)
 * and read/delete controls (child 1). Button clicks go to the downloads module, the application's
 * download manager or the application's edition launcher, and each cancel or delete first asks for
 * a yes/cancel confirmation. Data sets, colours and button backgrounds are set from outside before
 * the list draws; destroy drops every reference so the adapter must not be bound again afterwards.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads.module;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.IndexedHashMap;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;

import java.util.ArrayList;

public class PS_SavedAdapter extends BaseAdapter {
	
	protected Context context;
	/**
	 * Editions keyed by string and read by list position through getByIndex; used only while
	 * editionMode is true.
	 */
	protected IndexedHashMap<String, PS_EditionModel> editions;
	/**
	 * Saved pages read directly by list position; used only while editionMode is false.
	 */
	protected ArrayList<PS_PageModel> savedPages;
	protected PS_Application application;
	/**
	 * Starts true, so a new adapter lists editions until told otherwise.
	 */
	protected boolean editionMode = true;
	/**
	 * Custom button backgrounds apply only when both this and the pressed drawable are non-null;
	 * otherwise the layout's own backgrounds stay.
	 */
	protected Drawable buttonBackgroundNormal = null;
	protected Drawable buttonBackgroundPressed = null;
	/**
	 * When true, getView recolours the status, name and page-count text with the application's
	 * text colour on every bind.
	 */
	protected boolean useApplicationColours = true;
	/**
	 * Optional callback told after an edition or page is launched; left null, the launch still
	 * happens with no notification.
	 */
	protected PS_DownloadsModule.AdapterInteface adapterInterface;
	protected PS_DownloadsModule module;
	
	public PS_SavedAdapter(Context context, IndexedHashMap<String, PS_EditionModel> editions, ArrayList<PS_PageModel> savedPages, PS_Application replicApplication, PS_DownloadsModule module) {
		this.context = context;
		this.editions = editions;
		this.savedPages = savedPages;
		this.application = replicApplication;
		this.module = module;
	}
	
	/**
	 * The saved-page list is the same object the caller passed in, so clearing it here empties the
	 * caller's list as well.
	 */
	public void destroy(){
		this.module = null;
		this.context = null;
		this.editions = null;
		if(savedPages != null){
			savedPages.clear();
			savedPages = null;
		}
		this.application = null;
	}
	
	/**
	 * Only flips the flag; the list shows the other data set only after the caller refreshes it.
	 */
	public void setEditionMode(boolean editionMode) {
		this.editionMode = editionMode;
	}
	
	public void setAdapterInteface(PS_DownloadsModule.AdapterInteface aInterface){
		adapterInterface = aInterface;
	}
	
	public void useApplicationColours(boolean use) {
		useApplicationColours = use;
	}
	
	public IndexedHashMap<String, PS_EditionModel> getEditions() {
		return editions;
	}
	
	public void setEditions(IndexedHashMap<String, PS_EditionModel> editions){
		this.editions = editions;
	}

	@Override
	public int getCount() {
		// Count follows the mode, e.g. with 3 editions and 5 saved pages this returns 3 in edition
		// mode and 5 in page mode.
		return (editionMode) ? editions.size() : savedPages.size();
	}

	@Override
	public PS_EditionModel getItem(int position) {
		// Positions past the last edition give null rather than an exception, e.g. with 3 editions
		// position 3 returns null.
		return (position < editions.size()) ? editions.getByIndex(position) : null;
	}
	
	/**
	 * No bounds check; an out-of-range position throws as ArrayList.get does.
	 */
	public PS_PageModel getPage(int position) {
		return savedPages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Empty hook for subclasses, called at the very end of getView so anything it changes
	 * overrides the standard binding.
	 */
	public void anyAdditionalModificationsToTheConvertView(int position, View v) {}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every branch below must reset each view it uses (text, listeners,
		// displayed child), or values from an earlier row would show through.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ps_download_list_item, parent, false);
		}
		// The flipper is tagged with the edition and publication guids so the row can be
		// identified from its view.
		ViewFlipper switcher = (ViewFlipper)convertView.findViewById(R.id.downloads_list_switcher);
		
		if(useApplicationColours){
			setUpTextViews((ViewGroup) convertView);
		}
		
		if(editionMode) {
			final PS_EditionModel thisEdition = getItem(position);
			
			switcher.setTag(R.string.ps_eid_tag, thisEdition.guid);
			switcher.setTag(R.string.ps_pid_tag, thisEdition.pubGuid);
			
			TextView nameView = (TextView) convertView.findViewById(R.id.downloads_list_edition_name);
			nameView.setText(thisEdition.name);
			TextView pagesView = (TextView) convertView.findViewById(R.id.downloads_list_edition_pages);
			// Appends the localised word to the count, e.g. a pageCount of 12 gives "12 " followed
			// by the resource text.
			pagesView.setText(thisEdition.pageCount + " " + context.getResources().getString(R.string.str_pages));
			ImageView thumbView = (ImageView) convertView.findViewById(R.id.download_list_item_thumb);
			// Thumbnail address is built from a fixed height of 300 and this edition's guid.
			final String thumb = "http://edition.thumbnails.example/get_image.aspx?h=300&eid=" + thisEdition.guid;
			
			loadImage(thumbView, thumb);
			
			// Rebinds read, cancel and delete listeners with this edition's ids, replacing
			// whatever a recycled row carried.
			setUpButtons((ViewGroup)convertView, thisEdition.pubGuid, thisEdition.guid, thisEdition.name);
			
			// Only a finished download shows the read/delete child; every other state shows the
			// progress child.
			switch(thisEdition.download_state) {
				case PS_EditionModel.DOWNLOAD_FINISHED:
					// finished download: show the read/delete view
					switcher.setDisplayedChild(1);
					break;
				default: {
					switcher.setDisplayedChild(0);
					ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress_bar);
					TextView statusView = (TextView) convertView.findViewById(R.id.download_list_item_status);
					Button pauseButton = (Button) convertView.findViewById(R.id.download_list_item_pause_button);
					
					if(buttonBackgroundNormal != null && buttonBackgroundPressed != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						pauseButton.setBackgroundDrawable(getButtonDrawable());
					}
					
					// Reset first because a recycled row may have been left indeterminate by a
					// queued edition with no progress.
					progressBar.setIndeterminate(false);
					// Only queued, paused and in-progress states fill the button, bar and status
					// here.
					switch(thisEdition.download_state) {
						case PS_EditionModel.DOWNLOAD_QUEUED: // queued
							pauseButton.setText(application.getResources().getString(R.string.str_pause));
							pauseButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									module.pauseDownload(thisEdition.guid);
								}
							});
							// A negative progress such as -1 means nothing is known yet, so the
							// bar spins; otherwise progress is read as a percentage out of a
							// maximum of 100.
							if(thisEdition.downloadProgress > -1) {
								progressBar.setMax(100);
								progressBar.setProgress(thisEdition.downloadProgress);
							} else {
								progressBar.setIndeterminate(true);
							}
							statusView.setText(application.getResources().getString(R.string.str_queued));
							break;
						case PS_EditionModel.DOWNLOAD_PAUSED: // paused
							pauseButton.setText(application.getResources().getString(R.string.str_resume));
							pauseButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									module.resumeDownload(thisEdition.guid);
								}
							});
							// Paused and downloading editions take their progress as-is on the
							// same 0 to 100 scale.
							progressBar.setMax(100);
							progressBar.setProgress(thisEdition.downloadProgress);
							statusView.setText(application.getResources().getString(R.string.str_paused));
							break;
						case PS_EditionModel.DOWNLOAD_IN_PROGRESS: // downloading
							pauseButton.setText(application.getResources().getString(R.string.str_pause));
							pauseButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									module.pauseDownload(thisEdition.guid);
								}
							});
							progressBar.setMax(100);
							progressBar.setProgress(thisEdition.downloadProgress);
							statusView.setText(application.getResources().getString(R.string.str_downloading));
							break;
					}
				}
			}
		} else {
			// Pages carry no download state, so page mode always shows the read/delete child.
			switcher.setTag(R.string.ps_eid_tag, savedPages.get(position).eguid);
			switcher.setTag(R.string.ps_pid_tag, savedPages.get(position).pubGuid);
			
			switcher.setDisplayedChild(1);
			
			final PS_PageModel thisPage = savedPages.get(position);
			setUpButtonsForPage((ViewGroup)convertView, thisPage.page, thisPage.guid, thisPage.eguid, thisPage.pubGuid, thisPage.name);
			
			TextView nameView = (TextView) convertView.findViewById(R.id.downloads_list_edition_name);
			nameView.setText(thisPage.name);
			TextView pagesView = (TextView) convertView.findViewById(R.id.downloads_list_edition_pages);
			// Uses a literal label, e.g. page 7 shows "Page 7".
			pagesView.setText("Page " + thisPage.page);
			ImageView thumbView = (ImageView) convertView.findViewById(R.id.download_list_item_thumb);
			// Same thumbnail address as an edition, with the page number added so the single
			// page's image is fetched.
			final String thumb = "http://edition.thumbnails.example/get_image.aspx?h=300&eid=" + thisPage.eguid + "&pnum=" + thisPage.page;
			
			loadImage(thumbView, thumb);
		}
		
		anyAdditionalModificationsToTheConvertView(position, convertView);
		
		return convertView;
	}
	
	/**
	 * Delegates to the application's image manager; subclasses can override this to load
	 * thumbnails another way.
	 */
	protected void loadImage(ImageView iv, String thumb){
		application.getImageManager().loadImage(iv, thumb);
	}
	
	/**
	 * Builds a new state-list drawable per call so buttons never share one instance; the pressed
	 * entry is added first because the first matching entry wins, leaving the normal entry for
	 * every other state.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Drawable getButtonDrawable() {
	    StateListDrawable buttonDrawable = new StateListDrawable();
	    buttonDrawable.addState(new int[] { android.R.attr.state_pressed }, buttonBackgroundPressed );
	    buttonDrawable.addState(StateSet.NOTHING, buttonBackgroundNormal);
	    return buttonDrawable;
	}
	
	/**
	 * All three text views get the same application text colour.
	 */
	protected void setUpTextViews(ViewGroup convertView){
		TextView statusView = (TextView) convertView.findViewById(R.id.download_list_item_status);
		statusView.setTextColor(application.getTextColor());
		
		TextView nameView = (TextView) convertView.findViewById(R.id.downloads_list_edition_name);
		nameView.setTextColor(application.getTextColor());
		
		TextView pagesView = (TextView) convertView.findViewById(R.id.downloads_list_edition_pages);
		pagesView.setTextColor(application.getTextColor());
	}
	
	/**
	 * Argument order here is publication then edition guid, matching the launchEdition call
	 * inside.
	 */
	protected void setUpButtons(ViewGroup convertView, final String pid, final String eid, final String name){
		View.OnClickListener readListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Launches the whole edition first, then reports the edition name to the optional
				// callback.
				application.launchEdition(context, pid, eid, true);
				if(adapterInterface != null){
					adapterInterface.finishedEdition(name);
				}
			}
		};
		
		Button readButton = (Button)convertView.findViewById(R.id.download_list_item_read_btn);
		readButton.setOnClickListener(readListener);
		readButton.setText(application.getResources().getString(R.string.str_read));
		
		if(buttonBackgroundNormal != null && buttonBackgroundPressed != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			readButton.setBackgroundDrawable(getButtonDrawable());
		}
		
		View.OnClickListener cancelListener = new View.OnClickListener() {
			public void onClick(View v) {
				
				// The dialog is made non-cancelable so it closes only through Yes or Cancel; Yes
				// cancels the download by edition guid through the download manager.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The prompt is the resource text with a question mark appended.
				builder.setMessage(application.getResources().getString(R.string.str_cancel_and_delete_this_edition) + "?")
					.setCancelable(false)
					.setPositiveButton(application.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							application.getDownloadManager().cancelDownload(eid);
						}
					})
					.setNegativeButton(application.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		};
		
		Button cancelButton = (Button)convertView.findViewById(R.id.download_list_item_cancel_btn);
		cancelButton.setOnClickListener(cancelListener);
		cancelButton.setText(application.getResources().getString(R.string.str_cancel));

		if(buttonBackgroundNormal != null && buttonBackgroundPressed != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			cancelButton.setBackgroundDrawable(getButtonDrawable());
		}

		// Deleting a finished edition goes through the module, while cancelling an unfinished one
		// goes to the download manager.
		View.OnClickListener deleteListener = new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(application.getResources().getString(R.string.str_delete_this_edition) + "?")
					.setCancelable(false)
					.setPositiveButton(application.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							module.deleteEdition(eid);
						}
					})
					.setNegativeButton(application.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		};

		Button deleteButton = (Button)convertView.findViewById(R.id.download_list_delete_button);
		deleteButton.setOnClickListener(deleteListener);
		deleteButton.setText(application.getResources().getString(R.string.str_delete));
		
		if(buttonBackgroundNormal != null && buttonBackgroundPressed != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			deleteButton.setBackgroundDrawable(getButtonDrawable());
		}
	}
	
	/**
	 * Page rows get read and delete buttons only, since saved pages have no download to cancel.
	 */
	private void setUpButtonsForPage(ViewGroup convertView, final int pnum, final String pageGuid, final String eid, final String pid, final String name) {
		View.OnClickListener readListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Marks the application as opened from downloads before launching, then launches
				// with edition, publication, page number and page guid in that order.
				application.setFromDownloads(true);
				application.launchEdition(context, eid, pid, pnum, pageGuid);
				
				if(adapterInterface != null){
					// The page number is passed to the callback as text, e.g. 7 becomes "7".
					adapterInterface.finishedPage(name, String.valueOf(pnum));
				}
			}
		};
		
		Button readButton = (Button)convertView.findViewById(R.id.download_list_item_read_btn);
		readButton.setOnClickListener(readListener);
		readButton.setText(application.getResources().getString(R.string.str_read));
		
		if(buttonBackgroundNormal != null && buttonBackgroundPressed != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			readButton.setBackgroundDrawable(getButtonDrawable());
		}
		
		View.OnClickListener deleteListener = new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(application.getResources().getString(R.string.str_delete_this_page) + "?")
					.setCancelable(false)
					.setPositiveButton(application.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Deletion is keyed by the page's own guid, not its edition's.
							module.deletePage(pageGuid);
						}
					})
					.setNegativeButton(application.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		};
		
		Button deleteButton = (Button)convertView.findViewById(R.id.download_list_delete_button);
		deleteButton.setOnClickListener(deleteListener);
		deleteButton.setText(application.getResources().getString(R.string.str_delete));

		if(buttonBackgroundNormal != null && buttonBackgroundPressed != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			deleteButton.setBackgroundDrawable(getButtonDrawable());
		}
	}

	public ArrayList<PS_PageModel> getSavedPages() {
		return savedPages;
	}

	/**
	 * Replaces the list reference without refreshing; the caller must refresh the list to show the
	 * new pages.
	 */
	public void setSavedPages(ArrayList<PS_PageModel> savedPages) {
		this.savedPages = savedPages;
	}
	
	/**
	 * Both drawables must be non-null for any button to use them; passing one null keeps the
	 * layout defaults.
	 */
	public void setButtonBackground(Drawable buttonBackgroundNormal, Drawable buttonBackgroundPressed){
		this.buttonBackgroundNormal = buttonBackgroundNormal;
		this.buttonBackgroundPressed = buttonBackgroundPressed;
	}

}
