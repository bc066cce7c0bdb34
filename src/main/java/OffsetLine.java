/**
 * The line through p with direction (dx, dy).
 */
class OffsetLine extends Baseline {
	/**
	 * Offset from the anchor point to the aim point, fixed at construction.
	 */
	double dx, dy;

	OffsetLine(FixedElement p, double dx, double dy) {
		super(p, new FixedElement(p.x + dx, p.y + dy));
		this.dx = dx;
		this.dy = dy;
		movable = false;
	}

	/**
	 * Rebuilds aim from the anchor before the base update, so the line keeps its direction when p
	 * moves.
	 */
	public void update() {
		aim.x = anchor.x + dx;
		aim.y = anchor.y + dy;
		super.update();
	}

	/**
	 * Drags the anchor by the pointer's offset; aim follows on the next update.
	 */
	public void moveTo(int x1, int y1, double x2, double y2) {
		anchor.moveTo(x1, y1, anchor.x + x2 - x1, anchor.y + y2 - y1);
	}
}
