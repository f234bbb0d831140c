// Stand-in for PDFTron PDFNet (pdftron.Common.Matrix2D): only the identity matrix, which maps an image onto the unit square.
package pdftron.Common;

public class Matrix2D {
}
