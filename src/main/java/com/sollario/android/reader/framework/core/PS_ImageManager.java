/*
 * Shows images in ImageViews through UrlImageViewHelper, with a placeholder visible until the
 * image loads. The default placeholder comes from a downloaded file when the settings name a
 * retina placeholder, and from the bundled drawable otherwise. A Boolean tag on the view picks the
 * small or the default placeholder, and custom placeholders are decoded once per resource id.
 * Helpers for the memory cache, the disk cache and web downloads are keyed by thumbnail URL.
 * Thumbnails are stored as files under cacheDir/thumbs.
 */
package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.download.PS_BitmapRetriever;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.WeakHashMap;

public class PS_ImageManager {
	/**
	 * Maps each view to the URL it most recently asked for, so results that arrive late are not
	 * applied.
	 */
	HashMap<ImageView, String> pendingRequests = new HashMap<ImageView, String>();
	private Context context;

	/**
	 * Weak keys let entries go once nothing else refers to the URL string.
	 */
	private WeakHashMap<String,Bitmap> mBitmaps;
	/**
	 * Holds at most one running download per view.
	 */
	private HashMap<ImageView, PS_BitmapRetriever> downloadQueue = new HashMap<ImageView,PS_BitmapRetriever>();
	private Handler handler;
	private HashMap<Integer, Bitmap> mPlaceholders;
	
	private Bitmap defaultPlaceholder;
	private Bitmap defaultSmallPlaceholder;
	
	@SuppressWarnings("deprecation")
	public PS_ImageManager(Context context, PS_AppSettings appSettings) {	
		this.context = context;	
		this.handler = new Handler();
		mBitmaps = new WeakHashMap<String, Bitmap>();
		mPlaceholders = new HashMap<Integer, Bitmap>();
		
		FileInputStream fis = null;
				
		if(appSettings != null){
			if(appSettings.placeholderimageretina != null && !appSettings.placeholderimageretina.isEmpty()){
				try {
					File cachedFile = new File(context.getFilesDir()+"/resources/placeholder.png");
					fis = new FileInputStream(cachedFile);
		            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		            bfOptions.inDither = false;                     
		            bfOptions.inPurgeable = true;                  
		            bfOptions.inInputShareable = true;             			            
		            // If the downloaded file is missing, the code falls back to the bundled
		            // drawable. An IOException on close keeps the decoded bitmap.
		            if (fis != null) {            	
		            	defaultPlaceholder = BitmapFactory.decodeStream(fis, null, bfOptions);
		            	fis.close();
		            }		
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					defaultPlaceholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
				} catch (IOException e) {
					e.printStackTrace();
				}		
			} else {
				defaultPlaceholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
			}
		} else {
			defaultPlaceholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
		}
		// Both placeholders share one bitmap until a setter replaces one of them.
		defaultSmallPlaceholder = defaultPlaceholder;
	}
	
	public void setDefaultPlaceholder(Bitmap placeholder) {
		defaultPlaceholder = placeholder;
	}
	public void setDefaultSmallPlaceholder(Bitmap placeholder) {
		defaultSmallPlaceholder = placeholder;
	}
	
	public void destroy() {
		handler = null;
		context = null;
		
		// The default placeholder is recycled, so no loadImage call may follow destroy.
		defaultPlaceholder.recycle();
		defaultPlaceholder = null;
		
		mBitmaps.clear();
		mBitmaps = null;
		
		mPlaceholders.clear();
		mPlaceholders = null;
	}
	
	private void setScale(ImageView iv) {
		if((Boolean) iv.getTag()) {
		}
	}
	
	public void loadImageNoPlaceHolder(ImageView iv, String thumb) {
		// Null resolves to the private Bitmap overload, so the drawable shown wraps no bitmap.
		loadImage(iv, thumb, null);
	}

	public void loadImage(ImageView iv, String thumb, boolean smallPlaceHolder) {
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Whatever the flag's value, the tag is set to true, which makes the two-argument overload
		// use defaultSmallPlaceholder.
		iv.setTag(true);
		loadImage(iv,thumb);
	}
	
	public void loadImage(ImageView iv, String thumb, int customPlaceHolderDrawableId) {
		Bitmap placeHolderBitmap;
		// Each resource id is decoded once, and later calls reuse the cached bitmap.
		if(mPlaceholders.containsKey(customPlaceHolderDrawableId)) {
			placeHolderBitmap = mPlaceholders.get(customPlaceHolderDrawableId);
		} else {
			placeHolderBitmap = BitmapFactory.decodeResource(context.getResources(), customPlaceHolderDrawableId);
			mPlaceholders.put(customPlaceHolderDrawableId, placeHolderBitmap);
		}
		
		loadImage(iv, thumb, placeHolderBitmap);
	}	
	
	public void loadImage(ImageView iv, String thumb) {
		if(iv != null){
			Boolean useSmall = false;
			// If a tag is set, it must be a Boolean, or the cast throws; an untagged view gets the
			// default placeholder.
			if(iv.getTag() != null){
				useSmall = (Boolean)iv.getTag();
			}
			if(useSmall) {
				loadImage(iv, thumb, defaultSmallPlaceholder);
			} else {
				loadImage(iv, thumb, defaultPlaceholder);
			}
		}
	}

	private void loadImage(ImageView iv, String thumb, Bitmap placeholder){		
		BitmapDrawable bitmapDrawable = new BitmapDrawable(placeholder);
		try{
			// A null or empty URL shows only the placeholder. Otherwise the helper fetches the
			// image and shows the placeholder until it arrives.
			if(thumb != null && !thumb.equals("")){
				UrlImageViewHelper.setUrlDrawable(iv, thumb, bitmapDrawable);	
			} else {
				iv.setImageDrawable(bitmapDrawable);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// Any failure in the helper still leaves the placeholder shown.
			iv.setImageDrawable(bitmapDrawable);
		}
	}
	
	private void trySetImage(final ImageView iv, final String thumb, final Bitmap bitmap) {
		// Applies the bitmap only if this URL is still the latest one requested for the view.
		if(pendingRequests.containsKey(iv) && pendingRequests.get(iv).equals(thumb)) {
				
			if(iv.post(new Runnable() {
				@Override
				public void run() {
					if(iv != null) {
						iv.setImageBitmap(bitmap);
					}
				}
			})) {
				pendingRequests.remove(iv);
			} else {
				// If View.post fails, it tries again after 100 ms on the manager's handler.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						trySetImage(iv, thumb, bitmap);
					}
				}, 100);
			}
		}
	}
	
	private void saveInMemoryCache(String thumb, Bitmap bitmap){
		mBitmaps.put(thumb, bitmap);	
	}
	
	private Bitmap loadFromMemoryCache(String thumb){
		return mBitmaps.get(thumb);
	}
	
	private boolean isThumbInMemoryCache(String thumb){
		return mBitmaps.containsKey(thumb);	
	}		
	
	private boolean isThumbInDiskCache(String thumb){
		boolean thumbExists = false;
		try{
			String filePath = getThumbPath(thumb);
			File file = new File(filePath);
			thumbExists = file.exists();
		}catch(Exception ex){
			ex.printStackTrace();
		}		
		return thumbExists;
	}
	
	private void loadThumbFromDiskCache(final String thumb, final ImageView iv){
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap b = loadBitmapFromDisk(thumb);
				// The bitmap is cached even when decoding returned null.
				mBitmaps.put(thumb, b);
				
				// Posts to the view so the bitmap is set on the UI thread.
				iv.post(new Runnable() {
					@Override
					public void run() {
						iv.setImageBitmap(b);
					}
				});
			}
		}).start();
		
	}
	
	
	
	private Bitmap loadBitmapFromDisk(String thumb){
		Bitmap bitmap = null; 
		FileInputStream fis;
		try{
			fis = new FileInputStream(getThumbPath(thumb));
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false;                     
            bfOptions.inPurgeable = true;                  
            bfOptions.inInputShareable = true;             
		
            if (fis != null) {            	
            	bitmap = BitmapFactory.decodeStream(fis, null, bfOptions);
            }
		
            return bitmap;
		}catch(OutOfMemoryError ex){
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return bitmap;
	}
	
	private String getThumbPath(String thumb){
		// The URL is normalised into a file name, giving cacheDir/thumbs/<name>.png.
		return context.getCacheDir()+"/thumbs/"+PS_Sollario.normalizeUrl(thumb)+".png";
	}
	
	private void saveThumbInCache(final String thumb, final Bitmap bitmap){
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String folderPath = context.getCacheDir()+"//thumbs//";
				File folder = new File(folderPath);
				folder.mkdirs();
						
				String fileName = getThumbPath(thumb);
						
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 40 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);
					    
				try {
					File file = new File(fileName);
					file.createNewFile();
					FileOutputStream fo = new FileOutputStream(fileName);
					fo.write(bytes.toByteArray());
					fo.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
					    
			}
		}).start();
		
	
	}
	
	private void getThumbFromWeb(final String thumb, final ImageView iv){
		if(downloadQueue.get(iv) != null) {
			// Cancels any earlier download for this view, so only the latest request finishes.
			downloadQueue.get(iv).cancel(true);			
		}
		PS_BitmapRetriever bitmapRetriever = new PS_BitmapRetriever(thumb, new PS_BitmapRetriever.BitmapRetrieverListener() {
			@Override
			public void finished(Bitmap bitmap) {
				// On success the bitmap goes to the memory cache, is set on the view if still
				// wanted, and is written to disk.
				downloadQueue.remove(iv);
				mBitmaps.put(thumb, bitmap);
				trySetImage(iv, thumb, bitmap);
				saveThumbInCache(thumb, bitmap);
			}
			
			@Override
			public void cancelled() {
				downloadQueue.remove(iv);
			}
		});
		downloadQueue.put(iv, bitmapRetriever);
		bitmapRetriever.execute();
	}
}
