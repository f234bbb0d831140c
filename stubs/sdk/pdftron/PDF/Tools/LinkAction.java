// Stand-in for PDFTron PDFNet's Tools library (pdftron.PDF.Tools.LinkAction): the tool a tap on a link starts; it
// holds the link annotation under the tap for onPostSingleTapConfirmed().
package pdftron.PDF.Tools;

import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;

public class LinkAction {

	protected int mNextToolMode;
	protected PDFViewCtrl mPDFView;
	Link mLink;

	public LinkAction(PDFViewCtrl ctrl) {
		mPDFView = ctrl;
	}

	public Link getmLink() {
		return mLink;
	}

	/**
	 * Empty here; PDFNet's tool carries out the link's action.
	 */
	public void onPostSingleTapConfirmed() {
	}
}
