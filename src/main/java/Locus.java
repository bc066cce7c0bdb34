/**
 * One intersection point of circle with source. Index parity picks the point on the left or the
 * right of the line of centres (reversed swaps them); a pending start point picks the nearer one.
 */
class Locus extends FixedElement {
	PointOnSegment circle, source;
	long locusIndex;
	boolean reversed = false;
	FixedElement pending = null;
	FixedElement result = null;

	Locus(PointOnSegment circle, PointOnSegment source, long locusIndex) {
		super(0, 0);
		movable = false;
		free = false;
		this.circle = circle;
		this.source = source;
		this.locusIndex = locusIndex;
		recompute();
	}

	Locus(PointOnSegment circle, PointOnSegment source, long locusIndex, FixedElement start) {
		this(circle, source, locusIndex);
		pending = start;
		recompute();
	}

	void recompute() {
		double dx = source.center.x - circle.center.x, dy = source.center.y - circle.center.y;
		double d = Math.sqrt(dx * dx + dy * dy);
		double r1 = Math.abs(circle.radius), r2 = Math.abs(source.radius);
		// Scaled with the radii, so tangent circles that miss by a rounding error still meet.
		double tolerance = 1e-9 * (1 + r1 + r2);
		// Coincident centres, circles too far apart, or one circle inside the other give no
		// points.
		if (d < tolerance || d > r1 + r2 + tolerance || d < Math.abs(r1 - r2) - tolerance) {
			valid = false;
			return;
		}
		// a is the distance from circle's centre to the chord's midpoint, and h is half the chord.
		// For example, r1 = r2 = 5 and d = 8 give a = 4, h = 3.
		double a = (r1 * r1 - r2 * r2 + d * d) / (2 * d);
		// max(0, ...) absorbs a slightly negative value from rounding at tangency.
		double h = Math.sqrt(Math.max(0, r1 * r1 - a * a));
		double mx = circle.center.x + a * dx / d, my = circle.center.y + a * dy / d;
		double px = -dy / d * h, py = dx / d * h;
		// An even index with reversed false takes the + side.
		boolean second = (locusIndex % 2 == 1) != reversed;
		if (pending != null)
			second = pending.distanceTo(mx - px, my - py) < pending.distanceTo(mx + px, my + py);
		x = second ? mx - px : mx + px;
		y = second ? my - py : my + py;
		valid = true;
	}

	public void update() {
		if (!circle.valid || !source.valid) {
			valid = false;
			return;
		}
		recompute();
		// A double point shows once: the sibling of the other index takes it when it already does.
		Builder sibling = new Builder(this, circle, source, locusIndex ^ 1);
		int index = sibling.findIndex();
		if (valid && index != -1) {
			FixedElement other = sibling.buildAt(index);
			// Points within 0.0001 in each coordinate count as the same point.
			if (other.valid && Math.abs(other.x - x) < 0.0001 && Math.abs(other.y - y) < 0.0001)
				valid = false;
		}
	}
}
