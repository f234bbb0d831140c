/*
 * Fills a list with one row per edition ID and shows a placeholder until a JSON lookup returns
 * that edition's name and date. Results are cached by row position, so a position that has
 * answered once is served from the cache without another request. The view tag keeps late answers
 * from overwriting recycled rows.
 */
package com.sollario.android.reader.framework.activities.tabs.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleEditions_Adapter extends BaseAdapter {

	private Context ctx;
	private String[] strings;
	private String URL = "http://mobile.example/get_android_edition.aspx?eid=";
	private HashMap<Integer, String> cacheArray;
	public SingleEditions_Adapter(Context ctx, String[] strings) {
		this.ctx = ctx;
		this.strings = strings;
		cacheArray = new HashMap<Integer, String>();
	}
	
	@Override
	public int getCount() {
		return strings.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		if(convertView == null)
			convertView = LayoutInflater.from(ctx).inflate(R.layout.ps_picker_list_item, null);
		
		final TextView tv = (TextView) convertView.findViewById(R.id.picker_list_item_tv);
		tv.setText("Loading...");
		// the row may be recycled for another position before the answer comes
		tv.setTag(pos);
		// The cache fills only on success, so a row redrawn while its request is still pending
		// starts a second request.
		if(!cacheArray.containsKey(pos))
		new PS_HttpRetrieverV2(ctx.getApplicationContext(), getEditionInfoURL(strings[pos]), new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
			
			@Override
			public void finished(String result) {
				try {
					JSONObject jobj = new JSONObject(result);
					// optString yields an empty string for a missing key. {"Name":"A","Date":"B"}
					// gives "A - B", and an empty object gives " - ".
					String text = jobj.optString("Name") + " - " + jobj.optString("Date"); 
					// The tag is a boxed Integer, so it is compared with equals. On a mismatch the
					// row now belongs to another position, but the text is still cached for this
					// one.
					if (tv.getTag().equals(pos))
						tv.setText(text);
					cacheArray.put(pos, text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(DownloaderException ex) {
				// called on the retriever's thread: the Toast needs the main one
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, ctx.getString(R.string.str_failed_to_retrieve_product), Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void cancelled() {
				Toast.makeText(ctx, ctx.getString(R.string.str_failed_to_retrieve_product), Toast.LENGTH_SHORT).show();
			}
		}).execute();
		else
			tv.setText(cacheArray.get(pos));
		return convertView;
	}
	
	/**
	 * Appends the ID to the fixed base address and logs the full address at debug level.
	 */
	private String getEditionInfoURL(String eid) {
		Log.d("SingleEditions", URL + eid);
		return URL+eid;
	}
}
