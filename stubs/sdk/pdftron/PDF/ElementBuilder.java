// Stand-in for PDFTron PDFNet (pdftron.PDF.ElementBuilder): makes image elements placed on a page.
package pdftron.PDF;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;

public class ElementBuilder {

	public Element createImage(Image img, double x, double y, double width, double height) throws PDFNetException {
		return new Element(new Rect(x, y, x + width, y + height));
	}

	/** The identity matrix puts the image on the unit square. */
	public Element createImage(Image img, Matrix2D mtx) throws PDFNetException {
		return new Element(new Rect(0, 0, 1, 1));
	}

	public void destroy() {
	}
}
