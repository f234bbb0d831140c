/*
 * Fetches link and video hotspot data for one edition with two HTTP requests in sequence, merges
 * them per page, and writes them onto the open PDF as annotations. The constructor starts the
 * requests; page numbers reported through pageReady are queued, and once both responses are
 * merged, start lets processNextPage drain the queue one page per Handler message. Each page is
 * handled with the document locked, and video links whose thumbnails arrive later are inserted
 * through insertLinkLocked, which takes the lock again. destroy sets isFinished, which stops
 * queueing, processing and insertion.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.android.reader.framework.misc.DownloadImageTask;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.links.PS_Link;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Circle;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.RubberStamp;
import pdftron.PDF.Annots.Square;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Element;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.Image;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

public class PS_LinkLoader {

	/**
	 * The edition id eid is appended to each query string, so the two requests differ only in
	 * their type parameter.
	 */
	private static String LINK_URL = "http://links.reader.example/links.aspx?type=link&eid=";
	private static String VIDEO_URL = "http://links.reader.example/links.aspx?type=video&eid=";

	private Context context;
	private String eid;
	/**
	 * Maps a 1-based page number to the merged links and videos for that page; stays null until
	 * both responses have been parsed.
	 */
	private HashMap<Integer, ArrayList<PS_Link>> objectMap;
	private PDFViewCtrl mPDFView;
	private int pageCount;
	/**
	 * The <insert> token in these templates is replaced by the video id taken from a link's url.
	 */
	private String youTubeLink = "http://img.youtube.com/vi/<insert>/mqdefault.jpg";
	private String youTubeLinkHD = "http://img.youtube.com/vi/<insert>/maxresdefault.jpg";
	private String vimeoAPI = "http://vimeo.com/api/v2/video/<insert>.json";
	
	/**
	 * Passed to the parser so each parsed entry is tagged as a link or a video.
	 */
	private int TYPE_LINK 	= 1;
	private int TYPE_VIDEO 	= 2;

	private String customColour;
	private String customTransparency;

	private PDFDoc doc;
	private boolean isFinished = false;

	/**
	 * isReady turns true only once objectMap is built; isRunning keeps two pages from being
	 * processed at once; pageQueue holds page numbers in the order pageReady received them,
	 * duplicates included.
	 */
	private boolean isReady = false;
	private ArrayList<Integer> pageQueue = new ArrayList<Integer>();
	private boolean isRunning = false;
	/**
	 * Created on the constructing thread, so each reposted processNextPage runs on that thread's
	 * looper.
	 */
	private Handler mHandler;

	public PS_LinkLoader(Context context, String eid, PDFViewCtrl mPDFView, int pageCount){

		this.context = context;
		this.eid = eid;
		this.mPDFView = mPDFView;
		this.doc = mPDFView.getDoc();
		this.pageCount = pageCount;
		customColour = context.getString(R.color.reader_customLinkColour);
		customTransparency = context.getString(R.string.reader_customTransparency);
		mHandler = new Handler();

		init();

	}

	private void init(){
		
		Log.d("Robin", " " + LINK_URL+eid);
		//First Retrieve Links
		new PS_HttpRetriever(context, LINK_URL+eid, new PS_HttpRetriever.HttpRetrieverListener(){

			@Override
			public void finished(String result) {
				// After destroy the links response is dropped and the video request is never
				// started.
				if (!isFinished){
				//Parse the Response

				final PS_XmlParser parser = new PS_XmlParser();
				// The video request starts only inside this callback, so both maps exist when the
				// merge below runs.
				final HashMap<Integer, ArrayList<PS_Link>> linksMap = parser.parseLinksResponse(result, TYPE_LINK);

				//Secondly Retrieve Videos
				new PS_HttpRetriever(context, VIDEO_URL+eid, new PS_HttpRetriever.HttpRetrieverListener(){

					@Override
					public void finished(String result) {
						//Parse the Response
						HashMap<Integer, ArrayList<PS_Link>> videosMap = parser.parseLinksResponse(result, TYPE_VIDEO);

						//Populate a new HashMap of links & Videos
						objectMap = new HashMap<Integer, ArrayList<PS_Link>>();

						// Each page from 1 to pageCount gets a list, empty if neither map has
						// entries; links are added before videos. Entries for page numbers outside
						// that range are dropped.
						for (int i=1; i<=pageCount; i++){

							ArrayList<PS_Link> thisList = new ArrayList<PS_Link>();
							objectMap.put(i, thisList);

							//Pick up all links from the linksMap
							if (linksMap.get(i) != null){
								ArrayList<PS_Link> tempList = linksMap.get(i);
								for (PS_Link link : tempList){
									thisList.add(link);
								}

							}

							if (videosMap.get(i) != null){
								ArrayList<PS_Link> tempList = videosMap.get(i);
								for (PS_Link link : tempList){
									thisList.add(link);
								}

							}
						}
						
						//Run through the whole document and add any links that are free
						start();
					}

					@Override
					public void cancelled() {

					}

				}).execute();
			}
			}

			@Override
			public void cancelled() {

			}

		}).execute();

	}


	/**
	 * Before start, page numbers only collect in the queue; afterwards a page is processed at once
	 * if no other page is in progress.
	 */
	public void pageReady(int pnum){
		if (!isFinished){
			pageQueue.add(pnum);
			if (isReady && !isRunning && !isFinished)
				processNextPage();
		}
	}

	protected void start(){
		isReady = true;
		processNextPage();
	}

	/**
	 * Returns without work before start, while a page is in progress, after destroy or on an empty
	 * queue. Otherwise it handles the oldest page, then posts itself, so the queue drains one page
	 * per message until empty.
	 */
	protected synchronized void processNextPage(){
		if (!isReady || isRunning || isFinished || pageQueue.size() < 1)
			return;

		isRunning = true;
		// remove(0) takes the oldest request; a page reported twice is processed twice.
		int thisPage = pageQueue.remove(0);

		//Pages without links are skipped, but the queue still moves on
		if (objectMap.get(thisPage) != null){
			try{
				if (doc != null){

					//Lock the document
					doc.lock();

					//Get the page to insert the annotations
					Page page =  doc.getPage(thisPage);

					//Get a list of links & videos & insert them on the doc
					ArrayList<PS_Link> links = objectMap.get(thisPage);
					for (PS_Link link : links){

						//if Video check if its Vimeo or Youtube
						if (context.getResources().getBoolean(R.bool.ps_show_video_links)){

							// Vimeo and YouTube links wait for a thumbnail download and are
							// inserted later through insertLinkLocked, and without network they
							// are not inserted. Other links are inserted at once under this page's
							// lock.
							if (link.isVimeo){	
								//Retrieve the vimeo ID
								String vimeoId = getVimeoId(link.url);
								//Create our JSON string
								String vimeoLink = vimeoAPI.replace("<insert>", vimeoId);

								//Only execute if network is available
								if (((PS_Application)context.getApplicationContext()).isNetworkAvailable()){

									new PS_HttpRetriever(context, vimeoLink, new PS_HttpRetriever.HttpRetrieverListener(){

										@Override
										public void finished(String result) {
											String screen = null;
											try {
												//extract the thumbnail - check for large
												JSONArray array = new JSONArray(result);

												// Only the first object of the returned array is
												// read, and its thumbnail_large url is then
												// downloaded.
												JSONObject object = array.getJSONObject(0);
												screen = object.getString("thumbnail_large");

												new DownloadImageTask(new DownloadImageTask.BitmapDownloadedListener(){

													@Override
													public void finished(Bitmap bitmap) {

														insertLinkLocked(link, page, bitmap);

													}

												}).execute(screen);

											} catch (JSONException e) {
												e.printStackTrace();
												//No thumbnail to be had: the video link goes on without one
												insertLinkLocked(link, page, null);
											}
										}

										@Override
										public void cancelled() {

										}

									}).execute();
								}

							}else if (link.isYoutube){

								// For a url such as watch?v=abc&feature=x the id is abc, and the
								// thumbnail url is the template with abc in place of <insert>.
								String youtubeID = getYoutubeId(link.url);
								String url = youTubeLink.replace("<insert>", youtubeID);


								if (((PS_Application)context.getApplicationContext()).isNetworkAvailable()){
									if (((PS_Application)context.getApplicationContext()).isNetworkAvailable()){
										new DownloadImageTask(new DownloadImageTask.BitmapDownloadedListener(){
											@Override
											public void finished(Bitmap bitmap) {
												insertLinkLocked(link, page, bitmap);
											}

										}).execute(url);
										
									}
								}
								
							}else{
								insertLink(link, page, null);
							}

						}else{
							insertLink(link, page, null);
						}

					}

					//Unlock for others to use
					doc.unlock();
				}
			}catch(Exception ex){
				ex.printStackTrace();
				//The page failed while the document was locked: unlock it for others to use
				try{
					doc.unlock();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		// Cleared before the post so the posted call is not turned away by its own isRunning
		// guard.
		isRunning = false;
		mHandler.post(new Runnable(){

			@Override
			public void run() {
				processNextPage();
			}

		});

	}


	/**
	 * Adds one link to the page: a square, circle or video thumbnail stamp, then a borderless URI
	 * link annotation. Both callers hold the document lock around it; nothing is done after
	 * destroy, and PDF errors are only printed.
	 */
	protected void insertLink(PS_Link link, Page page, Bitmap bitmap){

		if (!isFinished){
			try {
				double pageWidth = page.getPageWidth();
				double pageHeight = page.getPageHeight();

				//First determine where to put the link on the page & its size
				double x1 = link.x;
				// Link positions are percentages of the page from the top-left, while PDF
				// coordinates start at the bottom-left, so y is flipped: with y=10 and h=20 on a
				// 792-point page the bottom edge is at 70 percent, 554.4 points, and the top at
				// 712.8.
				double y1 = 100 - (link.y + link.h);
				double absX1 = (pageWidth/100) * x1;
				double absY1 = (pageHeight/100) * y1;

				double width = link.w;
				double height = link.h;
				double absWidth = (pageWidth/100) * width;
				double absHeight = (pageHeight/100) * height;
				//determine the width and height of rect

				double absX2 = absX1+absWidth;
				double absY2 = absY1+absHeight;

				Rect rect = new Rect(absX1, absY1, absX2, absY2);

				//create new rect with added padding
				absX1 = absX1 - 5;
				absY1 = absY1 - 5;
				absX2 = absX2 + 5;
				absY2 = absY2 + 5;
				Rect mainRect = new Rect(absX1, absY1, absX2, absY2);

				Link linkAnnot = null;
				Action actionBtnUp = null;

				actionBtnUp = Action.createURI(doc, link.url);
				linkAnnot = Link.create(doc, mainRect, actionBtnUp);
				//Remove link border
				Annot.BorderStyle bs = linkAnnot.getBorderStyle();
				// A zero width hides the link annotation's border so only the shape or thumbnail
				// shows.
				bs.setWidth(0.0);
				linkAnnot.setBorderStyle(bs);

				//is this a clickable video
				if (link.isVideo){

					if (bitmap != null){

						// A null bitmap or a zero width or height skips the stamp, leaving only
						// the link annotation; createScaledBitmap rejects sizes of zero.
						if (absHeight != 0 && absWidth != 0){

							//Scale the thumbnail and draw the play icon over it
							Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, (int) absWidth, (int) absHeight, true);
							Bitmap play = BitmapFactory.decodeResource(context.getResources(), R.drawable.youtube_play_small);
							Bitmap imageOverlay = overlay(thumbnail, play);

							//create image element
							Image img = Image.create(doc, imageOverlay);
							//image element
							ElementBuilder eb = new ElementBuilder();
							ElementWriter writer = new ElementWriter();
							// The image is placed at the padded corner with the unpadded size.
							Element e = eb.createImage(img, absX1, absY1, absWidth, absHeight);

							writer.begin(page);
							writer.writeElement(e);

							RubberStamp stamp = RubberStamp.create(doc, mainRect);
							stamp.setAppearance(writer.end());
							writer.destroy();
							eb.destroy();

							//write out to doc
							page.annotPushBack(stamp);

						}

					}

				} else if (link.isRect){

					Square square = Square.create(doc, rect);

					ColorPt color, borderColor;
					// A black custom colour means no override, so each link's own fill and border
					// colours are used; any other custom colour is used for both.
					if (Color.parseColor(customColour) == Color.BLACK){
						color = getColor(link.color);
						borderColor = getColor(link.borderColor);
					} 
					else{
						color = getColor(customColour.replace("#", ""));
						borderColor = getColor(customColour.replace("#", ""));
					}

					if (link.showBorder)
						square.setColor(borderColor, 3);
					square.setInteriorColor(color, 3);

					// A non-empty transparency resource overrides every link's own opacity.
					if (!customTransparency.equalsIgnoreCase(""))
						square.setOpacity(Double.parseDouble(customTransparency));
					else
						square.setOpacity(link.tran);

					page.annotPushBack(square);

				}else{

					Circle circle = Circle.create(doc, rect);

					ColorPt color, borderColor;
					if (Color.parseColor(customColour) == Color.BLACK){
						color = getColor(link.color);
						borderColor = getColor(link.borderColor);
					} 
					else{
						color = getColor(customColour.replace("#", ""));
						borderColor = getColor(customColour.replace("#", ""));
					}

					if (link.showBorder)
						circle.setColor(borderColor, 3);
					circle.setInteriorColor(color, 3);

					if (!customTransparency.equalsIgnoreCase(""))
						circle.setOpacity(Double.parseDouble(customTransparency));
					else
						circle.setOpacity(link.tran);

					page.annotPushBack(circle);
				}

				//Don't write this under rect, as both types of shape use it
				page.annotPushBack(linkAnnot);

			} catch (PDFNetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Inserts a link whose thumbnail came after its page was done, holding the document's lock as the page did
	 */
	private void insertLinkLocked(PS_Link link, Page page, Bitmap bitmap){
		if (!isFinished){
			try {
				// The finally releases the lock even when insertion throws; if lock itself throws,
				// nothing is inserted.
				doc.lock();
				try {
					insertLink(link, page, bitmap);
				} finally {
					doc.unlock();
				}
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}
	}


	private String getYoutubeId(String uri){
		//http://www.youtube.com/watch?v=JePOig6UnV0&feature=youtube_gdata_player
		String[] parts = uri.split("v=");
		// Takes the text after the last "v=" and cuts it at the first "&"; a url with no "v=" is
		// returned up to its first "&".
		return parts[parts.length-1].split("&")[0];

	}

	private String getVimeoId(String uri){
		//The video id is the last path segment
		String[] parts = uri.split("/");
		// split drops trailing empty strings, so both "a/abc" and "a/abc/" give abc.
		return parts[parts.length-1];

	}

	/**
	 * The icon is drawn centred on a same-sized copy of the background: a 200 by 100 thumbnail
	 * with a 50 by 50 icon puts it at (75, 25). A larger icon gets a negative offset and is
	 * clipped.
	 */
	private Bitmap overlay(Bitmap background, Bitmap icon) {
		Bitmap bmOverlay = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(background, new Matrix(), null);

		int centreX = (canvas.getWidth()-icon.getWidth()) / 2;
		int centreY = (canvas.getHeight()-icon.getHeight()) / 2;

		canvas.drawBitmap(icon, centreX, centreY, null);

		return bmOverlay;
	}

	private ColorPt getColor(String color){

		ColorPt pt = null;

		try {
			
			// Left-pads short hex strings to six digits, so "ff" becomes "0000ff" and parses as
			// blue; longer strings are left as they are.
			while (color.length() < 6){
				color = "0" + color;
			}

			String colorStr = "#" + color;

			int c= Color.parseColor(colorStr);

			double r = Color.red(c);
			double g = Color.green(c);
			double b = Color.blue(c);

			// Channels are scaled from 0-255 to the 0-1 range ColorPt takes. When the useRedLinks
			// setting is "yes" a fixed dark red replaces every colour; any exception is printed
			// and null is returned.
			ColorPt newColor = new ColorPt(r/255, g/255, b/255);
			
			if (((PS_Application)context.getApplicationContext()).getAppSettingsManager().getAppSettings().useRedLinks.equalsIgnoreCase("yes")){
				pt = new ColorPt(0.7, 0.0, 0.0);
			}else{
				pt = newColor;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pt;

	}
	
	/**
	 * After this, pending callbacks, queued pages and later pageReady calls do nothing, and the
	 * document reference is dropped.
	 */
	public void destroy(){
		isFinished = true;
		doc = null;
	}

}
