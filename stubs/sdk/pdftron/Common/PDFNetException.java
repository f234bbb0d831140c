// Stand-in for PDFTron PDFNet (pdftron.Common.PDFNetException): the checked exception of every PDFNet call.
package pdftron.Common;

public class PDFNetException extends Exception {

	public PDFNetException(String message) {
		super(message);
	}
}
