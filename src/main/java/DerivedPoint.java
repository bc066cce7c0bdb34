/**
 * A point placed from a base element, a measure read from the view settings and, depending on the
 * constructor, a reference point, a drawing axis or a fixed angle; its position is recomputed,
 * never dragged freely.
 */
class DerivedPoint extends FixedElement {
  ViewSettings measure;
  FigureElement base;
  FixedElement reference;
  double angle;
  Drawing drawing = null;
  int index;

  public DerivedPoint(FigureElement b, ViewSettings s) {
    super(0, 0);
    movable = false;
    base = b;
    reference = null;
    measure = s;
  }

  // This models a point according to the base point, the reference point and some measure.
  public DerivedPoint(PointOnSegment b, FixedElement r, ViewSettings s) {
    super(0, 0);
    movable = false;
    base = b;
    reference = r;
    measure = s;
  }

  // This models a point on an axis of the drawing, measured from its origin.
  public DerivedPoint(Drawing d, int i, ViewSettings s) {
    super(0, 0);
    movable = false;
    drawing = d;
    index = i;
    // The base is the curve of the given axis and the reference is the drawing origin, so index
    // must be a valid position in both curves and axisX/axisY.
    base = d.curves[index];
    reference = d.origin;
    measure = s;
  }
      
  // This models a point according to the base point's x and y coordinates and the
  // angle between the x axis and the segment which joins the base point and the desired point.
  public DerivedPoint(FixedElement b, ViewSettings s, double a) {
    super(0, 0);
    movable = false;
    base = b;
    measure = s;
    angle = a;
  }
      
  // Converts a measure in the given unit to centimetres, square centimetres or radians.
  private double convertUnits(double a, String u) {
    if (u.equals("mm")) {
      a /= 10;
    } else if (u.equals("m")) {
      a *= 100;
    } else if (u.equals("km")) {
      a *= 100000;
    } else if (u.equals("mm2")) {
      a /= 100;
    } else if (u.equals("m2")) {
      a *= 10000;
    } else if (u.equals("km2")) {
      a *= 1E10;
    } else if (u.equals("gr")) {
      a = a * Math.PI / 200;
    } else if (u.equals("°") || u.equals("deg") || (measure.unitKind.equals("AngVal") && u.equals(""))) {
      a = a * Math.PI / 180;
    }
    // Unknown units, including "cm", pass through unchanged.
    return a;
  }

  public void computePosition() {
    double a, d;

    movable = false;

    // If the base is a baseline, we solve a simple trigonometric equation:
    if (base instanceof FreePoint || base instanceof FixedPoint ||
        base instanceof IntersectionPoint || base instanceof OffsetLine) {
      // Angle of the baseline measured against a horizontal ray 1000 units to the right of the
      // anchor.
      a = ((Baseline) base).anchor.signedAngle(((Baseline) base).anchor.x + 1000, ((Baseline) base).anchor.y,
          ((Baseline) base).aim.x, ((Baseline) base).aim.y);
      d = convertUnits(measure.amount, measure.unit);
      // If this point is linked to a drawing, let's compute the position in drawing units:
      if (drawing != null) {
        // Drawing units ignore the unit conversion and use the raw amount along the axis vector.
        d = measure.amount;
        x = ((Baseline) base).anchor.x + drawing.axisX[index] * d;
        y = ((Baseline) base).anchor.y + drawing.axisY[index] * d;
      } else {
        x = ((Baseline) base).anchor.x + FigureCanvas.pixelSize * d * Math.cos(a);
        y = ((Baseline) base).anchor.y + FigureCanvas.pixelSize * d * Math.sin(a);
      }
      // Otherwise, we rotate the reference point around the pivot by the angle matching the measured arc:
    } else if (base instanceof PointOnSegment) {
      // A near-zero radius would blow up the arc-to-angle division below, so the point collapses
      // onto the pivot.
      if (((PointOnSegment) base).radius < 1e-05) {
        x = ((PointOnSegment) base).center.x;
        y = ((PointOnSegment) base).center.y;
      } else {
        // Arc length over radius gives the rotation angle, e.g. 3 cm at pixelSize 10 on radius 60
        // gives 0.5 rad.
        a = convertUnits(measure.amount, measure.unit) * FigureCanvas.pixelSize / ((PointOnSegment) base).radius;
        x = reference.x;
        y = reference.y;
        rotateAround(((PointOnSegment) base).center, Math.cos(a), Math.sin(-a));
      }
      // Validity is set here only; the other branches leave it as update() set it.
      if (base.valid && reference.valid && measure.valid) {
        valid = true;
      } else {
        valid = false;
      }
      // If we get a FixedElement, we need to rely on the "angle" coded in the object:
    } else if (base instanceof FixedElement) {
      d = convertUnits(measure.amount, measure.unit) * FigureCanvas.pixelSize;
      x = ((FixedElement) base).x + d * Math.cos(angle);
      y = ((FixedElement) base).y + d * Math.sin(angle);
      // Only a point built from a fixed element and an angle can be dragged; moveTo then keeps its
      // distance and updates the angle.
      movable = true;
      // Otherwise we have a general Polygon and walk along its edges by the measured distance.
    } else if (base instanceof Polygon) {
      d = convertUnits(measure.amount, measure.unit) * FigureCanvas.pixelSize;
      double outline = 0;
      for (int i = 0; i < ((Polygon) base).vertices.length; i++)
        outline += ((Polygon) base).vertices[i].distanceTo(((Polygon) base).vertices[(i + 1) % ((Polygon) base).vertices.length].x, ((Polygon) base).vertices[(i + 1) % ((Polygon) base).vertices.length].y);
      // An infinite distance, or an outline of no length, would make the edge walk below never end.
      if (Math.abs(d) != Double.POSITIVE_INFINITY && outline > 0) {
        // We find the base position:  
        int smallerIndex = 0, greaterIndex = 0;
        FixedElement crossing = null;
        PointOnSegment circle = null;
        if (d >= 0) {
          smallerIndex = -1;
          double vertexDistance = 0;
          // Walk edges forward, wrapping around, until the distance is used up; the loop also runs
          // once for d of zero.
          while (d >= 0) {
            smallerIndex = (smallerIndex + 1) % ((Polygon) base).vertices.length;
            greaterIndex = (greaterIndex + 1) % ((Polygon) base).vertices.length;
            vertexDistance = ((Polygon) base).vertices[smallerIndex].distanceTo(((Polygon) base).vertices[greaterIndex].x, ((Polygon) base).vertices[greaterIndex].y);
            d -= vertexDistance;
          }
          // d has gone negative, so adding back the last edge gives the offset within that edge.
          circle = new PointOnSegment(((Polygon) base).vertices[smallerIndex], d + vertexDistance);
        } else {
          // Starting at 1 makes the first decrement land on vertex 0 and wrap greaterIndex to the
          // last vertex, walking edges backwards.
          smallerIndex = 1;
          double vertexDistance = 0;
          while (d <= 0) {
            smallerIndex--;
            if (smallerIndex < 0) {
              smallerIndex = ((Polygon) base).vertices.length - 1;
            }
            greaterIndex--;
            if (greaterIndex < 0) {
              greaterIndex = ((Polygon) base).vertices.length - 1;
            }
            vertexDistance = ((Polygon) base).vertices[smallerIndex].distanceTo(((Polygon) base).vertices[greaterIndex].x, ((Polygon) base).vertices[greaterIndex].y);
            d += vertexDistance;
          }
          // d has gone positive; subtracting the last edge gives the offset, negative as measured
          // from the walk's starting vertex.
          circle = new PointOnSegment(((Polygon) base).vertices[smallerIndex], d - vertexDistance);
        }
        Edge currentEdge = new Edge(((Polygon) base).vertices[smallerIndex], ((Polygon) base).vertices[greaterIndex]);
        crossing = new Refresher(currentEdge, circle, 1, false);
        x = crossing.x;
        y = crossing.y;
      } else {
        valid = false;
      }
    }
    // A non-finite amount invalidates the point whatever branch ran.
    if (Double.isNaN(measure.amount) || Double.isInfinite(measure.amount)) {
      valid = false;
    }
  }

  public void moveTo(int xOld, int yOld, double xNew, double yNew) {
    if (base instanceof FixedElement) {
      // The drag target is projected onto the circle around the base whose radius is the current
      // distance, so only the direction changes.
      FixedElement validPosition = new FixedElement(xNew, yNew);
      PointOnSegment circle = new PointOnSegment((FixedElement) base,
                                                 ((FixedElement) base).distanceTo(x, y));
      circle.moveTo(validPosition);
      x = validPosition.x;
      y = validPosition.y;
      angle = Math.atan2(y - ((FixedElement) base).y, x - ((FixedElement) base).x);
    } else {
      super.moveTo(xOld, yOld, xNew, yNew);
    }
  }

  public void update() {
    // A point tied to a drawing depends on the drawing's validity rather than the base's.
    if (drawing != null && !drawing.valid) {
      valid = false;
      return;
    }
    if (!measure.valid || (drawing == null && !base.valid)) {
      valid = false;
      return;
    }
    // Marked valid before computing, so computePosition can still clear it.
    valid = true;
    computePosition();
  }
}
