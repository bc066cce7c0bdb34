/**
 * Despite its name, a straight line kind: the ray from a through b.
 */
class FixedPoint extends Baseline {
	FixedPoint(FixedElement a, FixedElement b) {
		super(a, b);
		kind = "ray";
	}

	/**
	 * Lower bound 0: the ray starts at a and runs through b.
	 */
	double lowest() {
		return 0;
	}
}
