/*
 * Supplies the cover flow with one cover per edition in the list it is given, sizing covers by
 * device class and orientation and building each cover's thumbnail request from the edition's id.
 * The constructor stores the list and then runs the sizing through startInit, so coverHeight is
 * set once construction finishes. getCount, getItem and getThumbUrl all index into that same list,
 * which destroy clears after the superclass teardown.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.coverflow.CoverAdapter;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.util.ArrayList;

public class PS_ArchiveCoverAdapter extends CoverAdapter {

	protected ArrayList<PS_Edition> editions;

	public PS_ArchiveCoverAdapter(Context context, PS_Application replicApplication, ArrayList<PS_Edition> editions, PS_SubscriptionManager subsManager) {
		super(context, replicApplication, subsManager);
		this.editions = editions;
		startInit();
	}

	/**
	 * Runs the sizing straight away; because it is protected, a subclass can override it to size
	 * covers differently.
	 */
	protected void startInit() {
		initialize();
	}

	@Override
	public void initialize() {
		// Only the landscape constant counts as landscape; portrait and any other orientation
		// value take the portrait sizes.
		boolean isLand = false;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//landscape
			isLand = true;
		}
		// Portrait is 374 by 500 in every device class. Landscape is 299 by 400 on the largest
		// tablets and 175 by 235 otherwise, so mid tablets and phones get identical numbers.
		if (replicApplication.isXLargeTab) {
			if (isLand) {
				coverWidth = 299;
				coverHeight = 400;
			}
			else {
				coverWidth = 374;
				coverHeight = 500;
			}
		}
		else if (replicApplication.isMidTab) {
			if (isLand) {
				coverWidth = 175;
				coverHeight = 235;
			}
			else {
				coverWidth = 374;
				coverHeight = 500;
			}
		}
		else {
			if (isLand) {
				coverWidth = 175;
				coverHeight = 235;
			}
			else {
				coverWidth = 374;
				coverHeight = 500;
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		editions = null;
	}

    @Override
	protected String getThumbUrl(int position) {
        // When the reverseReader setting is "yes" in any case, the edition's page count is added
        // as pnum, so an edition with 40 pages at coverHeight 500 gets a request ending in
        // &pnum=40. Otherwise only the height and edition id are sent.
        return replicApplication.getAppSettingsManager().getAppSettings().reverseReader
                .equalsIgnoreCase("yes") ? "http://edition.reader.example/get_image.aspx?h="
                + coverHeight + "&eid="
                + editions.get(position).editionguid + "&pnum="
                + editions.get(position).pages : "http://edition.reader.example/get_image.aspx?h="
                + coverHeight + "&eid="
                + editions.get(position).editionguid;
	}

	@Override
	public int getCount() {
		// Throws once destroy has set the list to null.
		return editions.size();
	}

	@Override
	public PS_Edition getItem(int position) {
		return editions.get(position);
	}

	@Override
	protected void loadImage(ImageView imageView, String thumb) {
		super.loadImage(imageView, thumb);
	}

	@Override
	protected boolean checkIfEditionPurchased(int editionPosition) {
		return false;
	}

}
