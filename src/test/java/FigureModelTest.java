/*
 * Loads figure files into a FigureCanvas and checks element validity and coordinates. The files
 * are either the example shipped beside the program or small temporary files written line by line.
 * Elements are numbered from 1 in line order, so at(f, n) reads the element made by line n. Drags
 * arrive as mouse events dispatched to the canvas, and updateAll recomputes dependents after a
 * direct moveTo.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import org.junit.Test;

/** Opening a figure file, and the rules its elements compute by. */
public class FigureModelTest {
	/**
	 * Tolerance for computed geometry; positions checked through assertAt use the looser 1e-4.
	 */
	static final double E = 1e-6;

	static FigureCanvas load(String... lines) throws Exception {
		FigureCanvas canvas = new FigureCanvas(600, 400, null, Color.black, 1, Color.white, "en", null, null);
		// Each call writes a fresh temporary file, so tests share no file.
		File file = File.createTempFile("figure", ".fig");
		FileWriter out = new FileWriter(file);
		for (String line : lines)
			out.write(line + "\n");
		out.close();
		canvas.loadFigure(file.getPath(), "en", 0, 0, true, false, false, false, -1);
		return canvas;
	}

	static void start() {
		// Starts the main program only once; later calls reuse CabriWeb.figure.
		if (CabriWeb.figure == null)
			CabriWeb.main(new String[0]);
	}

	static FigureElement at(FigureCanvas canvas, int number) {
		// Element numbers start at 1, while the vector starts at 0.
		return (FigureElement) canvas.elements.elementAt(number - 1);
	}

	static void assertAt(double x, double y, FigureElement e) {
		// Checks validity first, because the coordinates of an undefined point are not meaningful.
		assertTrue("undefined", e.valid);
		assertEquals(x, ((FixedElement) e).x, 1e-4);
		assertEquals(y, ((FixedElement) e).y, 1e-4);
	}

	static void drag(FigureCanvas canvas, int x0, int y0, int x1, int y1) {
		// A press, one drag step and a release at the target, so the move arrives in one jump.
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false));
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 1, false));
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false));
	}

	@Test
	public void exampleOpensFromTheProgramAndFollowsADrag() throws Exception {
		start();
		final FigureCanvas f = CabriWeb.figure;
		// Loads on the event thread through invokeAndWait, so the assertions see a finished load.
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			f.loadFigure("examples/all-kinds.fig", "en", 0, 0, true, false, false, false, -1);
		} });
		assertEquals(81, f.elements.size());
		assertTrue(f.figureUrl.toString().endsWith("examples/all-kinds.fig"));
		// Exactly elements 62 and 63 of the example are undefined once loaded.
		for (int i = 1; i <= 81; i++)
			assertEquals(i >= 62 && i <= 63, !at(f, i).valid);
		assertAt(140.5, 50.5, at(f, 8));
		assertAt(68.725, 190.1122, at(f, 13));
		assertAt(60, 97, at(f, 14));
		assertAt(603, 280, at(f, 77));
		assertAt(543, 220, at(f, 78));
		// Dragging point 1 by (20,10) moves element 8 by (10,5), half as far.
		drag(f, 58, 59, 78, 69);
		assertAt(78, 69, at(f, 1));
		assertAt(150.5, 55.5, at(f, 8));
		// the point on the arc is dragged along it and stays on it
		ThreePointArc arc = (ThreePointArc) at(f, 21);
		drag(f, 464, 198, 420, 230);
		FixedElement onArc = (FixedElement) at(f, 22);
		assertEquals(arc.radius, arc.center.distanceTo(onArc.x, onArc.y), E);
		assertTrue(onArc.x < 440);
		// reset empties the canvas.
		f.reset();
		assertEquals(0, f.elements.size());
	}

	@Test
	public void brokenLinesStopTheLoad() throws Exception {
		// Each group holds a line the loader must reject, such as a reference to a later or absent
		// element, an unknown keyword or an unknown option. Any rejection leaves no elements and
		// no figureUrl.
		String[][] broken = {
			{"point 1 2", "circle 1"}, {"point 1 2", "segment 1 3"}, {"segment 2 1", "point 1 2"},
			{"point 1 2", "point 3 4", "circle 1 2", "arc 1 2 3"}, {"spiral 1 2"}, {"point 1 2 colour=red"},
			{"point 1 2", "point 4 4", "midpoint 1 2 3"}};
		for (String[] lines : broken) {
			FigureCanvas canvas = load(lines);
			assertEquals(0, canvas.elements.size());
			assertNull(canvas.figureUrl);
		}
	}

	@Test
	public void brokenFileShowsTheMessageWithTheLine() throws Exception {
		start();
		File file = File.createTempFile("broken", ".fig");
		FileWriter out = new FileWriter(file);
		out.write("# comment\npoint 1 2\nsegment 1 7\n");
		out.close();
		CabriWeb.figure.loadFigure(file.getPath(), "en", 0, 0, true, false, false, false, -1);
		String text = "";
		// Joins the text of every label on a showing MessageDialog2, with "|" after each. The
		// expected text is therefore the path, then the message, then the line itself.
		for (Window w : Window.getWindows())
			if (w instanceof MessageDialog2 && w.isShowing())
				for (java.awt.Component c : w.getComponents())
					if (c instanceof Label)
						text += ((Label) c).getText() + "|";
		assertTrue(text, text.startsWith(file.getPath() + "|Unreadable line 3 : "));
		assertTrue(text, text.endsWith("|segment 1 7|"));
		assertEquals(0, CabriWeb.figure.elements.size());
	}

	@Test
	public void arcCentreRadiusSweepAndDegenerateArcs() {
		// (0,0), (1,1) and (2,0) lie on the unit circle about (1,0), and the half turn from end to
		// end gives a sweep of pi.
		ThreePointArc arc = new ThreePointArc(new FixedElement(0, 0), new FixedElement(1, 1), new FixedElement(2, 0));
		arc.update();
		assertEquals(1, arc.center.x, E);
		assertEquals(0, arc.center.y, E);
		assertEquals(1, arc.radius, E);
		assertEquals(Math.PI, arc.sweepAngle, E);
		// Mirroring the middle point below the chord flips the sign of the sweep.
		arc.middlePoint.y = -1;
		arc.update();
		assertEquals(-Math.PI, arc.sweepAngle, E);
		// Three collinear points still give a valid but degenerate arc; a middle point on an end
		// point makes the arc undefined.
		arc.middlePoint.y = 0;
		arc.update();
		assertTrue(arc.valid && arc.degenerate);
		arc.middlePoint.x = 2;
		arc.update();
		assertFalse(arc.valid);
	}

	@Test
	public void conicCoefficientsAndTypes() {
		// Five points on the circle of radius 5 about the origin. The fitted conic has no xy or x
		// term, equal squared terms, and a constant of -25 times xx.
		AnimatedElement circle = conic(5, 0, 0, 5, -5, 0, 0, -5, 3, 4);
		Coefficients k = circle.coefficients;
		assertEquals(0, k.xy, E);
		assertEquals(0, k.x, E);
		assertEquals(k.xx, k.yy, E);
		assertEquals(-25 * k.xx, k.constant, E);
		// the circle is classified as a real ellipse
		assertEquals(ConicClassifier.TYPE_ELLIPSE, circle.classifier.type);
		// Five points on the circle of radius 5 about (1,2), so the conic's centre is (1,2).
		AnimatedElement shifted = conic(6, 2, 1, 7, -4, 2, 1, -3, 4, 6);
		assertEquals(1, shifted.center.x, E);
		assertEquals(2, shifted.center.y, E);
		assertEquals(ConicClassifier.TYPE_HYPERBOLA, conic(1, 4, 2, 2, 4, 1, -1, -4, -2, -2).classifier.type);
		assertEquals(ConicClassifier.TYPE_PARABOLA, conic(0, 0, 1, 1, -1, 1, 2, 4, -2, 4).classifier.type);
		assertEquals(ConicClassifier.TYPE_CROSSING_LINES, conic(0, 0, 1, 1, 2, 2, 1, -1, 2, -2).classifier.type);
		AnimatedElement hyperbola = conic(1, 4, 2, 2, 4, 1, -1, -4, -2, -2);
		// Hit testing follows the curve: (8,1) is within one unit of the hyperbola and (8,3) is
		// not.
		assertTrue(!hyperbola.isNear(8, 3, 1) && hyperbola.isNear(8, 1, 1));
	}

	static AnimatedElement conic(double... c) {
		FixedElement[] p = new FixedElement[5];
		// Arguments are read in pairs, as x and y of the five points.
		for (int i = 0; i < 5; i++)
			p[i] = new FixedElement(c[2 * i], c[2 * i + 1]);
		return new AnimatedElement(p);
	}

	@Test
	public void quarticRoots() {
		// (t-1)(t-2)(t+3)(t-4) = t^4 - 4t^3 - 7t^2 + 34t - 24
		QuarticEquation q = new QuarticEquation(1, -4, -7, 34, -24);
		assertEquals(4, q.solve());
		q.sortRoots();
		assertArrayEquals(new double[] {-3, 1, 2, 4}, q.roots, 1e-9);
		// t^4 + 1 is positive for every real t, so it has no real roots.
		assertEquals(0, new QuarticEquation(1, 0, 0, 0, 1).solve());
		// (t-1)^2 (t+2)(t-3): the double root counts twice
		q = new QuarticEquation(1, -3, -3, 11, -6);
		assertEquals(4, q.solve());
		q.sortRoots();
		assertArrayEquals(new double[] {-2, 1, 1, 3}, q.roots, E);
		// a vanishing leading coefficient leaves the quadratic t^2 - 1
		q = new QuarticEquation(0, 0, 1, 0, -1);
		assertEquals(2, q.solve());
		q.sortRoots();
		assertEquals(-1, q.roots[0], 1e-9);
		assertEquals(1, q.roots[1], 1e-9);
	}

	@Test
	public void segmentAndSideCrossings() throws Exception {
		// Corners 1 to 4 make a square, and element 7 crosses its diagonals at the centre (5,5).
		// In the file, sides count from 1: side 1 of polygon 15 runs from (0,0) to (10,10) and
		// side 1 of polygon 16 from (0,10) to (10,0), so they meet at (5,5). Side 3 of polygon 15
		// runs from (0,10) back to (0,0) and meets the same side at (0,10).
		FigureCanvas f = load("point 0 0", "point 10 10", "point 0 10", "point 10 0", "segment 1 2", "segment 3 4",
			"cross 5 6", "point 20 0", "point 20 10", "segment 8 9", "cross 5 10", "point 5 -5", "segment 4 12", "cross 5 13",
			"polygon 1 2 3", "polygon 3 4 8", "sides 15 1 16 1", "sides 15 3 16 1");
		assertAt(5, 5, at(f, 7));
		assertFalse("parallel", at(f, 11).valid);
		assertFalse("apart", at(f, 14).valid);
		assertAt(5, 5, at(f, 17));
		assertAt(0, 10, at(f, 18));
	}

	@Test
	public void lineCircleCrossings() throws Exception {
		// The circle has radius 5 about the origin. The line y = 3 runs from (-10,3) toward
		// (10,3), so branch 0 is the nearer crossing (-4,3) and branch 1 the farther one (4,3).
		// The line y = 5 touches at (0,5), and y = 9 misses.
		FigureCanvas f = load("point 0 0", "circle 1 5", "point -10 3", "point 10 3", "line 3 4",
			"linecircle 5 2 0", "linecircle 5 2 1", "point -10 5", "point 10 5", "line 8 9",
			"linecircle 10 2 0", "linecircle 10 2 1", "point -10 9", "point 10 9", "line 13 14", "linecircle 15 2 0",
			"point 2 3", "segment 3 17", "linecircle 18 2 1", "linecircle 18 2 0");
		assertAt(-4, 3, at(f, 6));
		assertAt(4, 3, at(f, 7));
		assertAt(0, 5, at(f, 11));
		assertFalse("a tangent point shows once", at(f, 12).valid);
		assertFalse("apart", at(f, 16).valid);
		// The segment from (-10,3) ends at (2,3), short of (4,3), so only its branch-0 crossing is
		// defined.
		assertFalse("past the segment's end", at(f, 19).valid);
		assertAt(-4, 3, at(f, 20));
	}

	@Test
	public void circleCircleCrossingsAndTheirDoublePoint() throws Exception {
		// Circles of radius 5 about (0,0) and (8,0) meet at (4,±3). The circle of radius 3 about
		// (20,0) misses, and the circle of radius 5 about (10,0) touches at (5,0).
		FigureCanvas f = load("point 0 0", "circle 1 5", "point 8 0", "circle 3 5", "circles 2 4 0", "circles 2 4 1",
			"point 20 0", "circle 7 3", "circles 2 8 0", "point 10 0", "circle 10 5", "circles 2 11 0", "circles 2 11 1");
		assertAt(4, 3, at(f, 5));
		assertAt(4, -3, at(f, 6));
		assertFalse("apart", at(f, 9).valid);
		assertAt(5, 0, at(f, 12));
		assertFalse("a double point shows once", at(f, 13).valid);
		FixedElement centre = (FixedElement) at(f, 3);
		// moveTo takes the grabbed point and then the target. With centres 6 apart the crossings
		// are (3,±4), and branch 0 follows to (3,4).
		centre.moveTo(8, 0, 6, 0);
		f.updateAll();
		assertAt(3, 4, at(f, 5));
	}

	@Test
	public void arcCrossings() throws Exception {
		// arc from (-5,0) over (0,5) to (5,0) on the circle of radius 5 about the origin (y points down)
		FigureCanvas f = load("point -5 0", "point 0 5", "point 5 0", "arc 1 2 3", "point -10 3", "point 10 3", "line 5 6",
			"linearc 7 4 0", "linearc 7 4 1", "point -10 -3", "point 10 -3", "line 10 11", "linearc 12 4 0",
			"point 0 0", "circle 14 5", "point 8 0", "circle 16 5", "arccircle 4 17 0", "arccircle 4 17 1",
			"polygon 5 6 2", "sidearc 4 1 20 1", "linearc 7 4 0 6");
		assertAt(-4, 3, at(f, 8));
		assertAt(4, 3, at(f, 9));
		// The line y = -3 meets the arc's circle at (±4,-3), on the far side of the chord, so
		// neither point lies on the arc.
		assertFalse("off the arc", at(f, 13).valid);
		FixedElement a = (FixedElement) at(f, 18), b = (FixedElement) at(f, 19);
		// The circle of radius 5 about (8,0) meets the arc's circle at (4,3) and (4,-3). Only the
		// first lies on the arc, so exactly one branch is defined.
		assertTrue(a.valid != b.valid);
		assertAt(4, 3, a.valid ? a : b);
		assertAt(-4, 3, at(f, 21));
		// The trailing 6 is expected to pick (-4,3), the crossing farther from element 6 at
		// (10,3).
		assertAt(-4, 3, at(f, 22));
	}

	@Test
	public void conicCircleCrossings() throws Exception {
		// Five points on the circle of radius 5 about the origin. The circle of radius 4 about
		// (6,3) meets it twice, so exactly two of the four branches are defined, each on both
		// curves.
		FigureCanvas f = load("point 5 0", "point 0 5", "point -5 0", "point 0 -5", "point 3 4", "conic 1 2 3 4 5",
			"point 6 3", "circle 7 4", "coniccircle 6 8 0", "coniccircle 6 8 1", "coniccircle 6 8 2", "coniccircle 6 8 3",
			"point 40 40", "circle 13 3", "coniccircle 6 14 0");
		int shown = 0;
		for (int i = 9; i <= 12; i++)
			if (at(f, i).valid) {
				FixedElement p = (FixedElement) at(f, i);
				assertEquals(5, Math.hypot(p.x, p.y), E);
				assertEquals(4, Math.hypot(p.x - 6, p.y - 3), E);
				shown++;
			}
		assertEquals(2, shown);
		assertFalse("apart", at(f, 15).valid);
	}

	/**
	 * The timeout turns a hang into a failure.
	 */
	@Test(timeout = 10000)
	public void measuresAlongPolygonsLinesAndUnits() throws Exception {
		// d is 1.5 times FigureCanvas.pixelSize, the length that both 1.5 cm and -15 mm are
		// expected to give. The two lengths point in opposite directions, as the mirrored expected
		// points (40, d-40) and (d-40, 40) show.
		double d = 1.5 * FigureCanvas.pixelSize;
		FigureCanvas f = load("point 0 0", "point 40 0", "point 40 40", "point 0 40", "polygon 1 2 3 4",
			"number 1.5 cm", "measure 5 6", "number -15 mm", "measure 5 8", "line 1 3", "measure 10 6",
			"angle 100 gr", "angle 90", "turn 2 1 12", "turn 2 1 13", "number 0.25", "interpolate 1 3 16",
			"circle 1 40", "measure 18 2 6", "polygon 1 1 1", "measure 20 6");
		// Along an outline of no length there is no place
		assertFalse(at(f, 21).valid);
		assertAt(40, d - 40, at(f, 7));
		assertAt(d - 40, 40, at(f, 9));
		assertAt(d / Math.sqrt(2), d / Math.sqrt(2), at(f, 11));
		// 100 grads and 90 degrees are the same quarter turn, so both turn (40,0) about the origin
		// to (0,-40).
		assertAt(0, -40, at(f, 14));
		assertAt(0, -40, at(f, 15));
		// A quarter of the way from (0,0) to (40,40) is (10,10).
		assertAt(10, 10, at(f, 17));
		// An arc length of d on radius 40 is the angle d/40.
		assertAt(40 * Math.cos(d / 40), -40 * Math.sin(d / 40), at(f, 19));
	}

	@Test
	public void rotatingPointsAndTheirDrag() throws Exception {
		FigureCanvas f = load("point 0 0", "point 10 0", "rotate 1 2 1 4", "shifted 3 1", "shifted 3 2");
		// Element 3 and the two shifted copies are quarter turns of point 2 about point 1: (0,10),
		// (-10,0) and (0,-10).
		assertAt(0, 10, at(f, 3));
		assertAt(-10, 0, at(f, 4));
		assertAt(0, -10, at(f, 5));
		((FixedElement) at(f, 4)).moveTo(0, 0, 0, 20);
		// The drag of copy 4 to (0,20) is carried back to point 2, which goes to (0,-20), so all
		// four stay quarter turns apart at radius 20.
		f.updateAll();
		assertAt(0, -20, at(f, 2));
		assertAt(20, 0, at(f, 3));
		assertAt(0, 20, at(f, 4));
	}

	@Test
	public void pointsOnPolygonSidesArcsAndTheGrid() throws Exception {
		FigureCanvas f = load("point 0 0", "point 40 0", "point 40 40", "polygon 1 2 3", "on 4 10 5 1", "on 4 60 20 2",
			"point -5 0", "point 0 5", "point 5 0", "arc 7 8 9", "on 10 3 3",
			"point 100 100", "axes 12 10 0 0", "grid 13", "on 14 113 106");
		// "on 4 10 5 1" lands at (10,0), a quarter of side 1 from (0,0) to (40,0). "on 4 60 20 2"
		// projects onto side 2 at (40,20), its midpoint.
		assertAt(10, 0, at(f, 5));
		assertAt(40, 20, at(f, 6));
		((FixedElement) at(f, 2)).moveTo(40, 0, 80, 0);
		f.updateAll();
		// With vertex 2 at (80,0), the kept fractions give (20,0) on side 1 and the midpoint
		// (60,20) on side 2.
		assertAt(20, 0, at(f, 5));
		assertAt(60, 20, at(f, 6));
		FixedElement onArc = (FixedElement) at(f, 11);
		assertEquals(5, Math.hypot(onArc.x, onArc.y), E);
		assertTrue(onArc.y > 0);
		// the grid keeps the place it was put at, then snaps to its nodes when dragged
		assertAt(113, 106, at(f, 15));
		drag(f, 113, 106, 124, 84);
		// Grid nodes are 10 apart from point 12 at (100,100), so (124,84) snaps to (120,80).
		// Moving point 12 right by 5 then carries the snapped point to (125,80).
		assertAt(120, 80, at(f, 15));
		((FixedElement) at(f, 12)).moveTo(100, 100, 105, 100);
		f.updateAll();
		assertAt(125, 80, at(f, 15));
	}

	@Test
	public void polarGridSnapsToRingsAndAngles() throws Exception {
		FigureCanvas f = load("point 0 0", "axes 1 10 1 0", "grid 2", "on 3 19 1");
		// The polar grid snaps (21,-1) to ring 20 at angle 0.
		drag(f, 19, 1, 21, -1);
		FixedElement p = (FixedElement) at(f, 4);
		assertEquals(20, Math.hypot(p.x, p.y), E);
		assertEquals(0, p.y, E);
		// Axes at a crossing that goes away and comes back: their grid comes back too
		f = load("point 0 0", "circle 1 10", "point 15 0", "circle 3 10", "circles 2 4 0", "axes 5 10 0 0", "grid 6", "on 7 30 0");
		((FixedElement) at(f, 3)).moveTo(15, 0, 100, 0);
		// Moving circle 3 away removes the crossing the axes stand on, which makes the grid
		// undefined; moving it back brings both the grid and point 8 back.
		f.updateAll();
		assertFalse(at(f, 7).valid);
		((FixedElement) at(f, 3)).moveTo(100, 0, 15, 0);
		f.updateAll();
		assertTrue(at(f, 7).valid && at(f, 8).valid);
	}
}
