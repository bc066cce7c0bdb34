/*
 * Tests the main window by starting CabriWeb once with no settings file and sending its handlers
 * the events a menu, scrollbar or mouse would send. Some tests read screen pixels with Robot, so a
 * display is needed. The static helpers idle, waitFor, find, menu and item are shared with the
 * other test classes. One test starts a child JVM through main() to check quitting and the
 * settings written on exit.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the window does, through CabriWeb.main() under a display. */
public class WindowTest {

	@BeforeClass
	public static void start() throws Exception {
		// user.home may point to a folder that does not exist yet.
		new File(System.getProperty("user.home")).mkdirs();
		new File(System.getProperty("user.home"), ".CabriJava.properties").delete();
		CabriWeb.main(new String[0]);
		idle();
	}

	static void idle() throws Exception {
		// The sleep gives native window events time to arrive; invokeAndWait with an empty task
		// returns only after every event queued before it has been handled.
		Thread.sleep(300);
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
	}

	static Window waitFor(Class kind) throws Exception {
		// 100 tries of 100 ms give 10 seconds; the first showing match in getWindows() order is
		// returned.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (kind.isInstance(w) && w.isShowing())
					return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + kind.getName() + " showing");
	}

	static Component find(Container c, Class kind) {
		for (Component child : c.getComponents()) {
			if (kind.isInstance(child))
				return child;
			// find runs twice on a matching branch, once to test and once to return, so the result
			// is the first match depth first.
			if (child instanceof Container && find((Container) child, kind) != null)
				return find((Container) child, kind);
		}
		return null;
	}

	static void menu(String command) {
		// Runs on the caller's thread, so a command that opens a modal dialog blocks the caller
		// until the dialog closes.
		CabriWeb.instance.actionPerformed(new ActionEvent(CabriWeb.instance, ActionEvent.ACTION_PERFORMED, command));
	}

	static void item(String label) {
		CabriWeb.instance.itemStateChanged(new ItemEvent(new CheckboxMenuItem(label), ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED));
	}

	static Color pixel(int x, int y) throws Exception {
		// Coordinates are relative to the figure's top left corner on screen; Robot reads whatever
		// the screen shows there.
		Point p = CabriWeb.figure.getLocationOnScreen();
		return new Robot().getPixelColor(p.x + x, p.y + y);
	}

	@Test
	public void startsToItsWindow() throws Exception {
		MenuBar bar = CabriWeb.appletWindow.getMenuBar();
		assertEquals("File", bar.getMenu(0).getLabel());
		assertEquals("Edit", bar.getMenu(1).getLabel());
		assertTrue(CabriWeb.figure.isShowing());
		assertTrue(CabriWeb.verticalScrollbar.isShowing() && CabriWeb.horizontalScrollbar.isShowing());
		// Names resolve inside the working directory
		assertEquals(new File("pom.xml").getAbsoluteFile(), new File(new java.net.URL(CabriWeb.instance.getCodeBase(), "pom.xml").getPath()));
		assertEquals(new File("pom.xml").getAbsoluteFile(), new File(new java.net.URL(CabriWeb.instance.getDocumentBase(), "pom.xml").getPath()));
	}

	@Test
	public void aboutOpensAndCloses() throws Exception {
		menu("217");
		Dialog about = (Dialog) waitFor(AboutDialog.class);
		Button ok = (Button) find(about, Button.class);
		ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
		assertFalse(about.isShowing());
	}

	@Test
	public void languagesRelabelTheMenus() throws Exception {
		item("fr");
		Menu edit = CabriWeb.appletWindow.getMenuBar().getMenu(1);
		assertEquals("Fichier", CabriWeb.appletWindow.getMenuBar().getMenu(0).getLabel());
		assertEquals("Edition", edit.getLabel());
		Menu languages = (Menu) edit.getItem(12);
		assertFalse(languages.getItem(2).isEnabled());
		assertEquals("de", languages.getItem(2).getLabel());
		item("en");
		assertEquals("File", CabriWeb.appletWindow.getMenuBar().getMenu(0).getLabel());
		// Switching back to English relabels item 7 of File as Quit.
		assertEquals("Quit", CabriWeb.appletWindow.getMenuBar().getMenu(0).getItem(7).getLabel());
	}

	@Test
	public void colourChooserPicksTheBackground() throws Exception {
		// chooseBackColor does not return until the chooser closes, so it runs on its own thread.
		Thread chooser = new Thread() { public void run() { CabriWeb.instance.chooseBackColor(); } };
		chooser.start();
		Dialog dialog = (Dialog) waitFor(CabriWeb.ColorChooser.class);
		idle();
		Insets insets = dialog.getInsets();
		// The third cell of the first row is #FFFF99.
		for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_CLICKED})
			dialog.dispatchEvent(new MouseEvent(dialog, id, 0, 0, insets.left + 35, insets.top + 8, 1, false));
		chooser.join(5000);
		assertEquals(new Color(255, 255, 153), CabriWeb.figure.backgroundColor);
		idle();
		// After idle() lets the repaint run, the screen shows the chosen colour.
		assertEquals(new Color(255, 255, 153), pixel(100, 100));
	}

	@Test
	public void borderThicknessKeepsOneEntryChecked() throws Exception {
		// Three choices in a row, 0 among them, must leave only entry 4 of the six in the
		// thickness submenu, Edit item 4, checked.
		item("3");
		item("0");
		item("4");
		assertEquals(4, CabriWeb.figure.borderThickness);
		Menu thickness = (Menu) CabriWeb.appletWindow.getMenuBar().getMenu(1).getItem(4);
		for (int i = 0; i < 6; i++)
			assertEquals(i == 4, ((CheckboxMenuItem) thickness.getItem(i)).getState());
		idle();
		// At x 3 the pixel lies inside the 4 pixel border.
		assertEquals(CabriWeb.figure.borderColor, pixel(3, 50));
	}

	@Test
	public void backgroundImageIsDrawn() throws Exception {
		File image = new File(System.getProperty("user.home"), "back.png");
		java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 40, 40);
		javax.imageio.ImageIO.write(red, "png", image);
		// "21" asks for a background image through a file dialog; the loop allows up to 30 idle()
		// calls for the image to load and be drawn.
		Thread chooser = new Thread() { public void run() { menu("21"); } };
		chooser.start();
		HtmlPageTest.answer(image.getParentFile(), image.getName());
		chooser.join(5000);
		for (int i = 0; i < 30 && !Color.red.equals(pixel(20, 20)); i++)
			idle();
		assertEquals(Color.red, pixel(20, 20));
	}

	@Test
	public void scrollbarsAndResizingMoveTheFigure() throws Exception {
		int x = CabriWeb.figure.offsetX;
		int value = CabriWeb.horizontalScrollbar.getValue();
		CabriWeb.instance.adjustmentValueChanged(new AdjustmentEvent(CabriWeb.horizontalScrollbar,
			AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value + 30));
		// Raising the scrollbar value by 30 moves the figure 30 pixels left.
		assertEquals(x - 30, CabriWeb.figure.offsetX);
		CabriWeb.appletWindow.setSize(800, 600);
		idle();
		assertEquals(CabriWeb.instance.getWidth() - CabriWeb.frameInsetX, CabriWeb.figure.figureSize.width);
	}

	@Test
	public void settingsAreSavedAndReadBack() throws Exception {
		File settings = new File(System.getProperty("user.home"), ".CabriJava.properties");
		Method load = CabriWeb.class.getDeclaredMethod("loadSettingsFile");
		load.setAccessible(true);
		// With no file, loading gives the defaults en and 1; "15" saves the current values, and
		// loading again must bring back fr and 2.
		settings.delete();
		load.invoke(null);
		assertEquals("en", CabriWeb.language);
		assertEquals(1, CabriWeb.borderThickness);
		CabriWeb.language = "fr";
		CabriWeb.borderThickness = 2;
		menu("15");
		assertTrue(settings.isFile());
		CabriWeb.language = "en";
		load.invoke(null);
		assertEquals("fr", CabriWeb.language);
		assertEquals(2, CabriWeb.borderThickness);
		// Settings without the archive folder are saved again
		HtmlPageTest.write(settings, "language=fr\n");
		load.invoke(null);
		menu("15");
		assertTrue(HtmlPageTest.read(settings).contains("archive.directory="));
	}

	/** Run in a child JVM: starts, then quits by the menu or by closing the window. */
	public static void main(String[] args) throws Exception {
		// Any argument makes it close the window instead of using the Quit command "17"; either
		// way the program itself must end the JVM with 0.
		CabriWeb.main(args);
		idle();
		if (args.length > 0)
			CabriWeb.appletWindow.dispatchEvent(new WindowEvent(CabriWeb.appletWindow, WindowEvent.WINDOW_CLOSING));
		else
			menu("17");
	}

	@Test
	public void quitSavesAndExitsWithZero() throws Exception {
		// The settings file is deleted each round, so the file read afterwards is the one the
		// child wrote.
		File home = new File(System.getProperty("user.home"), "child");
		for (String way : new String[] {"menu", "close"}) {
			home.mkdirs();
			new File(home, ".CabriJava.properties").delete();
			ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "WindowTest");
			if (way.equals("close"))
				builder.command().add("close");
			Process child = builder.inheritIO().start();
			assertEquals(0, child.waitFor());
			// The applet's own size, as given at the start: the next start makes the same window
			String settings = HtmlPageTest.read(new File(home, ".CabriJava.properties"));
			assertTrue(settings, settings.contains("figure.width=" + CabriWeb.defaultWidth + "\n") && settings.contains("figure.height=" + CabriWeb.defaultHeight + "\n"));
		}
	}
}
