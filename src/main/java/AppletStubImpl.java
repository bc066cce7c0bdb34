/*
 * Supplies the applet stub that AppletWindow.createFrame gives each applet. It always reports
 * itself active and ignores resize requests. It answers parameter lookups from the caller's
 * Hashtable by upper-cased name, and builds the code and document base URLs lazily from the
 * working directory.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

// The AppletStub interface.

class AppletStubImpl implements AppletStub {
  private Hashtable parameters;
  private AppletContext appletContext;
  private URL codeBaseUrl, documentBaseUrl;

  AppletStubImpl(AppletContext appletContext, Hashtable parameters) {
    this.appletContext = appletContext;
    this.parameters = parameters;
  }

  public boolean isActive() {
    return true;
  }
	
  public URL getDocumentBase() {
    if (documentBaseUrl == null) {
      try {
        // Both bases resolve to a file URL for the current working directory with a trailing
        // separator, so relative names resolve inside it; if building the URL fails, the field
        // stays null and is tried again on the next call.
        documentBaseUrl = new URL("file", "", new File("").getAbsolutePath() + File.separator);
      } catch (MalformedURLException e) {
        // Well, we tried...
      }
    }
    return documentBaseUrl;
  }

  public URL getCodeBase() {
    if (codeBaseUrl == null) {
      try {
        codeBaseUrl = new URL("file", "", new File("").getAbsolutePath() + File.separator);
      } catch (MalformedURLException e) {
        // Well (again), we tried...
      }
    }
    return codeBaseUrl;
  }

  public String getParameter(String name) {
    // Names are upper-cased before lookup, so the table must hold upper-case keys; a name with no
    // entry returns null.
    return (String) parameters.get(name.toUpperCase());
  } 

  public AppletContext getAppletContext() {
    return appletContext;
  }

  public void appletResize(int width, int height) {
    // Do nothing.
  }
}
