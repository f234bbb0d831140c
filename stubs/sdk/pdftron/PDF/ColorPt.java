// Stand-in for PDFTron PDFNet (pdftron.PDF.ColorPt): a colour, components from 0 to 1 (nothing is drawn, so they
// are not kept).
package pdftron.PDF;

public class ColorPt {

	public ColorPt(double r, double g, double b) {
	}
}
