/*
 * Feeds a list view with one row per child page of the More tab: each row is a recycled or newly
 * inflated item layout whose title text is set to the page's title and colored with the
 * application's text color.
 */
package com.sollario.android.reader.framework.activities.tabs.more;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

import java.util.ArrayList;

/**
 * The list of the More tab: one row per sub module, showing its title
 */
public class PS_MoreAdapter extends BaseAdapter {

	private ArrayList<PS_MoreTab.ChildPage> pages;
	private PS_MoreTab activity;
	private PS_Application application;

	/**
	 * Keeps the given list itself rather than a copy, so rows follow changes to it once the list
	 * view is told to redraw.
	 */
	public PS_MoreAdapter(ArrayList<PS_MoreTab.ChildPage> pages, PS_MoreTab activity, PS_Application application) {
		this.pages = pages;
		this.activity = activity;
		this.application = application;
	}

	public int getCount() {
		return pages.size();
	}

	public Object getItem(int position) {
		return pages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when the list has none to recycle; attachToRoot false leaves
			// adding the row to the list view itself.
			convertView = activity.getLayoutInflater().inflate(R.layout.ps_more_list_item, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.ps_more_list_item_title);
		title.setText(pages.get(position).title);
		title.setTextColor(application.getTextColor());
		return convertView;
	}
}
