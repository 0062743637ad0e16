/*
 * Stand-in for the picture server that the program names (www.photo-server.example,
 * www.photovote.example, www.server.example, www.imagehost.example). It listens on this machine
 * and is reached as the JVM's HTTP proxy (http.proxyHost, http.proxyPort), so no URL in the
 * program changes. Everything comes from its folder:
 *   GET  .../NAME             the picture NAME in the folder (image/jpeg or image/png)
 *   POST .../hup.php?s=...    stores the posted PNG as a new picture, in private/ unless s=true
 *   GET  .../vote.php?n=&r=   records r stars for picture n in votes.txt
 *   GET  .../rank.php         name|votes|mean^ for each picture, best mean first
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PictureServer {
	private final File folder;
	private final HttpServer server;

	public PictureServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Starts a server on a free port and makes it this JVM's HTTP proxy. */
	public static PictureServer startAsProxy(File folder) throws IOException {
		PictureServer server = new PictureServer(folder, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		try {
			if (name.equals("hup.php")) {
				reply(exchange, 200, "text/plain", upload(exchange.getRequestBody(), "true".equals(query.get("s"))));
			} else if (name.equals("vote.php")) {
				reply(exchange, 200, "text/plain", vote(query.get("n"), query.get("r")));
			} else if (name.equals("rank.php")) {
				reply(exchange, 200, "text/plain", rank().getBytes(StandardCharsets.UTF_8));
			} else if (isPicture(name) && new File(folder, name).isFile()) {
				reply(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(new File(folder, name).toPath()));
			} else {
				reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (IllegalArgumentException e) {
			reply(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized byte[] upload(InputStream body, boolean shared) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = body.read(chunk)) > 0;) {
			data.write(chunk, 0, n);
		}
		byte[] bytes = data.toByteArray();
		if (bytes.length < 8 || (bytes[0] & 0xff) != 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G') {
			throw new IllegalArgumentException("Not a PNG picture");
		}
		File target = shared ? folder : new File(folder, "private");
		target.mkdirs();
		int n = 1;
		while (new File(target, "upload" + n + ".png").exists()) {
			n++;
		}
		String name = "upload" + n + ".png";
		Files.write(new File(target, name).toPath(), bytes);
		return ("Uploaded as " + name + (shared ? ", shared" : ", not shared")).getBytes(StandardCharsets.UTF_8);
	}

	private synchronized byte[] vote(String name, String stars) throws IOException {
		if (name == null || !isPicture(name) || !new File(folder, name).isFile()) {
			throw new IllegalArgumentException("No such picture: " + name);
		}
		int r;
		try {
			r = Integer.parseInt(stars);
		} catch (NumberFormatException e) {
			r = 0;
		}
		if (r < 1 || r > 5) {
			throw new IllegalArgumentException("A vote is 1 to 5 stars: " + stars);
		}
		OutputStream out = new FileOutputStream(new File(folder, "votes.txt"), true);
		try {
			out.write((name + " " + r + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
		int[] tally = votes().get(name);
		return ("Thank you! " + name + ": " + tally[0] + " votes, mark " + mark(tally)).getBytes(StandardCharsets.UTF_8);
	}

	private synchronized String rank() throws IOException {
		Map<String, int[]> votes = votes();
		List<String> names = new ArrayList<String>();
		String[] files = folder.list();
		for (int i = 0; files != null && i < files.length; i++) {
			if (isPicture(files[i])) {
				names.add(files[i]);
			}
		}
		if (names.isEmpty()) {
			return "No pictures to rank";
		}
		names.sort((a, b) -> {
			int[] va = votes.getOrDefault(a, new int[2]);
			int[] vb = votes.getOrDefault(b, new int[2]);
			int byMark = Double.compare(mean(vb), mean(va));
			return byMark != 0 ? byMark : a.compareTo(b);
		});
		StringBuilder out = new StringBuilder();
		for (String name : names) {
			int[] tally = votes.getOrDefault(name, new int[2]);
			out.append(name).append('|').append(tally[0]).append('|').append(mark(tally)).append('^');
		}
		return out.toString();
	}

	/** Votes per picture: count and sum of stars. */
	private Map<String, int[]> votes() throws IOException {
		Map<String, int[]> votes = new HashMap<String, int[]>();
		File file = new File(folder, "votes.txt");
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] parts = line.trim().split(" ");
				if (parts.length == 2) {
					int[] tally = votes.computeIfAbsent(parts[0], k -> new int[2]);
					tally[0]++;
					tally[1] += Integer.parseInt(parts[1]);
				}
			}
		}
		return votes;
	}

	private static double mean(int[] tally) {
		return tally[0] == 0 ? 0 : (double) tally[1] / tally[0];
	}

	private static String mark(int[] tally) {
		return String.format(Locale.ROOT, "%.1f", mean(tally));
	}

	private static boolean isPicture(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
