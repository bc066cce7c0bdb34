/**
 * Point at fraction amount along origin to target: 0 gives origin, 1 gives target, other values
 * extrapolate.
 */
class InterpolatedPoint extends FixedElement {
  ViewSettings settings;
  FixedElement target;
  FixedElement origin;

  public InterpolatedPoint(FixedElement f, FixedElement o, ViewSettings s) {
    super(0, 0);
    movable = false;
    target = f;
    origin = o;
    settings = s;
  }

  public void interpolate() {
    if (Double.isNaN(settings.amount) || Double.isInfinite(settings.amount)) {
      valid = false;
    } else {
      double t = settings.amount;
      x = origin.x;
      y = origin.y;
      double xDelta = target.x - x;
      double yDelta = target.y - y;
      xDelta *= t;
      yDelta *= t;
      x += xDelta;
      y += yDelta;
      valid = true;
    }
  }

  public void update() {
    if (!target.valid || !origin.valid || !settings.valid) {
      valid = false;
    } else {
      interpolate();
    }
  }
}
