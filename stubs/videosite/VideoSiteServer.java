/*
 * Stand-in for the servers that can't be had here: the video site (its results pages, each
 * video's page with its stream list, the video files) and the update check's host. It builds every
 * answer from a folder and the request. The app reaches it through the JVM's http proxy setting.
 *
 * The folder holds, for each video id (11 characters):
 *   ID.txt          properties: title, duration (such as 3:25; none for a live entry), description
 *   ID.ITAG.EXT     one file per format, such as ID.18.mp4 or ID.43.webm
 *   ID.png          its thumbnail
 * and any other file, served under /videos/ as well.
 */
package videosite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class VideoSiteServer {
	/** The path of the update check's condition file. */
	public static final String CONDITION_PATH = "/projects/sampleapp/files/sampleapp1/download";
	private static final int PAGE_SIZE = 20;

	private final File folder;
	private final File condition;
	private HttpServer server;
	/** A pause after each 8 KiB of a file sent, as a slow network would make. */
	public volatile int chunkDelayMillis;
	/** The path and query of every request, in order, with its Range header where it has one. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	/** condition: the file served as the update check's answer; where it is missing, 404. */
	public VideoSiteServer(File folder, File condition) {
		this.folder = folder;
		this.condition = condition;
	}

	/** Starts on a free port of 127.0.0.1 and points the JVM's http proxy at it. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add((query == null ? path : path + "?" + query) + (range == null ? "" : " " + range));
		try {
			if (path.equals("/results")) {
				send(exchange, 200, "text/html", results(param(query, "search_query"), Integer.parseInt(param(query, "page"))));
			} else if (path.equals("/watch") && info(param(query, "v")) != null) {
				send(exchange, 200, "text/html", watch(exchange, param(query, "v")));
			} else if (path.startsWith("/videos/") && new File(folder, path.substring(8)).isFile()) {
				sendFile(exchange, new File(folder, path.substring(8)));
			} else if (path.equals(CONDITION_PATH) && condition != null && condition.isFile()) {
				sendFile(exchange, condition);
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} catch (IOException e) {
			// the app may close a connection early, such as after reading a length
		} finally {
			exchange.close();
		}
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	/** The video's properties, or null where the folder has none for that id. */
	private Properties info(String id) throws IOException {
		File file = new File(folder, id + ".txt");
		if (id.length() != 11 || !file.isFile()) {
			return null;
		}
		Properties info = new Properties();
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			info.load(in);
		}
		return info;
	}

	private List<String> ids() {
		List<String> ids = new ArrayList<String>();
		String[] names = folder.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith(".txt")) {
					ids.add(name.substring(0, name.length() - 4));
				}
			}
		}
		return ids;
	}

	/** The videos whose titles hold every word of the query, PAGE_SIZE a page, from page 1. */
	private String results(String searchQuery, int page) throws IOException {
		String[] words = searchQuery.toLowerCase(Locale.ROOT).trim().split("\\s+");
		StringBuilder html = new StringBuilder("<html><body><div id=\"results\">");
		int match = 0;
		for (String id : ids()) {
			Properties info = info(id);
			if (info == null) {
				continue;
			}
			String title = info.getProperty("title", "");
			boolean all = true;
			for (String word : words) {
				all &= title.toLowerCase(Locale.ROOT).contains(word);
			}
			if (all && match++ / PAGE_SIZE == page - 1) {
				html.append("<div class=\"yt-lockup-content\"><h3 class=\"yt-lockup-title \"><a href=\"/watch?v=")
						.append(id).append("\" class=\"yt-uix-tile-link\" title=\"").append(escape(title))
						.append("\" aria-describedby=\"description-id-").append(id).append("\">").append(escape(title)).append("</a>");
				if (info.getProperty("duration") != null) {
					html.append("<span id=\"description-id-").append(id).append("\"> - Duration: ")
							.append(info.getProperty("duration")).append(".</span>");
				}
				html.append("</h3></div>\n");
			}
		}
		return html.append("</div></body></html>").toString();
	}

	/** The video's page: its meta tags and the stream list of the formats whose files exist. */
	private String watch(HttpExchange exchange, String id) throws IOException {
		Properties info = info(id);
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/videos/";
		StringBuilder streams = new StringBuilder();
		String[] names = folder.list();
		Arrays.sort(names);
		for (String name : names) {
			String[] parts = name.split("\\.");
			if (parts.length == 3 && parts[0].equals(id) && parts[1].matches("\\d+")) {
				if (streams.length() > 0) {
					streams.append(',');
				}
				streams.append("itag=").append(parts[1])
						.append("\\u0026url=").append(URLEncoder.encode(base + name, StandardCharsets.UTF_8))
						.append("\\u0026type=").append(URLEncoder.encode(type(parts[2]), StandardCharsets.UTF_8));
			}
		}
		return "<html><head><title>" + escape(info.getProperty("title", "")) + "</title>"
				+ "<meta name=\"title\" content=\"" + escape(info.getProperty("title", "")) + "\">"
				+ "<meta name=\"description\" content=\"" + escape(info.getProperty("description", "")) + "\">"
				+ "<meta property=\"og:image\" content=\"" + base + id + ".png\">"
				+ "</head><body><script>var ytplayer = {\"args\":{\"url_encoded_fmt_stream_map\":\""
				+ streams + "\"}};</script></body></html>";
	}

	private static String type(String ext) {
		switch (ext) {
		case "png":
			return "image/png";
		case "flv":
			return "video/x-flv";
		case "3gp":
			return "video/3gpp";
		default:
			return "video/" + ext;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, data.length);
		exchange.getResponseBody().write(data);
	}

	/** The file, or the part of it from a "bytes=N-" range on. */
	private void sendFile(HttpExchange exchange, File file) throws IOException {
		long length = file.length();
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		boolean partial = range != null && range.matches("bytes=\\d+-\\d*");
		if (partial) {
			from = Long.parseLong(range.substring(6, range.indexOf('-')));
			if (from >= length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type", type(name.substring(name.lastIndexOf('.') + 1)));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.sendResponseHeaders(partial ? 206 : 200, length - from);
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.skip(from);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				out.flush();
				sleep(chunkDelayMillis);
			}
		}
	}

	private static void sleep(int millis) throws IOException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
