/**
 * A spring drawn on a figure element: the element's point is moved from origin toward end and
 * back by the animation (view pixels).
 */
class Spring {
	FigureElement element;
	/**
	 * The animation moves the element out to end and back to origin.
	 */
	PointD origin;
	PointD end;

	Spring(FigureElement element, PointD origin, PointD end) {
		this.element = element;
		this.origin = origin;
		this.end = end;
	}
}
