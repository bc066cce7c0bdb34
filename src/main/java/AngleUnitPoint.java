/**
 * Places a fixed, non-movable point by turning the origin point about the pivot through an angle
 * taken from a measure's amount and unit. update() recomputes only while origin, pivot and measure
 * are all valid. A NaN or infinite amount marks the point invalid.
 */
class AngleUnitPoint extends FixedElement {
    ViewSettings measure;
    FixedElement origin;
    FixedElement pivot;

    public AngleUnitPoint(FixedElement origin, FixedElement pivot, ViewSettings measure) {
        // The coordinates start at zero and are overwritten from origin on each computePosition().
        super(0, 0);
        movable = false;
        this.origin = origin;
        this.pivot = pivot;
        this.measure = measure;
    }

    public void computePosition() {
        double angle;

        if (Double.isNaN(measure.amount) || Double.isInfinite(measure.amount)) {
            valid = false;
        } else {
            angle = measure.amount;
            // Each named length or area is scaled to centimetres or square centimetres, then read
            // as degrees: 2 m gives 200, which is 200° or about 3.49 rad. "cm" and "cm2" keep
            // their amount.
            if (measure.unit.endsWith("m") || measure.unit.endsWith("2")) {    // si c'est une surface ou une distance
                if (measure.unit.equals("mm")) {
                    angle /= 10;
                } else if (measure.unit.equals("m")) {
                    angle *= 100.0;
                } else if (measure.unit.equals("km")) {
                    angle *= 1e5;
                } else if (measure.unit.equals("mm2")) {
                    angle /= 100.0;
                } else if (measure.unit.equals("m2")) {
                    angle *= 1e4;
                } else if (measure.unit.equals("km2")) {
                    angle *= 1e10;
                }
                angle = (angle * Math.PI) / 180.0;
            } else if (measure.unit.equals("gr")) {
                angle = (angle * Math.PI) / 200.0;
            } else if (measure.unit.equals("°") || measure.unit.equals("deg") || measure.unit.equals("")) {
                angle = (angle * Math.PI) / 180.0;
            }
            x = origin.x;
            y = origin.y;
            // The sine is negated, so the turn runs opposite to the usual trigonometric direction.
            rotateAround(pivot, Math.cos(angle), Math.sin(-angle)); // Inversion du sens trigo
            valid = true;
        }
    }

    public void update() {
        if (origin.valid && pivot.valid && measure.valid)
            computePosition();
        else
            valid = false;
    }
}
