/*
 * Runs an applet inside a frame. It opens a geometry figure file, or an HTML page whose applet
 * tags name one, and shows it in a FigureCanvas. Two menus change its size, border, background,
 * language and playback options. It can then write an HTML page carrying an APPLET tag for the
 * figure, or upload the page, figure and background image over FTP. Nearly all state is static and
 * shared: settings read from a properties file in the user's home directory, a saved snapshot of
 * those settings, and the text of the loaded page with the offsets of the applet tag being edited.
 * main reads the settings file before asking AppletWindow to load the applet, init builds the
 * canvas and menus and snapshots the settings, menu events arrive through actionPerformed and
 * itemStateChanged, and restoreState puts the snapshot back after export, before another file is
 * opened and, when a page is loaded, at quit.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Acts as the listener for its own menu items, scrollbars and size changes; static methods such as
 * exportHtml and quitApplication work on the same static fields as the instance methods.
 */
public class CabriWeb extends Applet
    implements AdjustmentListener, ComponentListener,
	       ActionListener, ItemListener {

    // Variables de classe et constantes pour la figure et la fenetre
    // ======================================================================

    static CabriWeb instance;
    static AppletContext appletContext;
    /**
     * Frame that holds the applet when started from main; dialogs and progress windows use it as
     * their parent, and quitApplication hides and disposes it.
     */
    static AppletWindow appletWindow = null;
    static FigureCanvas figure = null;
    static Container parentContainer = null;
    static Clipboard clipboard = null;
    static Properties properties = null;
    /**
     * Header line that Properties.save writes at the top of the settings file.
     */
    static String propertiesComment =
	"CabriJava properties: see http://www.geometry-applets.example";
    /**
     * Keys of the settings file; setDefaults, readProperties and storeProperties must all use the
     * same set, or a key is only ever read back from the defaults layer.
     */
    private static String borderThicknessKey = "border.thickness";
    private static String borderColorKey = "border.color";
    private static String languageKey = "language";
    private static String widthKey = "figure.width";
    private static String heightKey = "figure.height";
    private static String backgroundImageKey = "background.image";
    private static String backgroundColorKey = "background.color";
    private static String archiveDirectoryKey = "archive.directory";
    private static String controllerKey = "controller";
    private static String autoControllerKey = "autocontroller";
    private static String opaqueFillingKey = "opaquefilling";
    
    /**
     * Tested with indexOf for "Mac" and "Win" to choose the settings file name, the path
     * separators and the window offsets.
     */
    static String osName = System.getProperty("os.name");
    static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    static ResourceBundle bundle;
    private static String fileSeparator =
	System.getProperty("file.separator");
    private static Toolkit toolkit = Toolkit.getDefaultToolkit();

    /**
     * Default size of the whole window area with insets included; the canvas itself gets this
     * minus frameInsetX and frameInsetY.
     */
    final static int defaultWidth = 656;
    final static int defaultHeight = 496;
    final static int white = 0xffffff;

    /**
     * Difference between the stored figure size and the canvas size. Width and height parameters
     * of a page get it added and exported tags get it subtracted, e.g. WIDTH 400 becomes
     * figureWidth 416 and is written back as 400. main lowers both by one on Windows.
     */
    public static int frameInsetX = 16;
    public static int frameInsetY = 16;
    /**
     * Extra width and height added to the canvas on Windows when a page's parameters are applied,
     * and subtracted from the window size in main.
     */
    static final int windowBorderWidth = 8;
    static final int titleBarHeight = 46;
    /**
     * The cast applies to maxScale alone, so its fractional part is dropped before multiplying by
     * 100.
     */
    static final int scrollRange = (int) FigureCanvas.maxScale * 100;
    static final int scrollbarSize = 15;
    static final int gap = 15;
    /**
     * Both start in the middle of the range so the figure can be panned both ways;
     * adjustmentValueChanged works from the difference to the last value, not from the value
     * itself.
     */
    static int horizontalPosition = scrollRange / 2;
    static int verticalPosition = scrollRange / 2;
    /**
     * Total pan applied with the scrollbars or read from a page; buildAppletHtml exports it as
     * xposition and yposition when it is non-zero.
     */
    static int xPosition = 0;
    static int yPosition = 0;
    static boolean controllerEnabled = true;
    static boolean autoControl = false;
    static boolean loop = false;
    static boolean opaque = false;
    static String alignment = "";
    /**
     * Both scrollbars show a thumb of 50 units over 0 to scrollRange and start at the middle.
     */
    static Scrollbar verticalScrollbar =
	new Scrollbar(Scrollbar.VERTICAL, verticalPosition, 50, 0,
		      scrollRange);
    static Scrollbar horizontalScrollbar =
	new Scrollbar(Scrollbar.HORIZONTAL, horizontalPosition, 50, 0,
		      scrollRange);
    /**
     * Window area size including insets, as set by the settings file, a page's parameters or a
     * resize.
     */
    private static int figureWidth = defaultWidth;
    private static int figureHeight = defaultHeight;
    /**
     * Colors are held as packed RGB ints; values that come from a ColorChooser are taken from
     * getRGB and so carry an alpha byte of 0xFF in the top bits.
     */
    static int borderColor = 0x000000;
    static int backgroundColor = white;
    static int borderThickness = 1;
    static String language;
    static String lastLanguage;
    /**
     * Thickness whose menu item is checked, so that the next change can uncheck it.
     */
    static int currentThickness;
    /**
     * -1 when no step is chosen; otherwise a step number that buildAppletHtml reads through
     * steps.elementAt(stepIndex - 1), so it is taken as 1-based there.
     */
    static int stepIndex = -1;
    /**
     * Size of the palette image drawn in init; it matches ColorChooser's preview size.
     */
    static final int imageWidth = 260;
    static final int imageHeight = 178;
    static String figureName = "";
    static String figurePath = "";
    /**
     * Value of the file parameter of the current page tag, written back unchanged on export; empty
     * when the tag had none.
     */
    static String appletFileParam;
    /**
     * True when the current page tag had no file parameter; openFigure then keeps the page so the
     * next figure fills that tag.
     */
    static boolean standalone;
    /**
     * Path of the last page read by loadHtmlFile; that page's background images and archive paths
     * are resolved against its directory.
     */
    static String htmlFilePath;
    static String htmlFileName;
    static String backgroundImageName;
    static String backgroundImagePath;
    /**
     * Raw background parameter of the page tag, written back as is when the page is exported
     * again.
     */
    static String backgroundParam;
    /**
     * Directory that must hold the applet archive jar; export asks for it when the jar is not
     * found there.
     */
    static String archiveDirectory;
    /**
     * Parallel arrays with one slot per applet tag that names the applet class, in page order:
     * file name, full path and parsed parameters.
     */
    static String[] appletFiles;
    static String[] appletPaths;
    static Hashtable[] appletParams;
    
    /**
     * Text of the loaded page; empty means no page. Many handlers set figureModified only when it
     * is non-empty.
     */
    static String htmlContent = "";
    /**
     * Lowercase copy of htmlContent used for searches that ignore case; positions found in it are
     * used on htmlContent as well.
     */
    static String lowerHtml;
    static int[] appletStarts;
    static int[] appletEnds;
    /**
     * Offsets of "<applet" and of the '>' that ends "</applet" for the current tag; export keeps
     * the text before htmlStart and after htmlEnd and puts the new tag between them.
     */
    static int htmlStart = 0;
    static int htmlEnd = 0;
    
    static {
	// Start as empty strings so equals calls on them work before any page or figure is opened.
	appletFileParam = "";
	standalone = false;
	htmlFilePath = "";
	htmlFileName = "";
	backgroundImageName = "";
	backgroundImagePath = "";
	backgroundParam = "";
	archiveDirectory = "";
    }
    
    /**
     * setLanguage fills whichever bar is not on the frame and then installs it, so the two bars
     * take turns.
     */
    private MenuBar menuBar = new MenuBar();
    private MenuBar otherMenuBar = new MenuBar();
    private Menu fileMenu = new Menu();
    private Menu editMenu = new Menu();
    private Menu languageMenu = new Menu();
    private Menu thicknessMenu = new Menu();
    
    static final int thicknessCount = 6;
    /**
     * Two-letter codes run together; menu item i uses characters 2i and 2i+1, so an offset found
     * with indexOf divided by 2 gives the item, e.g. "de" at 4 is item 2.
     */
    private static String languageCodes = "caczdeenesfritnlnnnoplptsksv";
    /**
     * Item 3 is "en", characters 6 and 7 of languageCodes.
     */
    static final int defaultLanguageIndex = 3;
    /**
     * One checkbox per code, 14 in all.
     */
    private static CheckboxMenuItem[] languageItems =
	new CheckboxMenuItem[languageCodes.length() / 2];
    private static CheckboxMenuItem opaqueItem =
	new CheckboxMenuItem();
    public static CheckboxMenuItem autoControlItem =
	new CheckboxMenuItem();
    private static CheckboxMenuItem controllerItem =
	new CheckboxMenuItem();
    private static CheckboxMenuItem loopItem =
	new CheckboxMenuItem();
    private static CheckboxMenuItem stepItem =
	new CheckboxMenuItem();
    private static CheckboxMenuItem[] thicknessItems =
	new CheckboxMenuItem[thicknessCount];
    private static CheckboxMenuItem springItem =
	new CheckboxMenuItem();
    private static CheckboxMenuItem traceItem =
	new CheckboxMenuItem();
    private static CheckboxMenuItem animationItem =
	new CheckboxMenuItem();
    /**
     * Holds the 216-color palette that init draws once and hands to each ColorChooser.
     */
    Graphics offscreenGraphics;
    Image offscreenImage = null;
    /**
     * Set when a loaded page's settings change; openFigure and quitApplication then offer to save
     * the page.
     */
    static boolean figureModified = false;
    
    /**
     * Snapshot written by saveState and put back by restoreState, so values taken from a page last
     * only until the next restore.
     */
    static int savedWidth;
    static int savedHeight;
    static int savedBorderColor;
    static int savedBorderThickness;
    static int savedBackgroundColor;
    static String savedBackgroundImageName;
    static String savedBackgroundPath;
    static String savedArchiveDirectory;
    static String savedLanguage;
    static String savedFigureName;
    static String savedFigurePath;
    static String savedAlignment;
    static boolean savedController;
    static boolean savedAutoControl;
    static boolean savedLoop;
    static boolean savedOpaque;
    
    /**
     * Created anew for each upload and used by disconnectFtp.
     */
    static FtpClient ftpClient = null;

    /**
     * Builds the canvas from the current static settings, then the menus, the scrollbars and the
     * color palette, and finally snapshots the settings. A Frame must exist among the parents,
     * since its menu bar is set through a cast.
     */
    public void init() {
	instance = this;
	// An empty name means no image and the canvas gets null; otherwise the value is kept as the
	// path too.
	if (backgroundImageName.equals("")) {
	    backgroundImageName = null;
	} else {
	    backgroundImagePath = backgroundImageName;
	}
	figure = new FigureCanvas(figureWidth, figureHeight,
				  null, new Color(borderColor),
				  borderThickness,
				  new Color(backgroundColor), language,
				  backgroundImageName, this);
	// Keeps only the part after the last separator, e.g. a path ending in img/grid.png leaves
	// grid.png; upload sends the image under this name.
	if (backgroundImageName != null) {
	    backgroundImageName =
		backgroundImageName.substring(backgroundImageName.
					      lastIndexOf(fileSeparator) + 1,
					      backgroundImageName.length());
	}
	// A language is offered only if its properties resource is found next to this class; items for
	// missing ones are shown disabled.
	boolean[] languageAvailable =
	    new boolean[languageCodes.length() / 2];
	for (int i = 0; i < languageCodes.length() / 2; i++) {
	    String code = languageCodes.substring(i * 2, i * 2 + 2);
	    Locale locale = new Locale(code, "", "");
	    try {
		String suffix = "";
		// English uses the base name, while other languages add the locale, e.g. "de" looks for
		// languages_de.properties.
		if (!code.equals("en"))
		    suffix = "_" + locale.toString();
		String resourceName =
		    "languages" + suffix + ".properties";
		if (getClass().getResource(resourceName) == null)
		    languageAvailable[i] = false;
		else
		    languageAvailable[i] = true;
	    } catch (Exception e) {
		System.out.println
		    ("Error while reading langage properties file : " + e);
	    }
	}
	// Walks up to the enclosing Frame, whose menu bar this applet replaces.
	parentContainer = getParent();
	while (!(parentContainer instanceof Frame)
	       && parentContainer != null)
	    parentContainer = parentContainer.getParent();
	appletContext = getAppletContext();
	menuBar = new MenuBar();
	otherMenuBar = new MenuBar();
	// Outside Mac and Windows, both bars get an explicit bold serif font.
	if (osName.indexOf("Mac") == -1 && osName.indexOf("Win") == -1) {
	    Font font = new Font("Serif", Font.BOLD, 12);
	    menuBar.setFont(font);
	    otherMenuBar.setFont(font);
	}
	((Frame) parentContainer).setMenuBar(menuBar);
	setLayout(new BorderLayout());
	// Labels stay empty here and are filled in by setLanguage. Separators count as items, so the
	// real entries sit at indexes 0, 1, 2, 4, 5 and 7.
	fileMenu.add("");
	fileMenu.add("");
	fileMenu.add("");
	fileMenu.addSeparator();
	fileMenu.add("");
	fileMenu.add("");
	fileMenu.addSeparator();
	fileMenu.add("");
	// Action commands are "1" plus the item index, e.g. item 4 gives "14", which actionPerformed
	// routes to chooseArchiveAction.
	for (int i = 0; i < fileMenu.getItemCount(); i++) {
	    fileMenu.getItem(i).addActionListener(this);
	    fileMenu.getItem(i).setActionCommand
		("1" + new Integer(i).toString());
	}
	fileMenu.getItem(0).setShortcut(new MenuShortcut(KeyEvent.VK_O));
	fileMenu.getItem(1).setShortcut(new MenuShortcut(KeyEvent.VK_S));
	fileMenu.getItem(2).setShortcut(new MenuShortcut(KeyEvent.VK_U));
	fileMenu.getItem(4).setShortcut(new MenuShortcut(KeyEvent.VK_A));
	fileMenu.getItem(5).setShortcut(new MenuShortcut(KeyEvent.VK_P));
	fileMenu.getItem(7).setShortcut(new MenuShortcut(KeyEvent.VK_Q));
	editMenu.add("");
	editMenu.add("");
	editMenu.addSeparator();
	editMenu.add("");
	// Items are labeled "0" to "5"; itemStateChanged recognizes them by the leading digit and
	// parses the label as the thickness.
	for (int i = 0; i < thicknessCount; i++) {
	    thicknessItems[i] = new CheckboxMenuItem(new Integer(i).toString());
	    thicknessItems[i].addItemListener(this);
	    thicknessItems[i].setActionCommand
		("24" + new Integer(i).toString());
	    thicknessMenu.add(thicknessItems[i]);
	    thicknessItems[i].setState(false);
	}
	// borderThickness indexes the array directly here, so it must be below thicknessCount when
	// init runs.
	thicknessItems[borderThickness].setState(true);
	currentThickness = borderThickness;
	editMenu.add(thicknessMenu);
	editMenu.addSeparator();
	editMenu.add(springItem);
	springItem.addItemListener(this);
	editMenu.add(traceItem);
	traceItem.addItemListener(this);
	editMenu.add(animationItem);
	animationItem.addItemListener(this);
	editMenu.add(loopItem);
	loopItem.addItemListener(this);
	editMenu.add(stepItem);
	stepItem.addItemListener(this);
	editMenu.addSeparator();
	// Items are labeled with the bare code, which itemStateChanged passes to changeLanguage when
	// no other label matches.
	for (int i = 0; i < languageItems.length; i++) {
	    languageItems[i] =
		new CheckboxMenuItem
		(languageCodes.substring(i * 2, i * 2 + 2));
	    if (languageAvailable[i])
		languageItems[i].addItemListener(this);
	    else
		languageItems[i].setEnabled(false);
	    languageItems[i].setActionCommand
		("26" + new Integer(i).toString());
	    languageMenu.add(languageItems[i]);
	}
	// A language that is not in the list leaves English checked, e.g. "ru" gives -1 and so item 3.
	int languageIndex = languageCodes.indexOf(language);
	if (languageIndex >= 0)
	    languageItems[languageIndex / 2].setState(true);
	else
	    languageItems[defaultLanguageIndex].setState(true);
	editMenu.add(languageMenu);
	opaqueItem.setState(opaque);
	editMenu.add(opaqueItem);
	opaqueItem.addItemListener(this);
	// The checkbox is set before the toggle because toggleAutoControl reads its state.
	if (autoControl) {
	    autoControlItem.setState(true);
	    toggleAutoControl();
	}
	editMenu.add(autoControlItem);
	autoControlItem.addItemListener(this);
	// A checked controller item means the controller is hidden, the opposite of controllerEnabled.
	if (!controllerEnabled) {
	    controllerItem.setState(true);
	    toggleController();
	}
	editMenu.add(controllerItem);
	controllerItem.addItemListener(this);
	editMenu.addSeparator();
	editMenu.add("");
	// Edit commands are "2" plus the index: 20 background color, 21 background image, 23 border
	// color, and 217 for the last item at index 17. The checkbox entries are handled through
	// itemStateChanged instead.
	for (int i = 0; i < editMenu.getItemCount(); i++) {
	    editMenu.getItem(i).addActionListener(this);
	    editMenu.getItem(i).setActionCommand
		("2" + new Integer(i).toString());
	}
	editMenu.getItem(0).setShortcut(new MenuShortcut(KeyEvent.VK_G));
	editMenu.getItem(1).setShortcut(new MenuShortcut(KeyEvent.VK_I));
	editMenu.getItem(3).setShortcut(new MenuShortcut(KeyEvent.VK_B));
	// Must come after every item is added, since setLanguage labels the items by fixed index.
	setLanguage(language);
	horizontalScrollbar.addAdjustmentListener(this);
	horizontalScrollbar.setUnitIncrement(10);
	verticalScrollbar.addAdjustmentListener(this);
	verticalScrollbar.setUnitIncrement(10);
	add("Center", figure);
	add("East", verticalScrollbar);
	add("South", horizontalScrollbar);
	// The palette image is 260 by 178 pixels on a light grey ground.
	offscreenImage = createImage(imageWidth, imageHeight);
	offscreenGraphics = offscreenImage.getGraphics();
	offscreenGraphics.clipRect(0, 0, imageWidth, imageHeight);
	offscreenGraphics.setColor(new Color(210,210,210));
	offscreenGraphics.fillRect(0, 0, imageWidth, imageHeight);
	// Palette of the 216 web colors used by the color chooser
	int currentX = 5;
	int currentY = 5;
	// Blue changes fastest, then green, then red, so cell n has red level n / 36, green level n /
	// 6 % 6 and blue level n % 6, each counted down from 0xFF. Cells are 14 pixels apart and a row
	// wraps once x passes 250, which gives 18 columns at x = 5 to 243 and 12 rows; ColorChooser
	// relies on this layout.
	for (int r = 0xFF; r >= 0; r -= 0x33)
	    for (int g = 0xFF; g >= 0; g -= 0x33)
		for (int b = 0xFF; b >= 0; b -= 0x33) {
		    Color color = new Color(r, g, b);
		    offscreenGraphics.setColor(color);
		    offscreenGraphics.fillRect
			(currentX, currentY, 11, 11);
		    offscreenGraphics.setColor(Color.black);
		    offscreenGraphics.drawRect
			(currentX, currentY, 11, 11);
		    currentX += 14;
		    if (currentX > 250) {
			currentX = 5;
			currentY += 14;
		    }
		}
	// Without clipboard access the field stays null, and export and upload skip copying.
	try {
	    clipboard =
		getToolkit().getSystemClipboard();
	} catch (SecurityException e) {
	    clipboard = null;
	}
	xPosition = 0;
	yPosition = 0;
	figureName = "";
	// The snapshot is taken once the settings are final, as the baseline for restoreState.
	saveState();
	// Applies the final size, border, colors and image path to the canvas.
	figure.configure
	    (figureWidth, figureHeight, borderThickness,
	     new Color(borderColor), new Color(backgroundColor),
	     backgroundImagePath);
	// Only now, so that sizes the window takes on the way keep out of the saved state
	addComponentListener(this);
    }
    
    /**
     * Fills the defaults layer behind the settings, which answers for any key the file lacks.
     * Border color and thickness take the current static values rather than constants.
     */
    private static void setDefaults(Properties properties) {
	properties.put(languageKey, "en");
	properties.put(backgroundImageKey, "");
	properties.put(archiveDirectoryKey, "");
	properties.put(backgroundColorKey,
		       new Integer(CabriWeb.white).toString());
	properties.put(widthKey, new Integer(defaultWidth).toString());
	properties.put(heightKey, new Integer(defaultHeight).toString());
	properties.put(borderColorKey, new Integer(borderColor).toString());
	properties.put(borderThicknessKey,
		       new Integer(borderThickness).toString());
	properties.put(controllerKey, new Boolean(false).toString());
	properties.put(autoControllerKey, new Boolean(false).toString());
	properties.put(opaqueFillingKey, new Boolean(false).toString());
    }
    
    /**
     * In-memory defaults, used when no settings file exists and before a page's parameters are
     * applied; the size and the archive directory are left as they are.
     */
    private static void resetDefaults() {
	language = "en";
	backgroundColor = CabriWeb.white;
	borderColor = 0x000000;
	borderThickness = 1;
	backgroundImagePath = "";
	controllerEnabled = true;
	autoControl = false;
	opaque = false;
    }
    
    /**
     * Copies the settings into the static fields. Every key has a default, so getProperty returns
     * a value for each one. Colors accept "#RRGGBB" or decimal, e.g. "#FF0000" gives 16711680, and
     * a stored "null" or an empty image name both mean no image. Any boolean text other than
     * "true", in any case, reads as false.
     */
    private static void readProperties() {
	try {
	    backgroundImageName =
		properties.getProperty(backgroundImageKey);
	    if (backgroundImageName.equals("null")
		|| backgroundImageName.equals(""))
		backgroundImageName = "";
	    archiveDirectory =
		properties.getProperty(archiveDirectoryKey);
	    String backgroundColorText =
		properties.getProperty(backgroundColorKey);
	    if (backgroundColorText.equals(""))
		backgroundColor = CabriWeb.white;
	    else
		backgroundColor = parseIntOrHex(backgroundColorText, CabriWeb.white);
	    String borderColorText =
		properties.getProperty(borderColorKey);
	    if (borderColorText.equals(""))
		borderColor = 0x000000;
	    else
		borderColor = parseIntOrHex(borderColorText, 0x000000);
	    // A number that cannot be read keeps its default, and the rest is still read
	    borderThickness =
		parseIntOrHex
		(properties.getProperty(borderThicknessKey), 1);
	    figureWidth =
		parseIntOrHex(properties.getProperty(widthKey), defaultWidth);
	    figureHeight =
		parseIntOrHex(properties.getProperty(heightKey), defaultHeight);
	    language =
		properties.getProperty(languageKey);
	    if (language.equals(""))
		language = "en";
	    controllerEnabled =
		properties.getProperty(controllerKey).toLowerCase().
		equals("true");
	    autoControl =
		properties.getProperty(autoControllerKey).toLowerCase().
		equals("true");
	    opaque = properties.getProperty(opaqueFillingKey).
		toLowerCase().equals("true");
	} catch (NumberFormatException e) {
	}
    }
    
    /**
     * Writes the live settings into properties and then snapshots them, so a later restoreState
     * returns to what was just stored. The image key is skipped while the path is null.
     */
    private static void storeProperties() {
	if (backgroundImagePath != null)
	    properties.put(backgroundImageKey, backgroundImagePath);
	properties.put(languageKey, language);
	properties.put(archiveDirectoryKey, archiveDirectory);
	properties.put(borderColorKey,
		       new Integer(borderColor).toString());
	properties.put(backgroundColorKey,
		       new Integer(backgroundColor).toString());
	properties.put(borderThicknessKey,
		       new Integer(borderThickness).toString());
	properties.put(widthKey, new Integer(figureWidth).toString());
	properties.put(heightKey, new Integer(figureHeight).toString());
	properties.put(controllerKey,
		       new Boolean(controllerEnabled).toString());
	properties.put(autoControllerKey,
		       new Boolean(autoControl).toString());
	properties.put(opaqueFillingKey,
		       new Boolean(opaque).toString());
	saveState();
    }

    private static void saveState() {
	savedWidth = figureWidth;
	savedHeight = figureHeight;
	savedBackgroundImageName = backgroundImageName;
	savedBackgroundPath = backgroundImagePath;
	savedArchiveDirectory = archiveDirectory;
	savedBorderColor = borderColor;
	savedBorderThickness = borderThickness;
	savedBackgroundColor = backgroundColor;
	savedLanguage = language;
	savedFigureName = figureName;
	savedFigurePath = figurePath;
	savedController = controllerEnabled;
	savedAutoControl = autoControl;
	savedLoop = loop;
	savedOpaque = opaque;
	savedAlignment = alignment;
    }

    private static void restoreState() {
	figureWidth = savedWidth;
	figureHeight = savedHeight;
	backgroundImageName = savedBackgroundImageName;
	backgroundImagePath = savedBackgroundPath;
	archiveDirectory = savedArchiveDirectory;
	borderColor = savedBorderColor;
	borderThickness = savedBorderThickness;
	backgroundColor = savedBackgroundColor;
	language = savedLanguage;
	figureName = savedFigureName;
	figurePath = savedFigurePath;
	controllerEnabled = savedController;
	autoControl = savedAutoControl;
	loop = savedLoop;
	opaque = savedOpaque;
	alignment = savedAlignment;
    }
    
    /**
     * Saves into the user's home directory, as a hidden dot file outside Mac and Windows. A failed
     * write only prints a message, by which time properties and the snapshot have already been
     * updated.
     */
    private static void saveSettingsFile() {
	storeProperties();
	FileOutputStream outputStream = null;
	try {
	    String userHome =
		System.getProperty("user.home");
	    String fileName = "CabriJava.properties";
	    if (osName.indexOf("Mac") == -1
		&& osName.indexOf("Win") == -1)
		fileName = "." + fileName;
	    outputStream =
		new FileOutputStream(userHome + fileSeparator
				     + fileName);
	    properties.save(outputStream, propertiesComment);
	} catch (IOException exc) {
	    System.err.println("Can't save properties");
	} finally {
	    if (outputStream != null) {
		try {
		    outputStream.close();
		} catch (IOException e) {
		}
		outputStream = null;
	    }
	}
    }
    
    /**
     * Builds a fresh Properties over a defaults layer and loads the file into it. After the
     * finally block inputStream is non-null only when the file was opened, since only the
     * not-found case sets it to null. A read error partway through therefore still goes through
     * readProperties, with defaults filling the gaps, while a missing file means resetDefaults.
     */
    private static void loadSettingsFile() {
	Properties defaultProperties = new Properties();
	FileInputStream inputStream = null;
	setDefaults(defaultProperties);
	properties = new Properties(defaultProperties);
	try {
	    String userHome =
		System.getProperty("user.home");
	    String fileName = "CabriJava.properties";
	    if (osName.indexOf("Mac") == -1
		&& osName.indexOf("Win") == -1)
		fileName = "." + fileName;
	    inputStream =
		new FileInputStream(userHome + fileSeparator
				    + fileName);
	    properties.load(inputStream);
	} catch (FileNotFoundException e) {
	    inputStream = null;
	} catch (IOException exc) {
	} finally {
	    if (inputStream != null) {
		try {
		    inputStream.close();
		} catch (IOException exc) {
		}
	    }
	}
	if (inputStream != null)
	    readProperties();
	else
	    resetDefaults();
    }
    
    /**
     * Gives the path of fileName as seen from directoryName, with "/" separators and URL encoding,
     * and appends the file name unless onlyDirectory is set. URLEncoder turns spaces into "+" and
     * "/" into "%2F", which are then changed to "%20" and back to "/", e.g. "my fig.fig" gives
     * "my%20fig.fig".
     */
    private static String encodedRelativePath(String fileName,
					      String directoryName,
					      boolean onlyDirectory) {
	String computedDirectory =
	    computeRelativePath
	    (directoryName,
	     fileName.substring(0, fileName.lastIndexOf(fileSeparator) + 1));
	if (!onlyDirectory)
	    computedDirectory += fileName.substring
		(fileName.lastIndexOf(fileSeparator) + 1, fileName.length());
	if (!fileSeparator.equals("/"))
	    computedDirectory =
		replaceAll(computedDirectory, fileSeparator, "/");
	return replaceAll(replaceAll
			  (URLEncoder.encode(computedDirectory),
			   "+", "%20"), "%2F", "/");
    }

    /**
     * Resolves a path written relative to a page into a full path. The base is the directory of
     * directoryName, and the directory part of fileName is read from its end, each ".." dropping
     * one level from the base. E.g. fileName "../lib/" with directoryName "/site/pages/a.html"
     * gives "/site/lib/". On systems with another separator the result uses "/".
     */
    private static String relativePath(String fileName,
				       String directoryName) {
	String fileRemainder =
	    directoryName.substring(0, directoryName.lastIndexOf(fileSeparator));
	String directoryRemainder =
	    fileName.substring(0, fileName.lastIndexOf(fileSeparator));
	String lastDirectory = fileSeparator;
	while (!directoryRemainder.equals("")) {
	    if (directoryRemainder.endsWith(fileSeparator))
		directoryRemainder =
		    directoryRemainder.substring
		    (0, directoryRemainder.length() - 1);
	    if (directoryRemainder.endsWith("..")) {
		fileRemainder =
		    fileRemainder.substring
		    (0, fileRemainder.lastIndexOf(fileSeparator));
		directoryRemainder =
		    directoryRemainder.substring
		    (0, directoryRemainder.length() - 2);
	    } else if (directoryRemainder.lastIndexOf(fileSeparator) != -1) {
		lastDirectory = directoryRemainder.substring
		    (directoryRemainder.lastIndexOf(fileSeparator),
		     directoryRemainder.length()) + lastDirectory;
		directoryRemainder =
		    directoryRemainder.substring
		    (0, directoryRemainder.lastIndexOf(fileSeparator));
	    } else {
		lastDirectory = fileSeparator + directoryRemainder + lastDirectory;
		directoryRemainder = "";
	    }
	}
	lastDirectory = fileRemainder + lastDirectory;
	if (!fileSeparator.equals("/"))
	    lastDirectory =
		replaceAll(lastDirectory, fileSeparator, "/");
	return replaceAll(replaceAll(lastDirectory, "+", "%20"), 
			  "%2F", "/");
    }
    
    /**
     * Replaces each occurrence by rescanning from the start, so the replacement must not contain
     * the search string or the loop never ends.
     */
    private static String replaceAll(String sourceString,
				     String searchString,
				     String replacementString) {
	while (sourceString.indexOf(searchString) != -1) {
	    int index = sourceString.indexOf(searchString);
	    sourceString =
		sourceString.substring(0, index) + replacementString
		+ sourceString.substring(index + searchString.length(),
					 sourceString.length());
	}
	return sourceString;
    }
    
    /**
     * Finds the path of fileName relative to directoryName by skipping their common leading names,
     * then adding one ".." for each level left in the directory. E.g. directory "/a/b/" and file
     * "/a/c/" give "../c/", while "/a/" and "/a/c/" give "c/". With no common name the result is
     * absolute, e.g. "/x/" and "/a/" give "/a/". On Windows the drive token is dropped from both
     * first.
     */
    private static String computeRelativePath(String directoryName,
					      String fileName) {
	String result = fileName;
	String root = "";
	StringTokenizer tokenizer = 
	    new StringTokenizer(directoryName, fileSeparator);
	String token = "";
	StringTokenizer fileTokenizer =
	    new StringTokenizer(fileName, fileSeparator);
	if (osName.indexOf("Win") > -1) {
	    root = tokenizer.nextToken();
	    fileTokenizer.nextToken();
	    result = result.substring(root.length());
	    directoryName = directoryName.substring(root.length());
	}
	int count = 0;
	while (tokenizer.hasMoreTokens()) {
	    // Each pass first drops the separator in front of the next name from result.
	    result = result.substring(1);
	    token = tokenizer.nextToken();
	    if (fileTokenizer.hasMoreTokens()
		&& token.equals(fileTokenizer.nextToken())) {
		count++;
		result = result.substring(token.length());
		directoryName =
		    directoryName.substring(token.length() + 1);
	    } else
		break;
	}
	if (result.startsWith(fileSeparator)) {
	    if (count == 0)
		return result;
	    else
		result = result.substring(1);
	} else if (count == 0) {
	    result = fileSeparator + result;
	    return result;
	}
	if (directoryName.startsWith(fileSeparator))
	    directoryName = directoryName.substring(1);
	// Counts the separators left in the unmatched part of the directory, one ".." each, e.g. "b/"
	// gives one.
	int slashCount = 0;
	String suffix = directoryName;
	while (suffix.indexOf(fileSeparator) != -1) {
	    slashCount++;
	    suffix = suffix.substring(suffix.indexOf(fileSeparator) + 1);
	}
	for (int i = 0; i < slashCount; i++)
	    result = ".." + fileSeparator + result;
	return result;
    }

    /**
     * Lets the user pick a figure file or a page. Before that it offers to save a modified page
     * and restores the settings snapshot, so page values do not carry over to the next file.
     */
    private void openFigure() {
	if (figureModified && !standalone) {
	    htmlFileName = figureName.replace(' ', '_');
	    if (htmlFileName.lastIndexOf(".") != -1)
		htmlFileName = 
		    htmlFileName.substring
		    (0, htmlFileName.lastIndexOf("."));
	    htmlFileName += ".html";
	    new ConfirmDialog
		(appletWindow, bundle.getString("saveHTML") + " "
		 + htmlFileName, bundle.getString("no"),
		 bundle.getString("yes"));
	}
	restoreState();
	stepIndex = -1;
	stepItem.setState(false);
	FileDialog fileDialog =
	    new FileDialog
	    ((Frame) parentContainer, bundle.getString("figurechoice"),
	     FileDialog.LOAD);
	fileDialog.setResizable(true);
	Dimension parentSize = parentContainer.getSize();
	// Centers the dialog on the parent, offset by gap, but no further right or lower than the
	// screen allows for the applet's preferred size.
	fileDialog.setLocation
	    (Math.min
	     (gap + (parentSize.width
		     - getPreferredSize().width) / 2,
	      screenSize.width - getPreferredSize().width),
	     Math.min
	     (gap + (parentSize.height
		     - getPreferredSize().height) / 2,
	      screenSize.height - getPreferredSize().height));
	fileDialog.show();
	figureName = fileDialog.getFile();
	// A cancelled dialog returns null and leaves everything as restored.
	if (figureName != null) {
	    figurePath = fileDialog.getDirectory() + figureName;
	    if (!standalone) {
		appletWindow.setTitle(figureName);
		htmlFileName = figureName;
	    }
	    // Any name containing ".htm", ".html" included, is treated as a page, and loadHtmlFile
	    // returns the first figure's path.
	    if (figureName.indexOf(".htm") != -1)
		figurePath = loadHtmlFile(figurePath);
	    else {
		figureModified = true;
		// Derives the page name from the figure name, e.g. "cube.fig" gives "cube.html".
		if (htmlFileName.lastIndexOf(".") != -1)
		    htmlFileName = 
			htmlFileName.substring
			(0, htmlFileName.lastIndexOf("."))
			+ ".html";
		else
		    htmlFileName += ".html";
		// A page whose tag had no file parameter is kept so the new figure fills that tag;
		// standalone is cleared so the next figure is handled as usual.
		if (!standalone)
		    htmlContent = "";
		else
		    standalone = false;
		if (!figurePath.equals("")) {
		    if (osName.indexOf("Win") != -1)
			figurePath = figurePath.replace('/', '\\');
		    figure.configure
			(figureWidth - frameInsetX, figureHeight - frameInsetY,
			 borderThickness, new Color(borderColor),
			 new Color(backgroundColor), backgroundImagePath);
		    figure.loadFigure(figurePath, language, xPosition, yPosition,
				      controllerEnabled, autoControl, loop, opaque,
				      stepIndex);
		    // A canvas that reports step 0 after loading counts as unmodified, and the page text
		    // is dropped.
		    if (figure.currentStep == 0) {
			figureModified = false;
			htmlContent = "";
		    }
		}
	    }
	}
    }

    /**
     * Reads "#" followed by hex digits, or a decimal number; null or unparsable text gives
     * defaultValue. E.g. "#00FF00" gives 65280, and "12px" gives the default.
     */
    private static int parseIntOrHex(String numberString, int defaultValue) {
	int result;
	if (numberString != null)
	    try {
		if (numberString.startsWith("#"))
		    result =
			Integer.parseInt
			(numberString.substring(1), 16);
		else
		    result = Integer.parseInt(numberString);
	    } catch (Exception e) {
		result = defaultValue;
	    }
	else
	    result = defaultValue;
	return result;
    }

    /**
     * Reads name and value pairs from the current tag, from just after "<applet" (7 characters) up
     * to htmlEnd. A lowercase and an original-case tokenizer advance in step, so names become
     * lowercase keys while values keep their case. The APPLET attributes are paired the same way
     * as PARAM entries, which is why width, height, codebase and archive arrive here as keys.
     * Errors are printed, and the pairs read so far are returned.
     */
    private Hashtable parseAppletParams() {
	Hashtable params = new Hashtable();
	try {
	    String delimiters = " \"=<>\n\r\t";
	    StringTokenizer lowerParams =
		new StringTokenizer(lowerHtml.substring(htmlStart + 7, htmlEnd),
				    delimiters, true);
	    StringTokenizer standardParams =
		new StringTokenizer(htmlContent.substring
				    (htmlStart + 7, htmlEnd), delimiters, true);
	    String token = "";
	    String lastToken = "";
	    String valueToken = "";
	    String standardName = "";
	    String[] paramValues = new String[2];
	    int count = 0;
	    boolean inQuotes = false;
	    // The token "/applet" ends the loop; arriving as the next token after the last value, it
	    // also stores the final pair.
	    while (lowerParams.hasMoreTokens() && !token.equals("/applet")) {
		// Skips delimiter characters, empty tokens and the words param, value and name. After a
		// quoted value, valueToken holds the closing quote, which lets that value through even if
		// it is a single delimiter character.
		do
		    if (inQuotes) {
			// nextToken with a delimiter argument changes the tokenizer's delimiters for later
			// calls; here a quote alone reads the whole quoted text, and the next call consumes
			// the closing quote.
			token = lowerParams.nextToken("\"");
			standardName = standardParams.nextToken("\"");
			lowerParams.nextToken();
			valueToken = standardParams.nextToken();
			inQuotes = false;
		    } else {
			// Passes the full delimiter set again to undo the quote-only set left by a quoted
			// read.
			token = lowerParams.nextToken(delimiters);
			standardName = standardParams.nextToken(delimiters);
			inQuotes = token.equals("\"");
		    }
		while (delimiters.indexOf(token) != -1
		       && !valueToken.equals("\"")
		       || token.equals("")
		       || token.equals("param")
		       || token.equals("value")
		       || token.equals("name"));
		valueToken = "";
		
		// A pair is stored once a third token arrives; the first token of a pair comes from the
		// lowercase text and the second from the original text.
		if (count == 2) {
		    params.put(paramValues[0], paramValues[1]);
		    count = 0;
		}
		if (count == 0)
		    paramValues[0] = token;
		else
		    paramValues[count] = standardName;
		count++;
	    }
	} catch (Exception e) {
	    System.out.println("Error reading applet parameters : " + e);
	}
	return params;
    }

    /**
     * Applies a parsed tag to the static settings, the canvas and the menu checkboxes. Absent keys
     * keep the current value, except file, background, positions, loop and align, which fall back
     * to empty or default values. A parse error in any number stops the remaining keys, prints a
     * message and beeps.
     */
    private void applyAppletParams(Hashtable params) {
	try {
	    String fileParam = (String) params.get("file");
	    standalone = fileParam == null;
	    if (!standalone)
		appletFileParam = fileParam;
	    else
		appletFileParam = "";
	    String langParam = (String) params.get("lang");
	    if (langParam != null)
		language = langParam;
	    else if (standalone)
		language = savedLanguage;
	    String widthParam = (String) params.get("width");
	    if (widthParam != null)
		figureWidth = Integer.parseInt(widthParam) + frameInsetX;
	    String heightParam = (String) params.get("height");
	    if (heightParam != null)
		figureHeight = Integer.parseInt(heightParam) + frameInsetY;
	    String borderParam = (String) params.get("border");
	    if (borderParam != null)
		borderThickness = Integer.parseInt(borderParam);
	    // A tag with border 0 and no border color resets the color to black.
	    String borderColorParam = (String) params.get("bordercolor");
	    if (borderColorParam != null)
		borderColor = parseIntOrHex(borderColorParam, 0x000000);
	    else if (borderThickness == 0)
		borderColor = 0x000000;
	    String bgColorParam = (String) params.get("bgcolor");
	    if (bgColorParam != null)
		backgroundColor = parseIntOrHex(bgColorParam, white);
	    String backgroundImageParam =
		(String) params.get("background");
	    // The image path is resolved against the page's directory, e.g. "img/a.png" beside
	    // "/site/p.html" gives "/site/img/a.png", while only "a.png" is kept as the name.
	    if (backgroundImageParam != null) {
		backgroundParam = backgroundImageParam;
		backgroundImageName =
		    backgroundImageParam.substring
		    (backgroundImageParam.lastIndexOf(fileSeparator) + 1);
		backgroundImagePath =
		    htmlFilePath.substring
		    (0, htmlFilePath.lastIndexOf(fileSeparator) + 1)
		    + backgroundImageParam;
	    } else {
		backgroundImagePath = "";
		backgroundParam = "";
	    }
	    int xOffset = 0;
	    int yOffset = 0;
	    // On Windows the canvas is sized larger by the frame border and the title bar.
	    if (osName.indexOf("Win") != -1) {
		xOffset = windowBorderWidth;
		yOffset = titleBarHeight;
	    }
	    if (figure != null)
		figure.configure
		    (figureWidth - frameInsetX + xOffset,
		     figureHeight - frameInsetY + yOffset, 
		     borderThickness, new Color(borderColor),
		     new Color(backgroundColor), backgroundImagePath);
	    String xPositionParam = (String) params.get("xposition");
	    if (xPositionParam != null)
		xPosition = Integer.parseInt(xPositionParam);
	    else
		xPosition = 0;
	    String yPositionParam = (String) params.get("yposition");
	    if (yPositionParam != null)
		yPosition = Integer.parseInt(yPositionParam);
	    else
		yPosition = 0;
	    String controllerParam = (String) params.get("controller");
	    if (controllerParam != null) {
		controllerEnabled = Boolean.valueOf(controllerParam).
		    booleanValue();
		controllerItem.setState(!controllerEnabled);
		autoControlItem.setEnabled(!controllerEnabled);
	    }
	    String autoControlParam = (String) params.get("autocontrol");
	    if (autoControlParam != null) {
		autoControl =
		    Boolean.valueOf(autoControlParam).booleanValue();
		autoControlItem.setState(autoControl);
	    }
	    String loopParam = (String) params.get("loop");
	    if (loopParam != null)
		loop =
		    Boolean.valueOf(loopParam).booleanValue();
	    else
		loop = false;
	    String opaqueParam = (String) params.get("opaque");
	    if (opaqueParam != null) {
		opaque =
		    Boolean.valueOf(opaqueParam).booleanValue();
		opaqueItem.setState(opaque);
	    }
	    // The step value holds a kind and a number, and only the part after the first space is
	    // parsed, e.g. "x 3" gives 3.
	    String stepParam = (String) params.get("step");
	    if (stepParam != null) {
		stepIndex =
		    Integer.parseInt(stepParam.substring
				     (stepParam.indexOf(" ") + 1));
		stepItem.setState(true);
	    }
	    String alignParam = (String) params.get("align");
	    if (alignParam != null)
		alignment = alignParam;
	    else
		alignment = "bottom";
	    // A codebase is resolved relative to the page; failing that, the directory part of archive
	    // is used, or the page's own directory when archive has no separator.
	    String codebaseParam = (String) params.get("codebase");
	    if (codebaseParam != null) {
		if (osName.indexOf("Win") != -1)
		    codebaseParam =
			codebaseParam.replace('/', '\\');
		archiveDirectory =
		    relativePath(codebaseParam, htmlFilePath);
	    } else {
		String archiveParam = (String) params.get("archive");
		if (archiveParam != null)
		    if (archiveParam.indexOf(fileSeparator) != -1)
			archiveDirectory =
			    relativePath
			    (archiveParam.substring
			     (0, archiveParam.lastIndexOf(fileSeparator) + 1),
			     htmlFilePath);
		    else
			archiveDirectory =
			    htmlFilePath.substring
			    (0, htmlFilePath.lastIndexOf(fileSeparator) + 1);
	    }
	    if (osName.indexOf("Win") != -1)
		figurePath = figurePath.replace('/', '\\');
	    // Loads the named figure, or clears and resizes the canvas when the tag had no file.
	    if (figure != null && !appletFileParam.equals(""))
		figure.loadFigure(figurePath, language, xPosition, yPosition,
				  controllerEnabled, autoControl, loop, opaque,
				  stepIndex);
	    else if (figure != null) {
		figure.reset();
		figure.configure
		    (figureWidth - frameInsetX + xOffset,
		     figureHeight - frameInsetY + yOffset, borderThickness,
		     new Color(borderColor), new Color(backgroundColor),
		     backgroundImagePath);
	    }
	    if (figure.currentStep == 0) {
		figureModified = false;
		htmlContent = "";
	    }
	    String traceParam = (String) params.get("trace");
	    if (traceParam != null && figure != null)
		figure.setTraces(traceParam);
	    String springParam = (String) params.get("spring");
	    if (springParam != null && figure != null)
		figure.setSprings(springParam);
	    // Brings the menus in line with the applied values; the toggles read the checkbox states
	    // just set and push them to the canvas.
	    if (figure != null) {
		changeLanguage(language);
		setLanguageState(language, true); 
		setThicknessItemState(currentThickness, false);
		setThicknessItemState(borderThickness, true);
		currentThickness = borderThickness;
		opaqueItem.setState(opaque);
		autoControlItem.setState(autoControl);
		autoControlItem.setEnabled(controllerEnabled);
		controllerItem.setState(!controllerEnabled);
		loopItem.setState(loop);
		// toggleAutoControl is called only when autoControl is false, so it pushes false to the
		// canvas.
		if (!autoControl)
		    toggleAutoControl();
		if (!controllerEnabled)
		    toggleController();
		toggleLoop();
		toggleOpaque();
	    }
	} catch (Exception e) {
	    System.out.println("Error in figure parameter change : " + e);
	    toolkit.beep();
	}
    }
    
    /**
     * Reads a page, collects every applet tag naming the applet class and applies the first one.
     * Returns that tag's figure path, or an empty string when the page is empty, unreadable or has
     * no such tag, beeping in the last two cases.
     */
    private String loadHtmlFile(String htmlPath) {
	htmlFilePath = htmlPath;
	String fileName = "";
	// Parameters missing from the tag then fall back to defaults rather than to the previous
	// figure's values.
	resetDefaults();
	try (DataInputStream dataInputStream =
		new DataInputStream
		(new FileInputStream(htmlFilePath))) {
	    if (dataInputStream.available() == 0)
		return "";
	    // The whole file is read in one go, sized by available(), and decoded with the platform's
	    // default charset.
	    byte[] input = new byte[dataInputStream.available()];
	    dataInputStream.readFully(input);
	    dataInputStream.close();
	    htmlContent = new String(input, 0, input.length);
	    lowerHtml = htmlContent.toLowerCase();
	    int appletCount = 0;
	    int pos = 0;
	    do {
		pos = lowerHtml.indexOf("<applet", pos);
		if (pos != -1) {
		    // Only the tags of the figure's applet class count, each read up to its end as below
		    int classIndex = lowerHtml.indexOf("cabrijava", pos);
		    int endIndex = lowerHtml.indexOf("</applet", pos);
		    if (classIndex != -1 && classIndex < endIndex)
			appletCount++;
		    // Continues from the closing tag; -1 there ends the count.
		    pos = endIndex;
		}
	    } while (pos != -1);
	    appletFiles = new String[appletCount];
	    appletPaths = new String[appletCount];
	    appletParams = new Hashtable[appletCount];
	    // Directory of the page without its trailing separator; figure paths are joined to it with
	    // one.
	    String directoryName = htmlPath;
	    if (htmlPath.lastIndexOf(fileSeparator) != -1)
		directoryName =
		    htmlPath.substring(0, htmlPath.lastIndexOf(fileSeparator));
	    if (appletCount != 0) {
		appletStarts = new int[appletCount];
		appletEnds = new int[appletCount];
		int start = 0;
		int index = 0;
		int cabrijavaIndex = -1;
		// Fills one slot per matching tag and skips tags that do not name the class; appletEnds
		// holds the '>' of the closing tag. The loop runs until appletCount slots are filled.
		do {
		    appletStarts[index] =
			lowerHtml.indexOf("<applet", start);
		    appletEnds[index] = 
			lowerHtml.indexOf("</applet", appletStarts[index]);
		    appletEnds[index] =
			lowerHtml.indexOf(">", appletEnds[index]);
		    cabrijavaIndex =
			lowerHtml.indexOf("cabrijava", appletStarts[index]);
		    start = appletEnds[index] + 1;
		    if (appletStarts[index] != -1
			&& appletEnds[index] != -1
			&& cabrijavaIndex > appletStarts[index]
			&& cabrijavaIndex < appletEnds[index]) {
			htmlStart = appletStarts[index];
			htmlEnd = appletEnds[index];
			appletParams[index] = parseAppletParams();
			if (appletParams[index].get("file") != null) {
			    appletFiles[index] = (String) appletParams[index].get("file");
			    appletPaths[index] =
				directoryName + fileSeparator
				+ appletFiles[index];
			    // Keeps only the last part of a "/"-separated file value as the displayed name,
			    // e.g. "figs/cube.fig" gives "cube.fig", while the path keeps the whole value.
			    if (appletFiles[index].lastIndexOf("/") != -1)
				appletFiles[index] =
				    appletFiles[index].substring
				    (appletFiles[index].lastIndexOf("/") + 1);
			} else {
			    appletFiles[index] = "";
			    appletPaths[index] = "";
			}
			index++;
		    }
		} while (index < appletCount);
		// With several tags the user is offered a choice, and the dialog reports back through
		// selectApplet.
		if (appletCount > 1) {
		    Frame parentFrame = appletWindow;
		    if (parentFrame == null)
			parentFrame = (Frame) parentContainer;
		    new AppletChoiceDialog
			(this, parentFrame, bundle.getString("applet"),
			 bundle.getString("yes"), appletFiles);
		}
		// The first matching tag is then made current: its parameters are applied and its figure
		// path is returned.
		int currentIndex = 0;
		fileName = appletPaths[currentIndex];
		figureName = appletFiles[currentIndex];
		figurePath = appletPaths[currentIndex];
		htmlStart = appletStarts[currentIndex];
		htmlEnd = appletEnds[currentIndex];
		applyAppletParams(appletParams[currentIndex]);
	    } else {
		toolkit.beep();
		htmlContent = "";
	    }
	} catch (Exception e) {
	    toolkit.beep();
	    htmlContent = "";
	}
	return fileName;
    }
    
    /**
     * Called by AppletChoiceDialog with the chosen index; clears the step choice and the defaults,
     * then applies that tag.
     */
    public void selectApplet(AppletChoiceDialog dialog) {
	resetDefaults();
	stepIndex = -1;
	stepItem.setState(false);
	figurePath = appletPaths[dialog.selectedIndex];
	figureName = appletFiles[dialog.selectedIndex];
	htmlStart = appletStarts[dialog.selectedIndex];
	htmlEnd = appletEnds[dialog.selectedIndex];
	applyAppletParams
	    (appletParams[dialog.selectedIndex]);
    }
  
    private static boolean fileExists(String fileName) {
	File file = new File(fileName);
	return file.exists();
    }

    /**
     * Asks for the applet archive jar until a file with exactly that name is chosen, whatever the
     * filter does; cancel returns with nothing changed. The chosen directory is saved at once, and
     * a loaded page is marked modified.
     */
    private static void chooseArchive() {
	FileDialog fileDialog =
	    new FileDialog
	    ((Frame) parentContainer, bundle.getString("archivechoice"),
	     FileDialog.LOAD);
	fileDialog.setFile("CabriJava.jar");
	fileDialog.setFilenameFilter
	    (new FilenameFilter() {
		public boolean accept(File dir, String name) {
		    File file = new File(name);
		    return file.getName().equals("CabriJava.jar");
		}
	    }
	     );
	fileDialog.setResizable(true);
	String name = "";
	do {
	    fileDialog.show();
	    name = fileDialog.getFile();
	    if (name == null)
		return;
	} while (!name.equals("CabriJava.jar"));
	if (!htmlContent.equals(""))
	    figureModified = true;
	archiveDirectory = fileDialog.getDirectory();
	saveSettingsFile();
    }

    /**
     * Builds the APPLET tag for the current settings. Only values that differ from the applet's
     * defaults are written: a border other than 1, a non-black border color, a non-white
     * background color when no image is set, and the flags that are on.
     */
    private static String buildAppletHtml(String codeBase,
					  String appletFile,
					  String backgroundImagePath) {
	String html = "";
	String align = "bottom";
	String lineSeparator = System.getProperty("line.separator");
	// getRGB values carry an alpha byte, so an 8-digit hex string loses its first two digits, e.g.
	// white 0xFFFFFFFF gives "FFFFFF".
	String backgroundColorHex =
	    (Integer.toHexString(backgroundColor));
	if (backgroundColorHex.length() == 8)
	    backgroundColorHex = backgroundColorHex.substring(2);
	backgroundColorHex = backgroundColorHex.toUpperCase();
	String borderColorHex =
	    (Integer.toHexString(borderColor));
	if (borderColorHex.length() == 8)
	    borderColorHex = borderColorHex.substring(2);
	borderColorHex = borderColorHex.toUpperCase();
	// The tag gets the canvas size, without the insets.
	String widthString =
	    Integer.toString(figureWidth - frameInsetX);
	String heightString =
	    Integer.toString(figureHeight - frameInsetY);
	String border = Integer.toString(borderThickness);
	html += "<APPLET CODE=\"CabriJava.class\""
	    + " WIDTH=\"" + widthString + "\""
	    + " HEIGHT=\"" + heightString + "\""
	    + " ALIGN=" + align
	    + " ARCHIVE=\"CabriJava.jar\"";
	if (!codeBase.equals(""))
	    html += " CODEBASE=\"" + codeBase + "\"";
	html += ">" + lineSeparator;
	html += "\t"
	    + "<PARAM NAME=file VALUE=\"" + appletFile
	    + "\">" + lineSeparator;
	html += "\t" + "<PARAM NAME=lang VALUE=\"" + language
	    + "\">" + lineSeparator;
	if (borderThickness != 1)
	    html += "\t"
		+ "<PARAM NAME=border VALUE=\"" + border
		+ "\">" + lineSeparator;
	if (Integer.parseInt(borderColorHex , 16) != 0)
	    html += "\t"
		+ "<PARAM NAME=bordercolor VALUE=\"#"
		+ borderColorHex
		+ "\">" + lineSeparator;
	if (backgroundImagePath == null
	    || backgroundImagePath.equals(""))
	    if (!backgroundColorHex.equals("FFFFFF"))
		html += "\t"
		    + "<PARAM NAME=bgcolor VALUE=\"#" + backgroundColorHex
		    + "\">" + lineSeparator;
	if (!(backgroundImagePath == null)
	    && !backgroundImagePath.equals(""))
	    html += "\t"
		+ "<PARAM NAME=background VALUE=\"" + backgroundImagePath
		+ "\">" + lineSeparator;
	if (opaque)
	    html += "\t"
		+ "<PARAM NAME=opaque VALUE=\"true\">"
		+ lineSeparator;
	if (!controllerEnabled)
	    html += "\t"
		+ "<PARAM NAME=controller VALUE=\"false\">"
		+ lineSeparator;
	if (figure != null) {
	    if (figure.autoControl)
		html += "\t"
		    + "<PARAM NAME=autocontrol VALUE=\"true\">"
		    + lineSeparator;
	    // Each spring is written as kind and 1-based element index, then "pos x,y" unless the
	    // element is fixed, then "size w,h". Coordinates are divided by the canvas scale and
	    // multiplied by 10, e.g. origin x 25 at scale 2 gives 125.
	    if (figure.springs.size() > 0) {
		String value = "";
		for (int i = 0; i < figure.springs.size(); i++) {
		    Spring spring = (Spring) figure.springs.elementAt(i);
		    FigureElement x = spring.element;
		    value = value + x.kind + " "
			+ (figure.elements.indexOf(x) + 1);
		    if (!(x instanceof FixedElement))
			value = value + " pos "
			    + ((int) Math.round(10.0 * spring.origin.x / 
				      figure.scale))
			    + "," + 
			    ((int) Math.round(10.0 * spring.origin.y / 
				    figure.scale));
		    value = value + " size "
			+ ((int) Math.round(10.0 * (spring.end.x
					  - spring.origin.x) / 
				  figure.scale))
			+ ","
			+ ((int) Math.round(10.0 * (spring.end.y
					  - spring.origin.y) / 
				  figure.scale)) + " ";
		}
		html += "\t<PARAM NAME=spring VALUE=\""
		    + value + "\">" + lineSeparator;
	    }
	    // Lists each traced element as its kind and 1-based index.
	    String value = "";
	    for (int i = 0; i < figure.elements.size(); i++) {
		FigureElement x = (FigureElement) figure.elements.elementAt(i);
		if (x.traced)
		    value = value + x.kind + " "
			+ (figure.elements.indexOf(x) + 1)
			+ " ";
	    }
	    if (!value.equals(""))
		html += "\t<PARAM NAME=trace VALUE=\""
		    + value + "\">" + lineSeparator;
	    if (stepIndex != -1) {
		value = "";
		FigureElement x =
		    (FigureElement) figure.steps.elementAt(stepIndex - 1);
		value = x.kind + " "
		    + (figure.elements.indexOf(x) + 1);
		html += "\t<PARAM NAME=step VALUE=\""
		    + value + "\">" + lineSeparator;
	    }
	    if (xPosition != 0)
		html += "\t"
		    + "<PARAM NAME=xposition VALUE=\"" + xPosition
		    + "\">" + lineSeparator;
	    if (yPosition != 0)
		html += "\t"
		    + "<PARAM NAME=yposition VALUE=\"" + yPosition
		    + "\">" + lineSeparator;
	    // Mode 1 is the loop mode, as in setModeItems.
	    if (figure.mode == 1)
		html += "\t"
		    + "<PARAM NAME=loop VALUE=\"true\">"
		    + lineSeparator;
	}
	html += "</APPLET>";
	// On Windows every backslash in the tag becomes "/".
	if (osName.indexOf("Win") != -1)
	    html = html.replace('\\', '/');
	return html;
    }
    
    /**
     * Opening part of a new page; it ends inside an open centered paragraph, where the tag goes.
     */
    private static String htmlHeader() {
	String lineSeparator = System.getProperty("line.separator");
	return "<HTML>" + lineSeparator
	    + "<HEAD>" + lineSeparator
	    + "\t<TITLE>Cabri Java Applet</TITLE>"
	    + lineSeparator
	    + "</HEAD>" + lineSeparator
	    + "<BODY BGCOLOR=\"#FFFFFF\">" + lineSeparator
	    + "<H2 ALIGN=center><FONT SIZE=+4>CabriJava</FONT></H2>"
	    + lineSeparator
	    + "<P ALIGN=center>";
    }
    
    /**
     * Closing part of a new page, giving the figure name, the date in the short format of the
     * current language and the user.name property.
     */
    private static String htmlFooter() {
	String lineSeparator = System.getProperty("line.separator");
	DateFormat dateFormat =
	    DateFormat.getDateInstance
	    (DateFormat.SHORT, new Locale(language, "", ""));
	Date date = new Date();
	return "<BR><B>Figure </B><TT>" + figureName + "</TT>"
	    + lineSeparator
	    + "<P ALIGN=right><FONT SIZE=-1><B>Applet created on "
	    + dateFormat.format(date).toString() + " by "
	    + System.getProperty("user.name")
	    + " with </B>"
	    + "<A HREF=\"http://www.geometry-software.example/applets\"><B>"
	    + "CabriJava</B></A></FONT>" + lineSeparator
	    + "</BODY>" + lineSeparator
	    + "</HTML>" + lineSeparator;
    }
   
    /**
     * Writes the page for the current figure. With no page loaded it asks for a new file, makes
     * the figure, image and archive paths relative to its directory, and writes header, tag and
     * footer. With a page loaded it rewrites that file, replacing the current tag between
     * htmlStart and htmlEnd. The tag is also copied to the clipboard; then the settings snapshot
     * is restored and the figure marked unmodified.
     */
    public static void exportHtml() {
	if (figureName == null) {
	    toolkit.beep();
	} else {
	    // The jar must be found in archiveDirectory; if it is not, the user is asked once, and
	    // export stops if it is still missing.
	    if ((archiveDirectory == null)
		|| archiveDirectory.equals("")
		|| !fileExists(archiveDirectory + "CabriJava.jar"))
		chooseArchive();
	    if ((archiveDirectory == null)
		|| archiveDirectory.equals("")
		|| !fileExists(archiveDirectory + "CabriJava.jar"))
		return;
	    String html = "";
	    FileDialog fileDialog = null;
	    String fileName = figureName;
	    String codeBase = "";
	    String backgroundImagePath;
	    String appletFile;
	    // The new page name is the figure name with spaces as underscores and ".htm" on Windows or
	    // ".html" elsewhere, e.g. "my cube.fig" gives "my_cube.html".
	    if (htmlContent.equals("")) {
		String base = fileName.replace(' ', '_');
		if (base.lastIndexOf(".") != -1)
		    base = base.substring(0, base.lastIndexOf("."));
		base += ".htm";
		if (osName.indexOf("Win") == -1)
		    base += "l";
		fileDialog =
		    new FileDialog((Frame) parentContainer, 
				   bundle.getString("saveHTML"),
				   FileDialog.SAVE);
		fileDialog.setFile(base);
		fileDialog.setResizable(true);
		fileDialog.show();
		// A cancelled save dialog returns before the snapshot is restored.
		if (fileDialog.getFile() == null)
		    return;
		appletFile =
		    encodedRelativePath(figurePath, fileDialog.getDirectory(), false);
		backgroundImagePath = "";
		if (!CabriWeb.backgroundImagePath.equals(""))
		    backgroundImagePath =
			encodedRelativePath
			(CabriWeb.backgroundImagePath, fileDialog.getDirectory(), false);
		codeBase =
		    encodedRelativePath
		    (archiveDirectory, fileDialog.getDirectory(), true);
	    } else {
		codeBase =
		    encodedRelativePath
		    (archiveDirectory, htmlFilePath, true);
		// A page's own file parameter is kept as written; only a tag without one gets the figure
		// path made relative to the page.
		if (appletFileParam.equals(""))
		    appletFile =
			encodedRelativePath
			(figurePath, htmlFilePath, false);
		else
		    appletFile = appletFileParam;
		backgroundImagePath = backgroundParam;
	    }		    
	    html = buildAppletHtml(codeBase, appletFile, backgroundImagePath);
	    if (clipboard!= null) {
		StringSelection contents =
		    new StringSelection(html);
		clipboard.setContents(contents, contents);
	    }
	    try {
		String htmlPath = "";
		if (htmlContent.equals("")) {
		    htmlPath =
			fileDialog.getDirectory()
			+ fileDialog.getFile();
		} else {
		    htmlPath = htmlFilePath;
		}
		PrintStream out = new PrintStream
		    (new BufferedOutputStream
		     (new FileOutputStream(htmlPath)));
		if (htmlContent.equals("")) {
		    out.print(htmlHeader());
		    out.print(html);
		    out.print(htmlFooter());
		} else {
		    // htmlEnd + 1 skips the '>' of the old closing tag.
		    out.print(htmlContent.substring(0, htmlStart)
			      + html
			      + htmlContent.substring(htmlEnd + 1));
		}
		out.close();
	    } catch (Exception e) {
		System.out.println("Error writing HTML file : " + e);
	    }
	}
	restoreState();
	figureModified = false;
    }
    
    /**
     * Fetches a remote text file and returns eight of its characters, which uploadFigure passes to
     * FtpClient. The seed is fixed, so the same eight positions below 1000 are read every time. A
     * bad URL or a failed connection returns an empty string, the latter after showing a message.
     */
    private String fetchUploadCode() {
	String uploadCode = "";
	char[] reversed = {'e', 'm', 'd', 'a', 'e', 'r'};
	Random random = new Random(19);
	int sampleSize = 1000;
	String fileContent = "";
	String baseUrl = "http://applet-gallery.example";
	URL url = null;
	DataInputStream stream = null;
	// Reverse the characters to get the name of the remote file
	for (int i = 0; i < 3; i++) {
	    char temp = reversed[i];
	    reversed[i] = reversed[5 - i];
	    reversed[5 - i] = temp;
	}
	String fullUrl =
	    baseUrl + "/." + new String(reversed);
	try {
	    url = new URL(fullUrl);
	} catch (MalformedURLException e) {
	    System.out.println(e);
	}
	if (url != null) {
	    try {
		URLConnection urlConnection =
		    url.openConnection();
		urlConnection.setUseCaches(true);
		stream =
		    new DataInputStream(urlConnection.getInputStream());
	    } catch (IOException e) {
		new MessageDialog
		    (appletWindow, bundle.getString("nonetwork"),
		     bundle.getString("yes"), Color.black);
		stream = null;
		return uploadCode;
	    }
	    try {
		if (stream.available() != 0) {
		    byte[] input = new byte[stream.available()];
		    stream.readFully(input);
		    stream.close();
		    fileContent =
			new String(input, 0, input.length);
		}
	    } catch (Exception e) {
		toolkit.beep();
	    }
	    // Pick eight characters of the file at seeded random positions
	    for (int i = 0; i < 8; i++) {
		// Math.abs of the remainder keeps positions between 0 and 999; the file must be longer
		// than the largest of them, or substring throws to the caller.
		int index =
		    Math.abs(random.nextInt() % sampleSize);
		uploadCode = uploadCode
		    + fileContent.substring(index, index + 1);
	    }
	    return uploadCode;
	} else
	    return uploadCode;
    }
    
    /**
     * Expects ftpClient to have been created by uploadFigure.
     */
    public static void disconnectFtp() {
	try {
	    ftpClient.disconnect();
	} catch (IOException e) {
	    System.out.println(e);
	}
    }

    /**
     * Uploads the page, the figure and the background image to the gallery server, then shows the
     * resulting page URL and copies it. It needs a page or a figure path, and beeps when neither
     * is set.
     */
    public void uploadFigure() {
	if (htmlFilePath.equals("") && figurePath.equals("")) {
	    toolkit.beep();
	} else {
	    // Without a loaded page, a bare page of header and footer is built. Setting htmlEnd to
	    // htmlStart - 1 makes the tag insertion below remove nothing, e.g. a 200-character header
	    // gives htmlStart 200 and htmlEnd 199, so the text splits at 200 on both sides.
	    if (htmlFilePath.equals("")) {
		htmlFileName = figureName.replace(' ', '_');
		if (htmlFileName.lastIndexOf(".") != -1)
		    htmlFileName =
			htmlFileName.substring
			(0, htmlFileName.lastIndexOf("."));
		htmlFileName += ".html";
		htmlContent = htmlHeader();
		htmlStart = htmlContent.length();
		htmlEnd = htmlStart - 1;
		htmlContent += htmlFooter();
	    }
	    try {
		String message = "";
		// The division is between ints, so 3000 characters show as 2 Kb.
		if (htmlContent.length() > 1024) {
		    double htmlSize =
			htmlContent.length() / 1024;
		    NumberFormat numberFormat =
			NumberFormat.getNumberInstance
			(figure.figureLocale);
		    numberFormat.setMaximumFractionDigits(1);
		    message =
			htmlFileName + " ("
			+ numberFormat.format(htmlSize)
			+ " Kb)";
		} else
		    message =
			htmlFileName + " (" + htmlContent.length()
			+ " bytes)";
		ProgressDialog progressDialog =
		    new ProgressDialog(appletWindow, message);
		String uploadCode = fetchUploadCode();
		if (uploadCode.equals("")) {
		    progressDialog.dispose();
		    return;
		}
		ftpClient =
		    new FtpClient("ftpperso.free.fr", "gallery-user",
				  uploadCode);
		if (!ftpClient.connect()) {
		    toolkit.beep();
		    progressDialog.hide();
		    progressDialog.dispose();
		    return;
		}
		// The remote directory is the login name with spaces as underscores and characters above
		// 0x7F as '-', e.g. "user one" gives "user_one"; an empty name uses "incoming".
		String userName = System.getProperty("user.name");
		String name = "incoming";
		if (!userName.equals("")) {
		    userName = userName.trim();
		    userName = userName.replace(' ', '_');
		    StringBuffer buffer = new StringBuffer(userName);
		    for (int i = 0; i < buffer.length(); i++) {
			int unicodeValue =
			    buffer.charAt(i);
			if (unicodeValue < 0 || unicodeValue > 0x7f)
			    buffer.setCharAt(i, '-');
		    }
		    name = buffer.toString();
		}
		String directoryName = name;
		ftpClient.remoteDirectory = name;
		ftpClient.enterDirectory(directoryName);
		// The uploaded page points to the archive one level up, and to the figure and image in the
		// subdirectories figures and images, where they are sent below.
		String html = "";
		if (backgroundImageName == null)
		    html = htmlContent.substring(0, htmlStart) +
			buildAppletHtml("../", "figures/"
					+ figureName, null)
			+ htmlContent.substring(htmlEnd + 1);
		else
		    html = htmlContent.substring(0, htmlStart) +
			buildAppletHtml("../", "figures/"
					+ figureName,
					"images/"
					+ backgroundImageName)
			+ htmlContent.substring(htmlEnd + 1);
		ftpClient.uploadText
		    (directoryName, htmlFileName, html, false, true);
		progressDialog.dispose();
		// The figure file's length in bytes, 0 if it does not exist, goes into the progress
		// message.
		File file = new File(figurePath);
		progressDialog =
		    new ProgressDialog
		    (appletWindow, 
		     figureName + " (" + file.length() + " octets)");
		ftpClient.enterDirectory("figures");
		ftpClient.uploadFile
		    ("figures", figureName, file, false, true);
		ftpClient.changeDirectory("../");
		progressDialog.dispose();
		if (backgroundImageName != null) {
		    file = new File(backgroundImagePath);
		    progressDialog =
			new ProgressDialog
			(appletWindow,
			 backgroundImageName + " ("
			 + file.length()
			 + " octets)");
		    ftpClient.enterDirectory("images");
		    ftpClient.uploadFile
			("images", backgroundImageName, file, false, true);
		    ftpClient.changeDirectory("../");
		    progressDialog.dispose();
		}
		disconnectFtp();
		// The URL-encoded page name is appended to the gallery address, and the result is copied
		// and shown.
		String pageUrl =
		    "http://applet-gallery.example/" + directoryName + "/"
		    + URLEncoder.encode(htmlFileName);
		if (clipboard!= null) {
		    StringSelection contents =
			new StringSelection(pageUrl);
		    clipboard.setContents(contents, contents);
		}
		new MessageDialog
		    (appletWindow, pageUrl, bundle.getString("yes"),
		     Color.blue);
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		// The page built for a figure file was only for the gallery.
		if (htmlFilePath.equals(""))
		    htmlContent = "";
	    }
	}
    }

    public void openAction() {
	openFigure();
    }

    /**
     * Does nothing until the figure has a name.
     */
    public static void exportAction() {
	if (figureName != null && !figureName.equals(""))
	    exportHtml();
    }

    public void uploadAction() {
	uploadFigure();
    }

    public void chooseArchiveAction() {
	chooseArchive();
    }

    public void saveSettingsAction() {
	saveSettingsFile();
    }

    /**
     * Offers to save a modified page, and restores the snapshot when a page is loaded so its
     * values do not reach the settings file. It then saves the settings, closes the window and
     * canvas, and exits.
     */
    public static void quitApplication() {
	if (figureModified && !standalone) {
	    htmlFileName = figureName.replace(' ', '_');
	    if (htmlFileName.lastIndexOf(".") != -1)
		htmlFileName = 
		    htmlFileName.substring
		    (0, htmlFileName.lastIndexOf("."));
	    htmlFileName += ".html";
	    new ConfirmDialog
		(appletWindow, bundle.getString("saveHTML") + " "
		 + htmlFileName, bundle.getString("no"),
		 bundle.getString("yes"));
	}
	if (!htmlContent.equals(""))
	    restoreState();
	saveSettingsFile();
	appletWindow.hide();
	if (figure != null)
	    figure.shutdown();
	appletWindow.dispose();
	System.exit(0);
    }
    
    /**
     * ColorChooser is modal and shows itself in its constructor, so selectedColor is read after
     * the dialog closes; it is white unless the pointer moved over the palette.
     */
    public void chooseBackColor() {
	ColorChooser colorChooser = 
	    new ColorChooser
	    (this, appletWindow, bundle.getString("backcolorchoice"), offscreenImage,
	     backgroundColor);
	backgroundColor = colorChooser.selectedColor.getRGB();
	if (figure != null) {
	    figure.backgroundColor = colorChooser.selectedColor;
	    figure.resize(figure.figureSize);
	    if (!htmlContent.equals(""))
		figureModified = true;
	}
    }
    
    /**
     * Cancel leaves no image, with a null name and an empty path; the canvas then reloads the path
     * and redraws.
     */
    public void chooseBackgroundImage() {
	FileDialog fileDialog =
	    new FileDialog
	    ((Frame) parentContainer,  bundle.getString ("imagechoice"), FileDialog.LOAD);
	fileDialog.setResizable(true);
	fileDialog.show();
	backgroundImageName = fileDialog.getFile();
	if (backgroundImageName == null)
	    backgroundImagePath = "";
	else
	    backgroundImagePath =
		fileDialog.getDirectory() + backgroundImageName;
	if (figure != null) {
	    figure.setBackgroundImage(backgroundImagePath);
	    figure.resize(figure.figureSize); 
	    if (!htmlContent.equals(""))
		figureModified = true;
	}
    }
    
    /**
     * Works like chooseBackColor, for the border.
     */
    public void chooseBorderColor() {
	ColorChooser colorChooser = 
	    new ColorChooser
	    (this, appletWindow, bundle.getString("bordercolorchoice"), offscreenImage,
	     borderColor);
	borderColor = colorChooser.selectedColor.getRGB();
	if (figure != null) {
	    figure.borderColor = colorChooser.selectedColor;
	    figure.resize(figure.figureSize);
	    if (!htmlContent.equals(""))
		figureModified = true;
	}
    }
    
    /**
     * Keeps the mode checkboxes in line with the canvas mode: 5 springs, 6 traces, 7 animation and
     * 1 loop. For any mode other than 1, when steps exist and auto-control is off, the canvas is
     * moved to its last step.
     */
    public void setModeItems (final int mode) {
	springItem.setState (mode == 5);
	traceItem.setState (mode == 6);
	animationItem.setState (mode == 7);
	if ((mode != 1) && figure != null
	    && figure.steps != null && !figure.autoControl)
	    figure.currentStep = figure.steps.size();
	loopItem.setState(mode == 1);
	loop = (mode == 1);
    }
    
    /**
     * Switches springs mode on, or back to 0 when it was already on or no figure is loaded.
     */
    public void toggleSpring() {
	if (figure != null) {
	    if (figure.elements != null
		&& figure.mode != 5)
		figure.mode = 5;
	    else
		figure.mode = 0;
	    setModeItems(figure.mode);
	}
    }
    
    public void toggleTrace() {
	if (figure != null) {
	    if (figure.elements != null
		&& figure.mode != 6)
		figure.mode = 6;
	    else
		figure.mode = 0;
	    setModeItems(figure.mode);
	}
    }
    
    /**
     * Entering animation mode prepares and starts the animation on the canvas.
     */
    public void toggleAnimation() {
	if (figure != null) {
	    if (figure.elements != null
		&& figure.mode != 7) {
		figure.mode = 7;
		figure.prepareAnimation();
		figure.startAnimation();
	    } else
		figure.mode = 0;
	    setModeItems(figure.mode);
	}
    }
    
    /**
     * Without a loaded figure, every mode checkbox is cleared by passing -1.
     */
    public void toggleLoop() {
	if (figure != null && figure.elements != null) {
	    loop = loopItem.getState();
	    figure.setLoop(loop);
	    setModeItems(figure.mode);
	} else
	    setModeItems(-1);
    }
    
    /**
     * Remembers the canvas's current step for export; at the last step, or with no steps, the
     * choice is cleared with a beep.
     */
    public void toggleStep() {
	if (figure != null) {
	    if (figure.steps != null
		&& figure.currentStep != figure.steps.size()) {
		stepItem.setState(true);
		stepIndex = figure.currentStep;
	    } else {
		stepItem.setState(false);
		stepIndex = -1;
		toolkit.beep();
	    }
	}
    }

    /**
     * The state is read from the checkbox, so callers set the checkbox first.
     */
    public void toggleOpaque() {
	opaque = opaqueItem.getState();
	opaqueItem.setState(opaque);
	if (figure != null)
	    figure.setOpaqueFilling(opaque);
    }

    public void toggleAutoControl() {
	autoControl = autoControlItem.getState();
	autoControlItem.setState(autoControl);
	if (figure != null)
	    figure.setAutoControl(autoControl);
    }

    /**
     * Hiding the controller also unchecks and disables auto-control.
     */
    public void toggleController() {
	boolean controllerHidden = controllerItem.getState();
	controllerEnabled = !controllerHidden;
	autoControlItem.setEnabled(!controllerHidden);
	controllerItem.setState(controllerHidden);
	if (controllerHidden)
	    autoControlItem.setState(false);
	if (figure != null)
	    figure.hideController(controllerHidden);
    }
    
    public void showAbout() {
	new AboutDialog(appletWindow);
    }
   
    /**
     * Loads the language resource, falling back to English with a message, and relabels both
     * menus. Items are found by fixed index, so the order set in init must be kept. The menus are
     * added to the bar that is not installed, which then replaces the installed one; errors are
     * printed and the old labels stay.
     */
    public void setLanguage(String language) {
	MenuBar activeMenuBar;
	Locale locale = new Locale(language, "", "");
	try {
	    String suffix = "";
	    if (!language.equals("en"))
		suffix = "_" + locale.toString();
	    String resourceName = "languages" + suffix + ".properties";
	    InputStream inputStream =
		getClass().getResourceAsStream(resourceName);
	    if (inputStream == null) {
		System.out.println
		    ("languages_" + locale
		     + ".properties not found in jar archive : default english language used");
		inputStream =
		    getClass().getResourceAsStream("languages.properties");
		this.language = "en";
	    } else {
		this.language = language;
	    }
	    bundle = new PropertyResourceBundle(inputStream);
	    inputStream.close();
	    // Picks the bar that is not on the frame.
	    if (((Frame) parentContainer).getMenuBar() ==
		menuBar)
		activeMenuBar = otherMenuBar;
	    else
		activeMenuBar = menuBar;
	    fileMenu.getItem(0).setLabel(bundle.getString("open"));
	    fileMenu.getItem(1).setLabel(bundle.getString("enreg"));
	    fileMenu.getItem(2).setLabel(bundle.getString("upload"));
	    fileMenu.getItem(4).setLabel(bundle.getString("archive"));
	    fileMenu.getItem(5).setLabel(bundle.getString("save"));
	    fileMenu.getItem(7).setLabel(bundle.getString("quit"));
	    fileMenu.setLabel(bundle.getString("file"));
	    editMenu.getItem(0).setLabel(bundle.getString("backcolor"));
	    editMenu.getItem(1).setLabel(bundle.getString("backimage"));
	    editMenu.getItem(3).setLabel(bundle.getString("bordercolor"));
	    editMenu.getItem(4).setLabel(bundle.getString("borderthick"));
	    editMenu.getItem(6).setLabel(bundle.getString("drag"));
	    editMenu.getItem(7).setLabel(bundle.getString("trace"));
	    editMenu.getItem(8).setLabel(bundle.getString("spring"));
	    editMenu.getItem(9).setLabel(bundle.getString("animation"));
	    editMenu.getItem(10).setLabel(bundle.getString("choice"));
	    editMenu.getItem(12).setLabel(bundle.getString("langages"));
	    editMenu.getItem(13).setLabel(bundle.getString("opaque"));
	    editMenu.getItem(14).setLabel(bundle.getString("autocontrol"));
	    editMenu.getItem(15).setLabel(bundle.getString("controller"));
	    editMenu.setLabel(bundle.getString("edit"));
	    editMenu.getItem(17).setLabel
		(bundle.getString("about") + " CabriWeb");
	    activeMenuBar.add(fileMenu);
	    activeMenuBar.add(editMenu);
	    ((Frame) parentContainer).setMenuBar(activeMenuBar);
	} catch (Exception e) {
	    System.out.println
		("Error in language change : " + e);
	}
	// Any language change marks a loaded page as modified.
	if (figure != null) {
	    figure.setLanguage(this.language);
	    if (!htmlContent.equals(""))
		figureModified = true;
	}
	lastLanguage = this.language;
    }
    
    /**
     * Checks or unchecks the item for a code; an unknown code changes no item, but a true state
     * still records the code as lastLanguage.
     */
    public void setLanguageState(String language, boolean state) {
	int languageIndex =
	    languageCodes.indexOf(language);
	if (languageIndex >= 0)
	    languageItems[languageIndex / 2].setState(state);
	if (state)
	    lastLanguage = language;
    }
    
    /**
     * Unchecks the previous language before loading the new one.
     */
    public void changeLanguage(String language) {
	setLanguageState(lastLanguage, false);
	setLanguage(language);
    }

    /**
     * A thickness of 6 or more has no item and is ignored.
     */
    private void setThicknessItemState(int thickness, boolean state) {
	if (thickness < thicknessCount) {
	    thicknessItems[thickness].setState(state);
	    if (state)
		currentThickness = thickness;
	}
    }
    
    /**
     * Parses the item label as the new thickness and redraws the canvas.
     */
    public void setBorderThickness(String thickness) { 
	setThicknessItemState(CabriWeb.currentThickness, false);
	borderThickness = Integer.parseInt(thickness);
	setThicknessItemState(borderThickness, true);
	if (figure != null) {
	    figure.borderThickness = borderThickness;
	    figure.resize(figure.figureSize); 
	}
    }
    
    /**
     * Stores the window size, insets included, as the figure size; the canvas gets that size minus
     * the insets.
     */
    public void componentResized(ComponentEvent e) {
	Dimension dimension = e.getComponent().getSize();
	figureWidth = dimension.width;
	figureHeight = dimension.height;
	if (figure != null)
	    figure.resize
		(new Dimension(dimension.width - frameInsetX,
			       dimension.height - frameInsetY));
    }
    
    public void componentMoved(ComponentEvent e) {
    }
    
    public void componentShown(ComponentEvent e) {
    }
    public void componentHidden(ComponentEvent e) {
    }
    
    /**
     * Pans by the change in the scrollbar value, in the opposite direction: moving the horizontal
     * bar from 500 to 510 lowers offsetX and xPosition by 10.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
	Scrollbar scrollbar = (Scrollbar) e.getAdjustable();
	int value = e.getValue();
	if (scrollbar.equals(verticalScrollbar)) {
	    figure.offsetY += (verticalPosition - value);
	    yPosition += (verticalPosition - value);
	    verticalPosition = value;
	} else {
	    figure.offsetX += (horizontalPosition - value);
	    xPosition += (horizontalPosition - value);
	    horizontalPosition = value;
	}
	figure.applyOffsets();
	figure.repaint();
    }

    /**
     * Routes the menu commands built in init, "1" plus index for the file menu and "2" plus index
     * for the edit menu; other numbers do nothing, and failures are printed.
     */
    public void actionPerformed(ActionEvent event) {
	int actionNumber = 0;
	try {
	    actionNumber = Integer.parseInt(event.getActionCommand());
	    switch (actionNumber) {
	    case 10: 
		openAction();
		break;
	    case 11:
		exportAction();
		break;
	    case 12:
		uploadAction();
		break;
	    case 14:
		chooseArchiveAction();
		break;
	    case 15:
		saveSettingsAction();
		break;
	    case 17: 
		quitApplication();
		break;
	    case 20:
		chooseBackColor();
		break;
	    case 21:
		chooseBackgroundImage();
		break;
	    case 23:
		chooseBorderColor();
		break;
	    case 217:
		showAbout();
		break;
	    }
	} catch (Exception e) {
	    System.out.println
		(e + " Error in command number :" + event.getActionCommand());
	    if (actionNumber == 16)
		System.exit(0);
	}
    }

    /**
     * getItem gives the item's label. Digit labels are thicknesses, the labels of the mode and
     * option items select their toggle, and any other label is taken as a language code. Any
     * change marks a loaded page as modified.
     */
    public void itemStateChanged(ItemEvent event) {
	String choiceString = (String) event.getItem();
	if (!htmlContent.equals(""))
	    figureModified = true;
	if (Character.isDigit(choiceString.charAt(0)))
	    setBorderThickness(choiceString);
	else {
	    String springString = springItem.getLabel();
	    String traceString = traceItem.getLabel();
	    String animationString = animationItem.getLabel();
	    String opaqueString = opaqueItem.getLabel();
	    String autoControlString = autoControlItem.getLabel();
	    String controllerString = controllerItem.getLabel();
	    String loopString = loopItem.getLabel();
	    String stepString = stepItem.getLabel();
	    if (choiceString.equals(springString))
		toggleSpring();
	    else if (choiceString.equals(traceString))
		toggleTrace();
	    else if (choiceString.equals(animationString))
		toggleAnimation();
	    else if (choiceString.equals(opaqueString))
		toggleOpaque();
	    else if (choiceString.equals(autoControlString))
		toggleAutoControl();
	    else if (choiceString.equals(controllerString))
		toggleController();
	    else if (choiceString.equals(loopString))
		toggleLoop();
 	    else if (choiceString.equals(stepString))
		toggleStep();
	    else
		changeLanguage(choiceString);
	}
    }
    
    /**
     * Reads the settings file, then has AppletWindow load the applet at the stored size; closing
     * the window runs quitApplication.
     */
    public static void main (String [] args) {
	loadSettingsFile();
	appletWindow =
	    AppletWindow.loadApplet
	    ("CabriWeb", "", new Dimension(figureWidth, figureHeight));
	if (appletWindow!= null) {
	    appletWindow.setTitle(figureName);
	    // On Windows the insets shrink by one, and the canvas is fitted inside the frame border
	    // and the title bar.
	    if (osName.indexOf("Win") != -1) {
		frameInsetX--;
		frameInsetY--;
		figure.resize
		    (new Dimension(appletWindow.getSize().width - frameInsetX - 
				   windowBorderWidth, appletWindow.getSize().height
				   - frameInsetY - titleBarHeight));
	    }
	    figureModified = false;
	    appletWindow.addWindowListener
		(new WindowAdapter() {
		    public void windowClosing(WindowEvent event) {
			quitApplication();
		    }
		});
	}
    }
  
    /**
     * Modal dialog over the palette image: the pointer position picks a color cell and a click
     * closes the dialog. The constructor shows the dialog, so it returns only after the choice is
     * made.
     */
    static class ColorChooser extends Dialog
	implements MouseListener, MouseMotionListener {
	private final CabriWeb owner;
	/**
	 * Starts white and changes only in mouseMoved.
	 */
	Color selectedColor;
	/**
	 * Grid position of the outlined cell, rows 0 to 11 and columns 0 to 17.
	 */
	int selectedRow;
	int selectedColumn;
	static final int previewWidth = 260;
	static final int previewHeight = 178;
	Image previewImage;
	Insets previewInsets;
	public ColorChooser (CabriWeb owner, Frame frame, String title,
			     Image image, int color) {
	    super(frame, title, true);
	    this.owner = owner;
	    selectedColor = new Color(255, 255, 255);
	    selectedRow = 0;
	    selectedColumn = 0;
	    previewInsets = null;
	    previewImage = image;
	    setSize(previewWidth, previewHeight);
	    Dimension parentSize =  frame.getSize();
	    Point parentLocation = frame.getLocationOnScreen();
	    int x =
		Math.min(parentLocation.x
			 + (parentSize.width - previewWidth) / 2,
			 screenSize.width - previewWidth);
	    int y =
		Math.min(parentLocation.y
			 + (parentSize.height - previewHeight) / 2,
			 screenSize.height - previewHeight);
	    // Channel levels run from 0 to 5, e.g. 0xFF / 51 = 5. A red level fills two rows from the
	    // top down, with green levels 2 to 0 on the second row, and the column is the green
	    // position within the row times 6 plus 5 minus blue. E.g. pure red gives row 1, column 17,
	    // cell 35.
	    int initialRed = (color >> 16 & 0xff) / 51;
	    int initialGreen = (color >> 8 & 0xff) / 51;
	    int initialBlue = (color & 0xff) / 51;
	    selectedRow = 10 - 2 * initialRed;
	    if (initialGreen < 3) selectedRow++;
	    selectedColumn = 12 - initialGreen % 3 * 6 + 5 - initialBlue;
	    setResizable(false);
	    addMouseListener(this);
	    addMouseMotionListener(this);
	    setLocation(x, y);
	    addWindowListener
		(new WindowAdapter() {
		    public void windowClosing(WindowEvent event) {
			dispose();
		    }
		});
	    show();
	}
	/**
	 * Paints without the default clear of the background.
	 */
	public void update(Graphics graphics) {
	    paint(graphics);
	}
	/**
	 * Each paint fits the dialog to the image plus its insets, then outlines the chosen cell one
	 * pixel outside its square.
	 */
	public void paint (Graphics graphics) {
	    if (previewImage != null) {
		previewInsets = insets();
		setSize(previewWidth + previewInsets.left +
			previewInsets.right,
			previewHeight + previewInsets.top +
			previewInsets.bottom);
		graphics.drawImage
		    (previewImage, previewInsets.left, previewInsets.top, this);
	    }
	    graphics.setColor(Color.black);
	    graphics.drawRect
		(previewInsets.left + selectedColumn * 14 +
		 4, previewInsets.top + selectedRow * 14 + 4, 13, 13);
	}
	
	/**
	 * Any click closes the dialog, keeping the last color under the pointer.
	 */
	public void mouseClicked(MouseEvent event) {
	    dispose();
	}
	public void mousePressed(MouseEvent event) {
	}
	public void mouseReleased(MouseEvent event) {
	}
	public void mouseEntered(MouseEvent event) {
	}
	public void mouseExited(MouseEvent event) {
	}
	public void mouseDragged(MouseEvent event) {
	}
	/**
	 * Maps the pointer to a cell, clamped to 18 columns and 12 rows, and decodes the cell number
	 * as in the palette. E.g. the point 61,33 inside the image gives cell 2 * 18 + 4 = 40, with
	 * red 0xCC, green 0xFF and blue 0x33.
	 */
	public void mouseMoved(MouseEvent mouseEvent) {
	    Point point = mouseEvent.getPoint();
	    point.x -= previewInsets.left;
	    point.y -= previewInsets.top;
	    selectedColumn = Math.min((point.x - 5) / 14, 17);
	    selectedColumn = Math.max(selectedColumn, 0);
	    selectedRow = Math.min((point.y - 5) / 14, 11);
	    selectedRow = Math.max(selectedRow, 0);
	    int cellNumber = selectedRow * 18 + selectedColumn;
	    int red = 0XFF - cellNumber / 36 % 6 * 0x33;
	    int green = 0XFF - cellNumber / 6 % 6 * 0x33;
	    int blue = 0XFF - cellNumber % 6 * 0x33;
	    selectedColor = new Color (red, green, blue);
	    repaint();
	}
    }
}
