/*
 * Keeps a conic through its points. update checks that every point is valid, solves the six
 * coefficients from the first five points, and hands them to the classifier. draw and isNear then
 * read the classifier's type, centre, bases and lines, or the coefficients, as the last update
 * left them. When a point is invalid or every coefficient is zero, valid stays false and draw
 * draws nothing.
 */
import java.awt.Graphics;

/**
 * The conic through five points. Its coefficients are solved from the points; its centre and
 * its drawing come from ConicClassifier.
 */
class AnimatedElement extends FigureElement {
	FixedElement[] points;
	Coefficients coefficients = new Coefficients();
	FixedElement center = new FixedElement(0, 0);
	ConicClassifier classifier = new ConicClassifier();

	AnimatedElement(FixedElement[] points) {
		this.points = points;
		elementCount = points.length;
		elements = points;
		kind = "conic";
		for (int i = 0; i < points.length; i++)
			movable &= points[i].movable && !points[i].attached;
		update();
	}

	/**
	 * Gaussian elimination with partial pivoting, done on a copy so m is left as it is. Each row
	 * swap flips the sign, and a column of zeros returns 0. For {{0,1},{1,0}} the rows swap
	 * (result −1), then the pivots 1 and 1 give −1.
	 */
	static double determinant(double[][] m) {
		int n = m.length;
		double[][] a = new double[n][];
		for (int i = 0; i < n; i++)
			a[i] = m[i].clone();
		double result = 1;
		for (int c = 0; c < n; c++) {
			int pivot = c;
			for (int r = c + 1; r < n; r++)
				if (Math.abs(a[r][c]) > Math.abs(a[pivot][c]))
					pivot = r;
			if (a[pivot][c] == 0)
				return 0;
			if (pivot != c) {
				double[] t = a[pivot];
				a[pivot] = a[c];
				a[c] = t;
				result = -result;
			}
			result *= a[c][c];
			for (int r = c + 1; r < n; r++) {
				double f = a[r][c] / a[c][c];
				for (int k = c; k < n; k++)
					a[r][k] -= f * a[c][k];
			}
		}
		return result;
	}

	// Each coefficient of X², XY, Y², X, Y, 1 is a signed minor of the 5 x 6 system.
	void solveCoefficients() {
		double[][] rows = new double[5][];
		for (int i = 0; i < 5; i++) {
			double x = points[i].x, y = points[i].y;
			rows[i] = new double[] {x * x, x * y, y * y, x, y, 1};
		}
		double[] c = new double[6];
		double largest = 0;
		for (int j = 0; j < 6; j++) {
			double[][] minor = new double[5][5];
			for (int i = 0; i < 5; i++)
				for (int k = 0, l = 0; k < 6; k++)
					if (k != j)
						minor[i][l++] = rows[i][k];
			// (X, Y) lies on the conic when the 6 x 6 determinant, with the row X², XY, Y², X, Y,
			// 1 above these five rows, is zero. Expanding along that top row gives these
			// alternating-sign minors as the coefficients.
			c[j] = (j % 2 == 0 ? 1 : -1) * determinant(minor);
			largest = Math.max(largest, Math.abs(c[j]));
		}
		valid = largest > 0;
		if (!valid)
			return;
		// Dividing by the largest magnitude makes it ±1 at any scale of points. The XY, X and Y
		// terms are halved because Coefficients writes them with a factor 2.
		coefficients.xx = c[0] / largest;
		coefficients.xy = c[1] / 2 / largest;
		coefficients.yy = c[2] / largest;
		coefficients.x = c[3] / 2 / largest;
		coefficients.y = c[4] / 2 / largest;
		coefficients.constant = c[5] / largest;
	}

	double value(double x, double y) {
		Coefficients k = coefficients;
		return k.xx * x * x + k.yy * y * y + 2 * k.xy * x * y + 2 * k.x * x + 2 * k.y * y + k.constant;
	}

	public void update() {
		valid = true;
		for (int i = 0; i < points.length; i++)
			valid &= points[i].valid;
		if (!valid)
			return;
		solveCoefficients();
		if (!valid)
			return;
		classifier.classify(coefficients, 1e-9);
		center.x = classifier.centerX;
		center.y = classifier.centerY;
	}

	private void drawWholeLine(double[] line, Graphics g) {
		double n = line[0] * line[0] + line[1] * line[1];
		if (n == 0)
			return;
		// (x0, y0) is the foot of the perpendicular from the origin to a·x + b·y + c = 0, and (dx,
		// dy) reaches 10000 pixels along the line each way.
		double x0 = -line[2] * line[0] / n, y0 = -line[2] * line[1] / n;
		double dx = -line[1] / Math.sqrt(n) * 10000, dy = line[0] / Math.sqrt(n) * 10000;
		drawSegment(x0 - dx, y0 - dy, x0 + dx, y0 + dy, thickness, true, g);
	}

	public void draw(Graphics g, boolean selfEditing) {
		if (!valid)
			return;
		ConicClassifier k = classifier;
		g.setColor(color);
		switch (k.type) {
		case ConicClassifier.TYPE_CROSSING_LINES:
		case ConicClassifier.TYPE_PARALLEL_LINES:
			// There is no break, so two-line types draw the second line and then fall through to
			// the first.
			drawWholeLine(k.secondLine, g);
		case ConicClassifier.TYPE_DOUBLE_LINE:
		case ConicClassifier.TYPE_LINE:
			drawWholeLine(k.firstLine, g);
			return;
		case ConicClassifier.TYPE_POINT:
			fillRect((int) Math.round(k.centerX) - 1, (int) Math.round(k.centerY) - 1, 3, 3, g);
			return;
		}
		int steps = 400;
		double lastX = 0, lastY = 0;
		for (int i = 0; i <= steps; i++) {
			double s = 2.0 * i / steps - 1, x, y;
			if (k.type == ConicClassifier.TYPE_ELLIPSE) {
				// The ellipse: centre + cos t * basis1 + sin t * basis2.
				double t = Math.PI * s;
				x = k.centerX + Math.cos(t) * k.basisX1 + Math.sin(t) * k.basisX2;
				y = k.centerY + Math.cos(t) * k.basisY1 + Math.sin(t) * k.basisY2;
			} else if (k.type == ConicClassifier.TYPE_HYPERBOLA) {
				// The hyperbola: centre + t * basis1 + basis2 / t, one branch for each sign of t.
				if (i == steps / 2)
					continue;
				// At s = ±1, |t| = e^(12|s| − 6) reaches e^6, and near s = 0 it shrinks to about
				// e^−6, so each branch runs from one asymptote to the other.
				double t = (s < 0 ? -1 : 1) * Math.exp(12 * Math.abs(s) - 6);
				x = k.centerX + t * k.basisX1 + k.basisX2 / t;
				y = k.centerY + t * k.basisY1 + k.basisY2 / t;
			} else if (k.type == ConicClassifier.TYPE_PARABOLA) {
				// The parabola: vertex + t * basis2 + focus * t² * basis1.
				double t = s * s * s * Math.max(5000 / Math.hypot(k.basisX2, k.basisY2),
					Math.sqrt(5000 / Math.abs(k.focus * Math.hypot(k.basisX1, k.basisY1))));
				x = k.centerX + t * k.basisX2 + k.focus * t * t * k.basisX1;
				y = k.centerY + t * k.basisY2 + k.focus * t * t * k.basisY1;
			} else
				return;
			// No segment joins the last sample of the negative branch (i = 199, since i = 200 left
			// lastX alone) to the first sample of the positive one. No segment is drawn to a point
			// beyond 1e5 either.
			if (i > 0 && !(k.type == ConicClassifier.TYPE_HYPERBOLA && i == steps / 2 + 1) && Math.abs(x) + Math.abs(y) < 1e5 && Math.abs(lastX) + Math.abs(lastY) < 1e5)
				drawSegment(lastX, lastY, x, y, thickness, true, g);
			lastX = x;
			lastY = y;
		}
	}

	public boolean isNear(int x, int y, double distance) {
		Coefficients k = coefficients;
		double gx = 2 * (k.xx * x + k.xy * y + k.x), gy = 2 * (k.yy * y + k.xy * x + k.y);
		// |f| / |∇f| estimates the distance to the curve, so comparing |f| with (distance +
		// 1)·|∇f| avoids a division.
		return valid && Math.abs(value(x, y)) < (distance + 1) * Math.hypot(gx, gy);
	}

	public void moveTo(int x1, int y1, double x2, double y2) {
		for (int i = 0; i < points.length; i++)
			if (points[i].movable)
				points[i].moveTo(x1, y1, points[i].x + x2 - x1, points[i].y + y2 - y1);
	}
}
