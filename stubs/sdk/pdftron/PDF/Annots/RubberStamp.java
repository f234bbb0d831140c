// Stand-in for PDFTron PDFNet (pdftron.PDF.Annots.RubberStamp): a rubber-stamp annotation on a rectangle.
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class RubberStamp extends Annot {

	private RubberStamp(Rect rect) {
		super(rect);
	}

	public static RubberStamp create(PDFDoc doc, Rect rect) throws PDFNetException {
		return new RubberStamp(rect);
	}
}
