package com.sollario.android.reader.framework.activities.tabs.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;

/**
 * Downloads one edition from a user passing a 'PUBGUID' through the intent.
 * 
 */
public class PS_ReaderModule extends PS_Reader{


	/**
	 * With a "pages" extra, the edition is built from the extras and super runs now. Otherwise
	 * super runs only once the edition list has downloaded.
	 */
	protected void doCreating() {
		
		// Empty strings mean "not given". An empty editionGuid later selects the first edition in
		// the list.
		publicationGuid = "";
		editionGuid = "";
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){

			publicationGuid = extras.getString("pubGUID");
			if (extras.getString("editionGUID") != null){
				editionGuid = extras.getString("editionGUID");
			}
			// startingPage defaults to 1 when the extra is absent.
			startingPage = extras.getInt("startingPage", 1);
			Log.d("Robin", "publicationGuid: " + publicationGuid + " & editionGuid: " + editionGuid);
			
			//If a user has added an edition object, we don't need to download the list editions
			if (extras.getString("pages") == null){
				Log.d("Robin", "Loading List Editions");
				downloadListEditions();
				
			}else{
				edition = new PS_Edition();
				edition.date = extras.getString("date");
				edition.editionguid = editionGuid;
				edition.name = extras.getString("name");
				edition.pages = extras.getString("pages");
				edition.pubguid = publicationGuid;
				// pubName reuses the "name" extra, so it matches edition.name.
				edition.pubName = extras.getString("name");

				super.doCreating();
				
			}

		}else{

			showToast("You must pass a PUBGUID through the intent to use this class. Otherwise use PS_Reader");

			// onBackPressed() here only finishes this activity.
			onBackPressed();

		}

	}


	/**
	 * Downloads the List editions XML string from the server, and populates
	 * the edition XML string. If we only have a publication guid at this point we take the first
	 * edition from the list.
	 */
	protected void downloadListEditions(){

		application = (PS_Application) getApplication();

		Log.d("Robin", "editions: " + application.getEditionListURL(publicationGuid));
		progressDialog.show();

		new PS_HttpRetrieverV2(this, application.getEditionListURL(publicationGuid), new PS_HttpRetrieverV2.HttpRetrieverListenerV2(){

			@Override
			public void finished(String result) {

				PS_XmlParser parser = new PS_XmlParser();
				publication = parser.parsePublicationListResponse(result, publicationGuid, false);

				//If no edition ID has been passed, take the first edition in the list
				if ((editionGuid == null || editionGuid.equals("")) && !publication.editions.isEmpty()){
					editionGuid = publication.editions.get(0).editionguid;
				}
				Log.d("Robin", "ed " + editionGuid );
				for (int i=0; i<publication.editions.size(); i++){
					PS_Edition ed = publication.editions.get(i);
					if (ed.editionguid.equals(editionGuid)){
						//Found the matching edition
						edition = new PS_Edition();
						edition.date = ed.date;
						edition.editionguid = ed.editionguid;
						edition.lastmodified = ed.lastmodified;
						edition.name = ed.name;
						edition.pages = ed.pages;
						edition.pagesList = ed.pagesList;
						edition.pubguid = ed.pubguid;
						edition.pubName = ed.pubName;
						edition.url = ed.url;

						//Now eventually call super
						doDownloadEdition();
						PS_ReaderModule.super.doCreating();

						break;
					}

				}

				//No edition of the list matches (or the list has none): fail as a failed download does
				if (edition == null){
					// Ends the screen the same way a cancelled download does: dialog dismissed,
					// activity finished, toast shown.
					cancelled();
				}
			}

			@Override
			public void cancelled() {
				progressDialog.dismiss();
				finish();
				Log.d("Robin", "Failed Download");
				showToast("Failed to download the print edition. Please try again");
			}

			@Override
			public void failed(DownloaderException e) {

				progressDialog.dismiss();
				finish();
				Log.d("Robin", "Failed Download");
				
				// A no-network-with-cache error still finishes the activity, but shows no toast.
				if(e.error() != DownloaderException.ERROR.NO_NETWORK_WITHCACHE)
					showToast("Failed to download the print edition. Please try again");
			}

		}).execute();

	}

	protected void doDownloadEdition(){

	}



	protected void getGUIDS(){
		publicationName = edition.pubName;

	}

	@Override
	public void openArchive(View v){

	}

	private void showToast(final String message){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(PS_ReaderModule.this, message, Toast.LENGTH_SHORT).show();
			}

		});

	}


	@Override
	protected void goBackToActivity() {
		onBackPressed();
	}


	@Override
	public void onBackPressed() {
		// Back never reaches a parent; it always closes this activity.
		finish();
	}
}
