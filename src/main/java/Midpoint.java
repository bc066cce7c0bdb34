/**
 * Keeps a point at the midpoint of two points, built from two points, from an edge's ends or from
 * polygon side i (vertex i and the next, wrapping to 0). update recomputes the position and marks
 * it invalid while either end is invalid. Dragging shifts both ends by the drag offset. Only free
 * midpoints of movable, visible ends count as movable.
 */
class Midpoint extends FixedElement {
  FixedElement first, second;
  Edge owner = null;
  Polygon polygon = null;

  public Midpoint(FixedElement a, FixedElement b) {
    super((a.x + b.x) / 2, (a.y + b.y) / 2);
    first = a;
    second = b;
    if (!a.valid || !b.valid) {
      valid = false;
    }
  }

  public Midpoint(Edge e) {
    this(e.anchor, e.aim);
    owner = e;
  }

  public Midpoint(Polygon p, int i) {
    this(p.vertices[i], p.vertices[(++i) % p.vertices.length]);
    polygon = p;
  }

  public void moveTo(int xOld, int yOld, double xNew, double yNew) {
    first.moveTo(xOld, yOld, first.x + xNew - xOld, first.y + yNew - yOld);
    second.moveTo(xOld, yOld, second.x + xNew - xOld, second.y + yNew - yOld);
  }
      
  public void update() {
    if (!first.valid || !second.valid) {
      valid = false;
      movable = false;
    } else {
      x = (first.x + second.x) / 2;
      y = (first.y + second.y) / 2;
      valid = true;
      movable = (owner == null) && (polygon == null) && canvas.enabled &&
                first.movable && second.movable && !first.hidden && !second.hidden;
    }
  }
}
