import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the outside HTTP servers of the UCC: the global-monitor server (UccGlobalMonitor),
 * the dynamic DNS updater's server (DynamicDnsUpdater) and the advanced-supervision computational
 * platform (AdvancedSupervisionProcedure). It listens on 127.0.0.1, accepts a POST on any path,
 * records it (path and form fields in posting order) and answers at once, or with the body
 * answerDelayMs after the status line.
 *
 * A post with a "procedure" field is a computational-platform call; the answer is computed from the
 * posted input matrices and has the form "MESSAGE:<text>;MATRIX_0:<v>;MATRIX_1:<v>;...":
 * - integratePath: InputMatrix0 is a signal "[[t_ms,v][t_ms,v]...]" (newest first); MATRIX_0 is its
 *   integral over time in seconds (trapezoidal rule), MATRIX_1 the number of samples, MATRIX_2 the
 *   time span in seconds, MATRIX_3 the mean value over that span (0 with fewer than two samples);
 * - any other procedure: "MESSAGE:ERROR unknown procedure <name>;".
 * Every other post is answered "OK".
 *
 * Start: java HttpStandIn [-port N]   (default 29600); each post is printed on stdout.
 */
public class HttpStandIn {

	public static class Post {
		public final String path;
		public final String body;
		public final Map<String, String> fields;
		public final long time;

		Post(String path, String body) {
			this.path = path;
			this.body = body;
			this.fields = parse(body);
			this.time = System.currentTimeMillis();
		}
	}

	final HttpServer server;
	final List<Post> posts = new ArrayList<>();
	/** Milliseconds between the status line of an answer and its body (0: at once). */
	public volatile long answerDelayMs;

	public HttpStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The posts received so far on a path, oldest first. */
	public synchronized List<Post> posts(String path) {
		List<Post> l = new ArrayList<>();
		for (Post p : posts) {
			if (p.path.equals(path)) l.add(p);
		}
		return l;
	}

	/** Waits up to timeoutMs until a path has received n posts; returns them. */
	public List<Post> await(String path, int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		List<Post> l = posts(path);
		while (l.size() < n && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			l = posts(path);
		}
		return l;
	}

	void handle(HttpExchange ex) throws IOException {
		String answer = "OK";
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			in.transferTo(bo);
			Post p = new Post(ex.getRequestURI().getPath(), bo.toString(StandardCharsets.UTF_8));
			synchronized (this) {
				posts.add(p);
			}
			System.out.println("HttpStandIn " + ex.getRequestMethod() + " " + p.path + ": " + p.body);
			if (p.fields.containsKey("procedure")) answer = compute(p.fields);
		}
		catch (Exception e) {
			answer = "MESSAGE:ERROR " + e + ";";
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			try {
				Thread.sleep(answerDelayMs);
			}
			catch (InterruptedException e) {
			}
			os.write(b);
		}
	}

	/** The computational platform's answer to one procedure call. */
	static String compute(Map<String, String> f) {
		String proc = f.get("procedure");
		if (!"integratePath".equals(proc)) return "MESSAGE:ERROR unknown procedure " + proc + ";";
		double[][] sig = signal(f.getOrDefault("InputMatrix0", ""));
		if (sig.length == 0) return "MESSAGE:ERROR no samples in InputMatrix0;";
		double integral = 0;
		for (int i = 1; i < sig.length; i++) {
			integral += (sig[i - 1][1] + sig[i][1]) / 2 * Math.abs(sig[i - 1][0] - sig[i][0]) / 1000.0;
		}
		double span = Math.abs(sig[0][0] - sig[sig.length - 1][0]) / 1000.0;
		double mean = span > 0 ? integral / span : 0;
		return "MESSAGE:integrated " + sig.length + " samples;\r\nMATRIX_0:[" + integral + "];\r\nMATRIX_1:[" + sig.length
				+ "];\r\nMATRIX_2:[" + span + "];\r\nMATRIX_3:[" + mean + "];";
	}

	/** Parses "[[t,v][t,v]...]" into rows {t, v}. */
	static double[][] signal(String s) {
		List<double[]> rows = new ArrayList<>();
		for (String r : s.replace("[[", "[").replace("]]", "]").split("\\]")) {
			String[] tv = r.replace("[", "").trim().split(",");
			if (tv.length == 2) rows.add(new double[] { Double.parseDouble(tv[0].trim()), Double.parseDouble(tv[1].trim()) });
		}
		return rows.toArray(new double[0][]);
	}

	/** Splits a form body into its fields in order; only %XX escapes are decoded. */
	static Map<String, String> parse(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : body.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(kv.substring(0, i), unescape(kv.substring(i + 1)));
		}
		return m;
	}

	static String unescape(String s) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
				bo.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
				i += 2;
			}
			else {
				bo.write(b[i]);
			}
		}
		return bo.toString(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		int port = 29600;
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-port")) port = Integer.parseInt(args[i + 1]);
		}
		new HttpStandIn(port);
		System.out.println("HttpStandIn listening on 127.0.0.1:" + port);
	}
}
