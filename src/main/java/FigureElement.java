import java.awt.Color;
import java.awt.Graphics;

/**
 * Base of every element of a figure: its state flags, its style, the elements it is defined
 * from, and drawing helpers that add the canvas offset to figure coordinates.
 */
class FigureElement {

	boolean valid = true;
	boolean movable = true;
	boolean hidden = false;
	boolean traced = false;
	boolean free = true;

	FigureCanvas canvas = null;
	TextItem label = null;
	String kind = "";
	Color color = Color.black;
	int thickness = 1;
	int pointStyle = 1;

	int elementCount = 0;
	FigureElement[] elements = null;

	public void draw(Graphics g, boolean selfEditing) {
	}

	public void update() {
	}

	public boolean isNear(int x, int y, double distance) {
		return false;
	}

	// Drag from the previous pointer position (x1, y1) to the new one (x2, y2).
	public void moveTo(int x1, int y1, double x2, double y2) {
	}

	// Stores in p the value that places it on this element nearest to (x, y).
	public void computeValue(double x, double y, FixedElement p) {
	}

	// Puts p back on this element from its stored value.
	public boolean placePoint(FixedElement p) {
		return true;
	}

	int offsetX() {
		// An element with no canvas draws at bare figure coordinates.
		return canvas == null ? 0 : canvas.offsetX;
	}

	int offsetY() {
		return canvas == null ? 0 : canvas.offsetY;
	}

	void drawLine(int x1, int y1, int x2, int y2, Graphics g) {
		g.drawLine(x1 + offsetX(), y1 + offsetY(), x2 + offsetX(), y2 + offsetY());
	}

	void fillRect(int x, int y, int width, int height, Graphics g) {
		g.fillRect(x + offsetX(), y + offsetY(), width, height);
	}

	void drawRect(int x, int y, int width, int height, Graphics g) {
		g.drawRect(x + offsetX(), y + offsetY(), width, height);
	}

	void drawArc(int x, int y, int width, int height, int start, int sweep, Graphics g) {
		g.drawArc(x + offsetX(), y + offsetY(), width, height, start, sweep);
	}

	void drawString(String text, int x, int y, Graphics g) {
		g.drawString(text, x + offsetX(), y + offsetY());
	}

	/**
	 * Segment of the given thickness (1 to 3 pixels); a segment that is not solid is dashed.
	 */
	void drawSegment(double x1, double y1, double x2, double y2, int thickness, boolean solid, Graphics g) {
		double length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		// Dashed segments cut the length into pieces of about 4 pixels and draw every other piece.
		// For example, length 20 gives 5 pieces, of which 0, 2 and 4 are drawn. max(1, ...) keeps
		// a short or zero-length segment to one piece, so the divisions below never divide by
		// zero.
		int steps = solid ? 1 : Math.max(1, (int) (length / 4));
		for (int s = 0; s < steps; s += solid ? 1 : 2) {
			int ax = (int) Math.round(x1 + (x2 - x1) * s / steps);
			int ay = (int) Math.round(y1 + (y2 - y1) * s / steps);
			int bx = (int) Math.round(x1 + (x2 - x1) * (s + 1) / steps);
			int by = (int) Math.round(y1 + (y2 - y1) * (s + 1) / steps);
			drawLine(ax, ay, bx, by, g);
			// Thicker strokes add parallel lines on the side where the segment is thinnest.
			boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
			for (int k = 1; k < thickness; k++) {
				// Offsets alternate 1, -1, 2, -2, so thickness 3 draws the lines at 0, +1 and -1.
				int d = (k % 2 == 1) ? (k + 1) / 2 : -k / 2;
				if (steep)
					drawLine(ax + d, ay, bx + d, by, g);
				else
					drawLine(ax, ay + d, bx, by + d, g);
			}
		}
	}
}
