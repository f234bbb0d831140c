/*
 * Full-screen activity that shows one edition of the selected publication with a row of its
 * supplement covers, and reports the user's choice back to the activity that started it. The
 * edition index arrives as the editionPos extra and is looked up in the application's selected
 * publication, so that selection must not change while the overlay is open. Every way out goes
 * through finishTheActivity. It returns -1, -1 and false for close or back, the edition index with
 * -1 and false for the main image, and the edition and supplement indexes with true for a
 * supplement.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;

import java.util.ArrayList;

public class PS_SupplementsOverlay extends Activity {

	protected PS_Application application;

	protected ImageView editionImage;

	protected int position;
	private LinearLayout scrollerContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.animation_enterup, R.anim.animation_leaveup);
		setContentView(R.layout.ps_supplements);
		application = ((PS_Application) getApplication());
		// Without extras, position stays 0 and the first edition is shown.
		if (getIntent().getExtras() != null) {
			position = getIntent().getExtras().getInt("editionPos");
		}
		ArrayList<PS_Edition> editions = application.getSelectedPublication().editions;
		PS_Edition edition = editions.get(position);
		setUpViews();
		setUpTopImage(edition);
		generateScrollerContent(edition);
	}

	protected void setUpViews() {
		ImageView close = (ImageView) findViewById(R.id.supplements_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishTheActivity(-1, -1, false);
			}
		});

		editionImage = (ImageView) findViewById(R.id.supplements_edition);
		editionImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishTheActivity(position, -1, false);
			}
		});

		scrollerContainer = (LinearLayout) findViewById(R.id.supplements_edition_scroller_container);
	}

	protected void setUpTopImage(PS_Edition edition) {
		int editionHeight;
        // Mid tablets request a 250-pixel-high image and other devices 355, each passed through
        // setHeight first.
        if (application.isMidTab) {
            editionHeight = setHeight(250);
        } else {
            editionHeight = setHeight(355);
        }
		String editionThumb = "http://edition.reader.example/get_image.aspx?h=" + editionHeight + "&eid=" + edition.editionguid;
		Log.d("Supplements", editionThumb + "");
		loadImage(editionImage, editionThumb, true);
	}

	private void generateScrollerContent(PS_Edition edition) {
		int supplementHeight;
        if (application.isMidTab) {
            supplementHeight = setHeight(150);
        } else {
            supplementHeight = setHeight(200);
        }
		for (int i = 0; i < edition.supplements.size(); i++) {
			// Each supplement gets its own inflated view with 20 pixels of side padding, added to
			// the scroller in supplement order.
			View v = LayoutInflater.from(this).inflate(R.layout.ps_supplements_image, null);
			v.setPadding(20, 0, 20, 0);
			final ImageView supplementImage = (ImageView) v.findViewById(R.id.supplements_edition_supplement);
			// The tag carries the supplement index for the click handler
			supplementImage.setTag(R.id.supplements_edition_supplement, i);
			supplementImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the index back from the tag, so the shared listener body needs no
					// captured loop variable.
					int pos = (Integer) v.getTag(R.id.supplements_edition_supplement);
					finishTheActivity(position, pos, true);
				}
			});
			String supplementThumb = "http://edition.reader.example/get_image.aspx?h=" + supplementHeight + "&eid="+edition.supplements.get(i).editionguid;
			loadImage(supplementImage, supplementThumb, true);
			scrollerContainer.addView(v);
		}
	}

	/**
	 * Returns the height unchanged; a subclass can override it to scale every requested thumbnail
	 * height.
	 */
	protected int setHeight(int height) {
		return height;
	}

	protected void loadImage(final ImageView imageView, String thumbnail, boolean useSmall) {
		application.getImageManager().loadImage(imageView, thumbnail, useSmall);
	}

	protected void finishTheActivity(int position, int supplementPosition, boolean supplement) {
		final Intent returnIntent = new Intent();
		returnIntent.putExtra("position", position);
		returnIntent.putExtra("supplement", supplement);
		returnIntent.putExtra("supplementPos", supplementPosition);
		// Inside a parent activity, the result is set on the parent instead of on this activity.
		if (this.getParent() == null) {
			setResult(Activity.RESULT_OK, returnIntent);
		}
		else {
			this.getParent().setResult(Activity.RESULT_OK, returnIntent);
		}
		finish();
		// Set after finish so the exit animation applies to this closing transition.
		overridePendingTransition(R.anim.animation_leaveup_back, R.anim.animation_enterup_back);
	}

	@Override
	public void onBackPressed() {
		// Back reports the same -1, -1, false result as the close button rather than cancelling,
		// so the caller gets RESULT_OK and launches nothing.
		finishTheActivity(-1, -1, false);
	}
}
