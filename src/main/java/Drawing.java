import java.awt.Graphics;

/**
 * Coordinate axes from origin: axisX[i], axisY[i] is the unit vector of axis i in pixels,
 * curves[i] the line of that axis, scales[i] the grid step in units. Mode 0 is Cartesian, any
 * other mode polar.
 */
class Drawing extends FigureElement {
	FixedElement origin;
	OffsetLine[] curves = new OffsetLine[2];
	double[] axisX = new double[2];
	double[] axisY = new double[2];
	double[] scales = {1, 1};
	int mode;
	boolean hideAxes;

	Drawing(FixedElement origin, double unit, int mode, boolean hideAxes) {
		this.origin = origin;
		this.mode = mode;
		this.hideAxes = hideAxes;
		// Axis 0 is (unit, 0) and axis 1 is (0, -unit), so the y axis points up on screen.
		axisX[0] = unit;
		axisY[1] = -unit;
		for (int i = 0; i < 2; i++)
			curves[i] = new OffsetLine(origin, axisX[i], axisY[i]);
		kind = "axes";
		movable = origin.movable;
	}

	public void update() {
		valid = origin.valid;
		for (int i = 0; i < 2; i++) {
			curves[i].update();
			valid &= curves[i].valid;
		}
	}

	public void draw(Graphics g, boolean selfEditing) {
		if (!valid || hideAxes)
			return;
		for (int i = 0; i < 2; i++) {
			// The axis lines are not figure elements. They take their colour and canvas from the
			// axes at each draw.
			curves[i].color = color;
			curves[i].canvas = canvas;
			curves[i].draw(g, selfEditing);
		}
		// One tick a unit on each axis, both ways.
		for (int k = -40; k <= 40; k++)
			for (int i = 0; i < 2; i++) {
				double x = origin.x + k * axisX[i], y = origin.y + k * axisY[i];
				// One component of each axis is 0, so dividing by their sum's absolute value gives
				// a tick 4 pixels long across the axis, whatever the unit.
				drawSegment(x - 2 * axisY[i] / Math.abs(axisY[i] + axisX[i]), y - 2 * axisX[i] / Math.abs(axisY[i] + axisX[i]),
					x + 2 * axisY[i] / Math.abs(axisY[i] + axisX[i]), y + 2 * axisX[i] / Math.abs(axisY[i] + axisX[i]), 1, true, g);
			}
	}

	public boolean isNear(int x, int y, double distance) {
		return valid && !hideAxes && (curves[0].isNear(x, y, distance) || curves[1].isNear(x, y, distance));
	}

	public void moveTo(int x1, int y1, double x2, double y2) {
		origin.moveTo(x1, y1, origin.x + x2 - x1, origin.y + y2 - y1);
	}
}
