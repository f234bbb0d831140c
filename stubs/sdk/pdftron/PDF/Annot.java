// Stand-in for PDFTron PDFNet (pdftron.PDF.Annot): an annotation on a rectangle of its page; nothing is drawn, so
// its border, colours and appearance are taken and not kept.
package pdftron.PDF;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class Annot {

	public static class BorderStyle {

		public void setWidth(double width) throws PDFNetException {
		}
	}

	private final Rect rect;
	private BorderStyle borderStyle = new BorderStyle();

	protected Annot(Rect rect) {
		this.rect = rect;
	}

	public Rect getRect() {
		return rect;
	}

	public BorderStyle getBorderStyle() throws PDFNetException {
		return borderStyle;
	}

	public void setBorderStyle(BorderStyle borderStyle) throws PDFNetException {
		this.borderStyle = borderStyle;
	}

	public void setColor(ColorPt color, int components) throws PDFNetException {
	}

	public void setInteriorColor(ColorPt color, int components) throws PDFNetException {
	}

	public void setOpacity(double opacity) throws PDFNetException {
	}

	public void setAppearance(Obj appearance) throws PDFNetException {
	}
}
