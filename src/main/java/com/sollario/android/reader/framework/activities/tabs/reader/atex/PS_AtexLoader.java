/*
 * Fetches the overlay objects for each page of an edition's PDF and draws them onto the pages as
 * image stamps with clickable links. Page numbers from the constructor and pageChange go onto a
 * download stack, and each page's downloaded feed is parsed into objectMap. Pages reported through
 * pageDownloaded wait in renderQueue for loadPage, which fetches the bitmap of each video, gallery
 * or link object on a thread of its own. Once all of a page's bitmaps are in, its objects join a
 * shared queue that tryRenderObject drains under the document lock, adding annotations and
 * reporting each object as served. destroy sets a flag that stops further queuing and drawing.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.atex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.download.PS_AtexBitmapRetriever;
import com.sollario.android.reader.framework.download.PS_AtexBitmapRetriever.AtexBitmapRetrieverListener;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler.AtexObject;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.httputils.PS_HttpRetriever.HttpRetrieverListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParserException;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.RubberStamp;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Element;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.Image;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

public class PS_AtexLoader
{
	// ===========================================================
	// Constants
	// ===========================================================
	private static String SOURCE_URL = "https://edition.reader.example/reader6/get_pxml.aspx?edid=";
	
	// ===========================================================
	// Fields
	// ===========================================================
	private Context							context;
	/**
	 * Set only by destroy, and checked before queuing, after each feed download, and before
	 * loading or drawing, so callbacks that arrive late do no work.
	 */
	private boolean 						isFinished = false;	
	private String 							eid;
	private String 							eName;
	private String 							pubName;
	private String 							pid;
	private PS_AtexHandler					xmlParser;
	// Pages load and render on threads of their own: the maps they share take concurrent use
	private ConcurrentHashMap<Integer, Boolean> renderFlags = new ConcurrentHashMap<Integer, Boolean>();
	private ConcurrentHashMap<Integer, List<AtexObject>> objectMap = new ConcurrentHashMap<Integer, List<AtexObject>>();
	private ConcurrentHashMap<Integer, Boolean> downloadFlags = new ConcurrentHashMap<Integer, Boolean>();
	/**
	 * A stack, so the page pushed last is downloaded first.
	 */
	private Stack<Integer> 					downloadQueue = new Stack<Integer>();
	/**
	 * Holds pages whose PDF page is reported downloaded, waiting for loadPage; it is also popped
	 * last-in-first-out.
	 */
	private Stack<Integer> 					renderQueue = new Stack<Integer>();
	private ConcurrentHashMap<Integer,LinkedList<AtexObject>> objectQueues = new ConcurrentHashMap<Integer, LinkedList<AtexObject>>();
	/**
	 * Holds the objects already placed on each page, so they can be reported as served again
	 * whenever the page is shown; every access synchronizes on the map itself.
	 */
	private HashMap<Integer,ArrayList<AtexObject>> adServeList = new HashMap<Integer,ArrayList<AtexObject>>();
	private int 							pageCount = 0;
	/**
	 * Holds the objects of all pages that are ready to draw, taken one per successful document
	 * lock.
	 */
	private LinkedList<AtexObject>			objectRenderQueue = new LinkedList<AtexObject>();
	/**
	 * Lets the view be refreshed once, after a run of drawing empties the queue.
	 */
	private boolean 						renderInProgress = false;
	private PDFViewCtrl						viewCtrl;
	private PDFDoc							doc;
	private Handler 						handler;
	private PS_Application					application;

    /**
     * Holds decoded bitmaps keyed by file path, so a file is decoded only once; OLINK entries are
     * stored after their background is erased.
     */
    private HashMap<String, Bitmap> atexBitmaps = new HashMap<String, Bitmap>();
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	public PS_AtexLoader(Context context, PS_Edition edition, PDFViewCtrl mPDFView, int pageCount)
	{
		this.context = context;
		application = (PS_Application) context.getApplicationContext();
		eid = edition.editionguid;
		eName = edition.name;
		pid = edition.pubguid;
		
		if(edition.pubName != null)
		{
			pubName = edition.pubName;
		}
		else
		{
			// Used as the publication name given to the parser when the edition has none.
			pubName = "Apptest";
		}
		
		viewCtrl = mPDFView;
		doc = viewCtrl.getDoc();
		// Bound to the looper of the thread running the constructor; tryRenderObject posts its
		// retries here.
		handler = new Handler();
		xmlParser = new PS_AtexHandler(eid, eName, pid, pubName);
		this.pageCount = pageCount;
		Log.e("AtexDebug", "New Atex: " + edition.editionguid + " & PDFViewCtrl: " + mPDFView);
	
		// With page 0, only pages 2 and 1 pass queuePage's range check; 2 is pushed first, so page
		// 1 is fetched first.
		queuePages(0);
	}
	
	private void queuePages(int pnum)
	{
		if(!isFinished)
		{
			// The push order leaves pnum on top, then pnum+1, pnum-1, pnum+2 and pnum-2; for pnum
			// 5 it pushes 3, 7, 4, 6, 5 and downloads 5 first. Each call starts one download, and
			// each finished download starts the next.
			queuePage(pnum - 2);
			queuePage(pnum + 2);
			queuePage(pnum - 1);
			queuePage(pnum + 1);
			queuePage(pnum);
			
			tryDownloadPage();
		}
	}
	
	private void queuePage(int pnum)
	{
		if(!isFinished)
		{
			// Page numbers start at 1; neighbours past either end are dropped.
			if(pnum > 0 && pnum <= pageCount)
			{
				// Skips pages already waiting and pages whose feed is already parsed, so
				// revisiting a page fetches nothing again.
				if(!downloadQueue.contains(pnum) && !objectMap.containsKey(pnum))
				{
					downloadQueue.push(pnum);
				}					
			} 
		}
	}
	
	private void tryDownloadPage()
	{
		if(downloadQueue.size() > 0)
		{
			downloadPage(downloadQueue.pop());
		}
	}
	
	private void downloadPage(final int pnum)
	{
		Log.d("Atex", SOURCE_URL + eid + "&pnum=" + pnum);
		
		new PS_HttpRetriever(context, SOURCE_URL + eid + "&pnum=" + pnum, new HttpRetrieverListener()
		{
			@Override
			public void cancelled()
			{
			}
			@Override
			public void finished(String result)
			{
				if(!isFinished)
				{
					Log.i("Atex", "Downloaded atex_" + eid + "_page feed: " + pnum);
					// A parse failure is only printed; the page stays out of objectMap, and the
					// loading and download chain below still goes on.
					try
					{						
						List<AtexObject> objects = xmlParser.parse(result);
						objectMap.put(pnum, objects);
					}
					catch(UnsupportedEncodingException e)
					{						
						e.printStackTrace();				
					}
					catch(XmlPullParserException e)
					{						
						e.printStackTrace();				
					}
					catch(IOException e)
					{						
						e.printStackTrace();				
					}
					
					loadPage();
					tryDownloadPage();
				}
			}
		}).execute();
	}
	
	/**
	 * Called when a PDF page becomes available; marks it downloaded and queues it for drawing on a
	 * new thread.
	 */
	public void pageDownloaded(final int pnum)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.i("Atex", "page downloaded: " + pnum);
				downloadFlags.put(pnum, true);
				
				if(!renderQueue.contains(pnum))
				{
					renderQueue.add(pnum);
				}
				
				loadPage();
			}
		});
		
		thread.start();
	}
	
	public void pageChange(final int pnum)
	{	
		Log.i("Atex", "page change: " + pnum);
		queuePages(pnum);
		
		// Draws at once only when both the feed and the page are present and the page hasn't been
		// drawn; a page that is downloaded but has no feed yet waits in renderQueue.
		if(objectMap.containsKey(pnum) && downloadFlags.containsKey(pnum))
		{
			if(!renderFlags.containsKey(pnum))
			{
				loadPage(pnum);
			}
		}
		else if(downloadFlags.containsKey(pnum))
		{
			if(!renderQueue.contains(pnum))
			{
				renderQueue.add(pnum);
			}
		}
		
		// Reports the objects already placed on this page as served again, each time the page is
		// shown.
		synchronized(adServeList)
		{
			ArrayList<AtexObject> pageList = adServeList.get(pnum);
			if(pageList != null)
			{
				for(AtexObject o : pageList)
				{
					application.atexObjectServed(context, o);
				}
			}
		}
	}
	
	/**
	 * Synchronized so that two threads can't both pass the size check and then pop a single entry.
	 */
	private synchronized void loadPage()
	{	
		if(renderQueue.size() > 0)
		{
			loadPage(renderQueue.pop());
		}
	}
	
	private void loadPage(final int pnum)
	{
		Log.i("Atex", "loadPage, line: " + pnum);

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Without a parsed feed for this page the thread does nothing.
				if(!isFinished && doc != null && objectMap.get(pnum) != null)
				{
					try
					{
						// Marked before any bitmap arrives, so pageChange won't start the same
						// page again.
						renderFlags.put(pnum, true);
						Log.i("Atex", "Rendering page: " + pnum);
						List<AtexObject> objects = objectMap.get(pnum);
						objectQueues.put(pnum, new LinkedList<AtexObject>());
						final LinkedList<AtexObject> objectQueue = objectQueues.get(pnum);
						
						for(AtexObject o : objects)
						{
							// Only these three object types are drawn; all others are ignored.
							if(o.type.equals("OVIDEO") || o.type.equals("OGALLERY") || o.type.equals("OLINK"))
							{	
								objectQueue.add(o);
							}
						}
						
						// A page with no matching objects starts no retriever, so it never reaches
						// renderPage.
						for(final AtexObject o : objectQueue)
						{
							String resourceUrl = getResourceUrl(o);
								
							new PS_AtexBitmapRetriever(context, resourceUrl, o.fileExt, new AtexBitmapRetrieverListener()
							{
								@Override
								public void cancelled()
								{
								}

								@Override
								public void finished(String absPath)
								{
									o.pnum = pnum;
									o.bitmapFile = absPath;
									o.readyToRender = true;
									
									// Render the page only once every object's bitmap is available
									boolean readyToRender = true;
									for(AtexObject ao : objectQueue)
									{
										if(!ao.readyToRender)
										{
											readyToRender = false;
											break;
										}
									}
									
									if(readyToRender)
									{
										renderPage(pnum);
									}
								}
							}).execute();
						}
					
						// Moves on to the next waiting page without waiting for this page's
						// bitmaps.
						loadPage();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		
		thread.start();
	}
	
	private void renderPage(final int pnum)
	{
		Log.i("Atex", "renderPage: " + pnum);
		// Emptying the page's queue means a second call for the same page adds nothing twice.
		LinkedList<AtexObject> objectQueue = objectQueues.get(pnum);
		
		while(objectQueue.size() > 0)
		{
			objectRenderQueue.add(objectQueue.removeFirst());
		}
		
		tryRenderObject();
	}
	
	private synchronized void tryRenderObject()
	{
		Log.i("AtexRender", "tryRenderObject: ");
		try
		{
			if(objectRenderQueue.size() > 0)
			{
				renderInProgress = true;
	
				// tryLock doesn't block; when the document is busy, the same call is posted again
				// 200 ms later on the handler.
				if(doc.tryLock())
				{
					AtexObject o = objectRenderQueue.removeFirst();
					renderObject(o);					
	
					doc.unlock();
					
					// Recurses to draw the next object, taking the lock again for each one.
					tryRenderObject();
				}
				else
				{
					// Document is busy, retry shortly
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							tryRenderObject();
						}
					}, 200);		
				}
			}
			else if(renderInProgress)
			{
				// Reached once the queue empties after some drawing, so the view is updated a
				// single time per run.
				viewCtrl.update();
				renderInProgress = false;
			}
		}
		catch(PDFNetException e)
		{
			e.printStackTrace();
		}
	}
	
	private void renderObject(final AtexObject object)
	{		
		if(!isFinished)
		{
			try
			{
                Bitmap thisBitmap = atexBitmaps.get(object.bitmapFile);
                if(thisBitmap == null) {

                    File file = new File(object.bitmapFile);
                    FileInputStream fis;

                    fis = new FileInputStream(file);
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                    // Each object's bitmap comes from the file its retriever saved; OLINK images
                    // have their white background made transparent before caching.
                    bfOptions.inDither = true;
                    bfOptions.inPurgeable = true;
                    bfOptions.inInputShareable = true;
                    thisBitmap = BitmapFactory.decodeStream(fis, null, bfOptions);

                    if(object.type.equalsIgnoreCase("OLINK"))
                    {
                        thisBitmap = eraseBG(thisBitmap, Color.WHITE);
                    }

                    atexBitmaps.put(object.bitmapFile, thisBitmap);

                }

                Image img = Image.create(doc , thisBitmap);
				final Page page = doc.getPage(object.pnum);
				double pageWidth = page.getPageWidth();
				double pageHeight = page.getPageHeight();
				
				// Object positions are percentages of the page, y measured from the top
				double x1 = object.xpos;
				// Flips to PDF's bottom-up origin. For example, xpos 10, ypos 20, width 30 and
				// height 40 give a bottom edge at 100 - 60 = 40 percent.
				double y1 = 100 - (object.ypos + object.height);
				double x2 = x1 + object.width;
				double y2 = y1 + object.height;
				
				// Percentages become page units. Continuing the example on a 600 by 800 page: x1 =
				// 60, y1 = 320, x2 = 60 + 180 = 240, y2 = 320 + 320 = 640.
				x1 = pageWidth / 100 * x1;
				y1 = pageHeight / 100 * y1;
				x2 = pageWidth / 100 * object.width;
				y2 = pageHeight / 100 * object.height;
				x2 = x1 + x2;
				y2 = y1 + y2;
				
				Rect objectRect = new Rect(x1, y1, x2, y2);
				
				// The stamp shows the image, and a borderless link over the same rectangle opens
				// the URI built from the object's toString.
				final RubberStamp stamp = RubberStamp.create(doc, objectRect);
				
				stamp.setAppearance(CreateImageAppearance(doc, img));
				
				page.annotPushBack(stamp);			
								
				Link linkAnnot = Link.create(doc, objectRect, Action.createURI(doc, object.toString()));
				Annot.BorderStyle bs = linkAnnot.getBorderStyle();
				bs.setWidth(0.0);
				linkAnnot.setBorderStyle(bs);
				
				page.annotPushBack(linkAnnot);				
				Log.i("Atex", "Rendering object: " + object.bitmapFile + " , on page: " + object.pnum);

				// Recording and reporting run on their own thread, so drawing doesn't wait on the
				// adServeList lock or the report call.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized(adServeList)
						{
							ArrayList<AtexObject> pageList = adServeList.get(object.pnum);
							
							if(pageList == null)
							{
								pageList = new ArrayList<AtexObject>();
								adServeList.put(object.pnum, pageList);
							}
							
							pageList.add(object);
						}
						application.atexObjectServed(context, object);
					}
				}).start();
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (InterruptedException e) {
                e.printStackTrace();
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
        }
	}

    // Returns a copy of the bitmap with every pixel of the given colour made transparent
    private static Bitmap eraseBG(Bitmap src, int color) {
        int width = src.getWidth();
        int height = src.getHeight();

        Bitmap b = src.copy(Bitmap.Config.ARGB_8888, true);

        // Reads from src and writes into the mutable ARGB copy. Only exact matches are cleared, so
        // near-white edge pixels remain.
        int[] pixels = new int[width*height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for(int i = 0; i < width * height; i++)
        {
            if(pixels[i] == color)
            {
                pixels[i] = Color.TRANSPARENT;
            }
        }

        b.setPixels(pixels, 0, width, 0, 0, width, height);

        return b;
    }
	
	/**
	 * Builds a form object holding the image drawn with an identity matrix, with its BBox taken
	 * from the image element itself; returns null if PDFNet throws.
	 */
	private static Obj CreateImageAppearance(PDFDoc doc, Image img)
	{
		Obj form = null;
		try
		{
			ElementBuilder builder = new ElementBuilder();
			ElementWriter writer = new ElementWriter();
			writer.begin(doc);
			Element element = builder.createImage(img, new Matrix2D());
			Rect bbox = element.getBBox();
			
			element.getGState().setFillOpacity(1);
			
			writer.writeElement(element);
			form = writer.end();
			writer.destroy();
			builder.destroy();
			
			form.putRect("BBox", bbox.getX1(), bbox.getY1(), bbox.getX2(), bbox.getY2());
			form.putName("Subtype", "Form");
		}
		catch(PDFNetException e)
		{
			e.printStackTrace();
			form = null;
		}
		
		return form;
	}
	
	/**
	 * Splits resources into folders by the first two characters of the file name: source S, file
	 * "ab12", ext "png" gives S/a/b/ab12.png. The file name needs at least two characters.
	 */
	private static String getResourceUrl(AtexObject object)
	{
		return object.source + "/" + object.file.charAt(0) + "/" + object.file.charAt(1) + "/" + object.file + "." + object.fileExt;
	}
	
	private static ColorPt getColor(String color)
	{
		ColorPt cp = null;
		
		try
		{
			// Left-pads the hex value to six digits and adds '#', so "ff" becomes "#0000ff" before
			// parsing; if parsing throws, null is returned.
			while(color.length() < 6)
			{
				color = "0" + color;
			}
	
			color = "#" + color;
			
			int colorValue = Color.parseColor(color);
			
			double red = Color.red(colorValue) / (double)255;
			double green = Color.green(colorValue) / (double)255;
			double blue = Color.blue(colorValue) / (double)255;
			
			cp = new ColorPt(0.7, 0.0, 0.0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return cp;
	}
	
	/**
	 * Work already started still runs its callbacks, but each of them checks the flag and stops.
	 */
	public void destroy()
	{
		isFinished = true;
	}
}
