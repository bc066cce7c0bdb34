/**
 * Coefficients of the conic xx*X*X + yy*Y*Y + 2*xy*X*Y + 2*x*X + 2*y*Y + constant = 0.
 */
class Coefficients {
	/**
	 * xy, x and y hold half the factors of XY, X and Y.
	 */
	double xx, yy, xy, x, y, constant;
}
