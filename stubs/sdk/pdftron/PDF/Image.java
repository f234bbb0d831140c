// Stand-in for PDFTron PDFNet (pdftron.PDF.Image): an image made from a bitmap (nothing is drawn, so the pixels are
// not kept).
package pdftron.PDF;

import android.graphics.Bitmap;

import pdftron.Common.PDFNetException;

public class Image {

	private Image() {
	}

	public static Image create(PDFDoc doc, Bitmap bitmap) throws PDFNetException, InterruptedException {
		return new Image();
	}
}
