/*
 * Activity tab that shows the selected publication's editions in a cover flow, keeps the header
 * title in step with the centred cover, and opens an edition either directly or through the
 * supplements overlay. load pulls the publication and its editions from the application and
 * rebuilds the view. It runs on create, on resume when the selected publication has changed, and
 * after a refresh. Editions open from a cover tap, a picker choice, or the read and download
 * buttons. Picker and overlay answers come back through onActivityResult, which resolves them
 * against the same editions list.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.coverflow.CoverAdapter;
import com.sollario.android.reader.framework.coverflow.CoverFlowTab;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;

import java.util.ArrayList;

public class PS_ArchiveTab extends CoverFlowTab {

	protected static String TAG = "ArchiveTab";
	protected PS_Publication publication;
	protected ArrayList<PS_Edition> editions;
	protected TextView title;
	protected PS_ArchiveCoverAdapter adapter;
	protected boolean clickable = true;
	protected int SUPPLEMENTS_INT = 1989;
	protected int editionPosition;

	@Override
	protected void doCreate() {
		super.doCreate();
		doCreating();
	}
	
	protected void doCreating(){
		// A negative selection index is clamped to 0 before load asks the application for the
		// selected publication.
		if (application.selectedPublication < 0) application.selectedPublication = 0;
		load();
		// The tile is applied only when background images are enabled and a tile image name is
		// set; appSettings may be null here.
		if (appSettings != null && appSettings.useBackgroundImage.equalsIgnoreCase("yes")
	           && !appSettings.backgroundTileImage.equals("")) {
	           setBackgroundTile();
        }
	}

	protected void setBackgroundTile() {
       View rootView = findViewById(R.id.archive_root);
       // Reads the tile from the resources folder in the app's private files directory.
       String fileUri = getFilesDir() + "/resources/background_tile.png";
       Bitmap image = BitmapFactory.decodeFile(fileUri);
       // Non-tablet devices scale the tile to 125 by 125 pixels before it is repeated in both
       // directions.
       if(!application.isTab)
           image = Bitmap.createScaledBitmap(image, 125, 125, true);
       BitmapDrawable bitmapDrawable = new BitmapDrawable(image);
       bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

       rootView.setBackgroundDrawable(bitmapDrawable);
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Drops references after the superclass teardown; destroying the adapter also clears its
		// own reference to the editions list.
		super.onDestroy();
		if (editions != null) editions = null;
		if (publication != null) publication = null;
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}
	}

	protected void load() {
		publication = application.getSelectedPublication();
		// With no selected publication nothing is loaded, so editions keeps its previous value,
		// which is null on the first create.
		if (publication != null) {
			editions = publication.editions;
			initialise();
		}
	}

	@Override
	protected void initialise() {
		title = (TextView) findViewById(R.id.cover_flow_header);
		title.setTextColor(application.getTextColor());
		// The header starts with the first edition's name; an empty list leaves the title
		// unchanged.
		if (editions.size() > 0) {
			setTitleText(editions.get(0).name);
		}
		super.initialise();
		// Each selection change updates the title and records the position in editionPosition.
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setTitleText(editions.get(position).name);
				editionPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		setUpRefreshButton();
	}

	protected void setTitleText(String titleText) {
		if (editions.size() > 0) title.setText(titleText);
	}

	@Override
	protected void setUpButtons() {
		super.setUpButtons();
	}
	
	protected void setUpRefreshButton() {
		TextView tv = (TextView)findViewById(R.id.archive_refresh_button);
		// The button is shown and coloured only when the setting is "YES" in any case. Any other
		// value hides it with GONE, so it takes no space.
		if(appSettings.showRefreshButton.equalsIgnoreCase("YES")){
			GradientDrawable roundedShape = (GradientDrawable)
			getResources().getDrawable(R.drawable.roundedborder);
			roundedShape.setColor(PS_Sollario.getColourCode(appSettings.refreshButtonBackgroundColour));
			tv.setBackgroundDrawable(roundedShape);
			tv.setTextColor(PS_Sollario.getColourCode(appSettings.refreshButtonTextColour));
		}else {
			tv.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only when both publications exist and their guids differ. Returning after
		// another tab changed the publication rebuilds the cover flow, while returning to the same
		// publication keeps the current state.
		if (publication != null && application.getSelectedPublication() != null
				&& !publication.guid.equals(application.getSelectedPublication().guid)) {
			load();
		}
	}

	@Override
	protected AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignore repeated taps until the short delay below has passed
				if (clickable) {
					clickable = false;
					final PS_Edition edition = editions.get(position);
					if (edition != null) {
						// With supplement detection on, an edition that has supplements opens the
						// overlay with its index, and the overlay's answer returns under
						// SUPPLEMENTS_INT. Any other edition launches straight away.
						if (application.isDetectSupplements()) {
							if (edition.supplements.size() > 0) {
								final Intent newIntent = new Intent(PS_ArchiveTab.this, PS_SupplementsOverlay.class);
								newIntent.putExtra("editionPos", position);
								startActivityForResult(newIntent, SUPPLEMENTS_INT);
							}
							else {
								application.launchEdition(PS_ArchiveTab.this, edition);
							}
						}
						else {
							application.launchEdition(PS_ArchiveTab.this, edition);
						}
					}
					// The reset is scheduled on every accepted tap, even when the edition at that
					// position was null.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							clickable = true;
						}
					}, 300);
				}
			}
		};
	}

	@Override
	protected CoverAdapter getAdapter() {
		// Any previous adapter is destroyed before a new one is built over the current editions
		// list, so a reload does not leave the old adapter holding the old list.
		if (adapter != null) adapter.destroy();
		adapter = new PS_ArchiveCoverAdapter(this, application, editions, application.getSubscriptionManager());
		return adapter;
	}
	
	public void openListView(View v) {
		// The picker's list is built from edition names in cover order, so the index the picker
		// returns maps straight back into editions.
		final String[] strings = new String[editions.size()];
		for (int i = 0; i < editions.size(); i++) {
			strings[i] = editions.get(i).name;
		}
		Intent intent = new Intent(PS_ArchiveTab.this, PS_Picker.class);
		intent.putExtra("mode", PS_Picker.EDITION_MODE);
		intent.putExtra("strings", strings);
		startActivityForResult(intent, 1986);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1986 ) {
			// The picker returns the chosen edition index as the result code
			if (resultCode > -1) {
				final PS_Edition edition = editions.get(resultCode);
				if (edition != null) {
					// Same routing as a cover tap, using the picked index in place of the tapped
					// position.
					if (application.isDetectSupplements()) {
						if (edition.supplements.size() > 0) {
							final Intent newIntent = new Intent(PS_ArchiveTab.this, PS_SupplementsOverlay.class);
							newIntent.putExtra("editionPos", resultCode);
							startActivityForResult(newIntent, SUPPLEMENTS_INT);
						}
						else {
							application.launchEdition(PS_ArchiveTab.this, edition);
						}
					}
					else {
						application.launchEdition(PS_ArchiveTab.this, edition);
					}
				}
			}
		}
		else {
			// The overlay returns position -1 when it is closed or backed out of, so only a
			// non-negative position launches anything.
			if (requestCode == SUPPLEMENTS_INT) {
				if (resultCode == RESULT_OK) {
					int pos = data.getIntExtra("position", -1);
					int supplementPos = data.getIntExtra("supplementPos", -1);
					boolean supplement = data.getBooleanExtra("supplement", false);
					if (pos > -1) {
						// A supplement pick with index -1 falls back to the first supplement. For
						// example, position 2 with supplementPos -1 launches the first supplement
						// of the third edition.
						if (supplement) {
							if (supplementPos > -1) {
								application.launchEdition(PS_ArchiveTab.this, editions.get(pos).supplements.get(supplementPos));
							}
							else {
								application.launchEdition(PS_ArchiveTab.this, editions.get(pos).supplements.get(0));
							}
						}
						else {
							application.launchEdition(PS_ArchiveTab.this, editions.get(pos));
						}
					}
				}
			}
		}
	}
	
	public void download(View v) {
		// Uses the cover flow's current selection rather than editionPosition. The downloads tab
		// opens at once only when the showDownloadsTabImmediately string resource is "true".
		application.getDownloadManager().downloadEdition(editions.get(coverFlow.getSelectedItemPosition()), this);
		if (getString(R.string.showDownloadsTabImmediately).equalsIgnoreCase("true")) {
			application.getTabActivity().openDownloadsTab();
		}
	}
	
	public void read(View v) {
		// Goes through the adapter, which indexes the same editions list as the cover flow.
		application.launchEdition(PS_ArchiveTab.this, adapter.getItem(coverFlow.getSelectedItemPosition()));
	}
	
	public void refresh(View v) {
		
		// The dialog stays up until the refresh reports finished or cancelled. load runs only on
		// finished, rebuilding from the refreshed publication.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.str_loading));
		progressDialog.show();
		
		application.refreshPublicationXml(new PS_Sollario.GenericListener() {

			@Override
			public void finished() {
				load();
				progressDialog.dismiss();
			}

			@Override
			public void cancelled() {
				progressDialog.dismiss();
			}
			
		});
	}

}
