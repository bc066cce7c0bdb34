/**
 * One intersection point of the line support with the circle locus. An odd branchCode takes
 * the point further along anchor -> aim, an even one the nearer; with a fixedElement, the point
 * that is not it. A tangent point shows only on the default branch; on an Edge the point must
 * lie on the segment.
 */
class Refresher extends FixedElement {
	Baseline support;
	PointOnSegment locus;
	long branchCode;
	boolean defaultBranch;
	Polygon polygon = null;
	FixedElement fixedElement = null;
	FixedElement constraint = null;

	Refresher() {
		super(0, 0);
		movable = false;
		free = false;
	}

	Refresher(Baseline support, PointOnSegment locus, long branchCode, boolean defaultBranch) {
		this();
		this.support = support;
		this.locus = locus;
		this.branchCode = branchCode;
		this.defaultBranch = defaultBranch;
		updatePosition(null);
	}

	// The arc, when there is one, carries the circle; its callers check that the point is on it.
	void updatePosition(ThreePointArc arc) {
		FixedElement a = support.anchor, b = support.aim, c = locus.center;
		double dx = b.x - a.x, dy = b.y - a.y;
		double fx = a.x - c.x, fy = a.y - c.y;
		// Points a + t(b - a) of the line meet the circle where qa t^2 + qb t + qc = 0; qa near 0
		// means anchor and aim coincide.
		double qa = dx * dx + dy * dy, qb = 2 * (fx * dx + fy * dy);
		double qc = fx * fx + fy * fy - locus.radius * locus.radius;
		double discriminant = qb * qb - 4 * qa * qc;
		valid = qa > 1e-12;
		// A discriminant only slightly negative from rounding still counts as a tangent.
		if (!valid || discriminant < -1e-9 * qb * qb - 1e-12) {
			valid = false;
			return;
		}
		double root = Math.sqrt(Math.max(0, discriminant));
		double t1 = (-qb - root) / (2 * qa), t2 = (-qb + root) / (2 * qa);
		// Since root >= 0 and qa > 0, t2 >= t1: t2 lies further along anchor -> aim.
		double t = branchCode % 2 == 1 ? t2 : t1;
		if (fixedElement != null)
			t = fixedElement.distanceTo(a.x + t1 * dx, a.y + t1 * dy) > fixedElement.distanceTo(a.x + t2 * dx, a.y + t2 * dy) ? t1 : t2;
		// A tangent gives t1 == t2; showing it only on the default branch keeps the two branches
		// from drawing the same point.
		if (root <= 1e-9 * Math.abs(qb) && !defaultBranch && fixedElement == null)
			valid = false;
		// On an Edge t must lie in 0..1, with a 1e-9 margin at the ends.
		if (support instanceof Edge && (t < -1e-9 || t > 1 + 1e-9))
			valid = false;
		x = a.x + t * dx;
		y = a.y + t * dy;
	}

	public void update() {
		if (support.valid && locus.valid)
			updatePosition(null);
		else
			valid = false;
	}
}
