/*
 * Serves an applet running outside a browser. Images and audio clips load from their URLs, no
 * other applet is ever found, and documents and status text are printed to standard output.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

// The AppletContext of the standalone window. There is no browser here: a document to show is
// printed instead.

class AppletContextImpl implements AppletContext {
  private Toolkit toolkit;
  /**
   * Holds what setStream stores under each key, and a later put replaces the stream kept under the
   * same key.
   */
  private Hashtable streams = new Hashtable();

  AppletContextImpl(Toolkit toolkit) {
    this.toolkit = toolkit;
  }

  public AudioClip getAudioClip(URL url) {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url) {
    return toolkit.getImage(url);
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration getApplets() {
    return new Vector().elements();
  }

  public void showDocument(URL url) {
    System.out.println("showDocument: " + url);
  }

  /**
   * The target frame is ignored.
   */
  public void showDocument(URL url, String target) {
    showDocument(url);
  }

  public void showStatus(String status) {
    System.out.println(status);
  }

  public void setStream(String key, InputStream stream) {
    streams.put(key, stream);
  }

  public InputStream getStream(String key) {
    return (InputStream) streams.get(key);
  }

  public Iterator getStreamKeys() {
    return streams.keySet().iterator();
  }
}
