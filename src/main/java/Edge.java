/**
 * The segment from a to b.
 */
class Edge extends Baseline {
	Edge(FixedElement a, FixedElement b) {
		super(a, b);
		kind = "segment";
	}

	/**
	 * t from 0 to 1 keeps only the part from a to b, for drawing, tracing and picking.
	 */
	double lowest() {
		return 0;
	}

	double highest() {
		return 1;
	}
}
