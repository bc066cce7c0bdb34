/**
 * Mutable pair of double coordinates, x and y, with no behavior.
 */
public class PointD {
	
	double x, y;
	
	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
