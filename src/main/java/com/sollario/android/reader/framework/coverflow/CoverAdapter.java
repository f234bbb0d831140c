/*
 * Supplies cover thumbnail views to a Gallery and leaves the item count, thumbnail URL and
 * purchase check to subclasses. initialize must run before the first getView. It reads the display
 * size, the orientation and the device flags from PS_Application to set coverWidth and
 * coverHeight, which each new ImageView takes as its layout size. getView asks the subclass for
 * the thumbnail URL and hands the view and URL to the application's image manager. After destroy
 * drops the context and lists, getView returns null whenever it has no view to recycle.
 */
package com.sollario.android.reader.framework.coverflow;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.util.ArrayList;

public abstract class CoverAdapter extends BaseAdapter
{
	protected ArrayList<ImageView> mImages = new ArrayList<ImageView>();
	protected Context context;
	protected PS_Application replicApplication;
	protected int coverWidth;
	protected int coverHeight;
	protected PS_SubscriptionManager subsManager;
	protected ArrayList<Boolean> downloadFlags = new ArrayList<Boolean>();
	protected Resources res;
	
	public CoverAdapter(Context context, PS_Application replicApplication, PS_SubscriptionManager subsManager)
	{		
		this.context = context;
		this.replicApplication = replicApplication;
		this.subsManager = subsManager;
	}
	
    public void destroy()
    {    	
		context = null;
		replicApplication = null; 
		mImages.clear();
		mImages = null;
		downloadFlags.clear();
		downloadFlags = null;
		res = null;
    }
    
    /**
     * The base width is the display height in landscape and the display width in portrait, so the
     * same edge is used in both orientations. If the orientation is neither, the base stays 0, and
     * so do both cover sizes.
     */
    public void initialize()
    {
		res  = context.getResources();
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = context.getResources().getConfiguration().orientation;
		
		int width = 0;
		//checking for landscape mode
		boolean isLand = false;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{						
			isLand = true;
			
			width = display.getHeight();
		}
		else if(orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			width = display.getWidth();	
		}
		
		// The Galaxy Tab check runs first, so it takes precedence over the generic tablet flags
		// below.
		if (replicApplication.isGalaxyTab(context))
		{
			if (isLand)
			{
				coverWidth = (int)(width * 0.3);
			}
			else
			{
				coverWidth = (int)(width * 0.4);
			}
		}
		else if (replicApplication.isTab)
		{
			//setting sizes depending on orientation and tablet type
			if (replicApplication.isMidTablet())
			{
				if (isLand)
				{
					coverWidth = (int)(width * 0.35);
				}
				else
				{
					if (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_TV)
					{
						coverWidth = (int)(width * 0.4);	
					}
					else
					{
						coverWidth = (int)(width * 0.6);
					}					
				}
			}
			
			else if (replicApplication.isHighDensity)
			{
				if (isLand)
				{
					coverWidth = (int)(width * 0.20);
				}
				else
				{
					coverWidth = (int)(width * 0.4);
				}
			}
			else
			{
				if (isLand)
				{
					coverWidth = (int)(width * 0.4);
				}
				else
				{
					coverWidth = (int)(width * 0.6);
				}
			}
		}
		
		else
		{
			if (replicApplication.isXXHighDensity)
			{
				if (isLand)
				{
					coverWidth = (int)(width * 0.1);
				}
				else
				{
					coverWidth = (int)(width * 0.2);
				}
			}
			else
			{
				if (isLand)
				{
					coverWidth = (int)(width * 0.2);
				}
				else
				{
					coverWidth = (int)(width * 0.3);
				}
			}
		}

			
		
		// Height keeps a 0.9 width-to-height ratio. For example, a portrait phone that is not
		// XXHigh density with width 720 gets a width of 216 and a height of 240.
		coverHeight = (int)(coverWidth / 0.9);
		      
  
		// The fraction of the display size is then treated as dp and scaled by screen density, so
		// at density 2.0 the 216x240 cover becomes 432x480.
		coverWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, coverWidth, context.getResources().getDisplayMetrics());  
		coverHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, coverHeight, context.getResources().getDisplayMetrics());
		  
    }
    
	/**
	 * Items are addressed only by position: getItem gives null and getItemId gives 0 for every
	 * row.
	 */
	public Object getItem(int position) {
	
		return null;
	}

	public long getItemId(int position) {

		return 0;
	}

	/**
	 * A recycled view keeps the layout params and scale type it got when it was created. A size
	 * change made by a later initialize therefore reaches only newly created views.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null)
		{
			//no view to recycle, so create a new image view
			if (this.context != null)
			{
				
				view = new ImageView(this.context);
				ImageView holder = (ImageView)view;
				holder.setLayoutParams(new Gallery.LayoutParams(coverWidth,coverHeight));
		        
		        holder.setScaleType(ImageView.ScaleType.CENTER);
			}
			else
			{
				return null;
			}
		}
		
		ImageView image = (ImageView)view;
		String thumb = getThumbUrl(position);
		
		Log.i("imageManager", "Adapter, getView: Position: " + position + " , thumb:" + thumb);
 
		loadImage(image, thumb);
		
		return image;
	}
	
	/**
	 * Subclasses may override this, while the base version passes the work to the application's
	 * image manager.
	 */
	protected void loadImage(ImageView view, String thumb)
	{
		replicApplication.getImageManager().loadImage(view, thumb);		
	}
	
	public abstract int getCount();
	
	protected abstract String getThumbUrl(int position);

	protected abstract boolean checkIfEditionPurchased(int position);
}
