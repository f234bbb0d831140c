// Stand-in for PDFTron PDFNet's Tools library (pdftron.PDF.Tools.ToolManager): gets the view's taps; a tap on a link
// annotation of the current page goes to a LinkAction. The page is taken to fill the view (nothing is drawn).
package pdftron.PDF.Tools;

import android.view.MotionEvent;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;

public class ToolManager {

	private final PDFViewCtrl mPDFView;

	public ToolManager(PDFViewCtrl ctrl) {
		mPDFView = ctrl;
	}

	public PDFViewCtrl getPDFViewCtrl() {
		return mPDFView;
	}

	/**
	 * Ignored here; PDFNet's ToolManager shows or hides the indicator.
	 */
	public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
	}

	public void setBuiltInPanModeToolbarEnable(boolean enable) {
	}

	protected LinkAction getLinkAction() {
		return new LinkAction(mPDFView);
	}

	/** Hands the topmost link annotation under the tap to a new LinkAction. */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		try {
			if (mPDFView.getDoc() == null || mPDFView.getWidth() == 0 || mPDFView.getHeight() == 0) {
				return false;
			}
			Page page = mPDFView.getDoc().getPage(mPDFView.getCurrentPage());
			double x = e.getX() / mPDFView.getWidth() * page.getPageWidth();
			double y = (1 - e.getY() / mPDFView.getHeight()) * page.getPageHeight();
			for (int i = page.getNumAnnots() - 1; i >= 0; i--) {
				Annot annot = page.getAnnot(i);
				if (annot instanceof Link && annot.getRect().contains(x, y)) {
					LinkAction action = getLinkAction();
					action.mLink = (Link) annot;
					action.onPostSingleTapConfirmed();
					return true;
				}
			}
		} catch (PDFNetException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	// Gestures the view does not pass on (it neither zooms nor draws)

	public boolean onScale(float x, float y) {
		return false;
	}

	public boolean onScaleBegin(float x, float y) {
		return false;
	}

	public boolean onScaleEnd(float x, float y) {
		return false;
	}

	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	public void onDoubleTapEnd(MotionEvent e) {
	}

	public boolean onLongPress(MotionEvent e) {
		return false;
	}
}
