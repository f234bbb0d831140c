// Stand-in for PDFTron PDFNet (pdftron.PDF.PDFViewCtrl): a view that draws nothing. It keeps its document, current
// page, presentation mode and listeners, moves between pages, hands taps to its ToolManager, and openURL fetches the
// PDF into the cache file off the UI thread, then reports each of its pages as downloaded.
package pdftron.PDF;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Tools.ToolManager;

public class PDFViewCtrl extends ViewGroup {

	public interface PageChangeListener {
		void onPageChange(int oldPage, int newPage, int state);
	}

	public interface DocumentDownloadListener {
		void onDownloadEvent(int type, int pageNumber, int pagesDownloaded, int pageCount, String message);
	}

	/** Download events: a page is ready, the download failed. */
	private static final int DOWNLOAD_PAGE = 0, DOWNLOAD_FAILED = 5;
	/** Page change state: the change has ended (pages change at once here). */
	private static final int PAGE_CHANGE_ENDED = 1;
	/** Presentation mode: the cover alone, then pages side by side (2-3, 4-5, ...). */
	private static final int FACING_COVER = 5;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final GestureDetector gestures;
	private PDFDoc doc;
	private int currentPage;
	private int presentationMode;
	private PageChangeListener pageChangeListener;
	private DocumentDownloadListener downloadListener;
	private ToolManager toolManager;
	private Thread download;

	public PDFViewCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return toolManager != null && toolManager.onSingleTapConfirmed(e);
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	// Settings of the renderer there is not: taken and not kept.

	public void setRightToLeftLanguage(boolean rightToLeft) {
	}

	public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean usePersistentCache,
			int maxSideLength, long maxAbsoluteCacheSize, double maxPercentageCacheSize) throws PDFNetException {
	}

	public void setPageSpacing(int horizontalColumn, int verticalColumn, int horizontalPad, int verticalPad)
			throws PDFNetException {
	}

	public void setZoomLimits(int referenceMode, double min, double max) throws PDFNetException {
	}

	public void setBuiltInPageSlidingSpeed(int velocity, int duration) {
	}

	public void setAntiAliasing(boolean antiAliasing) {
	}

	public void setImageSmoothing(boolean smoothing) {
	}

	public void setCaching(boolean caching) {
	}

	public void setPageViewMode(int mode) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void purgeMemory() {
	}

	/** Nothing is rendered, so rendering is always finished and the zoom stays 1. */
	public boolean isFinishedRendering(boolean visibleRegionOnly) {
		return true;
	}

	public double getZoom() {
		return 1;
	}

	/**
	 * The transparent flag is ignored.
	 */
	public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
		setBackgroundColor(Color.rgb(r, g, b));
	}

	public void setToolManager(ToolManager toolManager) {
		this.toolManager = toolManager;
	}

	public void setPagePresentationMode(int mode) {
		presentationMode = mode;
	}

	public void setPageChangeListener(PageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setDocumentDownloadListener(DocumentDownloadListener listener) {
		downloadListener = listener;
	}

	// The document

	public void setDoc(PDFDoc doc) throws PDFNetException {
		closeDoc();
		this.doc = doc;
		currentPage = 1;
		invalidate();
	}

	public PDFDoc getDoc() {
		return doc;
	}

	public void closeDoc() {
		// Unlike the real control, a running fetch goes on; only its result is dropped.
		download = null;
		doc = null;
		currentPage = 0;
	}

	public void destroy() {
		closeDoc();
	}

	/**
	 * cancelRendering is ignored.
	 */
	public void docLock(boolean cancelRendering) throws PDFNetException {
		if (doc != null) {
			doc.lock.lock();
		}
	}

	public void docUnlock() {
		if (doc != null && doc.lock.isHeldByCurrentThread()) {
			doc.lock.unlock();
		}
	}

	public void update() throws PDFNetException {
		invalidate();
	}

	/** Only GoTo actions come here, and those are written in a PDF, which this stand-in does not read. */
	public void executeAction(Action action) {
	}

	/**
	 * Fetches the PDF at url into cacheFile on a background thread; then, on the UI thread, opens it and reports
	 * each page as downloaded, or reports the failure (for page 1).
	 */
	public void openURL(final String url, final String cacheFile, String password, Object httpRequestOptions)
			throws PDFNetException {
		// The password and HTTP options are ignored; the real control uses them.
		closeDoc();
		download = new Thread(new Runnable() {
			@Override
			public void run() {
				final Thread self = Thread.currentThread();
				PDFDoc fetched = null;
				String error = null;
				try {
					fetch(url, cacheFile);
					fetched = new PDFDoc(cacheFile);
				} catch (IOException | PDFNetException e) {
					error = e.toString();
				}
				final PDFDoc result = fetched;
				final String message = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (download != self) {
							return; // closed or replaced meanwhile
						}
						download = null;
						if (result == null) {
							report(DOWNLOAD_FAILED, 1, 0, 0, message);
							return;
						}
						doc = result;
						currentPage = 1;
						int count = result.getPageCount();
						// Every page is reported in one pass once the whole file is in, not as
						// each arrives.
						for (int page = 1; page <= count && doc == result; page++) {
							report(DOWNLOAD_PAGE, page, page, count, "");
						}
					}
				});
			}
		});
		download.start();
	}

	private void report(int type, int page, int pagesDownloaded, int pageCount, String message) {
		if (downloadListener != null) {
			downloadListener.onDownloadEvent(type, page, pagesDownloaded, pageCount, message);
		}
	}

	private static void fetch(String url, String cacheFile) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(cacheFile)) {
				in.transferTo(out);
			}
		} finally {
			connection.disconnect();
		}
	}

	// Pages

	public int getCurrentPage() {
		return currentPage;
	}

	public boolean setCurrentPage(int page) {
		if (doc == null || page < 1 || page > doc.getPageCount()) {
			return false;
		}
		int old = currentPage;
		currentPage = page;
		if (pageChangeListener != null) {
			pageChangeListener.onPageChange(old, page, PAGE_CHANGE_ENDED);
		}
		return true;
	}

	public boolean gotoFirstPage() {
		return setCurrentPage(1);
	}

	public boolean gotoLastPage() {
		return doc != null && setCurrentPage(doc.getPageCount());
	}

	public boolean gotoNextPage() {
		return setCurrentPage(step(1));
	}

	public boolean gotoPreviousPage() {
		return setCurrentPage(step(-1));
	}

	/** The first page of the next (1) or previous (-1) page or spread. */
	private int step(int direction) {
		if (presentationMode != FACING_COVER) {
			return currentPage + direction;
		}
		int spreadStart = currentPage % 2 == 0 ? currentPage : currentPage - 1; // 0 for the cover
		int target = spreadStart + 2 * direction;
		return target == 0 ? 1 : target;
	}
}
