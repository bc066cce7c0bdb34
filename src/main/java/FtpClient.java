import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small FTP client (RFC 959) for the upload of figures: a control
 * connection to port 21 and a passive mode data connection per file.
 */
public class FtpClient {

    static final int timeout = 10000;
    private static final Pattern passiveAddress =
	Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
    private String host;
    private String user;
    private String password;
    private Socket socket = null;
    private BufferedReader in;
    private OutputStream out;
    private String reply = "";
    // Folder the client is in, as last named to enterDirectory or
    // changeDirectory, or set by the caller
    public String remoteDirectory = "";

    public FtpClient(String host, String user, String password) {
	this.host = host;
	this.user = user;
	this.password = password;
    }

    // Connects and logs in; false when the host refuses or does not answer
    public boolean connect() {
	try {
	    socket = new Socket();
	    socket.connect(new InetSocketAddress(host, 21), timeout);
	    socket.setSoTimeout(timeout);
	    in = new BufferedReader
		(new InputStreamReader(socket.getInputStream(), "UTF-8"));
	    out = socket.getOutputStream();
	    int code = readReply();
	    // Preliminary 1xx replies may come before the greeting; wait for a final code.
	    while (code < 200)
		code = readReply();
	    // 220 is the greeting, 331 asks for a password and 230 means logged in. A server answering
	    // USER with 230 skips PASS.
	    if (code == 220) {
		code = command("USER " + user);
		if (code == 331)
		    code = command("PASS " + password);
		if (code == 230)
		    return true;
	    }
	} catch (IOException e) {
	}
	// Every failed login ends with no socket, so a later disconnect does nothing.
	close();
	return false;
    }

    // Creates the folder when it is missing, then enters it
    public void enterDirectory(String directory) throws IOException {
	// MKD's reply is ignored because it fails on an existing folder; CWD reports a real failure.
	command("MKD " + directory);
	changeDirectory(directory);
    }

    public void changeDirectory(String directory) throws IOException {
	check("CWD " + directory);
	// Set only after CWD succeeded.
	remoteDirectory = directory;
    }

    // append: add to the end of the remote file (APPE) instead of
    // replacing it (STOR); binary: send the bytes as they are (TYPE I),
    // else as text with CRLF line ends (TYPE A). The file goes into
    // directory, which is entered first unless it is remoteDirectory.
    public void uploadText(String directory, String fileName, String text,
			   boolean append, boolean binary)
	throws IOException {
	upload(directory, fileName,
	       new ByteArrayInputStream(text.getBytes()), append, binary);
    }

    public void uploadFile(String directory, String fileName, File file,
			   boolean append, boolean binary)
	throws IOException {
	InputStream input = new FileInputStream(file);
	try {
	    upload(directory, fileName, input, append, binary);
	} finally {
	    input.close();
	}
    }

    private void upload(String directory, String fileName, InputStream input,
			boolean append, boolean binary)
	throws IOException {
	// Compared as strings, so the same folder under another spelling is entered again.
	if (!directory.equals(remoteDirectory))
	    enterDirectory(directory);
	check(binary ? "TYPE I" : "TYPE A");
	check("PASV");
	Matcher matcher = passiveAddress.matcher(reply);
	if (!matcher.find())
	    throw new IOException("Bad FTP reply: " + reply);
	// Port is p1 * 256 + p2; "...,19,137" gives 19 * 256 + 137 = 5001.
	int port = Integer.parseInt(matcher.group(5)) * 256
	    + Integer.parseInt(matcher.group(6));
	// The address in the reply may be a private one: use the host's
	Socket data = new Socket();
	try {
	    data.connect
		(new InetSocketAddress(socket.getInetAddress(), port), timeout);
	    // The data connection is open before STOR or APPE is sent.
	    check((append ? "APPE " : "STOR ") + fileName);
	    OutputStream output =
		new BufferedOutputStream(data.getOutputStream());
	    input = new BufferedInputStream(input);
	    int previous = 0;
	    for (int b; (b = input.read()) != -1; previous = b) {
		// Text mode turns a bare LF into CRLF and leaves an existing CRLF alone. previous starts
		// at 0, so a leading LF also gets a CR.
		if (!binary && b == '\n' && previous != '\r')
		    output.write('\r');
		output.write(b);
	    }
	    output.flush();
	} finally {
	    // Closing the data connection ends the file; only then does the server send the final
	    // transfer reply read below.
	    data.close();
	}
	if (readReply() >= 400)
	    throw new IOException(fileName + ": " + reply);
    }

    public void disconnect() throws IOException {
	if (socket == null)
	    return;
	try {
	    command("QUIT");
	} finally {
	    close();
	}
    }

    private void close() {
	try {
	    if (socket != null)
		socket.close();
	} catch (IOException e) {
	}
	socket = null;
    }

    private int command(String command) throws IOException {
	out.write((command + "\r\n").getBytes("UTF-8"));
	out.flush();
	return readReply();
    }

    // Sends a command and throws IOException on a 4xx or 5xx reply
    private int check(String command) throws IOException {
	int code = command(command);
	if (code >= 400)
	    throw new IOException(command + ": " + reply);
	return code;
    }

    // Reads a reply, all lines of a multi-line one ("123-..." up to "123 ...")
    private int readReply() throws IOException {
	String line = in.readLine();
	reply = line;
	// "123-" opens a multi-line reply, whose last line starts with the same code and a space. The
	// appended space lets a bare "123" line end it too.
	if (line != null && line.length() > 3 && line.charAt(3) == '-') {
	    String last = line.substring(0, 3) + " ";
	    do {
		line = in.readLine();
		reply += "\n" + line;
	    } while (line != null && !(line + " ").startsWith(last));
	}
	// The code is taken from the last line read.
	if (line == null)
	    throw new IOException("FTP connection closed");
	// A short line or a non-numeric code becomes an IOException.
	try {
	    return Integer.parseInt(line.substring(0, 3));
	} catch (RuntimeException e) {
	    throw new IOException("Bad FTP reply: " + reply);
	}
    }
}
