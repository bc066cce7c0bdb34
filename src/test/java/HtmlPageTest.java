/*
 * Drives the running CabriWeb window through its action and item handlers to test how pages
 * holding applet tags are opened, saved and rewritten. start() builds a small site under the
 * user's home, writes two figures and an image, deletes the settings file and launches the program
 * once; every test then shares that instance and its static state. Commands that show a modal
 * dialog run on their own thread through menu(), while the test thread fills the dialog in with
 * answer() or confirm() and then joins that thread. Private parsers and path helpers are reached
 * by reflection through call().
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.event.*;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.Hashtable;
import org.junit.BeforeClass;
import org.junit.Test;

/** Web pages: open, choose an applet, save, rewrite, archive, confirm, round trip. */
public class HtmlPageTest {

	/**
	 * The folders mirror a small site, so a page in pages or out reaches the figures through
	 * "../figs/" and the archive through "../jar/".
	 */
	static File home = new File(System.getProperty("user.home")), pages = new File(home, "site/pages"),
		figs = new File(home, "site/figs"), jar = new File(home, "site/jar"), out = new File(home, "site/out");

	@BeforeClass
	public static void start() throws Exception {
		for (File folder : new File[] {pages, figs, jar, out})
			folder.mkdirs();
		// Copied from the working directory's stubs folder so that the jar folder holds
		// CabriJava.jar when a test picks it as the archive.
		Files.copy(Paths.get("stubs", "CabriJava.jar"), new File(jar, "CabriJava.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		write(new File(figs, "tri.fig"), "point 60 60\npoint 260 80\npoint 140 200\ntriangle 1 2 3 color=0000ff\nsegment 1 2\n");
		write(new File(figs, "two.fig"), "point 50 50\npoint 200 50\nsegment 1 2\n");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(9, 9, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(figs, "back.png"));
		// Without the settings file the program starts from its defaults rather than from a
		// language, border or archive folder saved by an earlier run.
		new File(home, ".CabriJava.properties").delete();
		CabriWeb.main(new String[0]);
		// The sleep and idle() let the window appear and the event queue drain before any test
		// sends events.
		Thread.sleep(1000);
		WindowTest.idle();
	}

	/**
	 * Walks the tree depth first and adds every match in visiting order, so callers can pick a
	 * match by its index.
	 */
	static void collect(Container c, Class kind, java.util.List found) {
		for (Component child : c.getComponents()) {
			if (kind.isInstance(child))
				found.add(child);
			if (child instanceof Container)
				collect((Container) child, kind, found);
		}
	}

	/**
	 * Runs the command on a new thread because a command that opens a modal FileDialog or
	 * ConfirmDialog does not return until it closes; the caller answers the dialog, then joins the
	 * returned thread with a timeout so a stuck command fails a later check instead of hanging the
	 * run.
	 */
	static Thread menu(final String command) {
		Thread thread = new Thread() { public void run() {
			CabriWeb.instance.actionPerformed(new ActionEvent(CabriWeb.instance, ActionEvent.ACTION_PERFORMED, command));
		} };
		thread.start();
		return thread;
	}

	static void item(String label) {
		// The new CheckboxMenuItem belongs to no menu; only its label ties the event to an entry
		// such as a border thickness or a language.
		CabriWeb.instance.itemStateChanged(new ItemEvent(new CheckboxMenuItem(label), ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED));
	}

	/** Checks a box of the Edit menu as a click does. */
	static void tick(int index) {
		// Menu 1 is the Edit menu; the state is set before the event so the box already reads as
		// checked when the handler runs, as it does after a real click.
		CheckboxMenuItem box = (CheckboxMenuItem) CabriWeb.appletWindow.getMenuBar().getMenu(1).getItem(index);
		box.setState(true);
		CabriWeb.instance.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(), ItemEvent.SELECTED));
	}

	/** Answers the file dialog showing; returns the file name it offered. */
	static String answer(File folder, String name) throws Exception {
		// waitFor polls for up to 10 seconds; the name read before it is replaced is the one the
		// program proposed, such as "tri.html" when saving tri.fig.
		FileDialog dialog = (FileDialog) WindowTest.waitFor(FileDialog.class);
		// Answered at once, GTK's chooser can stay on screen, blank, over the window
		Thread.sleep(1000);
		String offered = dialog.getFile();
		// The trailing separator keeps the folder a directory when it is joined to the file name;
		// hiding the dialog lets the blocked show() on the command thread return and read these
		// values.
		dialog.setDirectory(folder.getPath() + File.separator);
		dialog.setFile(name);
		dialog.setVisible(false);
		return offered;
	}

	static void confirm(boolean yes) throws Exception {
		java.util.List buttons = new java.util.ArrayList();
		collect(WindowTest.waitFor(ConfirmDialog.class), Button.class, buttons);
		// Buttons are taken in the order collect finds them, so index 1 is used as Yes and index 0
		// as No.
		final Button button = (Button) buttons.get(yes ? 1 : 0);
		// The click is queued on the event thread rather than sent from here, so the test thread
		// can go straight on to answer the file dialog that may follow.
		EventQueue.invokeLater(new Runnable() { public void run() {
			button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
		} });
	}

	static void open(File folder, String name) throws Exception {
		// With the flag cleared, opening does not first ask whether to save the previous figure, a
		// ConfirmDialog that open() would never answer.
		CabriWeb.figureModified = false;
		// "10" is the open command; the join waits at most five seconds for loading, then idle()
		// lets repainting settle.
		Thread opening = menu("10");
		answer(folder, name);
		opening.join(5000);
		WindowTest.idle();
	}

	static void write(File file, String text) throws IOException {
		// Both helpers use the platform's default charset, so read returns exactly what write
		// stored for the ASCII text used here.
		Files.write(file.toPath(), text.getBytes());
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	static String param(String name, String value) {
		// The program's own output form, so contains() can match saved pages literally:
		// param("border", "3") gives a tab, then <PARAM NAME=border VALUE="3">, then a newline.
		return "\t<PARAM NAME=" + name + " VALUE=\"" + value + "\">\n";
	}

	static String applet(int width, int height, String params) {
		// Written in lower case, with width bare and height quoted, unlike the upper case tags the
		// program saves, so reading must cope with both forms.
		return "<applet code=\"CabriJava.class\" archive=\"CabriJava.jar\" codebase=\"../jar/\" width=" + width
			+ " height=\"" + height + "\">\n" + params + "</applet>\n";
	}

	/** A tag of another applet class, which the program leaves out. */
	static final String CLOCK = "<APPLET CODE=\"Clock.class\" WIDTH=\"80\" HEIGHT=\"80\">\n" + param("file", "clock.txt") + "</APPLET>\n";

	/** The tag in the page, once the clipboard holds it too. */
	static String tag(String page) throws Exception {
		// Needs the upper case form the program writes; the 9 counts the characters of
		// "</APPLET>". It then polls the system clipboard for up to 3 seconds, 30 times 100 ms,
		// until it holds the same text.
		String tag = page.substring(page.indexOf("<APPLET "), page.indexOf("</APPLET>") + 9);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		for (int i = 0; i < 30 && !tag.equals(clipboard.getData(DataFlavor.stringFlavor)); i++)
			Thread.sleep(100);
		assertEquals(tag, clipboard.getData(DataFlavor.stringFlavor));
		return tag;
	}

	static Object call(String name, Class[] types, Object... args) throws Exception {
		// The lookup needs the exact parameter types; the method is then invoked on the running
		// instance.
		Method method = CabriWeb.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(CabriWeb.instance, args);
	}

	@Test
	public void opensAPageWithItsParameters() throws Exception {
		// Eleven parameters besides file, then a Clock tag after the figure's tag, which must not
		// count as a second choice, so no choice dialog appears.
		write(new File(pages, "one.html"), applet(420, 300, param("file", "../figs/tri.fig")
			+ param("lang", "fr") + param("border", "4") + param("bordercolor", "#FF0000") + param("bgcolor", "#FFFF99")
			+ param("xposition", "40") + param("yposition", "30") + param("opaque", "true") + param("controller", "false")
			+ param("loop", "true") + param("step", "point 2") + param("trace", "point 1 ")
			+ param("spring", "point 3 size 10,5 ")) + CLOCK);
		open(pages, "one.html");
		FigureCanvas f = CabriWeb.figure;
		// French turns File into Fichier; step "point 2" gives mode 1 and step 2; trace "point 1 "
		// marks element 0; the codebase resolves to the jar folder with a trailing separator.
		assertEquals(new Dimension(420, 300), f.figureSize);
		assertEquals(4, f.borderThickness);
		assertEquals(new Color(0xFFFF99), f.backgroundColor);
		assertEquals("Fichier", CabriWeb.appletWindow.getMenuBar().getMenu(0).getLabel());
		assertEquals(40, f.offsetX);
		assertTrue(f.opaqueFilling);
		assertFalse(CabriWeb.controllerEnabled);
		assertEquals(1, f.mode);
		assertEquals(2, f.currentStep);
		assertTrue(((FigureElement) f.elements.elementAt(0)).traced);
		assertEquals(1, f.springs.size());
		assertEquals(jar.getPath() + File.separator, CabriWeb.archiveDirectory);
		assertEquals(Color.red, f.borderColor);
		// A tag of another class left open before the figure's tag
		write(new File(pages, "open.html"), CLOCK.substring(0, CLOCK.indexOf('\n') + 1) + applet(200, 150, param("file", "../figs/two.fig")));
		CabriWeb.figureModified = false;
		Thread opening = menu("10");
		answer(pages, "open.html");
		opening.join(5000);
		// The join waits only five seconds, so a thread still alive means reading the page never
		// finishes.
		assertFalse("the page is read for ever", opening.isAlive());
	}

	@Test
	public void choosesOneOfTheApplets() throws Exception {
		// Three CabriJava tags with a Clock tag between the second and third; the list names each
		// by its file parameter, or "applet 3" for the one without one, and gives the Clock tag no
		// entry.
		write(new File(pages, "two.html"), applet(300, 250, param("file", "../figs/tri.fig") + param("bgcolor", "#CCFFCC")
			+ param("opaque", "true") + param("lang", "fr") + param("border", "3") + param("controller", "false"))
			+ "<p>between</p>\n" + applet(350, 280, param("file", "../figs/two.fig") + param("background", "../figs/back.png")
			+ param("autocontrol", "true")) + CLOCK + applet(100, 100, param("lang", "en")));
		open(pages, "two.html");
		final AppletChoiceDialog dialog = (AppletChoiceDialog) WindowTest.waitFor(AppletChoiceDialog.class);
		java.util.List lists = new java.util.ArrayList();
		collect(dialog, java.awt.List.class, lists);
		final java.awt.List list = (java.awt.List) lists.get(0);
		assertArrayEquals(new String[] {"tri.fig", "two.fig", "applet 3"}, list.getItems());
		// Before any choice the first applet's parameters are already in use, as its #CCFFCC
		// background shows.
		assertEquals(new Color(0xCCFFCC), CabriWeb.figure.backgroundColor);
		// Choosing index 2 and then 1: the third tag brings its 100 by 100 size, and the last
		// choice must drop the values the first applet set, which are checked below.
		for (final int choice : new int[] {2, 1}) {
			list.select(choice);
			// invokeAndWait returns only once the handler has run on the event thread, so the
			// figure is loaded before the size is checked.
			EventQueue.invokeAndWait(new Runnable() { public void run() {
				dialog.itemStateChanged(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(choice), ItemEvent.SELECTED));
			} });
			if (choice == 2)
				assertEquals(new Dimension(100, 100), CabriWeb.figure.figureSize);
		}
		dialog.dispose();
		FigureCanvas f = CabriWeb.figure;
		assertEquals("two.fig", CabriWeb.figureName);
		assertNotNull(f.backgroundImage);
		assertTrue(f.autoControl);
		// Not set here: the defaults, not the first applet's values.
		assertEquals(Color.white, f.backgroundColor);
		assertEquals(1, f.borderThickness);
		assertFalse(f.opaqueFilling);
		Menu edit = CabriWeb.appletWindow.getMenuBar().getMenu(1);
		assertTrue(edit.getItem(14).isEnabled() && !((CheckboxMenuItem) edit.getItem(15)).getState());
		// The second applet has no lang parameter, so the labels go back to English.
		assertEquals("File", CabriWeb.appletWindow.getMenuBar().getMenu(0).getLabel());
	}

	@Test
	public void savesAFigureAsAPage() throws Exception {
		open(figs, "tri.fig");
		// The figure fills the window's figure area: the applet less the scrollbars
		assertEquals(new Dimension(CabriWeb.instance.getWidth() - CabriWeb.frameInsetX,
			CabriWeb.instance.getHeight() - CabriWeb.frameInsetY), CabriWeb.figure.figureSize);
		// With no archive folder, saving asks for the archive first, so two file dialogs come in
		// turn, the jar and then the page, and the names they proposed are checked.
		CabriWeb.archiveDirectory = "";
		// Border thickness 3, which must come back as the border parameter.
		item("3");
		Thread saving = menu("11");
		assertEquals("CabriJava.jar", answer(jar, "CabriJava.jar"));
		assertEquals("tri.html", answer(out, "tri.html"));
		saving.join(5000);
		// The chosen jar's folder is kept with a trailing separator, and the page in out reaches
		// it through "../jar/".
		assertEquals(jar.getPath() + File.separator, CabriWeb.archiveDirectory);
		String page = read(new File(out, "tri.html")), tag = tag(page);
		assertTrue(page, page.startsWith("<HTML>") && tag.contains(" CODEBASE=\"../jar/\">"));
		assertTrue(tag, tag.contains(param("file", "../figs/tri.fig")));
		assertTrue(tag, tag.contains(param("border", "3")));
	}

	@Test
	public void rewritesAnOpenedPageInPlace() throws Exception {
		String before = "<html><body>\n<p>Before</p>\n", after = "\n<p>After</p>\n</body></html>\n";
		File page = new File(pages, "four.html");
		// The tag is trimmed so no newline separates it from the text after it; the rewrite must
		// keep the surrounding text exactly and put its own tag where the old one was.
		write(page, before + applet(300, 200, param("file", "../figs/tri.fig") + param("border", "4")).trim() + after);
		// Even with no archive folder, saving an opened page must ask nothing: no dialog is
		// answered, so the join has to find the thread finished.
		CabriWeb.archiveDirectory = "";
		open(pages, "four.html");
		item("2");
		Thread saving = menu("11");
		saving.join(5000);
		assertFalse("a dialog was shown", saving.isAlive());
		String text = read(page);
		assertEquals(before + tag(text) + after, text);
		assertTrue(text, text.contains(" CODEBASE=\"../jar/\">"));
		// The parameters come out in the order file, lang, border, with lang written though the
		// page had none.
		assertTrue(text, text.contains(param("file", "../figs/tri.fig") + param("lang", "en") + param("border", "2")));
	}

	@Test
	public void choosingTheArchiveIsKeptInTheSettings() throws Exception {
		// "14" asks for the archive through a file dialog; the folder is then stored in the
		// settings file, matched between newlines so it must be a whole line.
		Thread choosing = menu("14");
		answer(jar, "CabriJava.jar");
		choosing.join(5000);
		String settings = read(new File(home, ".CabriJava.properties"));
		assertTrue(settings, settings.contains("\narchive.directory=" + jar.getPath() + File.separator + "\n"));
	}

	@Test
	public void opensAnotherFigureAfterAskingToSaveTheChangedPage() throws Exception {
		File page = new File(pages, "six.html");
		// Two rounds, each rewriting and reopening the page so both start alike: No leaves the
		// page as it was, Yes saves border 4 into it before the other figure opens.
		for (boolean yes : new boolean[] {false, true}) {
			write(page, applet(300, 200, param("file", "../figs/tri.fig") + param("step", "point 1")));
			open(pages, "six.html");
			item("4");
			Thread opening = menu("10");
			// The save question comes before the open dialog, so it is answered first.
			confirm(yes);
			answer(figs, "two.fig");
			opening.join(5000);
			assertEquals(yes, read(page).contains(param("border", "4")));
			assertEquals(3, CabriWeb.figure.currentStep);
		}
	}

	/** Run in a child JVM: opens the page named, changes its border, quits and answers Yes. */
	public static void main(String[] args) throws Exception {
		// Every path, a failed step included, reaches the exit with code 1, so the 0 the parent
		// expects can only come from the program quitting itself after saving; the 20 second sleep
		// leaves time for that.
		try {
			CabriWeb.main(new String[0]);
			WindowTest.idle();
			open(new File(args[0]).getParentFile(), new File(args[0]).getName());
			// Border 5 changes the figure, so quitting with "17" asks whether to save the page.
			item("5");
			menu("17");
			confirm(true);
			Thread.sleep(20000);
		} finally {
			System.exit(1);
		}
	}

	@Test
	public void quittingAsksToSaveTheChangedPage() throws Exception {
		File page = new File(pages, "quit.html"), child = new File(home, "child");
		write(page, applet(300, 200, param("file", "../figs/tri.fig")));
		child.mkdirs();
		// Same class path but its own home folder, so the child's settings file stays apart from
		// this JVM's; inheritIO puts its output in the test log.
		Process quitting = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Duser.home=" + child, "HtmlPageTest", page.getPath()).inheritIO().start();
		assertEquals(0, quitting.waitFor());
		assertTrue(read(page).contains(param("border", "5")));
	}

	@Test
	public void aSavedPageOpensWithTheSameSettings() throws Exception {
		open(figs, "tri.fig");
		// With the archive folder set, only the page's file dialog shows.
		CabriWeb.archiveDirectory = jar.getPath() + File.separator;
		item("3");
		// The ticked boxes, colours, scroll, traces, springs, step, loop and language are all
		// changed so that each shows up as a parameter, checked in the loop below.
		tick(13);
		tick(15);
		CabriWeb.borderColor = 0x336699;
		CabriWeb.backgroundColor = 0xFFCC00;
		// Lowering the scrollbar value by 25 moves the figure; the offset it gives is kept in x
		// and must come back from the xposition parameter.
		CabriWeb.instance.adjustmentValueChanged(new AdjustmentEvent(CabriWeb.horizontalScrollbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
			AdjustmentEvent.TRACK, CabriWeb.horizontalScrollbar.getValue() - 25));
		int x = CabriWeb.figure.offsetX;
		CabriWeb.figure.setTraces("point 1 segment 5 ");
		CabriWeb.figure.setSprings("point 2 size 10,5 segment 5 pos 20,30 size -10,15 ");
		CabriWeb.figure.currentStep = 4;
		tick(10);
		tick(9);
		item("fr");
		Thread saving = menu("11");
		answer(out, "trip.html");
		saving.join(5000);
		String first = read(new File(out, "trip.html")), tag = tag(first);
		for (String p : new String[] {"border", "bordercolor", "bgcolor", "opaque", "controller", "spring", "trace", "step", "xposition", "loop"})
			assertTrue(p + " in " + tag, tag.contains("<PARAM NAME=" + p + " VALUE="));
		open(out, "trip.html");
		FigureCanvas f = CabriWeb.figure;
		assertEquals(new Color(0xFFCC00), f.backgroundColor);
		assertEquals(new Color(0x336699), f.borderColor);
		assertTrue(f.opaqueFilling);
		assertEquals(1, f.mode);
		assertEquals(4, f.currentStep);
		assertEquals(2, f.springs.size());
		assertEquals(x, f.offsetX);
		// The reopened page saves in place with no dialog and must match the first save exactly,
		// so a round trip loses and reorders nothing.
		saving = menu("11");
		saving.join(5000);
		assertEquals(first, read(new File(out, "trip.html")));
	}

	static Hashtable params(String html) throws Exception {
		// Fills the static fields the parser reads: the page, a lower case copy for searching
		// without regard to case, and the range from 0 to the last '>'.
		CabriWeb.htmlContent = html;
		CabriWeb.lowerHtml = html.toLowerCase();
		CabriWeb.htmlStart = 0;
		CabriWeb.htmlEnd = html.lastIndexOf('>');
		return (Hashtable) call("parseAppletParams", new Class[0]);
	}

	@Test
	public void parametersAreReadWhateverTheirQuotesAndCase() throws Exception {
		// Mixes upper and lower case names, quoted and bare values, and spaces round '=', and
		// keeps the spaces inside values; the 7 entries are the three tag attributes and the four
		// parameters.
		Hashtable p = params("<APPLET CODE=\"CabriJava.class\" WIDTH=300 Height=\"200\">\n<PARAM NAME=File VALUE=\"My Figure.fig\">\n"
			+ "<param name=\"LANG\" value=fr>\n<Param Name=bgcolor Value = \"#FFcc00\">\n<PARAM NAME=trace VALUE=\"point 1 segment 4 \">\n</applet>");
		// Clears the page text that params() left behind.
		CabriWeb.htmlContent = "";
		assertEquals("300", p.get("width"));
		assertEquals("My Figure.fig", p.get("file"));
		assertEquals("fr", p.get("lang"));
		assertEquals("#FFcc00", p.get("bgcolor"));
		assertEquals("point 1 segment 4 ", p.get("trace"));
		assertNull(p.get("border"));
		assertEquals(7, p.size());
	}

	@Test
	public void coloursAndNumbersFallBackToTheirDefaults() throws Exception {
		Class[] types = {String.class, int.class};
		// "#" marks hexadecimal and plain digits are decimal; null or text that is not a number,
		// such as "red", gives the default passed in.
		assertEquals(0xFF0000, call("parseIntOrHex", types, "#FF0000", 0));
		assertEquals(255, call("parseIntOrHex", types, "255", 0));
		assertEquals(0xFFFFFF, call("parseIntOrHex", types, null, 0xFFFFFF));
		assertEquals(0xFFFFFF, call("parseIntOrHex", types, "red", 0xFFFFFF));
	}

	static Object there(String file, String folder) throws Exception {
		// Gives the path from folder to file, with spaces encoded as %20.
		return call("encodedRelativePath", new Class[] {String.class, String.class, boolean.class}, file, folder, false);
	}

	static Object back(String codeBase) throws Exception {
		// Resolves a codebase against the page /a/b/p.html, so "../../d/e/" climbs to / and then
		// goes into d/e/.
		return call("relativePath", new Class[] {String.class, String.class}, codeBase, "/a/b/p.html");
	}

	@Test
	public void pathsAreRelativeToThePage() throws Exception {
		// From the page's folder /a/b/ to the same folder, a child, the parent, a sibling, and back.
		assertEquals("f.fig", there("/a/b/f.fig", "/a/b/"));
		assertEquals("c/f.fig", there("/a/b/c/f.fig", "/a/b/"));
		assertEquals("../f.fig", there("/a/f.fig", "/a/b/"));
		assertEquals("../c/my%20f.fig", there("/a/c/my f.fig", "/a/b/"));
		// The base may name a page: /a/b/p.html acts as its folder /a/b/.
		assertEquals("../c/", there("/a/c/", "/a/b/p.html"));
		assertEquals("/a/b/c/", back("c/"));
		assertEquals("/a/", back("../"));
		assertEquals("/a/c/", back("../c/"));
		assertEquals("/d/e/", back("../../d/e/"));
	}
}
