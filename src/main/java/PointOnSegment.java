/*
 * A circle given by a centre element and a radius. It pulls points onto its outline, draws itself
 * as rings, tests hits against the outline, and moves by moving its centre, so its validity
 * follows the centre alone.
 */
import java.awt.Graphics;

/**
 * The circle of the given centre and radius.
 */
class PointOnSegment extends FigureElement {
	FixedElement center;
	double radius;

	PointOnSegment(FixedElement center, double radius) {
		this.center = center;
		this.radius = radius;
		kind = "circle";
		movable = center.movable;
	}

	// Puts p on the circle, on the ray from the centre through p.
	public void moveTo(FixedElement p) {
		// Scales p's offset from the centre to length |radius|. A p exactly at the centre has no
		// direction, so it goes to the rightmost point. Example: centre (0,0), radius 5, p (6,8)
		// gives (3,4).
		double d = center.distanceTo(p.x, p.y);
		double r = Math.abs(radius);
		if (d == 0) {
			p.x = center.x + r;
			p.y = center.y;
		} else {
			p.x = center.x + (p.x - center.x) * r / d;
			p.y = center.y + (p.y - center.y) * r / d;
		}
	}

	public void update() {
		valid = center.valid;
	}

	public void draw(Graphics g, boolean selfEditing) {
		if (!valid)
			return;
		int r = (int) Math.round(Math.abs(radius));
		g.setColor(color);
		for (int k = 0; k < thickness; k++) {
			// Ring offsets alternate outward and inward: k = 0,1,2,3,4 gives d = 0,1,-1,2,-2, so a
			// thick stroke grows around the true radius.
			int d = (k % 2 == 1) ? (k + 1) / 2 : -k / 2;
			drawArc((int) Math.round(center.x) - r - d, (int) Math.round(center.y) - r - d, 2 * (r + d), 2 * (r + d), 0, 360, g);
		}
	}

	public boolean isNear(int x, int y, double distance) {
		return valid && Math.abs(center.distanceTo(x, y) - Math.abs(radius)) < distance + 1;
	}

	public void moveTo(int x1, int y1, double x2, double y2) {
		center.moveTo(x1, y1, center.x + x2 - x1, center.y + y2 - y1);
	}
}
