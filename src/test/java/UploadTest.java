/*
 * Tests an FTP client and the program's upload command. Two tests run a scripted server on port 21
 * that records each command line and answers in turn; the others use GalleryStandIn's FTP and web
 * servers over a temporary gallery folder, both stopped after every test. The upload tests start
 * CabriWeb once per JVM, open a figure, run the upload command on the event thread and watch for
 * the MessageDialog that ends it, returning its text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// File > upload: FtpClient against a scripted fake host and the gallery
// stand-in (stubs/java), then the whole upload through the program
public class UploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File gallery;
    private ServerSocket fake;
    /**
     * Synchronized because the server thread adds lines while the test thread later compares the
     * list.
     */
    private final List<String> received =
	Collections.synchronizedList(new ArrayList<String>());
    /**
     * Static so the program, which keeps static state, starts only once for all tests in the JVM.
     */
    private static boolean programStarted = false;

    @Before
    public void setUp() {
	gallery = new File(folder.getRoot(), "gallery");
    }

    @After
    public void tearDown() throws IOException {
	// Stops both servers and frees port 21 so the next test can bind it again.
	GalleryStandIn.stopWeb();
	GalleryStandIn.stopFtp();
	if (fake != null)
	    fake.close();
    }

    // Fake host on port 21: sends replies[0] on connection, then the next
    // reply after each command line, which it records
    private void fakeHost(final String... replies) throws IOException {
	fake = new ServerSocket(21);
	new Thread() {
	    public void run() {
		try {
		    Socket socket = fake.accept();
		    BufferedReader in = new BufferedReader
			(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		    OutputStream out = socket.getOutputStream();
		    // The first pass, with the empty line, sends replies[0] as the greeting; each later
		    // non-empty line is recorded and answered with the reply at the new count. With seven
		    // replies the sixth command gets the last one, and later lines get none. With no
		    // replies the host greets nothing, so a client waiting for the greeting times out.
		    // Socket errors just end the thread.
		    for (String line = ""; line != null; line = in.readLine()) {
			if (!line.equals(""))
			    received.add(line);
			if (received.size() < replies.length)
			    out.write(replies[received.size()].getBytes("UTF-8"));
		    }
		    socket.close();
		} catch (IOException e) {
		}
	    }
	}.start();
    }

    private FtpClient client() {
	return new FtpClient("ftpperso.free.fr", "gallery-user",
			     GalleryStandIn.code());
    }

    @Test
    public void readsMultiLineRepliesAndErrorCodes() throws Exception {
	// Only a line starting "220 " ends the greeting, so the lines with "220-" and " 220" are
	// continuations. MKD gets 550 "exists", yet CWD follows and remoteDirectory is set, so a
	// folder already there counts as entered; the later 550 must throw with its code in the
	// message.
	fakeHost("220-Gallery\r\n220-second line\r\n 220 not the last\r\n"
		 + "220 ready\r\n",
		 "331-Password\r\n331 please\r\n", "230 logged in\r\n",
		 "550 figures: exists\r\n", "250-Folder\r\n250 changed\r\n",
		 "550 missing: no such folder\r\n", "221 bye\r\n");
	FtpClient client = client();
	assertTrue(client.connect());
	client.enterDirectory("figures");
	assertEquals("figures", client.remoteDirectory);
	try {
	    client.changeDirectory("missing");
	    fail("550 reply taken for success");
	} catch (IOException e) {
	    assertTrue(e.getMessage(), e.getMessage().contains("550"));
	}
	client.disconnect();
	assertEquals(Arrays.asList("USER gallery-user",
				   "PASS " + GalleryStandIn.code(),
				   "MKD figures", "CWD figures",
				   "CWD missing", "QUIT"), received);
    }

    @Test
    public void uploadsToTheStandIn() throws Exception {
	// The 256 bytes cover every byte value, so any change of line endings or charset in the upload
	// would alter the file.
	GalleryStandIn.startFtp(gallery);
	byte[] bytes = new byte[256];
	for (int i = 0; i < bytes.length; i++)
	    bytes[i] = (byte) i;
	File file = folder.newFile("square.fig");
	Files.write(file.toPath(), bytes);
	FtpClient client = client();
	assertTrue(client.connect());
	client.remoteDirectory = "newuser";
	client.enterDirectory("newuser");
	client.uploadText("newuser", "page.html", "<HTML>\n", false, true);
	// The true flag adds to the page instead of replacing it, giving both lines.
	client.uploadText("newuser", "page.html", "</HTML>\n", true, true);
	// Two passes: the second enters a figures folder that already exists and uploads the file
	// again, and "../" goes back to newuser each time.
	for (int i = 0; i < 2; i++) {
	    client.enterDirectory("figures");
	    client.uploadFile("figures", "square.fig", file, false, true);
	    client.changeDirectory("../");
	}
	client.disconnect();
	assertEquals("<HTML>\n</HTML>\n",
		     read(new File(gallery, "newuser/page.html")));
	assertArrayEquals(bytes, Files.readAllBytes
			  (new File(gallery, "newuser/figures/square.fig").toPath()));
    }

    @Test
    public void connectIsFalseWhenTheHostRefusesOrIsSilent() throws Exception {
	// Four failures: nothing listening, a wrong password, a 421 greeting, and a silent host. The
	// last must take at least FtpClient.timeout less 500 ms, which shows connect waited for its
	// timeout; fake.close() frees the port first.
	assertFalse(client().connect());
	GalleryStandIn.startFtp(gallery, "not-the-code");
	assertFalse(client().connect());
	GalleryStandIn.stopFtp();
	fakeHost("421 too many users\r\n");
	assertFalse(client().connect());
	fake.close();
	fakeHost();
	long start = System.currentTimeMillis();
	assertFalse(client().connect());
	assertTrue(System.currentTimeMillis() - start >= FtpClient.timeout - 500);
    }

    // The whole File > upload, as a new user runs it
    @Test
    public void programUploadsPageFigureAndImage() throws Exception {
	GalleryStandIn.startWeb();
	GalleryStandIn.startFtp(gallery);
	File figure = folder.newFile("square.fig");
	Files.write(figure.toPath(), "point 10 10\n".getBytes());
	File image = folder.newFile("back.gif");
	Files.write(image.toPath(), "GIF89a".getBytes());
	// The message at the end is the page's web address under the user name that upload() sets.
	assertEquals("http://applet-gallery.example/newuser/square.html",
		     upload(figure, image));
	File user = new File(gallery, "newuser");
	String page = read(new File(user, "square.html"));
	assertTrue(page, page.startsWith("<HTML>") && page.contains("</HTML>")
		   && page.contains("figures/square.fig")
		   && page.contains("images/back.gif"));
	assertEquals("point 10 10\n", read(new File(user, "figures/square.fig")));
	assertEquals("GIF89a", read(new File(user, "images/back.gif")));
	// Save as HTML then asks where to save the page, as before the upload
	Files.copy(Paths.get("stubs", "CabriJava.jar"), folder.getRoot().toPath().resolve("CabriJava.jar"));
	// With the archive folder set, saving asks only for the page, and the page refers to the
	// figure by its bare name because both lie in the same folder.
	CabriWeb.archiveDirectory = folder.getRoot().getPath() + File.separator;
	Thread saving = HtmlPageTest.menu("11");
	assertEquals("square.html", HtmlPageTest.answer(folder.getRoot(), "square.html"));
	saving.join(5000);
	assertTrue(read(new File(folder.getRoot(), "square.html")).contains(HtmlPageTest.param("file", "square.fig")));
    }

    @Test
    public void programUploadsNothingWithoutTheWebHost() throws Exception {
	GalleryStandIn.startFtp(gallery);
	// Without the web server the upload ends on a message that is not an address, and nothing
	// reaches the FTP folder.
	String message = upload(folder.newFile("square.fig"), null);
	assertNotNull("no message about the network", message);
	assertFalse(message, message.startsWith("http://"));
	assertEquals(0, gallery.list().length);
    }

    @Test
    public void programUploadsNothingWhenTheFtpHostRefuses() throws Exception {
	GalleryStandIn.startWeb();
	GalleryStandIn.startFtp(gallery, "not-the-code");
	// With a wrong password no message shows and the gallery stays empty.
	assertNull(upload(folder.newFile("square.fig"), null));
	assertEquals(0, gallery.list().length);
    }

    // Runs File > upload and returns the text of the message shown at the
    // end (closing it), null when none is shown
    private String upload(File figure, File image) throws Exception {
	// The user name becomes the remote folder, which is why "newuser" appears in the address and
	// paths checked.
	System.setProperty("user.name", "newuser");
	if (!programStarted) {
	    programStarted = true;
	    // A daemon thread, so a main() that does not return cannot keep the JVM alive; the loop
	    // then waits up to 30 seconds for the window to show.
	    Thread main = new Thread() {
		    public void run() {
			CabriWeb.main(new String[0]);
		    }
		};
	    main.setDaemon(true);
	    main.start();
	}
	for (int i = 0; i < 300 && (CabriWeb.instance == null
				    || CabriWeb.appletWindow == null
				    || !CabriWeb.appletWindow.isShowing()); i++)
	    Thread.sleep(100);
	assertNotNull("program not started", CabriWeb.instance);
	HtmlPageTest.open(figure.getParentFile(), figure.getName());
	// An empty path and a null name mean no background image.
	CabriWeb.backgroundImagePath = image == null ? "" : image.getPath();
	CabriWeb.backgroundImageName = image == null ? null : image.getName();
	// On the event thread, as a click on the item runs it: a frozen
	// window leaves it running
	Thread worker = new Thread() {
		public void run() {
		    try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
				    WindowTest.menu("12");
				}
			    });
		    } catch (Exception e) {
		    }
		}
	    };
	worker.start();
	String message = null;
	Window seen = null;
	long end = System.currentTimeMillis() + 60000;
	// Polls every 200 ms for up to 60 seconds; disposing the dialog ends its modal show(), which
	// lets the command and the worker finish.
	while (worker.isAlive() && System.currentTimeMillis() < end) {
	    worker.join(200);
	    Window showing = null;
	    for (Window window : Window.getWindows())
		if (window instanceof MessageDialog && window.isShowing())
		    showing = window;
	    // Closed when seen twice: closing a modal dialog just as it shows
	    // can leave its show() blocked
	    if (showing != null && showing == seen) {
		message = labels(showing);
		showing.dispose();
	    }
	    // Set even to null, so a dialog is read only after it was showing on two polls in a row.
	    seen = showing;
	}
	assertFalse("upload not ended", worker.isAlive());
	return message;
    }

    /**
     * Joins the labels depth first in component order, with no separator.
     */
    private static String labels(Container container) {
	String text = "";
	for (Component component : container.getComponents())
	    if (component instanceof Label)
		text += ((Label) component).getText();
	    else if (component instanceof Container)
		text += labels((Container) component);
	return text;
    }

    private static String read(File file) throws IOException {
	return new String(Files.readAllBytes(file.toPath()));
    }
}
