/*
 * Drives the running program's figure through its Edit menu items, the controller bar and mouse
 * events. It checks steps, automatic replay, the URL dialog, traces, springs, animation, opaque
 * filling and the HTML export. One window is started for the whole class. Before each test every
 * listed menu item is cleared, the static flags are reset and the example is reloaded; after each
 * test the canvas is shut down. State changes run on the AWT event thread through edt, and screen
 * checks read real pixels with Robot.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import org.junit.*;

/** Steps and controller, auto control, URL, traces, springs, animation, opaque filling, export. */
public class FigureModesTest {
	static FigureCanvas f;
	static final String[] items = {"springItem", "traceItem", "animationItem", "loopItem", "stepItem",
		"opaqueItem", "autoControlItem", "controllerItem"};

	@BeforeClass
	public static void start() throws Exception {
		// Deleting the saved properties keeps settings from earlier runs out of the tests.
		new File(System.getProperty("user.home")).mkdirs();
		new File(System.getProperty("user.home"), ".CabriJava.properties").delete();
		CabriWeb.main(new String[0]);
		f = CabriWeb.figure;
		// Waits until the canvas is showing and the frame has a width, since tool positions and
		// pixels depend on both.
		while (!f.isShowing() || CabriWeb.instance.getWidth() == 0)
			Thread.sleep(100);
		WindowTest.idle();
	}

	@Before
	public void open() throws Exception {
		edt(() -> {
			for (String name : items)
				item(name).setState(false);
			CabriWeb.controllerEnabled = true;
			CabriWeb.autoControl = CabriWeb.loop = CabriWeb.opaque = false;
			CabriWeb.stepIndex = -1;
			// Sizes the canvas to the frame minus its insets, so tool positions match the window.
			f.configure(CabriWeb.instance.getWidth() - CabriWeb.frameInsetX, CabriWeb.instance.getHeight()
				- CabriWeb.frameInsetY, 1, Color.black, Color.white, "");
			f.loadFigure("examples/all-kinds.fig", "en", 0, 0, true, false, false, false, -1);
		});
	}

	@After
	public void stop() throws Exception {
		edt(() -> f.shutdown());
	}

	static void edt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	static CheckboxMenuItem item(String name) {
		try {
			// The menu items are private static fields of CabriWeb, read by reflection.
			Field field = CabriWeb.class.getDeclaredField(name);
			field.setAccessible(true);
			return (CheckboxMenuItem) field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// A click on an Edit menu item: AWT flips its state, then tells the main class.
	static void click(String name) throws Exception {
		CheckboxMenuItem item = item(name);
		edt(() -> {
			// The event carries the new state, as AWT would send it.
			item.setState(!item.getState());
			CabriWeb.instance.itemStateChanged(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
				item.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}

	static void mouse(int id, int x, int y) throws Exception {
		edt(() -> f.dispatchEvent(new MouseEvent(f, id, 0, 0, x, y, 1, false)));
	}

	static void drag(int x1, int y1, int x2, int y2) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
		// Four intermediate drag steps, so traces record several positions.
		for (int i = 1; i <= 4; i++)
			mouse(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
	}

	static void tool(int tool) throws Exception {
		// This is the middle height of the controller bar. Tools 1 to 4 sit side by side from the
		// left border, each toolWidth wide, and tool 5 sits at the right end.
		int y = f.figureSize.height - f.borderThickness - FigureCanvas.barHeight / 2;
		int x = tool == 5 ? f.figureSize.width - f.borderThickness - FigureCanvas.toolWidth / 2
			: f.borderThickness + (tool - 1) * FigureCanvas.toolWidth + FigureCanvas.toolWidth / 2;
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, x, y);
	}

	static FigureElement element(int number) {
		return (FigureElement) f.elements.elementAt(number - 1);
	}

	static FixedElement point(int number) {
		return (FixedElement) element(number);
	}

	static Color pixel(int x, int y) throws Exception {
		// An empty task flushes queued events, and the sleep lets the repaint reach the screen
		// before Robot reads it.
		edt(() -> {});
		Thread.sleep(300);
		Point p = f.getLocationOnScreen();
		return new Robot().getPixelColor(p.x + x, p.y + y);
	}

	static String export() throws Exception {
		Method build = CabriWeb.class.getDeclaredMethod("buildAppletHtml", String.class, String.class, String.class);
		build.setAccessible(true);
		return (String) build.invoke(null, "", "all-kinds.fig", "");
	}

	@Test
	public void controllerShowsStepsAndTheStepItemRecordsOne() throws Exception {
		// The example has 81 steps and opens on the last one.
		assertEquals(81, f.steps.size());
		assertEquals(81, f.currentStep);
		// Tool 1 goes to the first step and tool 3 to the next one, which leaves step 2. There
		// point 3 is hidden and the figure cannot be edited.
		tool(1);
		tool(3);
		assertEquals(2, f.currentStep);
		assertFalse(f.shown(point(3)));
		assertFalse(f.enabled);
		assertFalse(point(8).movable);
		assertEquals(Color.black, pixel(223, 42));
		tool(2);
		// Tool 2 steps back, and the pixel at (223,42) turns from black to white.
		assertEquals(Color.white, pixel(223, 42));
		click("stepItem");
		// The step item records the current step, stored counting from 0.
		assertEquals(1, CabriWeb.stepIndex);
		tool(4);
		assertTrue(f.enabled && point(8).movable);
		// The last loadFigure argument opens the figure on that step.
		edt(() -> f.loadFigure("examples/all-kinds.fig", "en", 0, 0, true, false, false, false, 3));
		assertEquals(3, f.currentStep);
		click("controllerItem");
		assertTrue(f.controllerHidden);
		// With the controller hidden, tool 4 changes nothing; once the controller is shown again,
		// tool 4 returns to step 81.
		tool(4);
		assertEquals(3, f.currentStep);
		click("controllerItem");
		tool(4);
		assertEquals(81, f.currentStep);
	}

	@Test
	public void stepsStayWithinTheirBounds() throws Exception {
		// Next at the last step and previous at the first do nothing. The start steps -1 and 82
		// both open on step 81.
		tool(3);
		assertEquals(81, f.currentStep);
		tool(1);
		tool(2);
		assertEquals(1, f.currentStep);
		for (int step : new int[] {-1, 82})
			edt(() -> f.loadFigure("examples/all-kinds.fig", "en", 0, 0, true, false, false, false, step));
		assertEquals(81, f.currentStep);
	}

	@Test
	public void autoControlReplaysUntilTurnedOff() throws Exception {
		click("autoControlItem");
		assertTrue(f.autoControl && !f.enabled);
		// After 2.5 s of replay the step lies between 1 and 3; once replay is turned off, the step
		// stays put.
		Thread.sleep(2500);
		assertTrue(f.currentStep >= 1 && f.currentStep <= 3);
		click("autoControlItem");
		int step = f.currentStep;
		Thread.sleep(1500);
		assertEquals(step, f.currentStep);
		// Reloading with these flags turns auto control off.
		edt(() -> f.loadFigure("examples/all-kinds.fig", "en", 0, 0, false, true, false, false, -1));
		assertFalse(f.autoControl);
	}

	@Test
	public void urlToolAsksThenShowsTheFigure() throws Exception {
		tool(5);
		// The URL tool stays hovered while its dialog is open. Cancel clears hover and mode and
		// keeps the step.
		assertEquals(5, f.toolHover);
		Button cancel = waitFor().cancelButton;
		edt(() -> cancel.dispatchEvent(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, "")));
		assertEquals(0, f.toolHover);
		assertEquals(0, f.mode);
		assertEquals(81, f.currentStep);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out to see the showDocument line printed when yes is pressed; finally
		// restores it even if the dialog never appears.
		System.setOut(new PrintStream(printed, true));
		try {
			tool(5);
			Button yes = waitFor().yesButton;
			edt(() -> yes.dispatchEvent(new ActionEvent(yes, ActionEvent.ACTION_PERFORMED, "")));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("showDocument: " + f.figureUrl));
	}

	static UrlDialog waitFor() throws Exception {
		// Polls every 100 ms for about 5 s.
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof UrlDialog && w.isShowing())
					return (UrlDialog) w;
		throw new AssertionError("no UrlDialog");
	}

	@Test
	public void traceModeMarksWhereElementsWere() throws Exception {
		click("traceItem");
		// Trace mode is mode 6, and presses on point 1 at (58,59) mark it as traced.
		assertEquals(6, f.mode);
		for (int i = 0; i < 3; i++)
			mouse(MouseEvent.MOUSE_PRESSED, 58, 59);
		assertTrue(point(1).traced);
		click("traceItem");
		// With trace mode off, the trace parameter adds element 10. The drag's steps leave five
		// marks of point 1, the last at x = 98, and element 10's marks are segments.
		f.setTraces("bisector 10");
		drag(58, 59, 98, 99);
		java.util.Vector marks = (java.util.Vector) f.traceMarks.get(point(1));
		assertEquals(5, marks.size());
		assertEquals(98, ((PointD) marks.lastElement()).x, 0);
		assertTrue(f.traceMarks.get(element(10)) instanceof java.util.Vector);
		assertTrue(((java.util.Vector) f.traceMarks.get(element(10))).lastElement() instanceof SegmentD);
	}

	@Test
	public void traceParameterRules() throws Exception {
		// The bad strings contain a missing number, an absent element, a kind that does not match,
		// or a non-number. Each leaves every trace off, while extra spaces are accepted.
		for (String bad : new String[] {"point 1 segment", "point 1 segment 99", "point 1 point 4", "point x"})
			f.setTraces(bad);
		assertFalse(point(1).traced);
		f.setTraces("point 1  segment 4 ");
		assertTrue(point(1).traced && element(4).traced);
	}

	@Test
	public void springModeDrawsSprings() throws Exception {
		click("springItem");
		// Spring mode is mode 5. A drag from point 2 adds a spring, while a drag that does not
		// move adds none.
		assertEquals(5, f.mode);
		drag(223, 42, 263, 72);
		drag(145, 136, 145, 136);
		assertEquals(1, f.springs.size());
		Spring spring = (Spring) f.springs.elementAt(0);
		assertSame(point(2), spring.element);
		assertEquals(223, spring.origin.x, 0);
		assertEquals(72, spring.end.y, 0);
		assertTrue(export().contains("<PARAM NAME=spring VALUE=\"point 2 size 11,8 \">"));
	}

	@Test
	public void springParameterRules() throws Exception {
		// Shifts the view by 10 pixels, so spring positions include the offset.
		f.offsetX = f.appliedOffsetX = 10;
		// Any bad part drops the whole parameter.
		for (String bad : new String[] {"segment 4 size 10,0", "point 2 size 10", "point 2 pos 1,1 size 1,1",
			"point 2 size 1,1 point", "line 2 size 1,1"})
			f.setSprings(bad);
		assertEquals(0, f.springs.size());
		// Spec values are scaled by scale/10: pos 30 gives 3*scale and size 10 adds scale. The
		// repeated point 2 leaves a single spring, listed after the segment and starting at 223
		// plus the offset 10.
		f.setSprings("point 2 size 10,-5 segment 4 pos 30,20 size 10,0 point 2 size 20,0");
		assertEquals(2, f.springs.size());
		Spring segment = (Spring) f.springs.elementAt(0), point = (Spring) f.springs.elementAt(1);
		assertEquals(3 * f.scale, segment.origin.x, 1e-9);
		assertEquals(4 * f.scale, segment.end.x, 1e-9);
		assertEquals(233, point.origin.x, 0);
		assertEquals(233 + 2 * f.scale, point.end.x, 1e-9);
	}

	@Test
	public void springsAnimateOnceOrRoundUntilStopped() throws Exception {
		f.setSprings("point 2 size 20,10 segment 36 pos 30,20 size 0,10");
		Spring[] list = {(Spring) f.springs.elementAt(0), (Spring) f.springs.elementAt(1)};
		int[][] at = {{223, 42}, {113, 76}};
		// At the last frame the springs are fully stretched; frame 0 puts the points back.
		f.moveSprings(list, at, FigureCanvas.frameCount);
		assertEquals(299, point(2).x, 0);
		assertEquals(258, point(27).y, 0);
		f.moveSprings(list, at, 0);
		assertEquals(223, point(2).x, 0);
		assertEquals(221, point(27).y, 0);
		click("animationItem");
		// The animation item, mode 7, plays once and then returns the points to their start.
		assertEquals(7, f.mode);
		Thread.sleep(1000);
		assertTrue(point(2).x > 230);
		f.animation.join(3000);
		assertEquals(223, point(2).x, 0);
		assertEquals(42, point(2).y, 0);
		click("animationItem");
		click("loopItem");
		// The loop item, mode 1, keeps the thread alive. Turning it off stops the thread, clears
		// animation and resets the points.
		assertEquals(1, f.mode);
		Thread.sleep(3000);
		assertTrue(f.animation.isAlive());
		click("loopItem");
		assertEquals(0, f.mode);
		assertTrue(f.animation == null && point(2).x == 223 && point(27).y == 221);
		click("loopItem");
		Thread thread = f.animation;
		// shutdown ends a running loop thread.
		f.shutdown();
		assertFalse(thread.isAlive());
	}

	@Test
	public void opaqueFillingMakesFillsSolid() throws Exception {
		// The fill starts see-through, drawn with alpha 48 in Polygon, so this pixel matches the
		// expected solid colour only once opaque filling is on.
		assertNotEquals(new Color(0xaa00aa), pixel(340, 290));
		click("opaqueItem");
		assertTrue(f.opaqueFilling);
		assertEquals(new Color(0xaa00aa), pixel(340, 290));
	}

	@Test
	public void exportReopensTheSameState() throws Exception {
		f.setSprings("point 2 size 23,18 segment 4 pos 30,20 size 10,-4");
		f.setTraces("point 1 bisector 10");
		// Tool 1 and then next twice leave the figure on step 3 before the step item records it.
		for (int i = 0; i < 3; i++)
			tool(i == 0 ? 1 : 3);
		click("stepItem");
		click("autoControlItem");
		click("loopItem");
		click("opaqueItem");
		String html = export();
		for (String param : new String[] {"spring VALUE=\"point 2 size 23,18 segment 4 pos 30,20 size 10,-4 \"",
			"trace VALUE=\"point 1 bisector 10 \"", "step VALUE=\"point 3\"", "autocontrol", "loop", "opaque"})
			assertTrue(param, html.contains("<PARAM NAME=" + param));
		reopen(html);
		// The reopened page must export the same HTML, so every setting survives the round trip.
		assertEquals(html, export());
		assertTrue(f.autoControl && f.opaqueFilling && point(1).traced && f.mode == 1);
		click("controllerItem");
		html = export();
		// With the controller hidden, the export writes controller false and drops autocontrol.
		assertTrue(html.contains("controller VALUE=\"false\"") && !html.contains("autocontrol"));
		reopen(html);
		assertEquals(html, export());
		assertTrue(f.controllerHidden);
	}

	static void reopen(String html) throws Exception {
		File dir = Files.createTempDirectory("figure").toFile();
		// The figure is copied beside the page, so its file name resolves from there.
		Files.copy(new File("examples/all-kinds.fig").toPath(), new File(dir, "all-kinds.fig").toPath());
		File page = new File(dir, "page.html");
		Files.write(page.toPath(), ("<html><body>\n" + html + "\n</body></html>\n").getBytes());
		Method load = CabriWeb.class.getDeclaredMethod("loadHtmlFile", String.class);
		load.setAccessible(true);
		edt(() -> {
			// Runnable cannot throw checked exceptions, so reflective failures are rethrown
			// unchecked.
			try {
				load.invoke(CabriWeb.instance, page.getPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
