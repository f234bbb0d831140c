// Stand-in for PDFTron PDFNet (pdftron.PDF.Element): a page-content element that knows its bounding box.
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class Element {

	private final Rect bbox;
	private final GState gState = new GState();

	Element(Rect bbox) {
		this.bbox = bbox;
	}

	public Rect getBBox() throws PDFNetException {
		return bbox;
	}

	public GState getGState() throws PDFNetException {
		return gState;
	}
}
