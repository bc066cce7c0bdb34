import java.awt.Graphics;

/**
 * A straight line through anchor and aim. Points of it are anchor + t * (aim - anchor); the
 * subclasses keep the part of it they stand for by their range of t.
 */
class Baseline extends FigureElement {
	FixedElement anchor, aim;

	/**
	 * anchor and aim stay null until set.
	 */
	Baseline() {
	}

	Baseline(FixedElement anchor, FixedElement aim) {
		this.anchor = anchor;
		this.aim = aim;
		kind = "line";
		movable = anchor.movable && aim.movable;
	}

	// Signed distance from (x, y) to the line, positive on the left of anchor -> aim on screen.
	double evaluate(double x, double y) {
		double dx = aim.x - anchor.x, dy = aim.y - anchor.y;
		// With anchor (0, 0) and aim (10, 0), the point (5, -3) gives 3 and (5, 3) gives -3.
		// Screen y grows downward.
		return ((x - anchor.x) * dy - (y - anchor.y) * dx) / Math.sqrt(dx * dx + dy * dy);
	}

	double length() {
		return anchor.distanceTo(aim.x, aim.y);
	}

	// An unbounded line is drawn far enough to cross any view.
	double lowest() {
		// A line of length 50 gets t from -200 to 200, which is 10000 pixels each way.
		return -10000 / length();
	}

	double highest() {
		return 10000 / length();
	}

	public void update() {
		// At a length of 1e-9 or less, evaluate, lowest and highest would divide by about zero.
		valid = anchor.valid && aim.valid && length() > 1e-9;
	}

	public void draw(Graphics g, boolean selfEditing) {
		if (!valid)
			return;
		double dx = aim.x - anchor.x, dy = aim.y - anchor.y;
		g.setColor(color);
		drawSegment(anchor.x + lowest() * dx, anchor.y + lowest() * dy, anchor.x + highest() * dx,
			anchor.y + highest() * dy, thickness, true, g);
		if (label != null) {
			label.x = anchor.x;
			label.y = anchor.y;
			label.draw(g, selfEditing);
		}
	}

	public boolean isNear(int x, int y, double distance) {
		if (!valid)
			return false;
		double dx = aim.x - anchor.x, dy = aim.y - anchor.y;
		double t = ((x - anchor.x) * dx + (y - anchor.y) * dy) / (dx * dx + dy * dy);
		// Clamping t to the range measures to the nearest point of the part that is drawn.
		t = Math.max(lowest(), Math.min(highest(), t));
		return Math.hypot(anchor.x + t * dx - x, anchor.y + t * dy - y) < distance + 1;
	}

	public void moveTo(int x1, int y1, double x2, double y2) {
		anchor.moveTo(x1, y1, anchor.x + x2 - x1, anchor.y + y2 - y1);
		aim.moveTo(x1, y1, aim.x + x2 - x1, aim.y + y2 - y1);
	}
}
