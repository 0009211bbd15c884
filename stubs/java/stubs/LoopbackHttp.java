/*
 * Plumbing shared by the loopback HTTP servers that stand in for outside servers (GameServerStub
 * for the game's own server, TwitterApiStub for Twitter's API): a JDK HttpServer bound to
 * 127.0.0.1 on a free port, and the reading of query strings, form bodies and multipart bodies.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class LoopbackHttp implements HttpHandler {

	private final HttpServer server;

	LoopbackHttp() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The server's base address, "http://127.0.0.1:<port>/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public final void handle(HttpExchange ex) throws IOException {
		try {
			serve(ex);
		} catch (Exception e) {
			// Any exception thrown by serve, such as a NumberFormatException from a non-numeric
			// user_id or cursor, becomes a plain-text 500 carrying the exception's text, where
			// Twitter's API answers its failures with a JSON errors body.
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	abstract void serve(HttpExchange ex) throws Exception;

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Decodes "a=1&b=2" (a query string or a form body); null gives an empty map. */
	static Map<String, String> decodeForm(String s) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static boolean isForm(HttpExchange ex) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		return type != null && type.startsWith("application/x-www-form-urlencoded");
	}

	static boolean isMultipart(HttpExchange ex) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		return type != null && type.startsWith("multipart/form-data");
	}

	/** One part of a multipart/form-data body. */
	static final class Part {
		final String name;
		final String fileName;
		final byte[] data;

		Part(String headers, byte[] data) {
			this.name = find("[;\\s]name=\"([^\"]*)\"", headers);
			this.fileName = find("filename=\"([^\"]*)\"", headers);
			this.data = data;
		}

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}

		private static String find(String regex, String s) {
			Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(s);
			return m.find() ? m.group(1) : null;
		}
	}

	/** Splits a multipart/form-data request body into its parts. */
	static List<Part> multipart(HttpExchange ex, byte[] body) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!m.find()) {
			throw new IOException("multipart body without boundary");
		}
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<Part>();
		// The first delimiter has no CRLF before it: search from 2 bytes before the body.
		int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		int delimiterEnd = at < 0 ? -1 : at + delimiter.length - 2;
		while (delimiterEnd >= 0 && delimiterEnd + 2 <= body.length
				&& !(body[delimiterEnd] == '-' && body[delimiterEnd + 1] == '-')) {
			int start = delimiterEnd + 2;
			int headEnd = indexOf(body, blank, start);
			int next = indexOf(body, delimiter, start);
			if (headEnd < 0 || next < 0 || headEnd > next) {
				throw new IOException("malformed multipart body");
			}
			String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			parts.add(new Part(headers, Arrays.copyOfRange(body, headEnd + blank.length, next)));
			delimiterEnd = next + delimiter.length;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
