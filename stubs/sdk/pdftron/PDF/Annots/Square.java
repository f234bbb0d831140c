// Stand-in for PDFTron PDFNet (pdftron.PDF.Annots.Square): a square annotation on a rectangle.
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Square extends Annot {

	private Square(Rect rect) {
		super(rect);
	}

	public static Square create(PDFDoc doc, Rect rect) throws PDFNetException {
		return new Square(rect);
	}
}
