// Stand-in for PDFTron PDFNet (pdftron.PDF.Action): a link's action; the stand-in makes URI actions only
// (GoTo actions come from links written in a PDF, which it does not read).
package pdftron.PDF;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class Action {

	public static final int e_GoTo = 0;
	public static final int e_URI = 1;

	private final int type;
	private final Obj sdfObj = new Obj();

	private Action(int type) {
		this.type = type;
	}

	public static Action createURI(PDFDoc doc, String uri) throws PDFNetException {
		Action action = new Action(e_URI);
		action.sdfObj.put("URI", new Obj(uri));
		return action;
	}

	public int getType() throws PDFNetException {
		return type;
	}

	public Obj getSDFObj() {
		return sdfObj;
	}
}
