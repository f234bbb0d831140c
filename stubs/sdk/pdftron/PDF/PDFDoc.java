// Stand-in for PDFTron PDFNet (pdftron.PDF.PDFDoc): keeps a PDF file's bytes and one Page per page object in it;
// the pages' content is not read. save() writes the bytes back, or a plain PDF of the pages pushed onto the doc.
package pdftron.PDF;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdftron.Common.PDFNetException;

public class PDFDoc {

	/** A page object of the file: "/Type /Page", not "/Type /Pages". */
	private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?!s)");
	/** The size each page is given, as the content is not read: US Letter, in points. */
	private static final double PAGE_WIDTH = 612, PAGE_HEIGHT = 792;

	private byte[] bytes;
	private final List<Page> pages = new ArrayList<Page>();
	final ReentrantLock lock = new ReentrantLock();

	public PDFDoc() throws PDFNetException {
	}

	public PDFDoc(InputStream in) throws PDFNetException, IOException {
		try {
			read(in.readAllBytes());
		} finally {
			in.close();
		}
	}

	public PDFDoc(String path) throws PDFNetException {
		try {
			read(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			throw new PDFNetException("Cannot read " + path + ": " + e);
		}
	}

	private void read(byte[] bytes) throws PDFNetException {
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		int header = text.indexOf("%PDF-");
		if (header < 0 || header > 1024) {
			throw new PDFNetException("Not a PDF file");
		}
		this.bytes = bytes;
		Matcher m = PAGE_OBJECT.matcher(text);
		// Counts matches in the raw bytes, so pages inside compressed object streams go uncounted
		// and may make the constructor throw.
		while (m.find()) {
			pages.add(new Page(PAGE_WIDTH, PAGE_HEIGHT));
		}
		if (pages.isEmpty()) {
			throw new PDFNetException("No page objects found");
		}
	}

	int getPageCount() {
		return pages.size();
	}

	public Page getPage(int pageNumber) throws PDFNetException {
		if (pageNumber < 1 || pageNumber > pages.size()) {
			throw new PDFNetException("No page " + pageNumber + " in a document of " + pages.size());
		}
		return pages.get(pageNumber - 1);
	}

	public void pagePushBack(Page page) throws PDFNetException {
		pages.add(page);
		// After a push the saved file holds only blank pages; the real save keeps content.
		bytes = null;
	}

	public void lock() throws PDFNetException {
		lock.lock();
	}

	public boolean tryLock() throws PDFNetException {
		return lock.tryLock();
	}

	public void unlock() throws PDFNetException {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	/**
	 * Flags and the progress monitor are ignored.
	 */
	public void save(String path, long flags, Object progressMonitor) throws PDFNetException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(bytes != null ? bytes : plainPdf());
		} catch (IOException e) {
			throw new PDFNetException("Cannot write " + path + ": " + e);
		}
	}

	/** A PDF of blank pages of the pages' sizes, with its cross-reference table. */
	private byte[] plainPdf() {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(3 + i).append(" 0 R ");
		}
		offsets.add(pdf.length());
		pdf.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
		offsets.add(pdf.length());
		pdf.append("2 0 obj\n<< /Type /Pages /Kids [ ").append(kids).append("] /Count ").append(pages.size()).append(" >>\nendobj\n");
		for (int i = 0; i < pages.size(); i++) {
			Page page = pages.get(i);
			offsets.add(pdf.length());
			pdf.append(3 + i).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(page.width).append(' ')
					.append(page.height).append("] >>\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
