// Stand-in for PDFTron PDFNet (pdftron.PDF.GState): an element's graphics state (nothing is drawn, so it keeps nothing).
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class GState {

	public void setFillOpacity(double opacity) throws PDFNetException {
	}
}
