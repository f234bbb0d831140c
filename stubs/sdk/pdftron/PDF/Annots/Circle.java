// Stand-in for PDFTron PDFNet (pdftron.PDF.Annots.Circle): a circle annotation on a rectangle.
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Circle extends Annot {

	private Circle(Rect rect) {
		super(rect);
	}

	public static Circle create(PDFDoc doc, Rect rect) throws PDFNetException {
		return new Circle(rect);
	}
}
