/**
 * The crossing point of the segments edgeA and edgeB; undefined when they are parallel or do not
 * meet.
 */
class Constraint extends FixedElement {
	Edge edgeA, edgeB;

	Constraint() {
		super(0, 0);
		// The point is never dragged and only follows its edges.
		movable = false;
		free = false;
	}

	Constraint(Edge edgeA, Edge edgeB) {
		this();
		this.edgeA = edgeA;
		this.edgeB = edgeB;
		update();
	}

	void updateEdges() {
		FixedElement a = edgeA.anchor, b = edgeB.anchor;
		double ux = edgeA.aim.x - a.x, uy = edgeA.aim.y - a.y;
		double vx = edgeB.aim.x - b.x, vy = edgeB.aim.y - b.y;
		double cross = ux * vy - uy * vx;
		// Below 1e-12 the edges are taken as parallel.
		if (Math.abs(cross) < 1e-12) {
			valid = false;
			return;
		}
		// s is the place along edgeA and t along edgeB. Both must be within 0..1, with 1e-9 slack.
		// (0,0)-(2,0) and (1,-1)-(1,1) give s = t = 0.5, at (1, 0).
		double s = ((b.x - a.x) * vy - (b.y - a.y) * vx) / cross;
		double t = ((b.x - a.x) * uy - (b.y - a.y) * ux) / cross;
		x = a.x + s * ux;
		y = a.y + s * uy;
		valid = s > -1e-9 && s < 1 + 1e-9 && t > -1e-9 && t < 1 + 1e-9;
	}

	public void update() {
		valid = edgeA.valid && edgeB.valid;
		if (valid)
			updateEdges();
	}
}
