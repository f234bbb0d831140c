/*
 * Configures the cover-flow adapter for the list of publication titles. The constructor stores the
 * list and then calls initialize, which picks a cover size from the device class and the screen
 * orientation. getCount and getThumbUrl read that list by position. getThumbUrl builds each
 * thumbnail request from the chosen cover height.
 */
package com.sollario.android.reader.framework.activities.tabs.titles;

import android.content.Context;
import android.content.res.Configuration;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.coverflow.CoverAdapter;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;

import java.util.ArrayList;

/**
 * The sizes in every branch keep about a 3:4 width-to-height ratio (374/500 ≈ 0.75, 175/235 ≈
 * 0.74).
 */
public class PS_TitlesCoverAdapter extends CoverAdapter {
	private ArrayList<PS_Publication> publications;
	
	public PS_TitlesCoverAdapter(Context context, PS_Application app, ArrayList<PS_Publication> publications) {
		super(context,app,null);
		this.publications = publications;
		// Runs after publications is assigned, so the cover sizes are set before any thumbnail URL
		// is built.
		initialize();
	}
	
	@Override
	public void initialize() {
		boolean isLand = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		if(replicApplication.isXLargeTab) {
			if(isLand) {
				coverWidth = 299;
				coverHeight = 400;
			} else {
				coverWidth = 374;
				coverHeight = 500;
			}
		} else if(replicApplication.isMidTab) {
			if(isLand) {
				coverWidth = 175;
				coverHeight = 235;
			} else {
				coverWidth = 374;
				coverHeight = 500;
			}
		} else { //Phone
			if(isLand) {
				coverWidth = 175;
				coverHeight = 235;
			} else {
				coverWidth = 374;
				coverHeight = 500;
			}
		}
	}
	
	@Override
	protected String getThumbUrl(int position) {
		// Uses coverHeight, so it depends on initialize having run for the current orientation.
		return "http://edition.publisher.example/get_image.aspx?h="+coverHeight+"&pbid="+publications.get(position).guid;
	}

	@Override
	public int getCount() {
		return publications.size();
	}

	@Override
	protected boolean checkIfEditionPurchased(int position) {
		// Titles count as not purchased at every position.
		return false;
	}
}
