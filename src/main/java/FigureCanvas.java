import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The figure view: background, figure elements, border and controller, read from a figure file
 * (one element a line, see README), dragged with the mouse. Besides dragging (mode 0), the view
 * draws springs (mode 5), traces elements (mode 6), animates the springs once (mode 7) or round
 * and round (mode 1), and replays its construction step by step.
 */
class FigureCanvas extends Canvas implements MouseListener, MouseMotionListener, Runnable {

	static double maxScale = 10;
	// pixels in a centimetre at 96 pixels an inch
	static double pixelSize = 96 / 2.54;
	static ResourceBundle messages;
	// controller bar height and tool width, in pixels
	static final int barHeight = 22, toolWidth = 24;
	// tips of the controller tools 1 to 5: first, previous, next and last step, the figure's URL
	static final String[] toolTips = {"", "stepfirst", "stepprevious", "stepnext", "steplast", "figureurl"};
	// the spring animation: milliseconds a frame, frames from origin to end; the replay: milliseconds a step
	static final int frameDelay = 40, frameCount = 25, stepDelay = 1000;

	Vector elements = new Vector();
	Vector steps = new Vector();
	int currentStep = 0;
	Vector springs = new Vector();
	int mode = 0;
	boolean autoControl = false;
	// pixels in a unit of the spring parameter (a centimetre)
	double scale = pixelSize;
	Locale figureLocale = Locale.ENGLISH;
	Color backgroundColor;
	Color borderColor;
	int borderThickness;
	Dimension figureSize;
	int offsetX = 0, offsetY = 0;
	boolean enabled = true;
	java.net.URL figureUrl = null;
	int toolHover = 0;
	boolean opaqueFilling = false;

	Image backgroundImage = null;
	Image buffer = null;
	FigureElement dragged = null;
	int lastX, lastY;
	int appliedOffsetX = 0, appliedOffsetY = 0;
	boolean controllerHidden = false;
	// the spring being drawn in mode 5
	Spring newSpring = null;
	// the threads of the spring animation and of the replay (auto control); null when stopped
	Thread animation = null, replay = null;
	// past positions of each traced element: a Vector of PointD or SegmentD, figure coordinates
	Hashtable traceMarks = new Hashtable();

	FigureCanvas(int width, int height, String figureFile, Color borderColor, int borderThickness,
		     Color backgroundColor, String language, String backgroundImage, CabriWeb owner) {
		// owner, the main class, shows the view in CabriWeb.appletWindow, where its dialogs go
		setLanguage(language == null ? "en" : language);
		configure(width, height, borderThickness, borderColor, backgroundColor, backgroundImage);
		addMouseListener(this);
		addMouseMotionListener(this);
		if (figureFile != null)
			loadFigure(figureFile, language, 0, 0, true, false, false, false, -1);
	}

	public void configure(int width, int height, int borderThickness, Color borderColor,
			      Color backgroundColor, String backgroundImagePath) {
		figureSize = new Dimension(width, height);
		this.borderThickness = borderThickness;
		this.borderColor = borderColor;
		this.backgroundColor = backgroundColor;
		setBackgroundImage(backgroundImagePath);
		repaint();
	}

	public void setBackgroundImage(String path) {
		backgroundImage = null;
		// Only an existing file is loaded. Any other path leaves no image.
		if (path == null || path.equals("") || !new File(path).isFile())
			return;
		Image image = Toolkit.getDefaultToolkit().createImage(path);
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			// Waits for the load so paint never draws half an image. An interrupt ends the wait,
			// and a load error leaves no image.
			tracker.waitForAll();
		} catch (InterruptedException e) {
		}
		if (!tracker.isErrorAny())
			backgroundImage = image;
	}

	public void setLanguage(String language) {
		// English is the bundle with no suffix. A language without its own file falls back to
		// English, locale included.
		String suffix = language.equals("en") ? "" : "_" + language;
		InputStream in = CabriWeb.class.getResourceAsStream("languages" + suffix + ".properties");
		if (in == null) {
			language = "en";
			in = CabriWeb.class.getResourceAsStream("languages.properties");
		}
		try {
			messages = new PropertyResourceBundle(in);
			in.close();
		} catch (Exception e) {
			System.out.println("Error reading messages : " + e);
		}
		figureLocale = new Locale(language, "", "");
		repaint();
	}

	public void resize(Dimension size) {
		figureSize = size;
		repaint();
	}

	public Dimension getPreferredSize() {
		return figureSize;
	}

	// Spring ends are kept in view pixels: they follow the figure when it is scrolled.
	public void applyOffsets() {
		for (int i = 0; i < springs.size(); i++) {
			Spring spring = (Spring) springs.elementAt(i);
			spring.origin.x += offsetX - appliedOffsetX;
			spring.origin.y += offsetY - appliedOffsetY;
			spring.end.x += offsetX - appliedOffsetX;
			spring.end.y += offsetY - appliedOffsetY;
		}
		appliedOffsetX = offsetX;
		appliedOffsetY = offsetY;
	}

	public void reset() {
		// Both threads are stopped and joined before their data are replaced.
		stopAnimation();
		stopReplay();
		elements = new Vector();
		steps = new Vector();
		springs = new Vector();
		currentStep = 0;
		mode = 0;
		dragged = null;
		newSpring = null;
		traceMarks = new Hashtable();
		figureUrl = null;
		repaint();
	}

	public void loadFigure(String path, String language, int x, int y, boolean controller,
			       boolean autoControl, boolean loop, boolean opaque, int stepIndex) {
		reset();
		setLanguage(language);
		// With applied offsets equal to the new ones, applyOffsets moves nothing until the offset
		// changes.
		offsetX = appliedOffsetX = x;
		offsetY = appliedOffsetY = y;
		int lineNumber = 0;
		String line = "";
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				// Each element is updated as it is read, so later lines that refer to it see it
				// computed. Numbers count elements only, so blank and comment lines take none.
				FigureElement element = readElement(line);
				if (element != null) {
					element.canvas = this;
					element.update();
					elements.addElement(element);
				}
			}
			reader.close();
			figureUrl = new File(path).toURI().toURL();
		} catch (Exception e) {
			// Any error drops the whole figure. The message gives the 1-based line number and the
			// line's text.
			reset();
			showMessage(path + "\n" + messages.getString("badline") + " " + lineNumber + " : " + e.getMessage() + "\n" + line);
			return;
		}
		// One step an element, so that a step and an element share their number (the step
		// parameter names the element of the step).
		for (int i = 0; i < elements.size(); i++)
			steps.addElement(elements.elementAt(i));
		// An index outside 0 to the number of steps shows all: with 12 elements, 20 gives 12.
		currentStep = stepIndex >= 0 && stepIndex <= steps.size() ? stepIndex : steps.size();
		hideController(!controller);
		setOpaqueFilling(opaque);
		// auto control needs the controller (the menu turns it off with the controller)
		setAutoControl(autoControl && controller);
		setLoop(loop);
		checkEnabled();
		repaint();
	}

	void showMessage(String text) {
		if (CabriWeb.appletWindow != null)
			showDialog(new MessageDialog2(CabriWeb.appletWindow, text, new java.util.StringTokenizer(text, "\n").countTokens()));
	}

	// Shows a dialog of the view over the program's window.
	void showDialog(java.awt.Dialog dialog) {
		dialog.pack();
		dialog.setLocation(CabriWeb.appletWindow.getLocation().x + 40, CabriWeb.appletWindow.getLocation().y + 60);
		dialog.setVisible(true);
	}

	// Recomputes every element in order.
	void updateAll() {
		for (int i = 0; i < elements.size(); i++)
			((FigureElement) elements.elementAt(i)).update();
	}

	boolean shown(FigureElement element) {
		// An element outside the steps is always shown. At step k the first k elements are shown.
		int step = steps.indexOf(element);
		return !element.hidden && (step == -1 || step < currentStep);
	}

	// The figure can be dragged only in mode 0, all of it shown, and not replayed.
	void checkEnabled() {
		boolean draggable = mode == 0 && !autoControl && currentStep == steps.size();
		// Elements are recomputed only when the draggable state changes.
		if (draggable != enabled) {
			enabled = draggable;
			updateAll();
		}
	}

	// The element numbered number (from 1, as in the figure file), whose kind word is kind.
	FigureElement elementOf(String kind, String number) {
		// kind is the kind word of the element's figure line, which readElement stores. A number
		// outside the figure throws.
		FigureElement element = (FigureElement) elements.elementAt(Integer.parseInt(number) - 1);
		if (!element.kind.equals(kind))
			throw new IllegalArgumentException("element " + number + " is not a " + kind);
		return element;
	}

	// Where a point is in the view, in pixels.
	PointD viewPosition(FixedElement point) {
		return new PointD(point.x + offsetX, point.y + offsetY);
	}

	// A pair "x,y" in tenths of a unit, in pixels.
	PointD tenths(String pair) {
		int comma = pair.indexOf(',');
		// At the default scale, about 37.8 pixels a centimetre, "10,5" gives (37.8, 18.9). A pair
		// without a comma throws.
		return new PointD(Double.parseDouble(pair.substring(0, comma)) * scale / 10,
			Double.parseDouble(pair.substring(comma + 1)) * scale / 10);
	}

	/**
	 * Traces the elements listed as "kind number ...". A value that cannot be read traces
	 * nothing.
	 */
	public void setTraces(String traces) {
		Vector words = splitWords(traces);
		Vector traced = new Vector();
		try {
			// Every entry is read before any is applied, so an error such as a kind without a
			// number leaves the traces as they were.
			for (int i = 0; i < words.size(); i += 2)
				traced.addElement(elementOf((String) words.elementAt(i), (String) words.elementAt(i + 1)));
		} catch (Exception e) {
			System.out.println("Error in trace parameter : " + e);
			return;
		}
		for (int i = 0; i < traced.size(); i++)
			setTraced((FigureElement) traced.elementAt(i), true);
	}

	/**
	 * Defines the springs listed as "kind number [pos x,y] size w,h ...": pos (the origin, only
	 * for an element that is not a point; a point's origin is where it is) and size (from the
	 * origin to the end) in tenths of a unit. A value that cannot be read defines no spring.
	 */
	public void setSprings(String value) {
		Vector words = splitWords(value);
		Vector defined = new Vector();
		// As with traces, every spring is read before any is added.
		try {
			int i = 0;
			while (i < words.size()) {
				FigureElement element = elementOf((String) words.elementAt(i), (String) words.elementAt(i + 1));
				i += 2;
				PointD origin;
				if (element instanceof FixedElement)
					origin = viewPosition((FixedElement) element);
				else if (words.elementAt(i).equals("pos")) {
					origin = tenths((String) words.elementAt(i + 1));
					i += 2;
				} else
					throw new IllegalArgumentException("no pos for element " + words.elementAt(i - 1));
				if (!words.elementAt(i).equals("size"))
					throw new IllegalArgumentException("no size for element " + words.elementAt(i - 1));
				PointD size = tenths((String) words.elementAt(i + 1));
				i += 2;
				PointD end = new PointD(origin.x + size.x, origin.y + size.y);
				defined.addElement(new Spring(element, origin, end));
			}
		} catch (Exception e) {
			System.out.println("Error in spring parameter : " + e);
			return;
		}
		for (int i = 0; i < defined.size(); i++)
			addSpring((Spring) defined.elementAt(i));
		repaint();
	}

	// An element has one spring at most: a new one replaces the old one; one of no length is none.
	synchronized void addSpring(Spring spring) {
		// Walking backwards keeps a removal from skipping the next spring.
		for (int i = springs.size() - 1; i >= 0; i--)
			if (((Spring) springs.elementAt(i)).element == spring.element)
				springs.removeElementAt(i);
		// A spring of no length therefore only removes the element's old one.
		if (spring.end.x != spring.origin.x || spring.end.y != spring.origin.y)
			springs.addElement(spring);
	}

	// Turns the trace of an element on or off; a traced one starts with its present position.
	void setTraced(FigureElement element, boolean traced) {
		element.traced = traced;
		// Old marks are dropped even when the trace stays on.
		traceMarks.remove(element);
		if (traced)
			recordTrace(element);
		repaint();
	}

	void recordTraces() {
		for (int i = 0; i < elements.size(); i++) {
			FigureElement element = (FigureElement) elements.elementAt(i);
			if (element.traced && element.valid && shown(element))
				recordTrace(element);
		}
	}

	// Keeps the position of a point (PointD) or a straight line (SegmentD), once each.
	void recordTrace(FigureElement element) {
		Vector marks = (Vector) traceMarks.get(element);
		if (marks == null) {
			marks = new Vector();
			traceMarks.put(element, marks);
		}
		// Elements that are neither points nor straight lines get an empty list and leave no
		// marks.
		if (element instanceof FixedElement) {
			FixedElement p = (FixedElement) element;
			for (int i = 0; i < marks.size(); i++)
				if (((PointD) marks.elementAt(i)).x == p.x && ((PointD) marks.elementAt(i)).y == p.y)
					return;
			marks.addElement(new PointD(p.x, p.y));
		} else if (element instanceof Baseline) {
			Baseline line = (Baseline) element;
			double dx = line.aim.x - line.anchor.x, dy = line.aim.y - line.anchor.y;
			SegmentD s = new SegmentD(line.anchor.x + line.lowest() * dx, line.anchor.y + line.lowest() * dy,
				line.anchor.x + line.highest() * dx, line.anchor.y + line.highest() * dy);
			for (int i = 0; i < marks.size(); i++) {
				SegmentD m = (SegmentD) marks.elementAt(i);
				if (m.x1 == s.x1 && m.y1 == s.y1 && m.x2 == s.x2 && m.y2 == s.y2)
					return;
			}
			marks.addElement(s);
		}
	}

	// Mode 1: the spring animation goes round until the loop is turned off.
	public void setLoop(boolean loop) {
		// A loop already running in mode 1 is not restarted.
		if (loop && (mode != 1 || animation == null || !animation.isAlive())) {
			mode = 1;
			prepareAnimation();
			startAnimation();
		} else if (!loop && mode == 1) {
			mode = 0;
			stopAnimation();
		}
		checkEnabled();
		repaint();
	}

	public void setOpaqueFilling(boolean opaque) {
		opaqueFilling = opaque;
		repaint();
	}

	// The construction replays itself, one step every stepDelay, until turned off.
	public void setAutoControl(boolean autoControl) {
		// The old replay thread is stopped first, so at most one runs.
		stopReplay();
		this.autoControl = autoControl;
		if (autoControl) {
			replay = new Thread(this, "replay");
			replay.start();
		}
		checkEnabled();
		repaint();
	}

	public void hideController(boolean hidden) {
		controllerHidden = hidden;
		// Hiding the controller also ends the replay.
		if (hidden && autoControl)
			setAutoControl(false);
		repaint();
	}

	// Stops the running animation, then puts each spring of a point where the point is now.
	public void prepareAnimation() {
		// The animation is stopped first so it does not move elements while the springs are
		// shifted.
		stopAnimation();
		synchronized (this) {
			for (int i = 0; i < springs.size(); i++) {
				Spring spring = (Spring) springs.elementAt(i);
				if (spring.element instanceof FixedElement) {
					// Only the springs of points move, translated whole so their size stays. Other
					// springs keep their place.
					double dx = ((FixedElement) spring.element).x + offsetX - spring.origin.x;
					double dy = ((FixedElement) spring.element).y + offsetY - spring.origin.y;
					spring.origin.x += dx;
					spring.origin.y += dy;
					spring.end.x += dx;
					spring.end.y += dy;
				}
			}
		}
		repaint();
	}

	// Moves each spring's element from its origin to its end and back: once in mode 7, round
	// and round in mode 1.
	public void startAnimation() {
		stopAnimation();
		animation = new Thread(this, "animation");
		animation.start();
	}

	void stopAnimation() {
		Thread thread = animation;
		// The field is cleared before the interrupt, so the thread's own test of it fails and the
		// thread ends.
		animation = null;
		stop(thread);
	}

	void stopReplay() {
		Thread thread = replay;
		replay = null;
		stop(thread);
	}

	// Asks a thread to end and waits for it.
	void stop(Thread thread) {
		// A thread stopping itself returns at once, since joining itself would never end.
		if (thread == null || thread == Thread.currentThread())
			return;
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	public void run() {
		Thread thread = Thread.currentThread();
		// Both threads run this method, and the thread's name chooses the work.
		if (thread.getName().equals("replay"))
			while (replay == thread) {
				try {
					// An interrupt only cuts the sleep short. The loop test ends the thread.
					Thread.sleep(stepDelay);
				} catch (InterruptedException e) {
				}
				synchronized (this) {
					if (replay == thread && steps.size() > 0) {
						// Steps cycle from 1 to size: with 4 steps, 4 gives 1, 2 gives 3 and 0
						// gives 1.
						currentStep = currentStep % steps.size() + 1;
						checkEnabled();
					}
				}
				repaint();
			}
		else
			do {
				Spring[] list;
				synchronized (this) {
					// The list is copied under the lock, so springs added from the mouse thread do
					// not change the list in use.
					list = new Spring[springs.size()];
					springs.copyInto(list);
				}
				// where each element was put last, figure coordinates
				int[][] at = new int[list.length][2];
				// Each element starts at its spring's origin. moveSprings moves it on from at and
				// stores where it put it.
				for (int i = 0; i < list.length; i++) {
					at[i][0] = (int) Math.round(list[i].origin.x) - offsetX;
					at[i][1] = (int) Math.round(list[i].origin.y) - offsetY;
				}
				// Frames 1 to 2 * frameCount - 1 go out and back: frame 30 gives t = 20/25 = 0.8.
				// A pass takes about 49 * 40 ms, about 2 s.
				for (int frame = 1; frame < 2 * frameCount && animating(thread); frame++) {
					try {
						Thread.sleep(frameDelay);
					} catch (InterruptedException e) {
					}
					moveSprings(list, at, frame <= frameCount ? frame : 2 * frameCount - frame);
					repaint();
				}
				// The pass always ends back at the origins, even when stopped midway.
				moveSprings(list, at, 0);
				repaint();
				if (list.length == 0)
					try {
						Thread.sleep(frameDelay);
					} catch (InterruptedException e) {
					}
			} while (animating(thread) && mode == 1);
	}

	/**
	 * A mode other than 1 or 7, or a newer animation thread, ends this one. Mode 7 makes only one
	 * pass.
	 */
	boolean animating(Thread thread) {
		return animation == thread && (mode == 1 || mode == 7);
	}

	// Puts each spring's element frame/frameCount of the way from its origin to its end.
	synchronized void moveSprings(Spring[] list, int[][] at, int frame) {
		for (int i = 0; i < list.length; i++) {
			Spring spring = list[i];
			double t = frame / (double) frameCount;
			// Positions are rounded to whole pixels and taken from view back to figure
			// coordinates.
			int x = (int) Math.round(spring.origin.x + (spring.end.x - spring.origin.x) * t) - offsetX;
			int y = (int) Math.round(spring.origin.y + (spring.end.y - spring.origin.y) * t) - offsetY;
			moveElement(spring.element, at[i][0], at[i][1], x, y);
			at[i][0] = x;
			at[i][1] = y;
		}
		// Dependents are recomputed only after every spring has moved, then the traces are
		// recorded.
		updateAll();
		recordTraces();
	}

	// Moves an element as dragging it from (x1, y1) to (x2, y2) does, figure coordinates.
	void moveElement(FigureElement element, int x1, int y1, int x2, int y2) {
		// A table moves by its left and top, not by moveTo.
		if (element instanceof GridTable)
			((GridTable) element).setPosition(0, 0, ((GridTable) element).left + x2 - x1,
				((GridTable) element).top + y2 - y1);
		else
			element.moveTo(x1, y1, x2, y2);
		// An attached point's parent recomputes from the new position.
		if (element instanceof FixedElement && ((FixedElement) element).attached)
			((FixedElement) element).parent.computeValue(x2, y2, (FixedElement) element);
	}

	public void shutdown() {
		stopAnimation();
		stopReplay();
		if (backgroundImage != null)
			backgroundImage.flush();
	}

	/**
	 * Overriding update skips AWT's clearing of the background, and with the buffer this avoids
	 * flicker.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics screen) {
		Dimension size = getSize();
		if (size.width <= 0 || size.height <= 0)
			return;
		// The buffer is remade whenever the view size changes.
		if (buffer == null || buffer.getWidth(null) != size.width || buffer.getHeight(null) != size.height)
			buffer = createImage(size.width, size.height);
		Graphics g = buffer.getGraphics();
		// Outside the figure the view takes the parent's background, or white without a parent.
		g.setColor(getParent() == null ? Color.white : getParent().getBackground());
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, figureSize.width, figureSize.height);
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 0, 0, this);
		// Figure content is clipped to the figure size.
		g.clipRect(0, 0, figureSize.width, figureSize.height);
		// Holds the lock shared with moveSprings, addSpring and the replay step while elements are
		// drawn.
		synchronized (this) {
			// checkEnabled may recompute every element before drawing.
			checkEnabled();
			drawTraces(g);
			for (int i = 0; i < elements.size(); i++) {
				FigureElement element = (FigureElement) elements.elementAt(i);
				if (shown(element))
					element.draw(g, true);
			}
		}
		if (mode == 5) {
			g.setColor(Color.darkGray);
			for (int i = 0; i < springs.size(); i++)
				drawSpring((Spring) springs.elementAt(i), g);
			if (newSpring != null)
				drawSpring(newSpring, g);
		}
		g.setClip(0, 0, size.width, size.height);
		if (controllerShown())
			drawController(g);
		g.setColor(borderColor);
		// Each border pixel is a rectangle inset one more pixel, inside the figure size.
		for (int i = 0; i < borderThickness; i++)
			g.drawRect(i, i, figureSize.width - 1 - 2 * i, figureSize.height - 1 - 2 * i);
		g.dispose();
		// The Edit menu changes the mode and the step without repainting: when its menu closes,
		// all the view is shown again, not only what the menu covered.
		screen.setClip(0, 0, size.width, size.height);
		screen.drawImage(buffer, 0, 0, this);
	}

	// The past positions of the traced elements that are shown, in their colours.
	void drawTraces(Graphics g) {
		for (int i = 0; i < elements.size(); i++) {
			FigureElement element = (FigureElement) elements.elementAt(i);
			Vector marks = (Vector) traceMarks.get(element);
			if (marks == null || !shown(element))
				continue;
			g.setColor(element.color);
			for (int j = 0; j < marks.size(); j++)
				if (marks.elementAt(j) instanceof PointD) {
					PointD p = (PointD) marks.elementAt(j);
					g.fillRect((int) Math.round(p.x) + offsetX, (int) Math.round(p.y) + offsetY, 2, 2);
				} else {
					SegmentD s = (SegmentD) marks.elementAt(j);
					g.drawLine((int) Math.round(s.x1) + offsetX, (int) Math.round(s.y1) + offsetY,
						(int) Math.round(s.x2) + offsetX, (int) Math.round(s.y2) + offsetY);
				}
		}
	}

	// A spring: a zigzag from its origin to its end, and a dot at the end (view pixels).
	void drawSpring(Spring spring, Graphics g) {
		double dx = spring.end.x - spring.origin.x, dy = spring.end.y - spring.origin.y;
		double length = Math.sqrt(dx * dx + dy * dy);
		int x = (int) Math.round(spring.origin.x), y = (int) Math.round(spring.origin.y);
		// Twenty pieces alternate 3 pixels to each side, and the last ends on the end. A spring of
		// no length draws only the dot.
		for (int k = 1; length > 0 && k <= 20; k++) {
			double side = k == 20 ? 0 : k % 2 == 1 ? 3 : -3;
			int nextX = (int) Math.round(spring.origin.x + dx * k / 20 - side * dy / length);
			int nextY = (int) Math.round(spring.origin.y + dy * k / 20 + side * dx / length);
			g.drawLine(x, y, nextX, nextY);
			x = nextX;
			y = nextY;
		}
		g.fillOval(x - 2, y - 2, 5, 5);
	}

	boolean controllerShown() {
		// A figure without steps has no controller.
		return !controllerHidden && steps.size() > 0;
	}

	// Whether (x, y), view pixels, is on the controller bar, at the bottom of the figure.
	boolean onController(int x, int y) {
		// The bar lies inside the border, at the figure's bottom.
		int top = figureSize.height - borderThickness - barHeight;
		return controllerShown() && y >= top && y < top + barHeight && x >= borderThickness
			&& x < figureSize.width - borderThickness;
	}

	// The controller tool at (x, y): 1 to 4 (first, previous, next, last step) at the left of
	// the bar, 5 (the figure's URL) at its right, 0 for none.
	int toolAt(int x, int y) {
		if (!onController(x, y))
			return 0;
		if (x < borderThickness + 4 * toolWidth)
			return 1 + (x - borderThickness) / toolWidth;
		return x >= figureSize.width - borderThickness - toolWidth ? 5 : 0;
	}

	void drawController(Graphics g) {
		int top = figureSize.height - borderThickness - barHeight;
		int left = borderThickness, right = figureSize.width - borderThickness;
		g.setColor(Color.lightGray);
		g.fillRect(left, top, right - left, barHeight);
		for (int tool = 1; tool <= 5; tool++) {
			int x = tool == 5 ? right - toolWidth : left + (tool - 1) * toolWidth;
			g.setColor(tool == toolHover ? Color.white : Color.lightGray);
			g.fill3DRect(x, top, toolWidth, barHeight, true);
			g.setColor(Color.black);
			drawTool(tool, x + toolWidth / 2, top + barHeight / 2, g);
		}
		g.setFont(new Font("SansSerif", Font.PLAIN, 11));
		FontMetrics metrics = g.getFontMetrics();
		int textY = top + (barHeight + metrics.getAscent() - metrics.getDescent()) / 2;
		String count = currentStep + "/" + steps.size();
		g.drawString(count, left + 4 * toolWidth + 6, textY);
		if (toolHover != 0)
			g.drawString(messages.getString(toolTips[toolHover]),
				left + 4 * toolWidth + 18 + metrics.stringWidth(count), textY);
	}

	// A tool's picture about (x, y): arrows (with a bar for the first and last step), or a globe.
	void drawTool(int tool, int x, int y, Graphics g) {
		if (tool == 5) {
			g.drawOval(x - 6, y - 6, 12, 12);
			g.drawOval(x - 3, y - 6, 6, 12);
			g.drawLine(x - 6, y, x + 6, y);
			return;
		}
		// Tools 1 and 2 point left, 3 and 4 right. The first and last step tools get a bar at the
		// arrow's tip.
		int d = tool <= 2 ? -1 : 1;
		int[] xs = {x + 4 * d, x - 4 * d, x - 4 * d};
		int[] ys = {y, y - 5, y + 5};
		g.fillPolygon(xs, ys, 3);
		if (tool == 1 || tool == 4)
			g.fillRect(x + 4 * d - (d < 0 ? 2 : 0), y - 5, 2, 11);
	}

	// A tool of the controller: a step tool shows the figure up to that step; the URL tool (in
	// mode 0) asks whether to open the figure's URL.
	void useTool(int tool) {
		if (tool == 5) {
			if (mode == 0 && CabriWeb.appletWindow != null && figureUrl != null)
				showDialog(new UrlDialog(CabriWeb.appletWindow, messages.getString("openurl") + "\n" + figureUrl, 2, this));
			return;
		}
		synchronized (this) {
			// Step tools never go below step 1 or above the number of steps.
			if (tool == 1)
				currentStep = 1;
			else if (tool == 2)
				currentStep = Math.max(1, currentStep - 1);
			else if (tool == 3)
				currentStep = Math.min(steps.size(), currentStep + 1);
			else if (tool == 4)
				currentStep = steps.size();
			checkEnabled();
		}
		repaint();
	}

	// The element under the pointer, points first, then the others: one that can be dragged,
	// or with traceable, a point or a straight line, that can leave marks.
	FigureElement elementAt(int x, int y, boolean traceable) {
		// Points are tried first, so a point on a line wins over the line. Within a pass, later
		// elements, drawn on top, win.
		for (int pass = 0; pass < 2; pass++)
			for (int i = elements.size() - 1; i >= 0; i--) {
				FigureElement element = (FigureElement) elements.elementAt(i);
				boolean wanted = traceable ? element instanceof FixedElement || element instanceof Baseline
					: element.movable && element.free;
				if ((element instanceof FixedElement) == (pass == 0) && shown(element) && element.valid
				    && wanted && element.isNear(x, y, 4))
					return element;
			}
		return null;
	}

	// Figure file reading: the words of the current line and the next one to read.
	private Vector words;
	private int next;

	// Words are split at blanks, except inside double quotes.
	static Vector splitWords(String line) {
		Vector words = new Vector();
		int i = 0;
		while (i < line.length()) {
			if (Character.isWhitespace(line.charAt(i))) {
				i++;
				continue;
			}
			int end = i;
			boolean quoted = false;
			// A blank inside quotes does not split, and the quotes stay in the word: text 1 2 "a
			// b" gives 4 words. An unclosed quote runs to the line's end.
			while (end < line.length() && (quoted || !Character.isWhitespace(line.charAt(end)))) {
				if (line.charAt(end) == '"')
					quoted = !quoted;
				end++;
			}
			words.addElement(line.substring(i, end));
			i = end;
		}
		return words;
	}

	private String word() {
		if (!hasMore())
			throw new IllegalArgumentException("too few arguments");
		return (String) words.elementAt(next++);
	}

	private double number() {
		return Double.parseDouble(word());
	}

	private String text() {
		String text = word();
		if (text.startsWith("\""))
			text = text.substring(1, text.length() - (text.endsWith("\"") && text.length() > 1 ? 1 : 0));
		return text.replace("\\t", "\t").replace("\\n", "\n");
	}

	private FigureElement reference(Class kind) {
		int number = Integer.parseInt(word());
		if (number < 1 || number > elements.size())
			throw new IllegalArgumentException("no element " + number);
		FigureElement element = (FigureElement) elements.elementAt(number - 1);
		if (!kind.isInstance(element))
			throw new IllegalArgumentException("element " + number + " is not a " + kind.getName());
		return element;
	}

	private boolean hasMore() {
		// Arguments end at the first word that holds '=' or is hidden or fixed. The words after it
		// are attributes.
		return next < words.size() && ((String) words.elementAt(next)).indexOf('=') < 0
			&& !words.elementAt(next).equals("hidden") && !words.elementAt(next).equals("fixed");
	}

	// The element that the next argument refers to, leaving that argument to read.
	private FigureElement peek() {
		FigureElement element = reference(FigureElement.class);
		// Steps back so the same number is read again.
		next--;
		return element;
	}

	private FixedElement point() {
		return (FixedElement) reference(FixedElement.class);
	}

	private FixedElement[] points(int least) {
		Vector list = new Vector();
		while (hasMore())
			list.addElement(point());
		if (list.size() < least)
			throw new IllegalArgumentException("too few arguments");
		FixedElement[] points = new FixedElement[list.size()];
		list.copyInto(points);
		return points;
	}

	/**
	 * Reads one line of a figure file: null for a blank or comment line, else the element it
	 * defines. The kind words and their arguments are listed in the README.
	 */
	FigureElement readElement(String line) {
		words = splitWords(line);
		next = 0;
		// A first word starting with # makes the line a comment.
		if (words.size() == 0 || ((String) words.elementAt(0)).startsWith("#"))
			return null;
		String kind = word();
		FigureElement e;
		if (kind.equals("point"))
			e = new FixedElement(number(), number());
		else if (kind.equals("rotate")) {
			FixedElement center = point(), reference = point();
			long turn = (long) number();
			// The second number goes above bit 16 and the turn below it: turn 3 and 2 give (2 <<
			// 16) | 3 = 131075.
			e = new FixedElement(center, reference, ((long) number() << 16) | turn);
		} else if (kind.equals("shifted")) {
			FixedElement p = point();
			if (!p.rotating)
				throw new IllegalArgumentException("not a rotating point");
			e = new FixedElement(p, (long) number());
		} else if (kind.equals("on")) {
			// The parent's kind is found by peeking: a polygon, a grid, or else it must be an arc.
			FigureElement parent = peek() instanceof Polygon ? reference(Polygon.class)
				: peek() instanceof GridLayer ? reference(GridLayer.class) : reference(ThreePointArc.class);
			FixedElement p = new FixedElement(number(), number());
			// The side stays counted from 1 here. For midpoint, bisector, sides and sidearc it is
			// made 0-based.
			long side = parent instanceof Polygon ? (long) number() : 0;
			if (parent instanceof Polygon && (side < 1 || side > ((Polygon) parent).vertices.length))
				throw new IllegalArgumentException("no such side");
			p.attachTo(parent, side);
			e = p;
		} else if (kind.equals("midpoint") || kind.equals("bisector")) {
			boolean middle = kind.equals("midpoint");
			if (peek() instanceof Edge) {
				Edge edge = (Edge) reference(Edge.class);
				e = middle ? new Midpoint(edge) : new Bisector(edge);
			} else if (peek() instanceof Polygon) {
				Polygon polygon = (Polygon) reference(Polygon.class);
				int side = (int) number() - 1;
				if (side < 0 || side >= polygon.vertices.length)
					throw new IllegalArgumentException("no such side");
				e = middle ? new Midpoint(polygon, side) : new Bisector(polygon, side);
			} else {
				FixedElement a = point(), b = point();
				e = middle ? new Midpoint(a, b) : new Bisector(a, b);
			}
		} else if (kind.equals("segment"))
			e = new Edge(point(), point());
		else if (kind.equals("line"))
			e = new FreePoint(point(), point());
		else if (kind.equals("ray"))
			e = new FixedPoint(point(), point());
		else if (kind.equals("vector"))
			e = new IntersectionPoint(point(), point());
		else if (kind.equals("circle"))
			e = new PointOnSegment(point(), number());
		else if (kind.equals("arc"))
			e = new ThreePointArc(point(), point(), point());
		else if (kind.equals("polygon"))
			e = new Polygon(points(3));
		else if (kind.equals("triangle"))
			e = new TriangleShape(point(), point(), point());
		else if (kind.equals("conic"))
			e = new AnimatedElement(new FixedElement[] {point(), point(), point(), point(), point()});
		else if (kind.equals("number") || kind.equals("angle"))
			e = new ViewSettings(number(), hasMore() ? word() : "", kind.equals("angle") ? "AngVal" : "");
		else if (kind.equals("measure")) {
			FigureElement base = peek();
			if (base instanceof PointOnSegment)
				e = new DerivedPoint((PointOnSegment) reference(PointOnSegment.class), point(),
					(ViewSettings) reference(ViewSettings.class));
			else if (base instanceof Drawing) {
				Drawing drawing = (Drawing) reference(Drawing.class);
				int axis = (int) number() - 1;
				if (axis < 0 || axis > 1)
					throw new IllegalArgumentException("no such axis");
				e = new DerivedPoint(drawing, axis, (ViewSettings) reference(ViewSettings.class));
			} else if (base instanceof FixedElement)
				e = new DerivedPoint(point(), (ViewSettings) reference(ViewSettings.class), -number() * Math.PI / 180);
			else if (base instanceof FreePoint || base instanceof FixedPoint || base instanceof IntersectionPoint
				 || base instanceof OffsetLine || base instanceof Polygon)
				e = new DerivedPoint(reference(FigureElement.class), (ViewSettings) reference(ViewSettings.class));
			else
				throw new IllegalArgumentException("element " + words.elementAt(1) + " cannot carry a measure");
		} else if (kind.equals("interpolate")) {
			FixedElement origin = point();
			e = new InterpolatedPoint(point(), origin, (ViewSettings) reference(ViewSettings.class));
		} else if (kind.equals("turn"))
			e = new AngleUnitPoint(point(), point(), (ViewSettings) reference(ViewSettings.class));
		else if (kind.equals("cross"))
			e = new Constraint((Edge) reference(Edge.class), (Edge) reference(Edge.class));
		else if (kind.equals("sides")) {
			Polygon a = (Polygon) reference(Polygon.class);
			int i = (int) number() - 1;
			Polygon b = (Polygon) reference(Polygon.class);
			int j = (int) number() - 1;
			if (i < 0 || i >= a.vertices.length || j < 0 || j >= b.vertices.length)
				throw new IllegalArgumentException("no such side");
			e = new SegmentConstraint(a, b, i, j);
		} else if (kind.equals("linecircle")) {
			Baseline straight = (Baseline) reference(Baseline.class);
			PointOnSegment circle = (PointOnSegment) reference(PointOnSegment.class);
			long branch = (long) number();
			// The branch's parity is passed along as a flag.
			e = new Refresher(straight, circle, branch, branch % 2 == 0);
		} else if (kind.equals("circles"))
			e = new Locus((PointOnSegment) reference(PointOnSegment.class),
				(PointOnSegment) reference(PointOnSegment.class), (long) number());
		else if (kind.equals("linearc")) {
			Baseline straight = (Baseline) reference(Baseline.class);
			ThreePointArc arc = (ThreePointArc) reference(ThreePointArc.class);
			// The branch goes above bit 8: 1 gives 256.
			long branch = (long) number() << 8;
			e = hasMore() ? new ConstructionRefresher(straight, arc, branch, point(), false)
				: new ConstructionRefresher(straight, arc, branch, false);
		} else if (kind.equals("sidearc")) {
			ThreePointArc arc = (ThreePointArc) reference(ThreePointArc.class);
			long branch = (long) number() << 8;
			Polygon polygon = (Polygon) reference(Polygon.class);
			int side = (int) number() - 1;
			if (side < 0 || side >= polygon.vertices.length)
				throw new IllegalArgumentException("no such side");
			e = new ConstructionRefresher(arc, branch, polygon, side, false);
		} else if (kind.equals("arccircle")) {
			ThreePointArc arc = (ThreePointArc) reference(ThreePointArc.class);
			PointOnSegment circle = (PointOnSegment) reference(PointOnSegment.class);
			long index = (long) number();
			e = hasMore() ? new ArcTraceLocus(arc, circle, index, point(), false)
				: new ArcTraceLocus(arc, circle, index, false);
		} else if (kind.equals("coniccircle"))
			e = new ConstrainedPoint((AnimatedElement) reference(AnimatedElement.class),
				(PointOnSegment) reference(PointOnSegment.class), (long) number());
		else if (kind.equals("axes")) {
			FixedElement origin = point();
			double unit = number();
			int drawingMode = (int) number();
			e = new Drawing(origin, unit, drawingMode, number() != 0);
		} else if (kind.equals("grid"))
			e = new GridLayer((Drawing) reference(Drawing.class));
		else if (kind.equals("table")) {
			double x = number(), y = number();
			int width = (int) number(), height = (int) number();
			Vector labels = new Vector();
			// Labels are separated by |.
			java.util.StringTokenizer tokens = new java.util.StringTokenizer(text(), "|");
			while (tokens.hasMoreTokens())
				labels.addElement(tokens.nextToken());
			Vector texts = new Vector();
			texts.addElement(new TextItem("", x, y, 0, 0));
			e = new GridTable(labels, text(), texts, x, y, height, width);
		} else if (kind.equals("text")) {
			double x = number(), y = number();
			e = new TextItem(text(), x, y, 0, 0);
		} else
			throw new IllegalArgumentException("unknown kind " + kind);
		// Checked before the attributes, so extra arguments are reported even when attributes
		// follow.
		if (hasMore())
			throw new IllegalArgumentException("too many arguments");
		// The kind word is kept as written, and elementOf matches springs and traces against it.
		e.kind = kind;
		e.canvas = this;
		// The attributes are read into a DrawStyle, then given to the element.
		DrawStyle style = new DrawStyle();
		style.color = e.color;
		style.lineWidth = e.thickness;
		style.lineStyle = e.pointStyle;
		String at = null;
		while (next < words.size()) {
			String attribute = (String) words.elementAt(next++);
			// hidden and fixed hold no '=', so value is the whole word and goes unused.
			String value = attribute.substring(attribute.indexOf('=') + 1);
			if (attribute.equals("hidden"))
				e.hidden = true;
			else if (attribute.equals("fixed"))
				e.movable = false;
			else if (attribute.startsWith("color="))
				style.color = new Color(Integer.parseInt(value.replace("#", ""), 16));
			else if (attribute.startsWith("thick="))
				style.lineWidth = Integer.parseInt(value);
			else if (attribute.startsWith("style="))
				style.lineStyle = Integer.parseInt(value);
			else if (attribute.startsWith("label="))
				style.label = value.replace("\"", "");
			else if (attribute.startsWith("at=") && value.indexOf(',') > 0)
				at = value;
			else
				throw new IllegalArgumentException("unknown attribute " + attribute);
		}
		e.color = style.color;
		e.thickness = style.lineWidth;
		e.pointStyle = style.lineStyle;
		if (e instanceof GridTable)
			((GridTable) e).style = style.lineStyle;
		if (style.label != null) {
			e.label = new TextItem(style.label, 0, 0, 6, -6);
			e.label.canvas = this;
			e.label.color = style.color;
			// at sets the label's x and y. Without it they stay 0.
			if (at != null) {
				e.label.x = Double.parseDouble(at.substring(0, at.indexOf(',')));
				e.label.y = Double.parseDouble(at.substring(at.indexOf(',') + 1));
			}
		}
		return e;
	}

	public void mousePressed(MouseEvent e) {
		// Pointer positions are kept in figure coordinates.
		lastX = e.getX() - offsetX;
		lastY = e.getY() - offsetY;
		dragged = null;
		// A press on the controller bar only uses the tool.
		if (onController(e.getX(), e.getY())) {
			useTool(toolAt(e.getX(), e.getY()));
			return;
		}
		checkEnabled();
		if (mode == 5) {
			// a spring starts at the point, and ends where the pointer is released
			FigureElement point = elementAt(lastX, lastY, false);
			if (point instanceof FixedElement)
				newSpring = new Spring(point, viewPosition((FixedElement) point), viewPosition((FixedElement) point));
		} else if (mode == 6) {
			FigureElement element = elementAt(lastX, lastY, true);
			if (element != null)
				setTraced(element, !element.traced);
		}
		// In modes 5 and 6, and while not enabled, nothing is dragged.
		dragged = enabled && mode == 0 ? elementAt(lastX, lastY, false) : null;
	}

	public void mouseDragged(MouseEvent e) {
		int x = e.getX() - offsetX, y = e.getY() - offsetY;
		if (newSpring != null) {
			// Spring ends are in view pixels, so the offset is not taken off.
			newSpring.end.x = e.getX();
			newSpring.end.y = e.getY();
			repaint();
		}
		if (dragged == null)
			return;
		// Moves by the change since the last event, so a drag is relative.
		moveElement(dragged, lastX, lastY, x, y);
		lastX = x;
		lastY = y;
		updateAll();
		recordTraces();
		repaint();
	}

	public void mouseReleased(MouseEvent e) {
		dragged = null;
		if (newSpring != null)
			addSpring(newSpring);
		newSpring = null;
		repaint();
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
		if (toolHover != 0) {
			toolHover = 0;
			repaint();
		}
	}

	public void mouseMoved(MouseEvent e) {
		int tool = toolAt(e.getX(), e.getY());
		if (tool != toolHover) {
			toolHover = tool;
			repaint();
		}
	}
}
