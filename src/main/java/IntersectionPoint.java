import java.awt.Graphics;

/**
 * Despite its name, a straight line kind: the vector from a to b, the segment drawn with its
 * arrow head.
 */
class IntersectionPoint extends Edge {
	IntersectionPoint(FixedElement a, FixedElement b) {
		super(a, b);
		kind = "vector";
	}

	public void draw(Graphics g, boolean selfEditing) {
		super.draw(g, selfEditing);
		if (!valid)
			return;
		// (ux, uy) is the unit direction from a to b. Each head stroke goes 8 pixels back along it
		// and 4 to one side.
		double ux = (aim.x - anchor.x) / length(), uy = (aim.y - anchor.y) / length();
		drawSegment(aim.x, aim.y, aim.x - 8 * ux + 4 * uy, aim.y - 8 * uy - 4 * ux, thickness, true, g);
		drawSegment(aim.x, aim.y, aim.x - 8 * ux - 4 * uy, aim.y - 8 * uy + 4 * ux, thickness, true, g);
	}
}
