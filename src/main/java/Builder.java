import java.util.Vector;

/**
 * Finds, among the elements of the figure, the intersection point of the same two elements a and
 * b as point, with the given index.
 */
class Builder {
	FigureElement point, first, second;
	long index;

	Builder(FigureElement point, FigureElement a, FigureElement b, long index) {
		this.point = point;
		first = a;
		second = b;
		this.index = index;
	}

	// The two elements and the index an intersection point is built on, or null.
	static Object[] definition(FigureElement e) {
		// ArcTraceLocus is tested before Locus because it is also a Locus, and the Locus branch
		// would take its circle instead of its arc.
		if (e instanceof ArcTraceLocus)
			return new Object[] {((ArcTraceLocus) e).arc, ((Locus) e).source, Long.valueOf(((Locus) e).locusIndex)};
		if (e instanceof Locus)
			return new Object[] {((Locus) e).circle, ((Locus) e).source, Long.valueOf(((Locus) e).locusIndex)};
		if (e instanceof ConstrainedPoint)
			return new Object[] {((ConstrainedPoint) e).conic, ((ConstrainedPoint) e).segment, Long.valueOf(((ConstrainedPoint) e).index)};
		if (e instanceof ConstructionRefresher) {
			ConstructionRefresher c = (ConstructionRefresher) e;
			// A polygon, when there is one, takes the place of the support.
			return new Object[] {c.context, c.polygon != null ? c.polygon : c.support, Long.valueOf(c.branchCode)};
		}
		if (e instanceof Refresher)
			return new Object[] {((Refresher) e).support, ((Refresher) e).locus, Long.valueOf(((Refresher) e).branchCode)};
		return null;
	}

	Vector elements() {
		// An element on no canvas sees an empty figure.
		if (first != null && first.canvas != null && first.canvas.elements != null)
			return first.canvas.elements;
		return new Vector();
	}

	private boolean sameElements(FigureElement e) {
		Object[] d = definition(e);
		// Elements are compared by identity and in order, so a point of b and a is not one of a
		// and b. The point itself never counts.
		return e != point && d != null && d[0] == first && d[1] == second;
	}

	int findIndex() {
		Vector elements = elements();
		for (int i = 0; i < elements.size(); i++) {
			FigureElement e = (FigureElement) elements.elementAt(i);
			// The first element with the same definition and index wins.
			if (sameElements(e) && ((Long) definition(e)[2]).longValue() == index)
				return i;
		}
		return -1;
	}

	FixedElement buildAt(int i) {
		// This throws ClassCastException when the element there is not a FixedElement.
		return (FixedElement) elements().elementAt(i);
	}

	// How many intersection points of a and b the figure holds, this one included.
	int countSolutions() {
		// The count starts at 1 for this point, which sameElements leaves out.
		int count = 1;
		Vector elements = elements();
		for (int i = 0; i < elements.size(); i++)
			if (sameElements((FigureElement) elements.elementAt(i)))
				count++;
		return count;
	}

	// The point of the same definition already in the figure, or null.
	FixedElement build() {
		int i = findIndex();
		return i == -1 ? null : buildAt(i);
	}
}
