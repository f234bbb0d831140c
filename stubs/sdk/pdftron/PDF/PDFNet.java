// Stand-in for PDFTron PDFNet (pdftron.PDF.PDFNet): the library's start and end; there is no engine to start.
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {

	public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException {
	}

	/** No engine, so version 0. */
	public static double getVersion() {
		return 0;
	}

	public static void terminate() {
	}
}
