/*
 * Finds the real roots of a polynomial of degree up to four by recursion. Each level roots the
 * derivative first, uses those critical points to split a bounded range into monotone pieces, and
 * bisects every piece whose ends differ in sign. solve keeps at most four roots in roots and
 * count, and sortRoots orders that prefix.
 */
import java.util.Arrays;

/**
 * Real roots of a4*t^4 + a3*t^3 + a2*t^2 + a1*t + a0 = 0 (lower degrees when the leading
 * coefficients vanish). Roots are isolated between the roots of the derivative and refined by
 * bisection; a root where the curve only touches zero is counted twice.
 */
class QuarticEquation {
	double[] coefficients;
	double[] roots = new double[4];
	int count = 0;

	QuarticEquation(double a4, double a3, double a2, double a1, double a0) {
		coefficients = new double[] {a0, a1, a2, a3, a4};
	}

	public int solve() {
		double[] found = realRoots(coefficients);
		count = Math.min(found.length, 4);
		System.arraycopy(found, 0, roots, 0, count);
		return count;
	}

	public void sortRoots() {
		Arrays.sort(roots, 0, count);
	}

	static double value(double[] c, double t) {
		double v = 0;
		// Horner's rule, with coefficients in ascending order.
		for (int i = c.length - 1; i >= 0; i--)
			v = v * t + c[i];
		return v;
	}

	// Coefficients in ascending order; returns the roots in ascending order.
	static double[] realRoots(double[] c) {
		double largest = 0;
		for (int i = 0; i < c.length; i++)
			largest = Math.max(largest, Math.abs(c[i]));
		int n = c.length - 1;
		// Drops leading coefficients that are negligible against the largest, so a vanishing a4
		// leaves a cubic or lower; all-zero coefficients give no roots.
		while (n > 0 && Math.abs(c[n]) <= 1e-12 * largest)
			n--;
		if (n <= 0)
			return new double[0];
		if (n == 1)
			return new double[] {-c[0] / c[1]};
		double[] derivative = new double[n];
		for (int i = 1; i <= n; i++)
			derivative[i - 1] = i * c[i];
		double[] critical = realRoots(derivative);
		double bound = 1;
		// Every real root lies within 1 + max|c_i/c_n|; for t^4 - 4t^3 - 7t^2 + 34t - 24 that
		// gives 35.
		for (int i = 0; i < n; i++)
			bound = Math.max(bound, 1 + Math.abs(c[i] / c[n]));
		double[] ends = new double[critical.length + 2];
		ends[0] = -bound;
		System.arraycopy(critical, 0, ends, 1, critical.length);
		ends[ends.length - 1] = bound;
		boolean[] touching = new boolean[ends.length];
		double[] found = new double[2 * n];
		int count = 0;
		for (int k = 1; k < ends.length - 1; k++) {
			double size = 0;
			for (int i = n; i >= 0; i--)
				size = size * Math.abs(ends[k]) + Math.abs(c[i]);
			// A critical point where the value is near zero, relative to the size of the terms
			// there, is a touching root and is taken twice. For (t-1)^2(t+2)(t-3) the derivative
			// vanishes at 1, so 1 appears twice.
			if (Math.abs(value(c, ends[k])) <= 1e-9 * size && count + 2 <= n) {
				touching[k] = true;
				found[count++] = ends[k];
				found[count++] = ends[k];
			}
		}
		for (int k = 0; k < ends.length - 1 && count < n; k++) {
			double a = ends[k], b = ends[k + 1];
			// Pieces next to a touching root are skipped, and coinciding critical points leave
			// empty pieces that are skipped too.
			if (touching[k] || touching[k + 1] || b <= a)
				continue;
			double fa = value(c, a), fb = value(c, b);
			if (fa * fb > 0)
				continue;
			// Stops after 200 halvings or once the piece is narrower than about 1e-15 relative to
			// a.
			for (int i = 0; i < 200 && b - a > 1e-15 * Math.max(1, Math.abs(a)); i++) {
				double m = (a + b) / 2, fm = value(c, m);
				if (fa * fm <= 0)
					b = m;
				else {
					a = m;
					fa = fm;
				}
			}
			found[count++] = (a + b) / 2;
		}
		double[] result = new double[count];
		System.arraycopy(found, 0, result, 0, count);
		Arrays.sort(result);
		return result;
	}
}
