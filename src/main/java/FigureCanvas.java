import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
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
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The figure view: background, figure elements, border and controller, read from a figure file
 * (one element a line, see README), dragged with the mouse.
 */
class FigureCanvas extends Canvas implements MouseListener, MouseMotionListener {

	static double maxScale = 10;
	// pixels in a centimetre at 96 pixels an inch
	static double pixelSize = 96 / 2.54;
	static ResourceBundle messages;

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

	CabriWeb owner;
	Image backgroundImage = null;
	Image buffer = null;
	FigureElement dragged = null;
	int lastX, lastY, grabX, grabY;
	int appliedOffsetX = 0, appliedOffsetY = 0;

	FigureCanvas(int width, int height, String figureFile, Color borderColor, int borderThickness,
		     Color backgroundColor, String language, String backgroundImage, CabriWeb owner) {
		this.owner = owner;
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
		if (path == null || path.equals("") || !new File(path).isFile())
			return;
		Image image = Toolkit.getDefaultToolkit().createImage(path);
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
		}
		if (!tracker.isErrorAny())
			backgroundImage = image;
	}

	public void setLanguage(String language) {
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
		elements = new Vector();
		steps = new Vector();
		springs = new Vector();
		currentStep = 0;
		mode = 0;
		dragged = null;
		figureUrl = null;
		repaint();
	}

	public void loadFigure(String path, String language, int x, int y, boolean controller,
			       boolean autoControl, boolean loop, boolean opaque, int stepIndex) {
		reset();
		setLanguage(language);
		offsetX = appliedOffsetX = x;
		offsetY = appliedOffsetY = y;
		int lineNumber = 0;
		String line = "";
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			while ((line = reader.readLine()) != null) {
				lineNumber++;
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
			reset();
			showMessage(path + "\n" + messages.getString("badline") + " " + lineNumber + " : " + e.getMessage() + "\n" + line);
			return;
		}
		for (int i = 0; i < elements.size(); i++)
			if (!((FigureElement) elements.elementAt(i)).hidden)
				steps.addElement(elements.elementAt(i));
		currentStep = stepIndex >= 0 && stepIndex <= steps.size() ? stepIndex : steps.size();
		hideController(!controller);
		setOpaqueFilling(opaque);
		setAutoControl(autoControl);
		setLoop(loop);
		repaint();
	}

	void showMessage(String text) {
		Frame frame = CabriWeb.appletWindow;
		if (frame == null)
			return;
		int lines = new java.util.StringTokenizer(text, "\n").countTokens();
		MessageDialog2 dialog = new MessageDialog2(frame, text, lines);
		dialog.pack();
		dialog.setLocation(frame.getLocation().x + 40, frame.getLocation().y + 60);
		dialog.setVisible(true);
	}

	// Recomputes every element in order.
	void updateAll() {
		for (int i = 0; i < elements.size(); i++)
			((FigureElement) elements.elementAt(i)).update();
	}

	boolean shown(FigureElement element) {
		int step = steps.indexOf(element);
		return !element.hidden && (step == -1 || step < currentStep);
	}

	public void setTraces(String traces) {
		// filled by issue 4: traces
	}

	public void setSprings(String value) {
		// filled by issue 4: springs
	}

	public void setLoop(boolean loop) {
		// filled by issue 4: animation loop
	}

	public void setOpaqueFilling(boolean opaque) {
		opaqueFilling = opaque;
		repaint();
	}

	public void setAutoControl(boolean autoControl) {
		// filled by issue 4: auto control
		this.autoControl = autoControl;
	}

	public void hideController(boolean hidden) {
		// filled by issue 4: controller
	}

	public void prepareAnimation() {
		// filled by issue 4: spring animation
	}

	public void startAnimation() {
		// filled by issue 4: spring animation
	}

	public void shutdown() {
		// filled by issue 4: stops the animation threads
		if (backgroundImage != null)
			backgroundImage.flush();
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics screen) {
		Dimension size = getSize();
		if (size.width <= 0 || size.height <= 0)
			return;
		if (buffer == null || buffer.getWidth(null) != size.width || buffer.getHeight(null) != size.height)
			buffer = createImage(size.width, size.height);
		Graphics g = buffer.getGraphics();
		g.setColor(getParent() == null ? Color.white : getParent().getBackground());
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, figureSize.width, figureSize.height);
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 0, 0, this);
		g.clipRect(0, 0, figureSize.width, figureSize.height);
		for (int i = 0; i < elements.size(); i++) {
			FigureElement element = (FigureElement) elements.elementAt(i);
			if (shown(element))
				element.draw(g, true);
		}
		g.setClip(0, 0, size.width, size.height);
		g.setColor(borderColor);
		for (int i = 0; i < borderThickness; i++)
			g.drawRect(i, i, figureSize.width - 1 - 2 * i, figureSize.height - 1 - 2 * i);
		g.dispose();
		screen.drawImage(buffer, 0, 0, this);
	}

	// The element under the pointer that can be dragged: points first, then the others.
	FigureElement elementAt(int x, int y) {
		for (int pass = 0; pass < 2; pass++)
			for (int i = elements.size() - 1; i >= 0; i--) {
				FigureElement element = (FigureElement) elements.elementAt(i);
				if ((element instanceof FixedElement) == (pass == 0) && shown(element) && element.valid
				    && element.movable && element.isNear(x, y, 4))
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
		if (next >= words.size() || ((String) words.elementAt(next)).indexOf('=') > 0
		    || words.elementAt(next).equals("hidden") || words.elementAt(next).equals("fixed"))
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
		return next < words.size() && ((String) words.elementAt(next)).indexOf('=') < 0
			&& !words.elementAt(next).equals("hidden") && !words.elementAt(next).equals("fixed");
	}

	// The class of the element that argument i (0 for the first one) refers to.
	private FigureElement peek(int i) {
		next += i;
		FigureElement element = reference(FigureElement.class);
		next -= i + 1;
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
		if (words.size() == 0 || ((String) words.elementAt(0)).startsWith("#"))
			return null;
		String kind = word();
		FigureElement e;
		if (kind.equals("point"))
			e = new FixedElement(number(), number());
		else if (kind.equals("rotate")) {
			FixedElement center = point(), reference = point();
			long turn = (long) number();
			e = new FixedElement(center, reference, ((long) number() << 16) | turn);
		} else if (kind.equals("shifted")) {
			FixedElement p = point();
			if (!p.rotating)
				throw new IllegalArgumentException("not a rotating point");
			e = new FixedElement(p, (long) number());
		} else if (kind.equals("on")) {
			FigureElement parent = peek(0) instanceof Polygon ? reference(Polygon.class)
				: peek(0) instanceof GridLayer ? reference(GridLayer.class) : reference(ThreePointArc.class);
			FixedElement p = new FixedElement(number(), number());
			long side = parent instanceof Polygon ? (long) number() : 0;
			if (parent instanceof Polygon && (side < 1 || side > ((Polygon) parent).vertices.length))
				throw new IllegalArgumentException("no such side");
			p.attachTo(parent, side);
			e = p;
		} else if (kind.equals("midpoint") || kind.equals("bisector")) {
			boolean middle = kind.equals("midpoint");
			if (peek(0) instanceof Edge) {
				Edge edge = (Edge) reference(Edge.class);
				e = middle ? (FigureElement) new Midpoint(edge) : new Bisector(edge);
			} else if (peek(0) instanceof Polygon) {
				Polygon polygon = (Polygon) reference(Polygon.class);
				int side = (int) number() - 1;
				if (side < 0 || side >= polygon.vertices.length)
					throw new IllegalArgumentException("no such side");
				e = middle ? (FigureElement) new Midpoint(polygon, side) : new Bisector(polygon, side);
			} else {
				FixedElement a = point(), b = point();
				e = middle ? (FigureElement) new Midpoint(a, b) : new Bisector(a, b);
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
		else if (kind.equals("conic")) {
			FixedElement[] five = {point(), point(), point(), point(), point()};
			e = new AnimatedElement(five);
		} else if (kind.equals("number") || kind.equals("angle"))
			e = new ViewSettings(number(), hasMore() ? word() : "", kind.equals("angle") ? "AngVal" : "");
		else if (kind.equals("measure")) {
			FigureElement base = peek(0);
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
			e = new Refresher(straight, circle, branch, branch % 2 == 0);
		} else if (kind.equals("circles"))
			e = new Locus((PointOnSegment) reference(PointOnSegment.class),
				(PointOnSegment) reference(PointOnSegment.class), (long) number());
		else if (kind.equals("linearc")) {
			Baseline straight = (Baseline) reference(Baseline.class);
			ThreePointArc arc = (ThreePointArc) reference(ThreePointArc.class);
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
		if (hasMore())
			throw new IllegalArgumentException("too many arguments");
		e.kind = kind;
		e.canvas = this;
		while (next < words.size()) {
			String attribute = (String) words.elementAt(next++);
			String value = attribute.substring(attribute.indexOf('=') + 1);
			if (attribute.equals("hidden"))
				e.hidden = true;
			else if (attribute.equals("fixed"))
				e.movable = false;
			else if (attribute.startsWith("color="))
				e.color = new Color(Integer.parseInt(value.replace("#", ""), 16));
			else if (attribute.startsWith("thick="))
				e.thickness = Integer.parseInt(value);
			else if (attribute.startsWith("style=")) {
				e.pointStyle = Integer.parseInt(value);
				if (e instanceof GridTable)
					((GridTable) e).style = e.pointStyle;
			} else if (attribute.startsWith("label=")) {
				e.label = new TextItem(value.replace("\"", ""), 0, 0, 6, -6);
				e.label.canvas = this;
				e.label.color = e.color;
			} else if (attribute.startsWith("at=")) {
				if (e.label == null)
					throw new IllegalArgumentException("at= without label=");
				e.label.x = Double.parseDouble(value.substring(0, value.indexOf(',')));
				e.label.y = Double.parseDouble(value.substring(value.indexOf(',') + 1));
			} else
				throw new IllegalArgumentException("unknown attribute " + attribute);
		}
		if (e.label != null)
			e.label.color = e.color;
		return e;
	}

	public void mousePressed(MouseEvent e) {
		lastX = e.getX() - offsetX;
		lastY = e.getY() - offsetY;
		dragged = enabled && mode == 0 ? elementAt(lastX, lastY) : null;
		if (dragged instanceof GridTable) {
			grabX = lastX - (int) ((GridTable) dragged).left;
			grabY = lastY - (int) ((GridTable) dragged).top;
		}
	}

	public void mouseDragged(MouseEvent e) {
		int x = e.getX() - offsetX, y = e.getY() - offsetY;
		if (dragged == null)
			return;
		if (dragged instanceof GridTable)
			((GridTable) dragged).setPosition(grabX, grabY, x, y);
		else
			dragged.moveTo(lastX, lastY, x, y);
		if (dragged instanceof FixedElement && ((FixedElement) dragged).attached)
			((FixedElement) dragged).parent.computeValue(x, y, (FixedElement) dragged);
		lastX = x;
		lastY = y;
		updateAll();
		repaint();
	}

	public void mouseReleased(MouseEvent e) {
		dragged = null;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}
}
