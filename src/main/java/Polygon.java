/*
 * A closed polygon over shared vertex elements. It is valid only while every vertex is, and it
 * draws a fill plus one segment per side. A point can ride along one side with its place stored as
 * a fraction: computeValue turns a position into that fraction and placePoint turns it back, so
 * the point keeps its fraction when vertices move.
 */
import java.awt.Color;
import java.awt.Graphics;

/**
 * Closed polygon through its vertices, filled see-through, or solid when the canvas fills
 * opaquely. A point attached to it runs along side startIndex, its value the fraction of it.
 */
class Polygon extends FigureElement {
	FixedElement[] vertices;

	Polygon(FixedElement[] vertices) {
		this.vertices = vertices;
		elementCount = vertices.length;
		elements = vertices;
		kind = "polygon";
		// Starts from the inherited movable flag and clears it if any vertex is not movable or is
		// attached.
		for (int i = 0; i < vertices.length; i++)
			movable &= vertices[i].movable && !vertices[i].attached;
	}

	public void update() {
		valid = true;
		for (int i = 0; i < vertices.length; i++)
			valid &= vertices[i].valid;
	}

	public void draw(Graphics g, boolean selfEditing) {
		if (!valid)
			return;
		int n = vertices.length;
		int[] xs = new int[n];
		int[] ys = new int[n];
		for (int i = 0; i < n; i++) {
			xs[i] = (int) Math.round(vertices[i].x) + offsetX();
			ys[i] = (int) Math.round(vertices[i].y) + offsetY();
		}
		boolean opaque = canvas != null && canvas.opaqueFilling;
		// Alpha 48 of 255 keeps the fill see-through unless the canvas asks for opaque fills.
		g.setColor(opaque ? color : new Color(color.getRed(), color.getGreen(), color.getBlue(), 48));
		g.fillPolygon(xs, ys, n);
		g.setColor(color);
		for (int i = 0; i < n; i++)
			drawSegment(vertices[i].x, vertices[i].y, vertices[(i + 1) % n].x, vertices[(i + 1) % n].y,
				thickness, true, g);
	}

	public boolean isNear(int x, int y, double distance) {
		for (int i = 0; valid && i < vertices.length; i++)
			if (new Edge(vertices[i], vertices[(i + 1) % vertices.length]).isNear(x, y, distance))
				return true;
		return false;
	}

	public void moveTo(int x1, int y1, double x2, double y2) {
		for (int i = 0; i < vertices.length; i++)
			if (vertices[i].movable)
				vertices[i].moveTo(x1, y1, vertices[i].x + x2 - x1, vertices[i].y + y2 - y1);
	}

	public void computeValue(double x, double y, FixedElement p) {
		FixedElement a = vertices[p.startIndex], b = vertices[(p.startIndex + 1) % vertices.length];
		double dx = b.x - a.x, dy = b.y - a.y;
		// Projects (x,y) onto side startIndex and clamps the result to [0,1]; a side of zero
		// length gives 0. Example: side (0,0)-(40,0) and x = 10 give t = 0.25; after the second
		// vertex moves to (80,0), placePoint puts the point at (20,0).
		double t = dx * dx + dy * dy == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / (dx * dx + dy * dy);
		p.setValue(Math.max(0, Math.min(1, t)));
	}

	public boolean placePoint(FixedElement p) {
		FixedElement a = vertices[p.startIndex], b = vertices[(p.startIndex + 1) % vertices.length];
		p.x = a.x + p.getValue() * (b.x - a.x);
		p.y = a.y + p.getValue() * (b.y - a.y);
		return true;
	}
}
