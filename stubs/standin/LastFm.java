/*
 * Stand-in for the Last.fm web API as LastFMLink calls it: a plain local HTTP server, not the
 * service. It takes POSTed form calls on /2.0/ and answers in JSON: auth.getMobileSession checks
 * the user name and authToken (md5 of the user name followed by md5 of the password) against the
 * accounts it was started with and hands out a session key; track.updateNowPlaying and
 * track.scrobble need a session key it handed out and are recorded; track.getInfo answers from the
 * songs of stubs/library.txt; radio.tune answers the station. Signed calls must carry api_sig; the
 * key and secret are taken as they come. It serves the album images it names from
 * stubs/cover.png.
 *
 * Run on its own: java stubs/standin/LastFm.java 18381 user:password [stubs/library.txt]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LastFm implements Closeable {
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final List<String[]> songs = new ArrayList<>();
	private final Path cover;
	private final HttpServer server;
	private final String root;
	/** The calls recorded, as "method artist - title", with the duration where one was sent. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	/** The parameters of the last call. */
	public volatile Map<String, String> lastParams;
	/** While above 0, that many scrobbles more are answered as with the service offline. */
	public volatile int offlineScrobbles;

	public LastFm(int port, Path library, Map<String, String> accounts) throws IOException {
		passwords.putAll(accounts);
		for (String line : Files.readAllLines(library, StandardCharsets.UTF_8)) {
			if (line.startsWith("song|")) {
				songs.add(line.split("\\|", -1));
			}
		}
		cover = library.resolveSibling("cover.png");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		root = "http://127.0.0.1:" + port;
		server.createContext("/2.0/", this::api);
		server.createContext("/images/", this::image);
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static String error(int code, String message) {
		return "{\"error\":" + code + ",\"message\":" + quote(message) + "}";
	}

	private void image(HttpExchange ex) throws IOException {
		byte[] png = Files.readAllBytes(cover);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(png);
		}
	}

	private void api(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String answer;
		if (!"POST".equals(ex.getRequestMethod()) || !"json".equals(p.get("format"))) {
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		synchronized (this) {
			answer = answer(p);
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(Map<String, String> p) {
		String method = String.valueOf(p.get("method"));
		boolean signed = !method.equals("track.getInfo");
		if (p.get("api_key") == null) {
			return error(10, "Invalid API key - You must be granted a valid key by last.fm");
		}
		if (signed && p.get("api_sig") == null) {
			return error(13, "Invalid method signature supplied");
		}
		String user = p.get("sk") == null ? null : sessions.get(p.get("sk"));
		lastParams = p;
		calls.add(method + " " + p.get("artist") + " - " + p.get("track") + (p.containsKey("duration") ? " " + p.get("duration") : ""));
		switch (method) {
		case "auth.getMobileSession":
			String name = p.get("username");
			String password = passwords.get(name);
			if (password == null || !md5(name + md5(password)).equals(p.get("authToken"))) {
				return error(4, "Authentication Failed - You do not have permissions to access the service");
			}
			String key = md5(name + System.nanoTime());
			sessions.put(key, name);
			return "{\"session\":{\"name\":" + quote(name) + ",\"key\":" + quote(key) + ",\"subscriber\":0}}";
		case "track.updateNowPlaying":
			if (user == null) {
				return error(9, "Invalid session key - Please re-authenticate");
			}
			return "{\"nowplaying\":{\"track\":{\"#text\":" + quote(p.get("track")) + "},\"artist\":{\"#text\":"
					+ quote(p.get("artist")) + "}}}";
		case "track.scrobble":
			if (user == null) {
				return error(9, "Invalid session key - Please re-authenticate");
			}
			if (offlineScrobbles > 0) {
				offlineScrobbles--;
				return error(11, "Service Offline - This service is temporarily offline. Try again later.");
			}
			return "{\"scrobbles\":{\"@attr\":{\"accepted\":1,\"ignored\":0},\"scrobble\":{\"track\":{\"#text\":"
					+ quote(p.get("track")) + ",\"corrected\":\"0\"},\"artist\":{\"#text\":" + quote(p.get("artist"))
					+ "},\"timestamp\":" + quote(p.get("timestamp")) + "}}}";
		case "track.getInfo":
			for (String[] s : songs) {
				if (s[1].equalsIgnoreCase(p.get("track")) && s[2].equalsIgnoreCase(p.get("artist"))) {
					String[] t = s[6].split(":");
					long ms = (Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1])) * 1000L;
					String image = root + "/images/" + URLEncoder.encode(s[3], StandardCharsets.UTF_8).replace("+", "%20") + ".png";
					return "{\"track\":{\"name\":" + quote(s[1]) + ",\"duration\":\"" + ms + "\",\"artist\":{\"name\":"
							+ quote(s[2]) + "},\"album\":{\"title\":" + quote(s[3]) + ",\"image\":[{\"#text\":"
							+ quote(image) + ",\"size\":\"small\"},{\"#text\":" + quote(image) + ",\"size\":\"extralarge\"}]}}}";
				}
			}
			return error(6, "Track not found");
		case "radio.tune":
			if (user == null) {
				return error(9, "Invalid session key - Please re-authenticate");
			}
			return "{\"station\":{\"name\":" + quote(String.valueOf(p.get("station"))) + ",\"url\":"
					+ quote(String.valueOf(p.get("station"))) + "}}";
		default:
			return error(3, "Invalid Method - No method with that name in this package");
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : "18381");
		Map<String, String> accounts = new HashMap<>();
		if (args.length > 1) {
			String[] account = args[1].split(":", 2);
			accounts.put(account[0], account[1]);
		}
		new LastFm(port, Paths.get(args.length > 2 ? args[2] : "stubs/library.txt"), accounts);
		System.out.println("Last.fm stand-in on http://127.0.0.1:" + port + "/2.0/");
	}
}
