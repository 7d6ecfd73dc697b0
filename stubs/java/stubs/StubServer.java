// Stand-in (stubs/): the servers that the track data names, on loopback; see the class comment.
package stubs;

import com.calratia.Don.Omar.Dutty.Love.TrackInfoTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the servers that the track data names, on 127.0.0.1:18352 only: a file host for
 * the files of one folder (stubs/files), and a SHOUTcast-style live stream at any path ending in
 * /live, which plays live.mp3 over and over. Its statistics page /7.html reports what the server
 * sees: current, peak and unique listeners of the stream, and the bitrate and song title of
 * live.mp3. Started by the start command and the tests.
 */
public class StubServer {

	public static final int PORT = 18352;
	private static StubServer running;

	private final File root;
	private int current;
	private int peak;
	private final Set<String> listeners = new HashSet<>();

	private StubServer(File root) {
		this.root = root;
	}

	/**
	 * Serves the folder's files, once per class loader. Where the port is taken, a server of
	 * another test sandbox (or run) already serves the same files.
	 */
	public static synchronized void start(File root) {
		if (running != null) {
			return;
		}
		running = new StubServer(root);
		final ServerSocket server;
		try {
			server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			return;
		}
		Thread accept = new Thread(() -> {
			try (ServerSocket listening = server) {
				while (true) {
					final Socket socket = listening.accept();
					Thread handler = new Thread(() -> running.handle(socket));
					handler.setDaemon(true);
					handler.start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void handle(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String[] request = String.valueOf(in.readLine()).split(" ");
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				// headers are not needed
			}
			String path = request.length > 1 ? request[1] : "/";
			OutputStream out = s.getOutputStream();
			File live = new File(root, "live.mp3");
			File file = new File(root, path);
			if (path.equals("/7.html")) {
				byte[] page = statistics(live).getBytes("UTF-8");
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(page);
			} else if (path.endsWith("/live")) {
				stream(s, live, out);
			} else if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
				byte[] body = Files.readAllBytes(file.toPath());
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
				// paced like a slow file host, 512 bytes every 100 ms, so a download can be seen running
				for (int at = 0; at < body.length; at += 512) {
					out.write(body, at, Math.min(512, body.length - at));
					out.flush();
					Thread.sleep(100);
				}
			} else {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	/** Sends the stream's file again and again, a frame's worth every 26 ms, until the client leaves. */
	private void stream(Socket socket, File live, OutputStream out) throws IOException {
		synchronized (this) {
			current++;
			peak = Math.max(peak, current);
			listeners.add(socket.getInetAddress().getHostAddress());
		}
		try {
			// The reply has no icy-metaint header and no inline title blocks, even when the client
			// sends Icy-MetaData: 1, while a SHOUTcast server then interleaves metadata into the
			// audio.
			out.write("ICY 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1"));
			byte[] audio = Files.readAllBytes(live.toPath());
			while (true) {
				for (int at = 0; at < audio.length; at += 417) {
					out.write(audio, at, Math.min(417, audio.length - at));
					out.flush();
					Thread.sleep(26);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				current--;
			}
		}
	}

	/** The 7.html line: current, status, peak, max, unique listeners, bitrate, song title. */
	private synchronized String statistics(File live) throws IOException {
		String title;
		try (InputStream in = new FileInputStream(live)) {
			title = TrackInfoTask.readTags(in).title;
		}
		// The status is always 1 and the maximum always 32 here, while a SHOUTcast server reports
		// its source's real status and its configured listener limit.
		return "<html><body>" + current + ",1," + peak + ",32," + listeners.size() + "," + bitrate(live) + "," + title
				+ "</body></html>";
	}

	/** The bitrate in kbps of the first MPEG-1 Layer III frame after the tag. */
	private static int bitrate(File file) throws IOException {
		int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
		byte[] data = Files.readAllBytes(file.toPath());
		for (int i = 0; i + 2 < data.length; i++) {
			if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xfe) == 0xfa) {
				return kbps[(data[i + 2] & 0xf0) >> 4];
			}
		}
		return 0;
	}
}
