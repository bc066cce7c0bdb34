/*
 * Hosts an applet in a top-level AWT frame. loadApplet creates an applet from a class name through
 * reflection and hands it to createFrame. createFrame sets the stub and context, lays out the
 * frame, then runs init and start and shows the window. The stub is set before init so that the
 * applet can read parameters and base URLs while it initialises.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Hashtable;

public class AppletWindow extends Frame {
  static final int INSET_X = 15;
  static final int INSET_Y = 15;

  public static AppletWindow loadApplet(String className, String title, Dimension size) {
    Class appletClass;
    Applet applet;
    try {
      appletClass = Class.forName(className);
      applet = (Applet) appletClass.newInstance();
    } catch (ClassNotFoundException e) {
      // Any failure to load or create the class returns null rather than a frame, so callers must
      // check the result.
      return null;
    }  catch (InstantiationException e) {
       return null;
     }  catch (IllegalAccessException e) {
       return null;
     }
    // An applet loaded this way gets an empty parameter table, so every getParameter call returns
    // null.
    return createFrame(applet, title, new Hashtable(), size.width, size.height);
  }

  public static AppletWindow createFrame(Applet applet, String title, Hashtable parameters, int width, int height) {
    AppletContext appletContext = new AppletContextImpl(applet.getToolkit());
    applet.setStub(new AppletStubImpl(appletContext, parameters));
    AppletWindow frame = new AppletWindow(title);
    frame.add("Center", applet);
    frame.pack();
    // The frame is placed 15 pixels from the screen's top-left corner on both axes.
    frame.setLocation(INSET_X, INSET_Y);
    applet.init();
    // pack() again makes the size given the applet's, below the menu bar that init() sets, whatever
    // the window manager adds around it.
    applet.setPreferredSize(new Dimension(width, height));
    frame.pack();
    applet.start();
    frame.show();  
    frame.repaint();
    return frame;
  }

  public AppletWindow(String title) {
    super(title);
  }
}
