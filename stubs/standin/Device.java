/*
 * Stand-in for the network music player that MusicModuleLink drives: a plain program, not the
 * device's firmware. It listens on TCP port 4444 of the address it is given, serves each
 * connection in a thread of its own over one shared state, and answers the commands the app sends
 * in the "Command: value" line format its parsers read. It also answers an SSDP M-SEARCH on UDP
 * port 1900 of that address. Its library, stations, playlists, favorites and first presets come
 * from stubs/library.txt. Given a port, it serves the radio favorites service on the loopback
 * address too (favorites.php?add=ID&mac=M and ?delete=ID&mac=M), whose favorites its radio server
 * lists.
 *
 * Run on its own: java stubs/standin/Device.java 127.0.0.2 [stubs/library.txt [favorites port]]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Imitates a networked music player for tests: the constructor loads servers, songs, stations,
 * playlists, a starting queue, favorites and presets from a pipe-separated file, and start() then
 * serves TCP commands, SSDP searches and, when favoritesPort is set beforehand, the HTTP favorites
 * service, each on a daemon thread. Each connection answers a shell prompt until the line "mmc",
 * then records every command line and, under the Device lock, first lets play time advance through
 * update() and then builds the whole reply in a buffer before writing it. Browse filters, the
 * working list, the folder path and partial results belong to each connection, while the queue,
 * transport, volume, presets, servers and favorites are shared by all of them and by the test
 * accessors.
 */
public class Device implements Closeable {
	public static final int PORT = 4444;
	public static final int SSDP_PORT = 1900;
	private static final int PRESET_SLOTS = 18;

	/** A song, a radio station or a folder of the library. */
	public static class Item {
		public String title, artist, album, genre, composer, location, folder, url;
		public int id, seconds;
		public boolean station, top, isFolder;

		Item copy() {
			Item c = new Item();
			c.title = title; c.artist = artist; c.album = album; c.genre = genre; c.composer = composer;
			c.location = location; c.folder = folder; c.url = url; c.id = id; c.seconds = seconds;
			c.station = station; c.top = top; c.isFolder = isFolder;
			return c;
		}
	}

	private static class Server {
		final String name, type;
		Server(String name, String type) { this.name = name; this.type = type; }
		boolean isRadio() { return "radio".equals(type); }
	}

	// The shared device state; every access holds the Device's lock.
	public String friendlyName = "Living Room";
	public String macAddress = "00:0D:4B:1A:2B:3C";
	private boolean powerOn = true;
	private int volume = 40;
	private String transport = "Stop";
	private String shuffle = "off";
	private String repeat = "none";
	private final List<Item> queue = new ArrayList<>();
	private int playing = -1;
	private long elapsedMs;
	private long startedAt;
	private final Item[] presets = new Item[PRESET_SLOTS];
	private Item working = new Item();
	private final List<Server> servers = new ArrayList<>();
	private int activeServer = 0;
	private final List<Item> songs = new ArrayList<>();
	private final List<Item> stations = new ArrayList<>();
	private final Map<String, List<String>> playlists = new LinkedHashMap<>();
	private final Map<String, Set<Integer>> favorites = new LinkedHashMap<>();

	private final InetAddress address;
	/** The port of the favorites service; 0 for none. */
	public int favoritesPort;
	private HttpServer favoritesServer;
	private ServerSocket serverSocket;
	private DatagramSocket ssdpSocket;
	private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<>());
	/** Every command line received, in order. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	/** How many SSDP searches it has answered. */
	public volatile int searches;
	/** When set, the shell prompt goes out in two pieces, as a network may deliver it. */
	public volatile boolean promptInPieces;
	/** A command line on which the device closes the connection instead of answering. */
	public volatile String hangUpOn;

	public Device(InetAddress address, Path data) throws IOException {
		this.address = address;
		int preset = 0;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "server":
				servers.add(new Server(f[1], f[2]));
				break;
			case "song":
				Item s = new Item();
				s.title = f[1]; s.artist = f[2]; s.album = f[3]; s.genre = f[4]; s.composer = f[5];
				s.seconds = seconds(f[6]); s.folder = f[7];
				s.id = 1000 + songs.size();
				s.url = "http://" + address.getHostAddress() + "/song/" + s.id;
				songs.add(s);
				break;
			case "station":
				Item st = new Item();
				st.station = true; st.id = Integer.parseInt(f[1]); st.title = f[2]; st.genre = f[3];
				st.location = f[4]; st.top = "yes".equals(f[5]);
				st.url = "http://" + address.getHostAddress() + "/stream/" + st.id;
				stations.add(st);
				break;
			case "playlist":
				playlists.put(f[1], Arrays.asList(f[2].split(";")));
				break;
			case "playing":
				for (String title : playlists.get(f[1])) {
					for (Item song : songs) {
						if (song.title.equals(title)) {
							queue.add(song);
						}
					}
				}
				playAt(0);
				break;
			case "favorite":
				favoritesOf(macAddress).add(Integer.parseInt(f[1]));
				break;
			case "preset":
				Item p = new Item();
				p.title = f[1]; p.url = f[2]; p.station = true;
				presets[preset++] = p;
				break;
			default:
			}
		}
	}

	private static int seconds(String time) {
		int s = 0;
		for (String part : time.split(":")) {
			s = s * 60 + Integer.parseInt(part);
		}
		return s;
	}

	private static String time(long seconds) {
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(address, PORT));
		ssdpSocket = new DatagramSocket(null);
		ssdpSocket.setReuseAddress(true);
		ssdpSocket.bind(new InetSocketAddress(address, SSDP_PORT));
		thread(this::acceptLoop);
		thread(this::ssdpLoop);
		if (favoritesPort > 0) {
			favoritesServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), favoritesPort), 0);
			favoritesServer.createContext("/favorites.php", ex -> {
				Map<String, String> q = new LinkedHashMap<>();
				for (String pair : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
					String[] kv = pair.split("=", 2);
					q.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
				String op = q.containsKey("add") ? "add" : "delete";
				String answer;
				try {
					int id = Integer.parseInt(q.get(op));
					synchronized (Device.this) {
						Set<Integer> f = favoritesOf(q.get("mac"));
						answer = ("add".equals(op) ? f.add(id) : f.remove(id)) ? "1" : "0";
					}
				} catch (RuntimeException e) {
					ex.sendResponseHeaders(400, -1);
					ex.close();
					return;
				}
				ex.sendResponseHeaders(200, answer.length());
				try (OutputStream out = ex.getResponseBody()) {
					out.write(answer.getBytes(StandardCharsets.UTF_8));
				}
			});
			favoritesServer.start();
		}
	}

	@Override
	public void close() {
		try {
			serverSocket.close();
		} catch (IOException ignore) {
		}
		if (ssdpSocket != null) {
			ssdpSocket.close();
		}
		if (favoritesServer != null) {
			favoritesServer.stop(0);
		}
		synchronized (connections) {
			for (Socket s : connections) {
				try {
					s.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				connections.add(s);
				thread(() -> new Connection(s).serve());
			} catch (IOException e) {
				return;
			}
		}
	}

	private void ssdpLoop() {
		byte[] buf = new byte[8192];
		while (!ssdpSocket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdpSocket.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (msg.startsWith("M-SEARCH")) {
					searches++;
					byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
							+ "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
							+ "USN: uuid:" + macAddress + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
							+ "LOCATION: http://" + address.getHostAddress() + "/\r\n\r\n").getBytes(StandardCharsets.UTF_8);
					ssdpSocket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---- state used by the tests and by the connections ----

	public synchronized String getTransportState() {
		update();
		return powerOn ? transport : "Standby";
	}

	public synchronized boolean isPowerOn() {
		return powerOn;
	}

	public synchronized int getVolume() {
		return volume;
	}

	public synchronized List<String> queueTitles() {
		List<String> titles = new ArrayList<>();
		for (Item i : queue) {
			titles.add(i.title);
		}
		return titles;
	}

	public synchronized int getPlayingIndex() {
		update();
		return playing;
	}

	public synchronized String getShuffle() {
		return shuffle;
	}

	public synchronized String getRepeat() {
		return repeat;
	}

	public synchronized String getActiveServerName() {
		return activeServer < 0 ? null : servers.get(activeServer).name;
	}

	/** Connects the device to the server at that place of the server list. */
	public synchronized void selectServer(int index) {
		activeServer = index;
	}

	public synchronized Item getPreset(int slot) {
		return presets[slot];
	}

	public synchronized Set<Integer> favoritesOf(String mac) {
		return favorites.computeIfAbsent(mac, k -> new LinkedHashSet<>());
	}

	/** Moves the playing position, so that a test need not wait for the time to run. */
	public synchronized void setElapsed(int seconds) {
		elapsedMs = seconds * 1000L;
		startedAt = System.currentTimeMillis();
	}

	/** Starts the queue made of the given songs at the given place. */
	public synchronized void play(List<Item> items, int index) {
		queue.clear();
		queue.addAll(items);
		playAt(index);
	}

	private Item current() {
		return playing >= 0 && playing < queue.size() ? queue.get(playing) : null;
	}

	private long elapsedSeconds() {
		long ms = elapsedMs;
		if ("Play".equals(transport)) {
			ms += System.currentTimeMillis() - startedAt;
		}
		return ms / 1000;
	}

	private void playAt(int index) {
		playing = index;
		elapsedMs = 0;
		startedAt = System.currentTimeMillis();
		transport = current() == null ? "Stop" : "Play";
	}

	/** Lets the time run: a song that has played to its end gives way to the next. */
	private void update() {
		Item c = current();
		if (c != null && c.seconds > 0 && "Play".equals(transport) && elapsedSeconds() >= c.seconds) {
			if ("one".equals(repeat)) {
				playAt(playing);
			} else {
				next();
			}
		}
	}

	/**
	 * Shuffle is only stored and reported back: this always moves to the following queue position,
	 * so play order never changes when shuffle is on, unlike a player whose shuffle mode plays the
	 * queue in random order.
	 */
	private void next() {
		if (playing + 1 < queue.size()) {
			playAt(playing + 1);
		} else if ("all".equals(repeat) && !queue.isEmpty()) {
			playAt(0);
		} else {
			transport = "Stop";
			elapsedMs = 0;
		}
	}

	private Server server() {
		return activeServer < 0 ? null : servers.get(activeServer);
	}

	private List<Item> serverItems() {
		Server s = server();
		if (s == null) {
			return Collections.emptyList();
		}
		return s.isRadio() ? stations : songs;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** One client connection: the shell, then the mmc command mode. */
	private class Connection {
		private final Socket socket;
		private OutputStream out;
		private final StringBuilder reply = new StringBuilder();
		private boolean mmc;
		private boolean partial;
		private final Map<String, String> filters = new LinkedHashMap<>();
		private String browseSort = "alpha";
		private String songSort = "none";
		private String serverFilter = "all";
		private List<Item> workingList = new ArrayList<>();
		private List<String> partialResult = new ArrayList<>();
		private final List<String> path = new ArrayList<>();

		Connection(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try {
				out = socket.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (!mmc) {
						if ("exit".equals(line)) {
							break;
						} else if ("mmc".equals(line)) {
							mmc = true;
							write("roku: ready\n");
						} else {
							prompt();
						}
					} else if ("exit".equals(line)) {
						mmc = false;
						prompt();
					} else if (line.equals(hangUpOn)) {
						break;
					} else if (!line.isEmpty()) {
						commands.add(line);
						synchronized (Device.this) {
							update();
							command(line);
						}
						write(reply.toString());
						reply.setLength(0);
					}
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				connections.remove(socket);
				try {
					socket.close();
				} catch (IOException ignore) {
				}
			}
		}

		private void write(String s) throws IOException {
			out.write(s.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		private void prompt() throws IOException {
			if (promptInPieces) {
				write("Sound");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				write("Bridge> ");
			} else {
				write("SoundBridge> ");
			}
		}

		private void say(String command, String value) {
			reply.append(command).append(": ").append(value).append('\n');
		}

		private void list(String command, List<String> items) {
			if (partial) {
				partialResult = items;
				say(command, "TransactionInitiated");
				say(command, "ListResultSize " + items.size());
				say(command, "TransactionComplete");
			} else {
				say(command, "ListResultSize " + items.size());
				for (String i : items) {
					say(command, i);
				}
				say(command, "ListResultEnd");
			}
		}

		private int index(String s, int size) {
			// Like the device, it reads only the digits 0 to 9.
			if (!s.matches("[0-9]+")) {
				return -1;
			}
			try {
				int i = Integer.parseInt(s);
				return i >= 0 && i < size ? i : -1;
			} catch (RuntimeException e) {
				return -1;
			}
		}

		private void command(String line) {
			int sp = line.indexOf(' ');
			String cmd = sp < 0 ? line : line.substring(0, sp);
			String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
			if (cmd.startsWith("SetBrowseFilter")) {
				filters.put(cmd.substring("SetBrowseFilter".length()), arg);
				say(cmd, "OK");
				return;
			}
			if (cmd.startsWith("Search") && !cmd.equals("Search")) {
				search(cmd, cmd.substring("Search".length()), arg.toLowerCase(Locale.ROOT));
				return;
			}
			switch (cmd) {
			case "GetFriendlyName": say(cmd, friendlyName); break;
			case "GetMACAddress": say(cmd, macAddress); break;
			case "GetSoftwareVersion": say(cmd, "3.0.44 stand-in"); break;
			case "GetPowerState": say(cmd, powerOn ? "on" : "standby"); break;
			case "SetPowerState":
				powerOn = arg.startsWith("on");
				if (!powerOn) {
					transport = "Stop";
				}
				say(cmd, "OK");
				break;
			case "GetTransportState": say(cmd, powerOn ? transport : "Standby"); break;
			case "GetVolume": say(cmd, String.valueOf(volume)); break;
			case "SetVolume":
				int v = index(arg, 101);
				if (v >= 0) {
					volume = v;
					say(cmd, "OK");
				} else {
					say(cmd, "ParameterError");
				}
				break;
			case "Play":
				if ("Pause".equals(transport)) {
					transport = "Play";
					startedAt = System.currentTimeMillis();
				} else if (!"Play".equals(transport)) {
					playAt(Math.max(playing, 0));
				}
				say(cmd, "OK");
				break;
			case "Pause":
				if ("Play".equals(transport)) {
					elapsedMs = elapsedSeconds() * 1000;
					transport = "Pause";
				}
				say(cmd, "OK");
				break;
			case "Stop":
				transport = "Stop";
				elapsedMs = 0;
				say(cmd, "OK");
				break;
			case "Next": next(); say(cmd, "OK"); break;
			case "Previous": playAt(Math.max(playing - 1, 0)); say(cmd, "OK"); break;
			case "GetElapsedTime": say(cmd, time(current() == null ? 0 : elapsedSeconds())); break;
			case "GetTotalTime": say(cmd, time(current() == null ? 0 : current().seconds)); break;
			case "GetCurrentNowPlayingIndex": say(cmd, String.valueOf(playing)); break;
			case "GetCurrentSongInfo":
				if (current() == null || !powerOn || "Stop".equals(transport)) {
					say(cmd, "GenericError");
				} else {
					songInfo(cmd, current());
				}
				break;
			case "GetSongInfo":
				int si = index(arg, workingList.size());
				if (si < 0) {
					say(cmd, "ParameterError");
				} else {
					songInfo(cmd, workingList.get(si));
				}
				break;
			case "SetListResultType": partial = "partial".equals(arg); say(cmd, "OK"); break;
			case "SetProgressMode": say(cmd, "OK"); break;
			case "SetBrowseListSort": browseSort = arg; say(cmd, "OK"); break;
			case "SetSongListSort": songSort = arg; say(cmd, "OK"); break;
			case "GetListResult":
				String[] range = arg.split(" ");
				int from = Math.max(Integer.parseInt(range[0]), 0);
				int to = Math.min(Integer.parseInt(range[1]), partialResult.size() - 1);
				List<String> page = from <= to ? partialResult.subList(from, to + 1) : Collections.<String>emptyList();
				say(cmd, "ListResultSize " + page.size());
				for (String i : page) {
					say(cmd, i);
				}
				say(cmd, "ListResultEnd");
				break;
			case "ListSongs":
				songs(cmd, filtered());
				break;
			case "ListArtists": names(cmd, i -> i.artist); break;
			case "ListAlbums": names(cmd, i -> i.album); break;
			case "ListComposers": names(cmd, i -> i.composer); break;
			case "ListGenres": names(cmd, i -> i.genre); break;
			case "ListLocations": names(cmd, i -> i.location); break;
			case "ListPlaylists":
				filters.clear();
				list(cmd, server() == null || server().isRadio() ? new ArrayList<String>() : new ArrayList<>(playlists.keySet()));
				break;
			case "ListPlaylistSongs":
				List<String> names = new ArrayList<>(playlists.keySet());
				int pl = index(arg, names.size());
				List<Item> plSongs = new ArrayList<>();
				if (pl >= 0 && !server().isRadio()) {
					for (String title : playlists.get(names.get(pl))) {
						for (Item s : songs) {
							if (s.title.equals(title)) {
								plSongs.add(s);
							}
						}
					}
				}
				workingList = plSongs;
				list(cmd, titles(plSongs));
				break;
			case "ListContainerContents":
				workingList = containerContents();
				list(cmd, titles(workingList));
				break;
			case "ContainerEnter":
				int ce = index(arg, workingList.size());
				if (ce >= 0 && workingList.get(ce).isFolder) {
					path.add(workingList.get(ce).title);
					say(cmd, "OK");
				} else {
					say(cmd, "GenericError");
				}
				break;
			case "ContainerExit":
				if (path.isEmpty()) {
					say(cmd, "GenericError");
				} else {
					path.remove(path.size() - 1);
					say(cmd, "OK");
				}
				break;
			case "GetCurrentContainerPath": say(cmd, "/" + String.join("/", path)); break;
			case "ListNowPlayingQueue": list(cmd, titles(queue)); break;
			case "QueueAndPlay":
			case "QueueAndPlayOne":
				int qi = index(arg, workingList.size());
				if (qi < 0) {
					say(cmd, "ParameterError");
				} else if (workingList.get(qi).isFolder) {
					say(cmd, "GenericError");
				} else {
					Item chosen = workingList.get(qi);
					queue.clear();
					if (cmd.equals("QueueAndPlayOne")) {
						queue.add(chosen);
					} else {
						for (Item i : workingList) {
							if (!i.isFolder) {
								queue.add(i);
							}
						}
					}
					playAt(queue.indexOf(chosen));
					say(cmd, "OK");
				}
				break;
			case "PlayIndex":
				int pi = index(arg, queue.size());
				if (pi < 0) {
					say(cmd, "ParameterError");
				} else {
					playAt(pi);
					say(cmd, "OK");
				}
				break;
			case "NowPlayingInsert": insert(cmd, arg); break;
			case "NowPlayingRemoveAt":
				int ri = index(arg, queue.size());
				if (ri < 0) {
					say(cmd, "ParameterError");
				} else {
					queue.remove(ri);
					if (ri < playing) {
						playing--;
					} else if (ri == playing) {
						playAt(playing);
					}
					say(cmd, "OK");
				}
				break;
			case "NowPlayingClear":
				queue.clear();
				playing = -1;
				transport = "Stop";
				say(cmd, "OK");
				break;
			case "Shuffle":
				shuffle = mode(arg, shuffle, "off", "on");
				say(cmd, arg.isEmpty() ? shuffle : "OK");
				break;
			case "Repeat":
				repeat = mode(arg, repeat, "none", "one", "all");
				say(cmd, arg.isEmpty() ? repeat : "OK");
				break;
			case "ListPresets":
				List<String> presetNames = new ArrayList<>();
				for (Item p : presets) {
					presetNames.add(p == null ? "" : p.title);
				}
				list(cmd, presetNames);
				break;
			case "PlayPreset":
				int pp = index(arg, PRESET_SLOTS);
				if (pp < 0 || presets[pp] == null) {
					say(cmd, "ParameterError");
				} else {
					play(Collections.singletonList(presets[pp]), 0);
					say(cmd, "OK");
				}
				break;
			case "GetPresetInfo":
				int gp = index(arg, PRESET_SLOTS);
				if (gp < 0) {
					say(cmd, "ParameterError");
				} else {
					say(cmd, "preset: " + label(gp));
					if (presets[gp] != null) {
						say(cmd, "name: " + presets[gp].title);
						say(cmd, "URL: " + presets[gp].url);
					}
					say(cmd, "OK");
				}
				break;
			case "ClearWorkingSong": working = new Item(); say(cmd, "OK"); break;
			case "SetWorkingSongInfo":
				String[] kv = arg.split(" ", 2);
				if (kv.length < 2 || kv[1].isEmpty()) {
					say(cmd, "ParameterError");
				} else {
					if ("playlistURL".equals(kv[0])) {
						working.url = kv[1];
					} else if ("title".equals(kv[0])) {
						working.title = kv[1];
					}
					say(cmd, "OK");
				}
				break;
			case "SetPreset":
				int slot = -1;
				for (int i = 0; i < PRESET_SLOTS; i++) {
					if (label(i).equals(arg.split(" ")[0])) {
						slot = i;
					}
				}
				if (slot < 0 || working.url == null || working.title == null) {
					say(cmd, "ParameterError");
				} else {
					Item p = working.copy();
					p.station = true;
					presets[slot] = p;
					say(cmd, "OK");
				}
				break;
			case "SetServerFilter": serverFilter = arg; say(cmd, "OK"); break;
			case "ListServers":
				List<String> serverNames = new ArrayList<>();
				for (Server s : filteredServers()) {
					serverNames.add(s.name);
				}
				list(cmd, serverNames);
				break;
			case "GetConnectedServer": say(cmd, activeServer < 0 ? "GenericError" : "OK"); break;
			case "GetActiveServerInfo":
				if (activeServer < 0) {
					say(cmd, "ErrorDisconnected");
				} else {
					say(cmd, "Name: " + server().name);
					say(cmd, "Type: " + server().type);
					say(cmd, "OK");
				}
				break;
			case "ServerDisconnect":
				say(cmd, "TransactionInitiated");
				say(cmd, activeServer < 0 ? "ErrorDisconnected" : "Disconnected");
				activeServer = -1;
				path.clear();
				break;
			case "ServerConnect":
				List<Server> fs = filteredServers();
				int sc = index(arg, fs.size());
				say(cmd, "TransactionInitiated");
				if (!powerOn) {
					say(cmd, "GenericError");
				} else if (sc < 0) {
					say(cmd, "ParameterError");
				} else {
					activeServer = servers.indexOf(fs.get(sc));
					say(cmd, "Connected");
				}
				break;
			case "ServerGetCapabilities":
				say(cmd, "TransactionInitiated");
				if (server() != null) {
					boolean media = !server().isRadio();
					say(cmd, "QuerySupport: " + (media ? "Partial" : "Songs"));
					say(cmd, "Containers: " + (media ? "yes" : "no"));
					say(cmd, "Playlists: " + (media ? "yes" : "no"));
					say(cmd, "PartialResults: yes");
				}
				say(cmd, "TransactionComplete");
				break;
			default:
				say(cmd, "UnknownCommand");
			}
		}

		private String label(int slot) {
			return (char) ('A' + slot / 6) + String.valueOf(slot % 6 + 1);
		}

		private String mode(String arg, String current, String... cycle) {
			if (arg.isEmpty()) {
				return current;
			}
			if ("cycle".equals(arg)) {
				int i = Arrays.asList(cycle).indexOf(current);
				return cycle[(i + 1) % cycle.length];
			}
			return Arrays.asList(cycle).contains(arg) ? arg : current;
		}

		private List<Server> filteredServers() {
			List<Server> result = new ArrayList<>();
			for (Server s : servers) {
				if ("all".equals(serverFilter) || s.type.equals(serverFilter)) {
					result.add(s);
				}
			}
			return result;
		}

		private void songInfo(String cmd, Item i) {
			if (i.isFolder) {
				say(cmd, "title: " + i.title);
				say(cmd, "status: unsupported");
			} else {
				say(cmd, "id: " + i.id);
				say(cmd, "title: " + i.title);
				if (!i.station) {
					say(cmd, "artist: " + i.artist);
					say(cmd, "album: " + i.album);
				} else if (i.location != null) {
					say(cmd, "location: " + i.location);
				}
				if (i.genre != null) {
					say(cmd, "genre: " + i.genre);
				}
				say(cmd, "playlistURL: " + nonNull(i.url));
				say(cmd, "status: ok");
			}
			say(cmd, "OK");
		}

		/** The current server's items narrowed by the browse filters sent before; clears them. */
		private List<Item> filtered() {
			List<Item> result = new ArrayList<>();
			String mac = macAddress;
			for (Item i : serverItems()) {
				boolean ok = true;
				for (Map.Entry<String, String> f : filters.entrySet()) {
					String v = f.getValue();
					switch (f.getKey()) {
					case "Artist": ok &= v.equals(i.artist); break;
					case "Album": ok &= v.equals(i.album); break;
					case "Genre": ok &= v.equals(i.genre); break;
					case "Composer": ok &= v.equals(i.composer); break;
					case "Location": ok &= v.equals(i.location); break;
					case "Favorites": ok &= favoritesOf(mac).contains(i.id); break;
					case "TopStations": ok &= i.top; break;
					default: ok = false;
					}
				}
				if (ok) {
					result.add(i);
				}
			}
			filters.clear();
			return result;
		}

		private void songs(String cmd, List<Item> items) {
			if ("alpha".equals(songSort)) {
				items.sort(Comparator.comparing((Item i) -> i.title.toLowerCase(Locale.ROOT)));
			}
			workingList = items;
			list(cmd, titles(items));
		}

		private void names(String cmd, Function<Item, String> field) {
			Set<String> names = new LinkedHashSet<>();
			for (Item i : filtered()) {
				if (field.apply(i) != null) {
					names.add(field.apply(i));
				}
			}
			List<String> sorted = new ArrayList<>(names);
			sorted.sort(Comparator.comparing(this::sortKey));
			list(cmd, sorted);
		}

		private String sortKey(String name) {
			String key = name.toLowerCase(Locale.ROOT);
			return "ignoreThe".equals(browseSort) && key.startsWith("the ") ? key.substring(4) : key;
		}

		private void search(String cmd, String domain, String text) {
			List<Item> found = new ArrayList<>();
			for (Item i : serverItems()) {
				boolean match;
				switch (domain) {
				case "Songs": match = contains(i.title, text); break;
				case "Artists": match = contains(i.artist, text); break;
				case "Albums": match = contains(i.album, text); break;
				case "Composers": match = contains(i.composer, text); break;
				default:
					match = contains(i.title, text) || contains(i.artist, text) || contains(i.album, text)
							|| contains(i.composer, text);
				}
				if (match) {
					found.add(i);
				}
			}
			filters.clear();
			workingList = found;
			list(cmd, titles(found));
		}

		private boolean contains(String field, String text) {
			return field != null && field.toLowerCase(Locale.ROOT).contains(text);
		}

		private List<Item> containerContents() {
			List<Item> result = new ArrayList<>();
			if (server() == null || server().isRadio()) {
				return result;
			}
			String here = String.join("/", path);
			Set<String> folders = new LinkedHashSet<>();
			List<Item> files = new ArrayList<>();
			for (Item s : songs) {
				if (s.folder.equals(here)) {
					files.add(s);
				} else if (here.isEmpty() || s.folder.startsWith(here + "/")) {
					String rest = here.isEmpty() ? s.folder : s.folder.substring(here.length() + 1);
					folders.add(rest.split("/")[0]);
				}
			}
			for (String f : folders) {
				Item folder = new Item();
				folder.isFolder = true;
				folder.title = f;
				result.add(folder);
			}
			if ("alpha".equals(songSort)) {
				files.sort(Comparator.comparing((Item i) -> i.title.toLowerCase(Locale.ROOT)));
			}
			result.addAll(files);
			return result;
		}

		private void insert(String cmd, String arg) {
			String[] a = arg.split(" ");
			List<Item> items = new ArrayList<>();
			if ("all".equals(a[0])) {
				for (Item i : workingList) {
					if (!i.isFolder) {
						items.add(i);
					}
				}
			} else {
				int ii = index(a[0], workingList.size());
				if (ii < 0 || workingList.get(ii).isFolder) {
					say(cmd, ii < 0 ? "ParameterError" : "GenericError");
					return;
				}
				items.add(workingList.get(ii));
			}
			int at = a.length > 1 ? index(a[1], queue.size() + 1) : queue.size();
			if (at < 0) {
				say(cmd, "ParameterError");
				return;
			}
			queue.addAll(at, items);
			if (at <= playing) {
				playing += items.size();
			}
			say(cmd, "OK");
		}
	}

	private static List<String> titles(List<Item> items) {
		List<String> t = new ArrayList<>();
		for (Item i : items) {
			t.add(i.title);
		}
		return t;
	}

	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2");
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/library.txt");
		Device device = new Device(address, data);
		device.favoritesPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		device.start();
		System.out.println("Music player stand-in on " + address.getHostAddress() + ":" + PORT);
		Thread.sleep(Long.MAX_VALUE);
	}
}
