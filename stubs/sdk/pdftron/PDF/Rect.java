// Stand-in for PDFTron PDFNet (pdftron.PDF.Rect): a rectangle in page space (points, y from the bottom).
package pdftron.PDF;

public class Rect {

	private final double x1, y1, x2, y2;

	public Rect(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public double getX1() {
		return x1;
	}

	public double getY1() {
		return y1;
	}

	public double getX2() {
		return x2;
	}

	public double getY2() {
		return y2;
	}

	public boolean contains(double x, double y) {
		return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
	}
}
