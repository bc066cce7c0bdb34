/**
 * Places a point on the line through origin and target at t = measure.amount, so t = 0 gives
 * origin, 1 gives target and 0.5 their midpoint. The point is invalid when either end or the
 * measure is invalid, or when t is NaN or infinite.
 */
class InterpolatedPoint extends FixedElement {
  ViewSettings measure;
  FixedElement target;
  FixedElement origin;

  public InterpolatedPoint(FixedElement target, FixedElement origin, ViewSettings measure) {
    super(0, 0);
    movable = false;
    this.target = target;
    this.origin = origin;
    this.measure = measure;
  }

  public void interpolate() {
    if (Double.isNaN(measure.amount) || Double.isInfinite(measure.amount)) {
      valid = false;
    } else {
      double t = measure.amount;
      x = origin.x + (target.x - origin.x) * t;
      y = origin.y + (target.y - origin.y) * t;
      valid = true;
    }
  }

  public void update() {
    if (!target.valid || !origin.valid || !measure.valid) {
      valid = false;
    } else {
      interpolate();
    }
  }
}
