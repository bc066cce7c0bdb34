/*
 * Draws, and snaps points to, a grid of dots over a drawing's coordinate system: Cartesian when
 * the drawing's mode is 0, polar otherwise. update must run first. It caches the pixel length of
 * one x-axis unit in stepX, and for Cartesian grids stepY as well, and marks the layer invalid
 * while the drawing is invalid. gridX and gridY turn canvas positions into grid coordinates. draw
 * uses them to bound the visible dots, isNear uses them for hit tests, and computeValue uses them
 * to snap a point and store its parameters, which placePoint turns back into a position.
 */
import java.awt.Graphics;
import java.awt.Rectangle;

class GridLayer extends FigureElement {
  Drawing drawing;
  private double stepX, stepY;
  /**
   * Tolerance for comparing dot angles, in degrees.
   */
  final double tolerance = 0.000001;
  /**
   * Degrees between neighbouring dots on the first polar ring; ring i uses angleStep / i.
   */
  final double angleStep = 30;

  public GridLayer(Drawing d) {
    super();
    drawing = d;
    kind = "grid";
    movable = false;
  }
      
  // Mode 0 is a Cartesian grid, any other mode a polar one.
  private double gridX(double x, double y, double s) {
    if (drawing.mode == 0) {
      // By construction, the tip of the x axis vector, origin plus axisX[0] and axisY[0], maps to
      // 1 / scales[0] here, because update derives stepX from the same curve at that point.
      return drawing.curves[1].evaluate(x, y) / s / drawing.scales[0];
    } else {
      // The polar radius coordinate is the distance from the origin over the ring step and the
      // scale.
      return drawing.origin.distanceTo(x, y) / s / drawing.scales[0];
    }
  }    
      
  private double gridY(double x, double y, double s) {
    if (drawing.mode == 0) {
      return drawing.curves[0].evaluate(x, y) / s / drawing.scales[1];
    } else {
      // The polar angle coordinate is the angle in units of angleStep, multiplied by the ring
      // coordinate. For example, a point at 60° on ring 2 gives 60 / 30 · 2 = 4, matching the 15°
      // spacing that draw uses on ring 2. This always uses stepX, so the s argument is ignored in
      // polar mode.
      return drawing.origin.signedAngle(x, y, drawing.curves[0].aim.x, drawing.curves[0].aim.y) * 180 / angleStep / Math.PI * gridX(x, y, stepX);
    }
  }    

  private int roundGridX(double x, double y, double s) {
    return Math.round(((float)(gridX(x, y, s))));
  }

  private int roundGridY(double x, double y, double s) {
    return Math.round(((float)(gridY(x, y, s))));
  }

  private void setPolarPoint(double i, double j, FixedElement p) {
    double theta;
    theta = -Math.atan2(drawing.axisY[0], drawing.axisX[0]);
    if (i != 0) {
      // Index j advances by angleStep / i degrees, so i = 2, j = 4 lies 60° past the axis; at the
      // origin (i = 0) this step is skipped to avoid dividing by zero.
      theta += j * Math.PI * angleStep / 180 / i;
    }
    // Negating both the base angle and the y offset makes j = 0 lie along the drawing's x axis
    // vector.
    p.x = drawing.origin.x + i * stepX * Math.cos(theta);
    p.y = drawing.origin.y - i * stepX * Math.sin(theta);
  }

  private void drawCross(int x, int y, Graphics g) {
    // Four single pixels around (x, y) form a plus sign with an empty centre.
    g.drawLine(x-1, y, x-1, y);
    g.drawLine(x, y-1, x, y-1);
    g.drawLine(x+1, y, x+1, y);
    g.drawLine(x, y+1, x, y+1);
  }

  public void draw(Graphics g, boolean selfEditing) {
    int i, j;
    int[] xx = new int[4];
    int[] yy = new int[4];

    g.setColor(color);
    Rectangle cliprect = g.getClipBounds();

    // The clip corners are shifted by the canvas offsets into drawing coordinates, then mapped to
    // grid coordinates; taking the min and max over all four corners bounds the visible dots even
    // on rotated or skewed axes.
    xx[0] = roundGridX(cliprect.x - canvas.offsetX, cliprect.y - canvas.offsetY, stepX);
    xx[1] = roundGridX(cliprect.x + cliprect.width - canvas.offsetX, cliprect.y - canvas.offsetY, stepX);
    xx[2] = roundGridX(cliprect.x - canvas.offsetX, cliprect.y + cliprect.height - canvas.offsetY, stepX);
    xx[3] = roundGridX(cliprect.x + cliprect.width - canvas.offsetX, cliprect.y + cliprect.height - canvas.offsetY, stepX);
    yy[0] = roundGridY(cliprect.x - canvas.offsetX, cliprect.y - canvas.offsetY, stepY);
    yy[1] = roundGridY(cliprect.x + cliprect.width - canvas.offsetX, cliprect.y - canvas.offsetY, stepY);
    yy[2] = roundGridY(cliprect.x - canvas.offsetX, cliprect.y + cliprect.height - canvas.offsetY, stepY);
    yy[3] = roundGridY(cliprect.x + cliprect.width - canvas.offsetX, cliprect.y + cliprect.height - canvas.offsetY, stepY);
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
    for (j = 0; j < 4; j++) {
      if (xx[j] < min) {
        min = xx[j];
      }
      if (xx[j] > max) {
        max = xx[j];
      }
      if (yy[j] < minY) {
        minY = yy[j];
      }
      if (yy[j] > maxY) {
        maxY = yy[j];
      }
    }
    if (drawing.mode == 0) {
      // Thins dense grids to about 50 dots per direction: a range of 0 to 120 gives delta 1 + 120
      // / 50 = 3, so dots fall at 0, 3, …, 120.
      int delta = 1 + (max - min) / 50;
      int deltaY = 1 + (maxY - minY) / 50;
      for (i = min; i <= max; i += delta) {
        for (j = minY; j <= maxY; j += deltaY) {
          // With hideAxes set, dots with an index of 0 on either axis are skipped, since they lie
          // on an axis.
          if (!drawing.hideAxes || (i != 0 && j != 0)) {
            double crossX = Math.round(drawing.origin.x + i * drawing.axisX[0] * drawing.scales[0] + j * drawing.axisX[1] * drawing.scales[1]);
            double crossY = Math.round(drawing.origin.y + i * drawing.axisY[0] * drawing.scales[0] + j * drawing.axisY[1] * drawing.scales[1]);
            drawCross((int) (crossX + canvas.offsetX), (int) (crossY + canvas.offsetY), g);
          }
        }
      }
    } else {
      // Polar grid: one ring per radius step, points every angleStep / radius degrees.
      double ax, ay, minAngle, maxAngle, dist, baseAngle;
      minAngle = 0;
      maxAngle = 360;

      // Only the x axis sets the polar scale and base angle.
      baseAngle = Math.atan2(drawing.axisY[0], drawing.axisX[0]);
      dist = Math.hypot(drawing.axisX[0], drawing.axisY[0]);
      // Rings run out to the largest radius coordinate found at a clip corner; ring 0 (the origin)
      // gets no dot, and dots outside the clip are skipped below.
      for (i = 0; i <= max; i++) {
        if (i != 0) {
          // Dividing the angle step by the ring number keeps the arc spacing roughly even: ring 3
          // gets a dot every 10°, 36 in all.
          for (double k = minAngle; k < maxAngle; k += angleStep / i) {
            ax = Math.round(drawing.origin.x + i * dist * drawing.scales[0] * Math.cos(baseAngle + k * Math.PI / 180));
            ay = Math.round(drawing.origin.y + i * dist * drawing.scales[0] * Math.sin(baseAngle + k * Math.PI / 180));
            // A k that lands on 360 through accumulated rounding would repeat the dot at 0°, so it
            // is skipped; with hideAxes set, dots at 0° and 180° are skipped because they lie on
            // the axis line.
            if (cliprect.contains((int) (ax + canvas.offsetX), (int) (ay + canvas.offsetY)) &&
                        Math.abs(k - 360) > tolerance && (!drawing.hideAxes || (Math.abs(k) > tolerance && Math.abs(k - 180) > tolerance))) {
              drawCross((int) (ax + canvas.offsetX), (int) (ay + canvas.offsetY), g);
            }
          }
        }
      }
    }
  }

  public boolean isNear(int x, int y, double treshold) {
    double a, b;
    // Snaps to the nearest grid coordinates, rebuilds that dot's position and tests its distance
    // from (x, y).
    a = roundGridX(x, y, stepX);
    b = roundGridY(x, y, stepY);
    FixedElement p = new FixedElement(0, 0);
    if (drawing.mode == 0) {
      p.x = drawing.origin.x + a * drawing.scales[0] * drawing.axisX[0] + b * drawing.scales[1] * drawing.axisX[1];
      p.y = drawing.origin.y + a * drawing.scales[0] * drawing.axisY[0] + b * drawing.scales[1] * drawing.axisY[1];
    } else {
      setPolarPoint(a * drawing.scales[0], b * drawing.scales[0], p);
    }
    return p.distanceTo(x, y) < treshold;
  }

  public void computeValue(double x, double y, FixedElement p) {
    if (valid) {
      double a = 0, b = 0;
      // A point whose paramS is NaN keeps its exact grid coordinates, rounded to six decimals; any
      // other point snaps to the nearest whole grid coordinate.
      if (Double.isNaN(p.paramS)) {
        a = Math.round(((float)(gridX(x, y, stepX))) * 1000000) / 1000000.0;
        b = Math.round(((float)(gridY(x, y, stepY))) * 1000000) / 1000000.0;
      } else {
        a = roundGridX(x, y, stepX);
        b = roundGridY(x, y, stepY);
      }
      if (drawing.mode == 0) {
        p.x = drawing.origin.x + a * drawing.scales[0] * drawing.axisX[0] + b * drawing.scales[1] * drawing.axisX[1];
        p.y = drawing.origin.y + a * drawing.scales[0] * drawing.axisY[0] + b * drawing.scales[1] * drawing.axisY[1];
        // paramS and paramT hold coordinates multiplied by the scales, which is the form
        // placePoint reads back.
        p.paramT = b * drawing.scales[1];
      } else {
        setPolarPoint(a * drawing.scales[0], b * drawing.scales[0], p);
        p.paramT = b * drawing.scales[0];
      }
      p.paramS = a * drawing.scales[0];
    }
  }

  /**
   * Rebuilds a point from its stored paramS and paramT; it returns true even when the layer is
   * invalid and the point is left unchanged.
   */
  public boolean placePoint(FixedElement p) {
    if (valid) {
      if (drawing.mode == 0) {
        p.x = drawing.origin.x + p.paramS * drawing.axisX[0] + p.paramT * drawing.axisX[1];
        p.y = drawing.origin.y + p.paramS * drawing.axisY[0] + p.paramT * drawing.axisY[1];
      } else {
        setPolarPoint(p.paramS, p.paramT, p);
      }
    }
    return true;
  }
      
  public void update() {
    // The grid is invalid while its drawing is.
    if (!drawing.valid) {
      valid = false;
    } else {
      if (drawing.mode == 0) {
        // stepX is curves[1]'s value at the tip of the x axis vector, and stepY is curves[0]'s
        // value at the tip of the y axis vector.
        stepX = drawing.curves[1].evaluate(drawing.origin.x + drawing.axisX[0], drawing.origin.y + drawing.axisY[0]);
        stepY = drawing.curves[0].evaluate(drawing.origin.x + drawing.axisX[1], drawing.origin.y + drawing.axisY[1]);
      } else {
        // The polar step is the length of the x axis vector; stepY is left unchanged because polar
        // gridY ignores its step argument.
        stepX = drawing.origin.distanceTo(drawing.origin.x + drawing.axisX[0], drawing.origin.y + drawing.axisY[0]);
      }
      valid = true;
    }
  }
}
