/**
 * Models the perpendicular bisector of two points as an offset line: anchor sits at their midpoint
 * and aim lies 3000 units from it, square to the segment, and update recomputes both whenever the
 * points move. It can be built from two points, from an edge's ends or from a polygon side, and
 * the last two are never draggable on their own.
 */
public class Bisector extends OffsetLine {
  FixedElement start, end;
  Edge owner = null;
  Polygon polygon = null;

  public Bisector(FixedElement a, FixedElement b) {
    super(a, a.x - b.x, a.y - b.y);
    start = a;
    end = b;
    double middleX = (a.x + b.x) / 2;
    double middleY = (a.y + b.y) / 2;
    anchor = new FixedElement(middleX, middleY);
    double dirX = a.x - b.x;
    double dirY = a.y - b.y;
    // Scaling by 3000 over the distance puts aim exactly 3000 units from anchor; e.g. (0,0) and
    // (6,8) give distance 10, k = 300, anchor (3,4) and aim (3 + 8·300, 4 − 6·300) = (2403,
    // −1796).
    double k = 3000 / Math.sqrt(dirX * dirX + dirY * dirY);
    aim = new FixedElement(anchor.x - dirY * k, anchor.y + dirX * k);
    // With coincident points k divides by zero, so the line is marked invalid instead of used.
    if (!a.valid || !b.valid || (dirX == 0 && dirY == 0)) {
      anchor.valid = false;
      aim.valid = false;
      valid = false;
    }
  }

  public Bisector(Edge e) {
    this(e.anchor, e.aim);
    owner = e;
  }

  public Bisector(Polygon p, int i) {
    // Side i joins vertex i to the next vertex, wrapping back to vertex 0 after the last one.
    this(p.vertices[i], p.vertices[(++i) % p.vertices.length]);
    polygon = p;
    if (!p.valid) {
      valid = false;
    }
  }

  /**
   * Dragging shifts both defining points by the same offset, so the bisector slides without
   * turning.
   */
  public void moveTo(int xOld, int yOld, double xNew, double yNew) {
    start.moveTo(xOld, yOld, start.x + xNew - xOld, start.y + yNew - yOld);
    end.moveTo(xOld, yOld, end.x + xNew - xOld, end.y + yNew - yOld);
  }
      
  public void update() {
    double dirX, dirY;
    if (!start.valid || !end.valid || (polygon != null && !polygon.valid)) {
      movable = false;
      anchor.valid = false;
      aim.valid = false;
      valid = false;
    } else {
      anchor.x = (start.x + end.x) / 2;
      anchor.y = (start.y + end.y) / 2;
      dirX = start.x - end.x;
      dirY = start.y - end.y;
      // Points closer than 0.1 in both coordinates count as coincident, which keeps k finite.
      if (Math.abs(dirX) > 0.1 || Math.abs(dirY) > 0.1) {
        double k = 3000 / Math.sqrt(dirX * dirX + dirY * dirY);
        aim.x = anchor.x - dirY * k;
        aim.y = anchor.y + dirX * k;
        anchor.valid = true;
        aim.valid = true;
        valid = true;
        if (label != null) {
          // The label offset is rotated by the line's angle from the x axis, so the label keeps
          // its place beside the line as the line turns.
          double theta = anchor.signedAngle(anchor.x + 1000, anchor.y, aim.x, aim.y);
          label.textX = label.offsetX * Math.cos(theta) + label.offsetY * Math.sin(theta);
          label.textY = label.offsetX * Math.sin(theta) - label.offsetY * Math.cos(theta);
        }
      } else {
        anchor.valid = false;
        aim.valid = false;
        valid = false;
      }
      movable = (owner == null) && (polygon == null) && canvas.enabled &&
                start.movable && end.movable && !start.hidden && !end.hidden;
    }
  }
}
