// Stand-in for PDFTron PDFNet (pdftron.PDF.Page): a page of a document, with its size and the annotations pushed
// onto it.
package pdftron.PDF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pdftron.Common.PDFNetException;

public class Page {

	final double width, height;
	private final List<Annot> annots = new CopyOnWriteArrayList<Annot>();

	Page(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getPageWidth() throws PDFNetException {
		return width;
	}

	public double getPageHeight() throws PDFNetException {
		return height;
	}

	public void annotPushBack(Annot annot) throws PDFNetException {
		annots.add(annot);
	}

	public int getNumAnnots() {
		return annots.size();
	}

	public Annot getAnnot(int index) {
		return annots.get(index);
	}
}
