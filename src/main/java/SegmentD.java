/**
 * Plain holder for a segment's two endpoints as double coordinates.
 */
public class SegmentD {
	
	double x1, y1;
	double x2, y2;
	
	public SegmentD(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

}
