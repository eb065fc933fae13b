package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the library's web services. It listens on this machine on the ports that the app's
 * URLs name; stubs/hosts (-Djdk.net.hosts.file) points the app's host names here. Every answer is
 * computed from the data set in stubs/server/data. Each area registers its paths in one
 * *Endpoints class.
 */
public final class StandInServer {

	/** The ports that the app's URLs name. */
	private static final int[] PORTS = { 80, 8181 };

	private static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<String, HttpHandler>();

	private static boolean started;

	/** Set JVM-wide (across class loaders) once this JVM listens. */
	private static final String RUNNING = "standin.running";

	private StandInServer() {
	}

	/** Starts the server once per JVM; a second call, or one from another class loader, is a no-op. */
	public static synchronized void start() throws IOException {
		if (started)
			return;
		started = true;
		// registrations: one line an area
		VideoEndpoints.register();
		ChannelEndpoints.register();
		ReaderEndpoints.register();
		CatalogueEndpoints.register();
		ShelfEndpoints.register();
		for (int port : PORTS) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
				server.createContext("/", StandInServer::dispatch);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stand-in-server");
					t.setDaemon(true);
					return t;
				}));
				server.start();
				System.setProperty(RUNNING, "true");
			} catch (BindException alreadyRunning) {
				// another class loader of this JVM may have started it; another process must not
				if (System.getProperty(RUNNING) == null)
					throw alreadyRunning;
			}
		}
	}

	/** Answers path (the part of the URL before '?') with handler. */
	public static void route(String path, HttpHandler handler) {
		ROUTES.put(path, handler);
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		try {
			HttpHandler handler = ROUTES.get(ex.getRequestURI().getPath());
			if (handler == null) {
				reply(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
			} else {
				handler.handle(ex);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The query parameters, decoded with the charset the client encoded them in. */
	public static Map<String, String> params(HttpExchange ex, String charset) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			try {
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return params;
	}

	public static Map<String, String> params(HttpExchange ex) {
		return params(ex, "UTF-8");
	}

	public static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void json(HttpExchange ex, String json) throws IOException {
		reply(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	/** A file of the data set, stubs/server/data/name. */
	public static File data(String name) {
		return new File(System.getProperty("standin.data", "stubs/server/data"), name);
	}

	public static String dataText(String name) throws IOException {
		return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
	}

	/** The rows of a tab-separated data file, without its blank and # comment lines. */
	static List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : dataText(name).split("\n"))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\t"));
		return rows;
	}

	/** Page n (from 1; a missing or bad number is page 1) of the rows. */
	static <T> List<T> page(List<T> rows, String n, int size) {
		int from = Math.min(rows.size(), (Math.max(1, number(n, 1)) - 1) * size);
		return rows.subList(from, Math.min(rows.size(), from + size));
	}

	static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** Text escaped for an XML attribute or element. */
	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A w x h PNG of one colour (RGB). */
	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
