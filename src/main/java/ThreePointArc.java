import java.awt.Graphics;

/**
 * Arc through three points, kept as start, middle and end in elements[0..2]; computeArc derives
 * center, radius and angles from them.
 */
public class ThreePointArc extends FigureElement {
    /**
     * Classe regroupant les points de début, milieu et fin d'un arc de cercle (angle maximum 360°) définie par son
     * centre, son rayon, et l'angle de début dans le sens trigo par rapport à l'horizontale
     */
    FixedElement startPoint, middlePoint, endPoint, center;
    double radius, startAngle, sweepAngle, angleToEnd, angleToMiddle;
    boolean degenerate = false;                 // Pour les arcs dont les 3 points sont alignés
    static final double EPSILON = 0.0000001;    // Precision requise pour que 2 points soient distincts

    public ThreePointArc(FixedElement first, FixedElement second, FixedElement third) {
        startPoint = first;
        middlePoint = second;
        endPoint = third;
        elementCount = 3;
        elements = new FigureElement[elementCount];
        elements[0] = first;
        elements[1] = second;
        elements[2] = third;
        kind = "arc";
        // The arc cannot be dragged when none of its points can move, or when any of its points is
        // attached.
        if ((!first.movable && !second.movable && !third.movable) || first.attached || second.attached || third.attached)
            movable = false;
        // Created once and updated in place by computeArc, so anything holding this reference
        // follows the arc.
        center = new FixedElement(0, 0);
    }

    void computeArc() {
        // Appelé par update()
        // Calcul des caractéristiques de l'arc passant par les 3 points de départ:
        // Centre, rayons angle de départ, angle de balayage
        double d;
        double x1, y1, x2, y2, x3, y3;
        double s1, s2;
        x1 = startPoint.x;
        y1 = startPoint.y;
        x2 = middlePoint.x;
        y2 = middlePoint.y;
        x3 = endPoint.x;
        y3 = endPoint.y;
        // d is the cross product of the two chords; it is zero when the points are collinear.
        // Example (0,0),(1,1),(2,0): d = -2, s1 = -1, s2 = -1, center (1,0), radius 1.
        d = (x1 - x2) * (y2 - y3) - (x2 - x3) * (y1 - y2);
        // When the points are degenerate, center, radius and angles keep their previous values.
        if (Math.abs(d) > 1e-10) {      // Si les 3 points ne sont pas alignés
            s1 = (x1 * x1 - x2 * x2 + y1 * y1 - y2 * y2) / 2.0;
            s2 = (x2 * x2 - x3 * x3 + y2 * y2 - y3 * y3) / 2.0;
            center.x = (s1 * (y2 - y3) - s2 * (y1 - y2)) / d;
            center.y = (s2 * (x1 - x2) - s1 * (x2 - x3)) / d;
            radius = center.distanceTo(startPoint.x, startPoint.y);
            // atan2 is negated because screen y grows downward, so startAngle runs
            // counterclockwise on screen as drawArc expects.
            startAngle = -Math.atan2(startPoint.y - center.y, startPoint.x - center.x);
            angleToEnd = center.angleAt(endPoint, startPoint);
            angleToMiddle = center.angleAt(middlePoint, startPoint);
            // A middle point beyond the end means the arc turns the other way; the sign of
            // sweepAngle carries the direction.
            if (angleToMiddle > angleToEnd)
                sweepAngle = angleToEnd - 2 * Math.PI;
            else
                sweepAngle = angleToEnd;
            degenerate = false;
        } else
            degenerate = true;          // Arc dont les 3 points sont alignés
    }

    /**
     * Invalid if a point is invalid or two points lie closer than EPSILON. A collinear arc stays
     * valid but is flagged degenerate.
     */
    public void update() {
        // Test de validité de l'arc de cercle donc la méthode de construction est "3 points sur l'arc"
        // On vérifie que les 3 points caractéristiques sont valides et non confondus, puis, si c'est le cas
        // on calcule le centre, le rayon l'angle de départ et l'angle de balayage de l'arc.
        valid = true;
        for (int i = 0; i < 3 && valid; i++) {
            if (!elements[i].valid) {
                valid = false;
                return;
            }
            for (int j = 0; j < i; j++) {
                if (((FixedElement) elements[i]).distanceTo(((FixedElement) elements[j]).x,
                                                            ((FixedElement) elements[j]).y) < EPSILON) {
                    valid = false;
                    return;
                }
            }
        }
        computeArc();
    }

    public void draw(Graphics g, boolean selfEditing) {
        // Fonction de dessin graphique de l'arc selon ses caractéristiques métriques (rayon, centre, angles...)
        int width, startAngleInt, sweepAngleInt;
        double startDegrees, sweepDegrees;          // Angles en degrés
        double startRadsInt, endRadsInt, tmp;

        if (valid) {
            // Diameter from the rounded radius, so it is always even: radius 10.4 gives 20.
            width = 2 * (int) Math.round(radius);
            if (System.getProperty("os.name").indexOf("Mac") != -1)
                width++;
            startDegrees = startAngle * 180.0 / Math.PI;
            sweepDegrees = sweepAngle * 180.0 / Math.PI;
            // drawArc takes whole degrees. Start is rounded toward the sweep and the sweep shrunk
            // by the same amount, so the drawn arc stays inside the true one: start 10.3, sweep 50
            // gives start 11, sweep 49.
            if (sweepAngle < 0)
                startAngleInt = (int) Math.floor(startDegrees);
            else
                startAngleInt = (int) Math.ceil(startDegrees);
            tmp = Math.abs(startAngleInt - startDegrees);
            if (sweepAngle < 0)
                sweepAngleInt = (int) Math.ceil(sweepDegrees + tmp);
            else
                sweepAngleInt = (int) Math.floor(sweepDegrees - tmp);
            startRadsInt = (startAngleInt * Math.PI / 180.0);
            endRadsInt = (startAngleInt + sweepAngleInt) * Math.PI / 180.0;
            g.setColor(color);
            // Sweeps of 1 degree or less, and degenerate arcs, fall back to the chord. The two
            // segments bridge the gap between the exact endpoints and the rounded arc ends.
            if (Math.abs(sweepAngleInt) > 1 && !degenerate) {
                drawSegment(startPoint.x, startPoint.y, center.x + radius * Math.cos(startRadsInt),
                            center.y - radius * Math.sin(startRadsInt), thickness, true, g);
                drawSegment(endPoint.x, endPoint.y, center.x + radius * Math.cos(endRadsInt),
                            center.y - radius * Math.sin(endRadsInt), thickness, true, g);
                // Fall-through is needed: thickness 3 draws the ±2 and ±1 rings, thickness 2 only
                // ±1, then both add the normal arc.
                switch (thickness) {
                case 3:                                         // Trait très gras seulement
                    drawArc((int) Math.round(center.x - radius + 2), (int) Math.round(center.y - radius + 2), width - 4,
                            width - 4, startAngleInt, sweepAngleInt, g);
                    drawArc((int) Math.round(center.x - radius - 2), (int) Math.round(center.y - radius - 2), width + 4,
                            width + 4, startAngleInt, sweepAngleInt, g);
                case 2:                                         // Trait gras et très gras
                    drawArc((int) Math.round(center.x - radius + 1), (int) Math.round(center.y - radius + 1), width - 2,
                            width - 2, startAngleInt, sweepAngleInt, g);
                    drawArc((int) Math.round(center.x - radius - 1), (int) Math.round(center.y - radius - 1), width + 2,
                            width + 2, startAngleInt, sweepAngleInt, g);
                }
                drawArc((int) Math.round(center.x - radius), (int) Math.round(center.y - radius), width, width,
                        startAngleInt, sweepAngleInt, g);       // Trait normal
            } else
                drawSegment(startPoint.x, startPoint.y, endPoint.x, endPoint.y, thickness, true, g);
            // Si l'arc est dégénéré ou trop petit, on trace un segment entre ses extrémités
        }
    }

    /**
     * On the arc means within tolerance of the radius and inside the sector swept from the start
     * point.
     */
    public boolean isNear(int pointX, int pointY, double tolerance) {
        // Test si les coordonnées du point passé en paramètre sont situées sur l'arc ou près de l'arc,
        // à la tolérance près
        double distToCenter = center.distanceTo(pointX, pointY);
        boolean inSector = false;
        double angle = center.angleAtCoords(pointX, pointY, startPoint.x, startPoint.y);
        // A sweep near zero is treated as positive; for a negative sweep the angle is shifted by
        // -2π before comparing.
        if (sweepAngle > -EPSILON) {
            if (angle < sweepAngle)
                inSector = true;
        } else if (angle - 2 * Math.PI > sweepAngle)
            inSector = true;
        return distToCenter <= (radius + tolerance) && distToCenter >= (radius - tolerance) && inSector;
    }

    public boolean isNearArc(double pointX, double pointY) {
        // Test si le point est sur l'arc avec une tolérance de +/- 1
        double distToCenter = center.distanceTo(pointX, pointY);
        boolean inSector = false;
        double angle = center.angleAtCoords(pointX, pointY, startPoint.x, startPoint.y);

        // A point in the start direction is accepted at once, with no radius check.
        if (Math.abs(angle) < EPSILON)        // Si le point est dans la direction de l'extremité de départ
            return true;
        if (sweepAngle > -EPSILON && angle < sweepAngle)
            inSector = true;
        else {
            angle -= (2 * Math.PI);
            if (Math.abs(angle) < EPSILON)
                return true;
            if (angle > sweepAngle - EPSILON) {
                inSector = true;
            }
        }
        return distToCenter <= (radius + 1) && distToCenter >= (radius - 1) && inSector;
    }

    /**
     * Only movable points are shifted, so a partly fixed arc changes shape instead of moving
     * whole.
     */
    public void moveTo(int startX, int startY, double endX, double endY) {
        // Déplace les points mobiles de l'arc du vecteur allant de start à end
        if (startPoint.movable)
            startPoint.moveTo(startX, startY, startPoint.x + endX - startX, startPoint.y + endY - startY);
        if (middlePoint.movable)
            middlePoint.moveTo(startX, startY, middlePoint.x + endX - startX, middlePoint.y + endY - startY);
        if (endPoint.movable)
            endPoint.moveTo(startX, startY, endPoint.x + endX - startX, endPoint.y + endY - startY);
    }

    /**
     * Moves the point along the line from the center until it lies at radius. Center (0,0), point
     * (3,4), radius 10 gives (6,8). A point on the center goes to (center.x + radius, center.y).
     */
    private void projectOntoCircle(FixedElement point) {
        // Projette les coordonnées d'un point sur le cercle
        double u, v, l, k;
        u = center.x - point.x;
        v = center.y - point.y;
        l = v / u;
        if (v == 0) {
            if (u <= 0)
                k = radius;
            else
                k = -radius;
            l = 0;
        } else if (u == 0) {
            k = 0;
            if (v < 0)
                l = radius;
            else
                l = -radius;
        } else {
            k = Math.sqrt(radius * radius / (1.0 + l * l));
            if (u > 0)
                k = -k;
            l *= k;
        }
        point.x = center.x + k;
        point.y = center.y + l;
    }

    /**
     * The value stored in result is the fraction of the sweep, 0 at the start and 1 at the end.
     */
    public void computeValue(double pointX, double pointY, FixedElement result) {
        // Place le point result sur notre arc au point le plus proche du point initial de coordonnées
        // pointX et pointY
        // Attention, l'arc pouvant couvrir 2 * pi (sens trigo ou anti-trigo), on doit tenir compte
        // du signe de l'angle et ne pas simplifier avec un Math.abs(angle)
        double angle, angleFromCenterToPoint;

        if (valid) {
            angleFromCenterToPoint = center.angleAtCoords(pointX, pointY, startPoint.x, startPoint.y);
            // Brings the angle to the same sign as the sweep so the fraction comes out between 0
            // and 1.
            if (angleFromCenterToPoint * sweepAngle < 0.0) {     // Si l'angle et le balayage sont de signes opposés
                angleFromCenterToPoint -= 2 * Math.PI;
            }
            if (Math.abs((result.x - pointX) * (result.x - pointX) +
                         (result.y - pointY) * (result.y - pointY)) < 1e-6) {    // Egalité entre la position visible et réelle
                result.setValue(Math.abs(angleFromCenterToPoint / sweepAngle));
            } else {
                // Otherwise result is rotated toward the target; if it leaves the arc it is
                // clamped to the nearer end, with value 0 or 1.
                angle = center.angleAtCoords(result.x, result.y, pointX, pointY);
                if (angleToMiddle > angleToEnd)
                    angle -= 2 * Math.PI;
                result.rotateAround(center, Math.cos(angle), Math.sin(angle));
                if (isNearArc(result.x, result.y)) {
                    result.setValue(Math.abs(angleFromCenterToPoint / sweepAngle));
                } else if (startPoint.distanceTo(pointX, pointY) < endPoint.distanceTo(pointX, pointY)) {
                    result.x = startPoint.x;                    // Si le point initial est plus proche du point de départ
                    result.y = startPoint.y;
                    result.setValue(0.0);
                } else {                                        // L'extrêmité du sweep
                    result.x = endPoint.x;
                    result.y = endPoint.y;
                    result.setValue(1.0);
                }
            }
            // The final projection puts the point back at radius after rotation or clamping.
            projectOntoCircle(result);
        }
    }

    /**
     * Always returns true; the point is only moved when both it and the arc are valid.
     */
    public boolean placePoint(FixedElement point) {
        // Replace le point sur l'arc à partir de sa valeur (fraction de l'angle de balayage),
        // en le faisant tourner autour du centre depuis le point de départ
        double angle, sin, cos;

        if (point.valid && valid) {
            // Pas d'effet si le point dont on vérifie les contraintes n'est pas valide ou si l'arc lui-même
            // ne peut pas être tracé
            angle = -point.getValue() * sweepAngle;
            if (angle * sweepAngle < angleToEnd)
                angle -= 2 * Math.PI;
            cos = Math.cos(angle);
            sin = Math.sin(angle);
            point.x = startPoint.x;
            point.y = startPoint.y;
            point.rotateAround(center, cos, sin);
        }
        return true;
    }
}
