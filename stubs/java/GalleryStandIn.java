/**
 * Stand-in for the applet gallery, which can't be had here: its FTP host
 * (ftpperso.free.fr, port 21, account "gallery-user") writing into a local
 * folder, and its web host (applet-gallery.example, port 80) serving the
 * same text on every path. The account's password is the upload code that
 * File > upload samples from that text. stubs/hosts maps both names to
 * 127.0.0.1; binding ports 21 and 80 needs root.
 * The web host is a plain socket, not com.sun.net.httpserver: the program
 * takes the bytes available() right after the headers as the whole page,
 * so the headers and the page must go in one write, and that server
 * flushes its headers first.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class GalleryStandIn {

    static final String user = "gallery-user";
    static final String phrase = "figures-drawn-once-shared-with-everyone/";
    private static ServerSocket web = null;
    private static FtpServer ftp = null;

    // The text served on every path: the phrase with a counter, no blanks
    public static String text() {
	StringBuilder text = new StringBuilder();
	for (int i = 0; text.length() < 1200; i++)
	    text.append(phrase).append(i).append(';');
	return text.toString();
    }

    // Server side of the upload code: eight characters of the text at the
    // positions of Random(19) in its first 1000 characters
    public static String code() {
	String text = text();
	Random random = new Random(19);
	String code = "";
	for (int i = 0; i < 8; i++)
	    code += text.charAt(Math.abs(random.nextInt() % 1000));
	return code;
    }

    public static synchronized void startWeb() throws IOException {
	if (web != null)
	    return;
	final ServerSocket server = new ServerSocket(80);
	web = server;
	Thread thread = new Thread("gallery web host") {
	    public void run() {
		while (!server.isClosed()) {
		    try {
			Socket client = server.accept();
			try {
			    answer(client);
			} finally {
			    client.close();
			}
		    } catch (IOException e) {
		    }
		}
	    }
	};
	thread.setDaemon(true);
	thread.start();
    }

    // Reads the request up to its blank line, sends headers and text at once
    private static void answer(Socket client) throws IOException {
	client.setSoTimeout(10000);
	BufferedReader request = new BufferedReader
	    (new InputStreamReader(client.getInputStream(), "US-ASCII"));
	for (String line = request.readLine();
	     line != null && !line.equals("");
	     line = request.readLine());
	String body = text();
	String reply = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n"
	    + "Content-Length: " + body.length()
	    + "\r\nConnection: close\r\n\r\n" + body;
	client.getOutputStream().write(reply.getBytes("US-ASCII"));
	client.shutdownOutput();
    }

    public static synchronized void stopWeb() {
	try {
	    if (web != null)
		web.close();
	} catch (IOException e) {
	}
	web = null;
    }

    public static void startFtp(File folder) throws FtpException {
	startFtp(folder, code());
    }

    // Another password than code() makes the host refuse the login
    public static synchronized void startFtp(File folder, String password)
	throws FtpException {
	if (ftp != null)
	    return;
	folder.mkdirs();
	PropertiesUserManagerFactory users =
	    new PropertiesUserManagerFactory();
	users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
	UserManager userManager = users.createUserManager();
	BaseUser account = new BaseUser();
	account.setName(user);
	account.setPassword(password);
	account.setHomeDirectory(folder.getAbsolutePath());
	List<Authority> authorities = new ArrayList<Authority>();
	authorities.add(new WritePermission());
	account.setAuthorities(authorities);
	userManager.save(account);
	ListenerFactory listener = new ListenerFactory();
	listener.setPort(21);
	FtpServerFactory factory = new FtpServerFactory();
	factory.addListener("default", listener.createListener());
	factory.setUserManager(userManager);
	ftp = factory.createServer();
	ftp.start();
    }

    public static synchronized void stopFtp() {
	if (ftp != null)
	    ftp.stop();
	ftp = null;
    }

    // Starts both hosts, writing into the folder args[0], until killed
    public static void main(String[] args) throws Exception {
	File folder = new File(args.length > 0 ? args[0] : "target/gallery");
	startWeb();
	startFtp(folder);
	System.out.println("Gallery stand-in: web on port 80, FTP on port 21"
			   + " into " + folder.getAbsolutePath());
	Thread.currentThread().join();
    }
}
