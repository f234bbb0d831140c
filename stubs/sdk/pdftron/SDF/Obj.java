// Stand-in for PDFTron PDFNet (pdftron.SDF.Obj): a PDF object kept as a text value or a dictionary of named entries.
package pdftron.SDF;

import java.util.HashMap;
import java.util.Map;

public class Obj {

	private final Map<String, Obj> entries = new HashMap<String, Obj>();
	private String text;

	public Obj() {
	}

	public Obj(String text) {
		this.text = text;
	}

	public Obj findObj(String key) {
		return entries.get(key);
	}

	public String getAsPDFText() {
		return text;
	}

	public void put(String key, Obj value) {
		entries.put(key, value);
	}

	public void putName(String key, String name) {
		put(key, new Obj(name));
	}

	public void putRect(String key, double x1, double y1, double x2, double y2) {
		// Kept as text here; PDFNet stores an array.
		put(key, new Obj("[" + x1 + " " + y1 + " " + x2 + " " + y2 + "]"));
	}
}
