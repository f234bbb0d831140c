/*
 * Shows the publications as a cover flow whose header follows the selected title, and optionally
 * draws a tiled background. doCreate loads the publication list from the application and then runs
 * initialise. Tapping a cover, or choosing a name in the picker activity, stores the index as
 * application.selectedPublication and opens the archive tab through the parent tab host. The
 * download and read buttons act on the first edition of the publication that is currently
 * selected.
 */
package com.sollario.android.reader.framework.activities.tabs.titles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.coverflow.CoverAdapter;
import com.sollario.android.reader.framework.coverflow.CoverFlowTab;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;

import java.util.ArrayList;

public class PS_TitlesTab extends CoverFlowTab {
	private ArrayList<PS_Publication> publications;
	private PS_TabHostActivity tabHostActivity;
		
	@Override
	protected void doCreate() {
		super.doCreate();
		
		// The parent activity is cast to PS_TabHostActivity, so this tab must be hosted there.
		tabHostActivity = (PS_TabHostActivity) getParent();
		// Must be set before initialise, which reads the first publication and the list passed to
		// the adapter.
		publications = application.publications;
		initialise();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops references so the list and the host activity are not held after destruction.
		publications = null;
		tabHostActivity = null;
	}
	
	@Override
	protected void setUpButtons() {
		super.setUpButtons();
		findViewById(R.id.archive_refresh_button).setVisibility(View.GONE);
	}
	
	@Override
	protected void initialise() {
		super.initialise();
		
		// The tile is drawn only when the setting is "yes", compared without regard to case, and a
		// tile image is named.
		if(appSettings.useBackgroundImage.equalsIgnoreCase("yes") && !appSettings.backgroundTileImage.equals("")) {
			setBackgroundTile();
		}
		
		final TextView title = (TextView) findViewById(R.id.cover_flow_header);
		title.setTextColor(application.getTextColor());
		// Requires at least one publication; an empty list throws here.
		title.setText(publications.get(0).settings.name);
		
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps the header in step with the centred cover.
				title.setText(publications.get(position).settings.name);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * Decodes the tile from the app's resources folder and repeats it in both directions over the
	 * root view.
	 */
	private void setBackgroundTile() {
		View rootView = findViewById(R.id.archive_root);
    	String fileUri = getFilesDir() + "/resources/background_tile.png";
    	
    	Bitmap image = BitmapFactory.decodeFile(fileUri);
    	if(!application.isTab) {
    		// On non-tablet devices the tile is rescaled to 125×125 before tiling.
    		image = Bitmap.createScaledBitmap(image, 125, 125, true);
    	}
        BitmapDrawable bitmapDrawable = new BitmapDrawable(image);
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT , Shader.TileMode.REPEAT);
            
        rootView.setBackgroundDrawable(bitmapDrawable);     
    }
	
	@Override
	protected AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				application.selectedPublication = position;
				tabHostActivity.openArchiveTab();
			}
		};
	}
	
	@Override
	protected CoverAdapter getAdapter() {
		return new PS_TitlesCoverAdapter(this, application, publications);
	}
		
	public void openListView(View v) {
		// Names are kept in publication order, so the index the picker returns matches the list
		// index.
		String[] names = new String[publications.size()]; 
		
		for(int i=0; i < publications.size(); i++) {
			names[i] = publications.get(i).settings.name;
		}
		
		Intent intent = new Intent(this, PS_Picker.class);
		intent.putExtra("mode", PS_Picker.TITLE_MODE);
		intent.putExtra("strings", names);
		startActivityForResult(intent, 1986);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 1986) {
			// The picker's result code is the chosen index; only values of zero or more open the
			// archive tab.
			if(resultCode > -1) {
				application.selectedPublication = resultCode;
				tabHostActivity.openArchiveTab();
			}
		}
	}
	
	public void download(View v) {
		// Queues the first edition of the selected publication; a publication with no editions
		// throws here.
		application.getDownloadManager().downloadEdition(publications.get(coverFlow.getSelectedItemPosition()).editions.get(0), this);
	    // The downloads tab opens straight away only when the string resource reads "true",
	    // ignoring case.
	    if(getString(R.string.showDownloadsTabImmediately).equalsIgnoreCase("true")) {
	    	application.getTabActivity().openDownloadsTab();
	    }
	}
	
	public void read(View v) {
		try {
			String pid = publications.get(coverFlow.getSelectedItemPosition()).guid;
			String eid = publications.get(coverFlow.getSelectedItemPosition()).editions.get(0).editionguid;
			application.launchEdition(this, pid, eid);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
