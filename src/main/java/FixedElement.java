/*
 * Represents a point in the figure, its geometry helpers and its drawing in several pixel styles.
 * A point can be attached to a parent element that places it and computes its value, or it can
 * rotate: it is then derived from a reference point turned about a center by a fraction of a turn.
 * update applies attachment first, then rotation, so rotation wins for position and validity.
 * moveTo on a rotating point writes the inverse rotation back into the reference, so the next
 * update reproduces the dragged position.
 */
import java.awt.Graphics;

class FixedElement extends FigureElement {
	
	double x, y;
	
	/**
	 * Set to index minus one only when attached to a Polygon, otherwise stays -1.
	 */
	int startIndex = -1;
	
	/**
	 * A parameter computed by the parent. NaN means unknown and triggers lazy recomputation in
	 * getValue.
	 */
	double value = 0;
	
	boolean attached = false;

	FigureElement parent = null;
	
	// point libre qui tourne autour d'un autre élément
	boolean rotating = false;
	FixedElement center = null;
	FixedElement reference = null;
	int offset = 0;
	int angleNum = 0, angleDen = 0;
	
	double prevX = Double.NaN, prevY = Double.NaN;
	
	// position of a point on the grid, in grid units along each axis (NaN until it is placed)
	double paramS = Double.NaN, paramT = Double.NaN;
	
	public FixedElement() {}
	
	public FixedElement(double x, double y) {
		this.x = x;
		this.y = y;
		kind = "point";
	}
    
    // un point obtenu en tournant reference autour du centre center d'un angle angleNum/angleDen de tour
    
    public FixedElement(FixedElement center, FixedElement reference, long angle) {
        this(reference.x, reference.y);
        this.center = center;
        this.reference = reference;
        // The low 16 bits give the numerator and the high bits the denominator. For example,
        // 393217 = (6 << 16) | 1 gives 1/6 of a turn, t = π/3.
        angleNum = (int)(angle % 65536); // les 16 bits de poids faibles
        angleDen = (int)(angle >> 16);   // les 16 bits de poids forts
        rotating = true;
        double t = angleNum * 2 * Math.PI / angleDen;
        // The new point starts at the reference, so one rotation by t places it at the rotated
        // image.
        rotateAround(center, Math.cos(t), Math.sin(t));
    }
    
    // un point tournant qui reprend la rotation d'un autre, décalée de offset crans
    
    public FixedElement(FixedElement element, long offset) {
        this(element.x, element.y);
        // The cast to int happens before the remainder.
        this.offset = (int)offset % 65536;
        center = element.center;
        reference = element.reference;
        angleNum = element.angleNum;
        angleDen = element.angleDen;
        rotating = true;
        // The rotation starts from the copied element's current position. For an element with
        // offset 0, this lands at the reference turned offset+1 steps, the same place update
        // computes.
        double t = this.offset * angleNum * 2 * Math.PI / angleDen;
        rotateAround(center, Math.cos(t), Math.sin(t));
    }
	
	double distanceTo(double x0, double y0) {
		return Math.sqrt((x0-x)*(x0-x) + (y0-y)*(y0-y));
	}
	
	public double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
	}
	
	double signedAngle(double x1, double y1, double x2, double y2) {
		double v1x = x1 - x;
		double v1y = y1 - y;
		double v2x = x2 - x;
		double v2y = y2 - y;
		// atan2(cross, dot) gives the angle from v1 to v2 in (-π, π]. For example, v1 (1,0) and v2
		// (0,1) give cross 1 and dot 0, so the result is π/2.
		return Math.atan2(v1x * v2y - v1y * v2x, v1x * v2x + v1y * v2y);
	}
    
    double signedAngleAt(FixedElement p1, FixedElement p2) {
        double v1x = p1.x - x;
        double v1y = p1.y - y;
        double v2x = p2.x - x;
        double v2y = p2.y - y;
        return Math.atan2(v1x * v2y - v1y * v2x, v1x * v2x + v1y * v2y);
    }

	double angleAt(FixedElement p1, FixedElement p2) {
		double v1x = p1.x - x;
		double v1y = p1.y - y;
		double v2x = p2.x - x;
		double v2y = p2.y - y;
		double angle = Math.atan2(v1x * v2y - v1y * v2x, v1x * v2x + v1y * v2y);
        // Negative angles are shifted into [0, 2π), so -π/2 becomes 3π/2.
        return angle < 0 ? angle + 2*Math.PI : angle;
	}

	double angleAtCoords(double x1, double y1, double x2, double y2) {
		double v1x = x1 - x;
		double v1y = y1 - y;
		double v2x = x2 - x;
		double v2y = y2 - y;
		double angle = Math.atan2(v1x * v2y - v1y * v2x, v1x * v2x + v1y * v2y);
		return angle < 0 ? angle + 2*Math.PI : angle;
	}

    /**
     * A standard rotation about center. The caller supplies cos and sin, so repeated calls can
     * reuse them.
     */
    public void rotateAround(FixedElement center, double cos, double sin) {
        double dx = x - center.x, dy = y - center.y;
        x = center.x + dx * cos - dy * sin;
        y = center.y + dy * cos + dx * sin;
    }
    
    @Override
    	public void draw(Graphics g, boolean selfEditing) {
    		if (valid){
    			int x0 = (int)Math.round(this.x);
    			int y0 = (int)Math.round(this.y);
    			g.setColor(this.color);
    			// Style 0 is a single pixel, 1 a 3x3 square, 2 a filled 5x5 cross without corners,
    			// 3 its hollow outline, 4 an X and 5 a plus. Other values draw nothing.
    			switch (pointStyle) {
    			case 0:
    				drawLine(x0, y0, x0, y0, g);            
    				break;
    			case 1:
    				fillRect(x0 - 1, y0 - 1, 3, 3, g);
    				break;
    			case 2:
    				fillRect(x0 - 1, y0 - 2, 3, 5, g);
    				fillRect(x0 - 2, y0 - 1, 5, 3, g);
    				break;
    			case 3:
    				drawLine(x0-1, y0-2, x0+1, y0-2,g);
    				drawLine(x0-1, y0+2, x0+1, y0+2, g);
    				drawLine(x0-2, y0-1, x0-2, y0+1, g);
    				drawLine(x0+2, y0-1, x0+2, y0+1, g);
    				break;
    			case 4:
    				drawLine(x0-2, y0-2, x0+2, y0+2, g);
    				drawLine(x0-2, y0+2, x0+2, y0-2, g);
    				break;
    			case 5:
    				drawLine(x0-2,y0,x0+2,y0,g);
    				drawLine(x0,y0+2,x0,y0-2,g);
    				break;
    			default:
    				break;
    			}
    			// The label is drawn only while self-editing, moved onto the rounded point
    			// position.
    			if(label != null){
    				if(selfEditing){
    					label.x = x0;
    					label.y = y0;
    					label.draw(g,selfEditing);
    				}
    			}
    		}
    	}
	public boolean isNear(int x0, int y0, double distance) {
		// The added 1 widens the hit area by one pixel beyond the requested distance.
		return (distanceTo(x0,y0) < distance+1);
	}
	
	public void moveTo(int x1, int y1, double x2, double y2) {
		x = x2;
		y = y2;
        if (rotating) { // retour en arrière sur le point de référence
            // Rotating back by offset+1 steps gives the reference position that update will turn
            // forward again to this point.
            double t = - (offset+1) * angleNum * 2 * Math.PI / angleDen;
            reference.x = x;
            reference.y = y;
            reference.rotateAround(center, Math.cos(t), Math.sin(t));
        }
	}
	
	public void attachTo(FigureElement element, long index) {
		attached = true;
		parent = element;
		if (element instanceof Polygon)
			startIndex = (int)(index - 1);
		// The point is first marked valid, then invalidated with a NaN value if the parent is
		// invalid.
		valid = true;
		if (!element.valid) {
			valid = false;
			setValue(Double.NaN);
			return;
		}
		// Without coordinates there is nothing to measure, so the value is left as is.
		if (Double.isNaN(x) || Double.isNaN(y))
			return;
		parent.computeValue(x, y, this);
	}
	
	public void setValue(double v) {
		value = v;
	}
	
	public double getValue() {
		// Value is recomputed lazily while it is NaN and the point and its parent are valid.
		if (Double.isNaN(value) && valid &&
				!Double.isNaN(x) && !Double.isNaN(y)
				&& parent != null
				&& parent.valid)
			parent.computeValue(x, y, this);
		return value;
	}
	
	public void update() {
		if (attached) {
			// The point's validity follows its parent, and the parent repositions it only when
			// valid.
			valid = parent.valid;
			if (valid)
				parent.placePoint(this);
		}
        if (rotating) { //avancer la rotation d'un cran
            // This runs after the attachment step, so for a rotating point its validity and
            // position come from the center and the reference.
            valid = center.valid;
            x = reference.x;
            y = reference.y;
            double t = (offset + 1) * angleNum * 2 * Math.PI / angleDen;
            rotateAround(center, Math.cos(t), Math.sin(t));
        }
	}

}
