/**
 * Despite its name, a straight line kind: the whole line through two points.
 */
class FreePoint extends Baseline {
	/**
	 * Overrides neither kind nor lowest(), so Baseline's own values apply.
	 */
	FreePoint(FixedElement a, FixedElement b) {
		super(a, b);
	}
}
