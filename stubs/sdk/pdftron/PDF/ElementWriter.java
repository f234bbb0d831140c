// Stand-in for PDFTron PDFNet (pdftron.PDF.ElementWriter): writes elements into a content stream; nothing is drawn,
// so end() hands back an empty form object.
package pdftron.PDF;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class ElementWriter {

	public void begin(Page page) throws PDFNetException {
	}

	public void begin(PDFDoc doc) throws PDFNetException {
	}

	public void writeElement(Element element) throws PDFNetException {
	}

	public Obj end() throws PDFNetException {
		return new Obj();
	}

	public void destroy() {
	}
}
