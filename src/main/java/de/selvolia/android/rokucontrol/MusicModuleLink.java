/*
 * Runs one background thread that drives a line-based text protocol over a single TCP connection
 * on port 4444, and turns each public request into a queued transaction. Each request method wraps
 * its arguments in a Transaction, gives it an increasing id and offers it to a bounded queue.
 * run() waits on this object's monitor, takes one transaction at a time, executes its run() on
 * this thread and then calls onResult while holding the lock, so Client callbacks arrive one after
 * another. An IOException from run() is reported through client.onError with that id, and onResult
 * is not called. All transactions share the socket field, which Connect sets and Disconnect
 * clears. Replies are lines of the form "Command: value" matched by command name, and list
 * commands use a ListResultSize / items / ListResultEnd framing that can also be fetched in pages.
 */
package de.selvolia.android.rokucontrol;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Extends Thread so that every queued transaction runs on this one thread; the caller has to
 * start() it before any queued request is served.
 */
public class MusicModuleLink extends Thread {
	
	private static final String LOG_TAG = "rokucontrol.MusicModuleLink";
	/**
	 * A compile-time constant, so while it is false the compiler drops the trace logging of sent
	 * text and matched replies.
	 */
	private static final boolean TRACE_IO = false;
	/**
	 * Used both by Connect and by the short-lived probe socket in TestAddress.
	 */
	public static final int PORT = 4444;
	/**
	 * Used to encode outgoing commands, to decode received lines and to build the byte pattern
	 * that skipText looks for.
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * on, off and cycle are sent as "Shuffle <name>", while status only reads the mode back; the
	 * reply is parsed with valueOf, so constant names must match the reply text exactly.
	 */
	enum ShuffleMode {
		on,
		off,
		cycle,
		status
	};
	
	/**
	 * Handled the same way as ShuffleMode: status skips the set step, and the constant names must
	 * equal the reply text for valueOf to succeed.
	 */
	enum RepeatMode {
		one,
		all,
		none,
		cycle,
		status
	};
	
	/**
	 * Pauses only when the device reports Play, and records in isPaused that this link caused the
	 * pause; success stays false when there is no socket or playback is in any other state.
	 */
	public class PausePlaying extends Transaction {
		boolean success;
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				if (TransportState.Play == doGetTransportState()) {
					success = doTransport(TransportCommand.Pause);
					// A failed pause leaves isPaused false, so a later UnPausePlaying will not try
					// to resume.
					isPaused = success;
				}
			}
		}
		@Override
		protected void onResult() {
			client.onPausePlaying(success);
		}
	};
	/**
	 * Resumes only when an earlier PausePlaying set isPaused and the device still reports Pause; a
	 * pause started some other way is left alone.
	 */
	public class UnPausePlaying extends Transaction {
		boolean success;
		@Override
		protected void run() throws IOException {
			if (isPaused) {
				if (TransportState.Pause == doGetTransportState()) {
					success = doTransport(TransportCommand.Play);
					// A failed resume keeps isPaused true, so a later call can try again.
					isPaused = ! success;
				}
			}
		}
		@Override
		protected void onResult() {
			client.onUnPausePlaying(success);
		}
	}
	/**
	 * The constant name is formatted straight into the SetBrowseListSort command.
	 */
	public enum BrowseListSort {
		alpha,
		ignoreThe
	};
	/**
	 * none makes doSetSongListSort report success without sending anything; alpha is sent by name.
	 */
	public enum SongListSort {
		none,
		alpha
	};
	/**
	 * The constant name is appended to "Search" to form the command, so SearchDomain.Artists sends
	 * "SearchArtists".
	 */
	public enum SearchDomain {
		Songs,
		Artists,
		Albums,
		Composers,
		All
	};
	/**
	 * Parsed from the "Type: " line of GetActiveServerInfo, where unmatched text becomes unknown;
	 * ListServers also sends the name as the server filter.
	 */
	enum ServerType {
		daap,
		upnp,
		rsp,
		slim,
		radio,
		flash,
		linein,
		am,
		fm,
		unknown
	};
	/**
	 * doTransport maps each constant to its command word; Prev is the one whose word differs
	 * ("Previous").
	 */
	enum TransportCommand {
		Play,
		Pause,
		Next,
		Prev,
		Stop
	};
	/**
	 * The names must equal the GetTransportState reply text; GenericError is the fallback for a
	 * missing or unparsable reply, and Disconnected is what GetTransportState reports when there
	 * is no socket.
	 */
	enum TransportState {
		GenericError,
		Play,
		Pause,
		Next,
		Prev,
		Stop,
		Buffering,
		Disconnected,
		Standby
	};
	/**
	 * Parsed from the GetPowerState reply, with unknown as the default; SetPowerState sends a
	 * command only for on and standby.
	 */
	enum PowerState {
		standby,
		on,
		unknown
	};
	/**
	 * Unit of work for the link thread: id is set by initiateTransaction, run() does the socket
	 * I/O outside the lock, and onResult is called under the lock only if run() returned without
	 * an IOException.
	 */
	private abstract class Transaction {
		int id;
		protected abstract void onResult();
		protected abstract void run() throws IOException;
	}
	/**
	 * For list commands whose results arrive in chunks while run() is still executing; the final
	 * onResult does nothing, because every chunk has already been delivered.
	 */
	private abstract class TransactionWithPartialResults<T> extends Transaction {
		@Override
		protected void onResult() {}
		protected abstract void onPartialResult (List<T> result, int totalCount, int remainingCount);
		/**
		 * Takes the same monitor that the run loop holds for onResult, so a chunk callback cannot
		 * overlap a setClient call or another callback.
		 */
		protected final void providePartialResult(List<T> result, int totalCount, int remainingCount) {
			synchronized (MusicModuleLink.this) {
				onPartialResult(result, totalCount, remainingCount);
			}
		}
	}
	/**
	 * Filled one "key: value" line at a time by parsePlayingInfo; keys the device does not send
	 * leave their fields null or 0.
	 */
	static class PlayingInfo {
		public int id;
		public String location;
		public String artist;
		public String album;
		public String genre;
		public String title;
		public String playlistURL;
		public String time;
		public String status;
		public int nowPlayingIndex;
		public int elapsedTime;
		public int totalTime;
		/**
		 * Uses only artist and title, consistent with equals, so two infos that differ only in
		 * time, status or index hash the same.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((artist == null) ? 0 : artist.hashCode());
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Compares exact classes rather than using instanceof, so an instance of a subclass is
			// never equal to a PlayingInfo.
			if (getClass() != obj.getClass()) {
				return false;
			}
			final PlayingInfo rhs = (PlayingInfo) obj;
			if (artist == null) {
				if (rhs.artist != null)
					return false;
			} else if (!artist.equals(rhs.artist)) {
				return false;
			}
			if (title == null) {
				if (rhs.title != null)
					return false;
			} else if (!title.equals(rhs.title)) {
				return false;
			}
			return true;
		}
	}
	/**
	 * Filled by GetActiveServerInfo; when the device answers ErrorDisconnected, name is "none" and
	 * type is unknown.
	 */
	static class ServerInfo {
		public ServerType type;
		public String name;
		@Override
		public String toString() {
			return "ServerInfo{" +
				"name:" + name +
				", type:" + type +
				"}";
		}
	}
	/**
	 * Fields keep their defaults (None and false) for any line the ServerGetCapabilities reply
	 * does not contain.
	 */
	static class ServerCapabilities {
		/**
		 * Parsed with valueOf from the "QuerySupport: " line; text that is not one of these names
		 * falls back to None.
		 */
		enum QuerySupport {
			None,
			Songs,
			Basic,
			Partial
		}
		public QuerySupport querySupport = QuerySupport.None;
		public boolean containers;
		public boolean playlists;
		public boolean partialResults;
		@Override
		public String toString() {
			return "ServerCapabilties{" +
				"querySupport:" + querySupport +
				", containers:" + containers +
				", playlists:" + playlists +
				", partialResults:" + partialResults +
				"}";
		}
	}
	/**
	 * Output of GetPresetInfo and input of SetPreset; SetPreset does nothing unless all three
	 * fields are non-empty.
	 */
	static class PresetInfo {
		public String preset;
		public String name;
		public String url;
		@Override
		public String toString() {
			return "PresetInfo [preset=" + preset + ", name=" + name + ", url=" + url + "]";
		}
	}
	/**
	 * Applied before ListAlbums, ListArtists and ListComposers; ListGenres and ListLocations
	 * always use alpha.
	 */
	private BrowseListSort browseListSort = BrowseListSort.alpha;
	/**
	 * Applied before ListSongs and ListContainerContents; the default none sends no sort command.
	 */
	private SongListSort containerSongListSort = SongListSort.none;
	/**
	 * Incremented under the lock before each offer, so the first id is 1 and 0 can mean that a
	 * request was rejected.
	 */
	private int nTransactionId;
	/**
	 * Set only by PausePlaying and UnPausePlaying, so a resume applies only to a pause this link
	 * made.
	 */
	private boolean isPaused;
	/**
	 * Null while not connected; most transactions check it and then report their default result
	 * instead of doing I/O.
	 */
	private Socket socket;
	/**
	 * The host string given to connect, reported back by GetDeviceInfo.
	 */
	private String socketHost;
	/**
	 * Cleared by halt; the run loop checks it before each wait and after each transaction.
	 */
	private boolean run = true;
	/**
	 * Bounded to 20 entries; offer returns false when it is full, and initiateTransaction then
	 * returns 0.
	 */
	private Queue<Transaction> transactionQueue = new LinkedBlockingQueue<Transaction>(20);
	/**
	 * Starts as a Client whose methods do nothing, so callbacks have a receiver before setClient
	 * is called.
	 */
	private Client client;
	private MusicModuleEmulator emulator;
	/**
	 * Used only by EditFavorites, which passes it the song id and the device MAC address.
	 */
	private RadioRoku radioRoku = new RadioRoku();
	
	MusicModuleLink() {
		client = new Client();
	}
	
	public void emulateLink() {
		emulator = new MusicModuleEmulator();
	}
	
	/**
	 * True only while an emulator exists and no socket is connected, so a real connection takes
	 * precedence over emulation.
	 */
	public boolean isEmulating() {
		return emulator != null && socket == null;
	}
	
	
	/**
	 * Every method has an empty body, so a subclass overrides only the callbacks it needs; all of
	 * them are invoked on the link thread while it holds the link's monitor.
	 */
	static class Client {
		public void onTestAddressResult(InetAddress address, String friendlyName, boolean bSuccess) {}
		public void onMusicModuleConnectResult(boolean bSuccess) {}
		public void onMusicModuleDisconnectResult(boolean bSuccess) {}
		public void onListPresets(List<String> presetList) {}
		public void onPlayPreset(boolean bSuccess) {}
		public void onGetNowPlayingInfoResult (PlayingInfo playingInfo) {}
		public void onGetSongInfoResult(PlayingInfo playingInfo, Object ... args) {}
		public void onTransportResult(boolean bSuccess) {}
		public void onGetTransportState(TransportState state) {}
		public void onSetPowerState(boolean bSuccess) {}
		public void onGetPowerState(PowerState state) {}
		public void onGetDeviceInfo(String host, String macAddress, String friendlyName) {}
		public void onGetSoftwareVersion(String version) {}
		public void onSetVolumeResult(boolean bSuccess, int nVolume) {}
		public void onGetVolumeResult(int nVolume) {}
		public void onListServersResult(List<String> serverList) {}
		public void onGetActiveServerInfoResult(ServerInfo serverInfo) {}
		public void onGetConnectedServerResult(boolean bSuccess) {}
		public void onServerConnectResult(boolean bSuccess, String result) {}
		public void onServerGetCapabilitiesResult(ServerCapabilities caps) {}
		public void onListSongsResult(List<String> result, int totalCount, int remainingCount) {}
		public void onListAlbumsResult(List<String> result, int totalCount, int remainingCount) {}
		public void onListArtistsResult(List<String> result, int totalCount, int remainingCount) {}
		public void onListComposersResult(List<String> result, int totalCount, int remainingCount) {}
		public void onListGenresResult(List<String> result, int totalCount, int remainingCount) {}
		public void onListLocationsResult(List<String> result, int totalCount, int remainingCount) {}
		public void onListPlaylistsResult(List<String> result, int totalCount, int remainingCount) {}
		public void onListPlaylistSongsResult(List<String> result, int totalCount, int remainingCount) {}
		public void onListContainerContentsResult(List<String> result, int totalCount, int remainingCount) {}
		public void onGetCurrentContainerPathResult(String path) {}
		public void onContainerEnterResult(boolean bSuccess) {}
		public void onContainerExitResult(boolean bSuccess) {}
		public void onSearchResult(SearchDomain domain, String query, List<String> result, int totalCount, int remainingCount) {}
		public void onQueueAndPlayResult(boolean bSuccess) {}
		public void onQueueAndPlayOneResult(boolean bSuccess) {}
		public void onGetPresetInfoResult(PresetInfo presetInfo) {}
		public void onSetPresetResult(boolean bSuccess) {}
		public void onListNowPlayingQueueResult(List<String> result) {}
		public void onPlayIndexResult(boolean bSuccess) {}
		public void onGetCurrentNowPlayingIndexResult(int index) {}
		public void onNowPlayingInsert(boolean bSuccess) {}
		public void onNowPlayingAppend(boolean bSuccess) {}
		public void onNowPlayingAppendAll(boolean bSuccess) {}
		public void onNowPlayingRemoveAt(boolean bSuccess) {}
		public void onNowPlayingClear(boolean bSuccess) {}
		public void onShuffleResult(ShuffleMode request, ShuffleMode result) {}
		public void onRepeatResult(RepeatMode request, RepeatMode result) {}
		public void onPausePlaying(boolean bSuccess) {}
		public void onUnPausePlaying(boolean bSuccess) {}
		public void onAddToFavoritesResult(int nResult) {}
		public void onRemoveFromFavoritesResult(int nResult) {}
		/**
		 * Receives the failed transaction's id, the IOException and "Error: " followed by its
		 * message or simple class name.
		 */
		public void onError(int nTransactionId, Exception e, String message) {}
	}
	
	/**
	 * Synchronized on the same monitor as the callbacks, so the client cannot be swapped in the
	 * middle of a callback.
	 */
	public synchronized void setClient(Client client) {
		this.client = client;
	}
	
	public void setContainerSongListSort(SongListSort sortOrder) {
		containerSongListSort = sortOrder;
	}
	
	public void setBrowseListSort(BrowseListSort sortOrder) {
		browseListSort = sortOrder;
	}
	
	/**
	 * Clearing run and interrupting wakes a waiting loop so it can exit; a transaction already in
	 * progress runs to its end first.
	 */
	public void halt() {
		run = false;
		interrupt();
	}
	
	/**
	 * Like every request method below, returns the new transaction id, or 0 when the queue already
	 * holds 20 entries; the outcome arrives later through the matching Client callback.
	 */
	public int testAddress(InetAddress address) {
		return initiateTransaction(new TestAddress(address));
	}
	
	/**
	 * If a socket already exists, Connect reports success without opening a new connection, even
	 * when host differs.
	 */
	public int connect(String host) {
		return initiateTransaction(new Connect(host));
	}
	
	public int disconnect() {
		return initiateTransaction(new Disconnect());
	}

	public int getDeviceInfo () {
		return initiateTransaction(new GetDeviceInfo());
	}
	
	public int getSoftwareVersion () {
		return initiateTransaction(new GetSoftwareVersion());
	}
	
	public int listPresets() {
		return initiateTransaction(new ListPresets());
	}
	
	public int playPreset(int n) {
		return initiateTransaction(new PlayPreset(n));
	}
	
	public int getNowPlayingInfo () {
		return initiateTransaction(new GetNowPlayingInfo());
	}
	
	/**
	 * args are kept untouched and handed back in onGetSongInfoResult, so the caller can match each
	 * result to its request.
	 */
	public int getSongInfo(int index, Object ... args) {
		return initiateTransaction(new GetSongInfo(index, args));
	}
	
	/**
	 * Removes only GetSongInfo requests that sit at the head of the queue and stops at the first
	 * request of another kind; for example, with [GetSongInfo a, GetSongInfo b, GetVolume,
	 * GetSongInfo c] it returns the args of a and b and leaves c queued.
	 */
	public ArrayList<Object[]> stopGettingSongInfo() {
		ArrayList<Transaction> list = evictAll(GetSongInfo.class);
		ArrayList<Object[]> args = new ArrayList<Object[]>();
		for (Transaction t : list) {
			args.add(((GetSongInfo)t).customArgs);
		}
		return args;
	}
	
	public int transport(TransportCommand transportCommand) {
		return initiateTransaction(new Transport(transportCommand));
	}
	
	
	public int getTransportState() {
		return initiateTransaction(new GetTransportState());
	}

	public int getPowerState() {
		return initiateTransaction(new GetPowerState());
	}

	public int setPowerState(PowerState power) {
		return initiateTransaction(new SetPowerState(power));
	}

	public int setVolume(int nVolume) {
		return initiateTransaction(new SetVolume(nVolume));
	}

	public int getVolume() {
		return initiateTransaction(new GetVolume());
	}

	/**
	 * A null server type becomes the filter "all" in ListServers.
	 */
	public int listServers() {
		return initiateTransaction(new ListServers(null));
	}
	
	public int listServers(ServerType serverType) {
		return initiateTransaction(new ListServers(serverType));
	}
	
	public int getActiveServerInfo() {
		return initiateTransaction(new GetActiveServerInfo());
	}

	public int getConnectedServer() {
		return initiateTransaction(new GetConnectedServer());
	}
	
	public int serverGetCapabilities() {
		return initiateTransaction(new ServerGetCapabilities());
	}

	public int serverConnectByIndex(int index) {
		return initiateTransaction(new ServerConnectByIndex(index));
	}

	public int listSongs(BrowseFilter ... browseFilters) {
		return initiateTransaction(new ListSongs(browseFilters));
	}

	/**
	 * A null or empty list is treated as no filters at all.
	 */
	public int listSongs(ArrayList<BrowseFilter>browseFilters) {
		if (browseFilters != null && !browseFilters.isEmpty()) {
			return initiateTransaction(new ListSongs(browseFilters.toArray(BrowseFilter.CREATOR.newArray(browseFilters.size()))));
		} else {
			return initiateTransaction(new ListSongs());
		}
	}
	
	public int listArtists(BrowseFilter ... browseFilters) {
		return initiateTransaction(new ListArtists(browseFilters));
	}

	public int listArtists(ArrayList<BrowseFilter> browseFilters) {
		if (browseFilters != null && !browseFilters.isEmpty()) {
			return initiateTransaction(new ListArtists(browseFilters.toArray(BrowseFilter.CREATOR.newArray(browseFilters.size()))));
		} else {
			return initiateTransaction(new ListArtists());
		}
	}
	
	public int listComposers() {
		return initiateTransaction(new ListComposers());
	}
	
	public int listAlbums(BrowseFilter ... browseFilters) {
		return initiateTransaction(new ListAlbums(browseFilters));
	}
	
	public int listAlbums(ArrayList<BrowseFilter>browseFilters) {
		if (browseFilters != null && !browseFilters.isEmpty()) {
			return initiateTransaction(new ListAlbums(browseFilters.toArray(BrowseFilter.CREATOR.newArray(browseFilters.size()))));
		} else {
			return initiateTransaction(new ListAlbums());
		}
	}
	
	public int listGenres() {
		return initiateTransaction(new ListGenres());
	}
	
	public int listLocations() {
		return initiateTransaction(new ListLocations());
	}
	
	public int listPlaylists() {
		return initiateTransaction(new ListPlayLists());
	}
	
	public int listPlaylistSongs(int index) {
		return initiateTransaction(new ListPlaylistSongs(index));
	}
	
	public int listContainerContents() {
		return initiateTransaction(new ListContainerContents());
	}
	
	public int getCurrentContainerPath () {
		return initiateTransaction(new GetCurrentContainerPath());
	}

	public int containerEnter(int nIndex) {
		return initiateTransaction(new ContainerEnter(nIndex));
	}

	public int containerExit() {
		return initiateTransaction(new ContainerExit());
	}
	
	public int search(SearchDomain domain, String searchString) {
		return initiateTransaction(new Search(domain, searchString));
	}
	
	public int listNowPlayingQueue() {
		return initiateTransaction(new ListNowPlayingQueue());
	}
	
	public int queueAndPlay(int index) {
		return initiateTransaction(new QueueAndPlay(index));
	}

	/**
	 * The CheckContainer variants first look up the entry with GetSongInfo and send nothing,
	 * reporting failure, when its status is "unsupported".
	 */
	public int queueAndPlayCheckContainer(int index) {
		return initiateTransaction(new QueueAndPlay(index, true));
	}
	
	public int queueAndPlayOne(int index) {
		return initiateTransaction(new QueueAndPlayOne(index));
	}

	public int queueAndPlayOneCheckContainer(int index) {
		return initiateTransaction(new QueueAndPlayOne(index, true));
	}
	
	public int playIndex(int index) {
		return initiateTransaction(new PlayIndex(index));
	}
	
	public int getCurrentNowPlayingIndex() {
		return initiateTransaction(new GetCurrentNowPlayingIndex());
	}
	
	/**
	 * Inserts the entry right after the currently playing position, which NowPlayingInsert reads
	 * from the device first.
	 */
	public int nowPlayingInsert(int index) {
		return initiateTransaction(new NowPlayingInsert(index));
	}

	public int nowPlayingInsertCheckContainer(int index) {
		return initiateTransaction(new NowPlayingInsert(index, true));
	}

	/**
	 * Sends NowPlayingInsert with only the index, unlike nowPlayingInsert, which also passes a
	 * position.
	 */
	public int nowPlayingAppend(int index) {
		return initiateTransaction(new NowPlayingAppend(index));
	}

	public int nowPlayingAppendCheckContainer(int index) {
		return initiateTransaction(new NowPlayingAppend(index, true));
	}

	public int nowPlayingAppendAll() {
		return initiateTransaction(new NowPlayingAppendAll());
	}

	/**
	 * The container check looks only at index 0 before everything is appended.
	 */
	public int nowPlayingAppendAllCheckContainer() {
		return initiateTransaction(new NowPlayingAppendAll(true));
	}
	
	public int nowPlayingRemoveAt(int index) {
		return initiateTransaction(new NowPlayingRemoveAt(index));
	}
	
	public int nowPlayingClear() {
		return initiateTransaction(new NowPlayingClear());
	}
	
	public int getPresetInfo(int index) {
		return initiateTransaction(new GetPresetInfo(index));
	}
	
	public int setPreset(PresetInfo presetInfo) {
		return initiateTransaction(new SetPreset(presetInfo));
	}
	
	public int shuffle(ShuffleMode shuffleMode) {
		return initiateTransaction(new Shuffle(shuffleMode));
	}
	
	public int repeat(RepeatMode repeatMode) {
		return initiateTransaction(new Repeat(repeatMode));
	}
	
	public int pausePlaying() {
		return initiateTransaction(new PausePlaying());
	}
	
	public int unPausePlaying() {
		return initiateTransaction(new UnPausePlaying());
	}
	
	/**
	 * A songId of 0 makes EditFavorites skip all work and report a result of 0.
	 */
	public int addToFavorites(int songId) {
		return initiateTransaction(new EditFavorites(FavoritesOp.add, songId));
	}
	
	public int removeFromFavorites(int songId) {
		return initiateTransaction(new EditFavorites(FavoritesOp.delete, songId));
	}
	
	/**
	 * Single consumer of the queue: it sleeps in wait() while the queue is empty and runs
	 * transactions strictly in the order they were queued.
	 */
	@Override
	public void run() {
		Log.d(LOG_TAG, "start");
		
		while (run) {
			Transaction transaction = null;
			synchronized (this) {
				// The condition is rechecked after every wake-up, so an interrupt from halt ends
				// the wait only once run is false, and a spurious wake-up just waits again.
				while (run && transactionQueue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						// awoken by external reason
					}
				}
				// Polled under the same lock that initiateTransaction holds for offer and notify,
				// so a request queued just before wait() cannot be missed.
				transaction = transactionQueue.poll();
			}
			if (transaction != null) {
				try {
					// Runs outside the lock, so other threads can queue new requests while this
					// one blocks on socket reads.
					transaction.run();
					synchronized (this) {
						// Called only after run() returned normally; an IOException skips it and
						// goes to the error callback.
						transaction.onResult();
					}
				} catch (IOException e) {
					String message = formatExceptionMessage(e);
					Log.e(LOG_TAG, message, e);
					synchronized (this) {
						// Reports the failure with the transaction id, so the caller can tell
						// which request failed.
						client.onError(transaction.id, e, "Error: " + message);
					}
				}
			}
		}
		
		Log.d(LOG_TAG, "exit");
	}
	
	/**
	 * An exception created without a message, for example a plain EOFException, is described by
	 * its simple class name instead of null.
	 */
	private String formatExceptionMessage(Exception e) {
		String message = e.getMessage();
		if (message == null) {
			message = e.getClass().getSimpleName();
		}
		return message;
	}
	
	private synchronized int initiateTransaction(Transaction transactionToInitiate) {
		// The id is consumed even when offer fails: with 20 requests queued, the 21st gets id 21
		// and returns 0, and the next accepted request gets 22.
		int nId = ++nTransactionId;
		transactionToInitiate.id = nId;
		boolean bAdded = transactionQueue.offer(transactionToInitiate);
		if (bAdded) {
			// Wakes the run loop, which is the only thread that waits on this monitor.
			notify();
		} else {
			nId = 0;
		}
		return nId;
	}

	/**
	 * Matches the exact class, not subclasses, and stops at the first non-matching entry or an
	 * empty queue; once halt has cleared run it returns an empty list at once.
	 */
	private synchronized ArrayList<Transaction> evictAll(Class<? extends Transaction> clazz) {
		ArrayList<Transaction> collected = new ArrayList<Transaction>();
		while (run) {
			Transaction front = transactionQueue.peek();
			if (front != null && clazz.equals(front.getClass())) {
				collected.add(transactionQueue.poll());
			} else {
				break;
			}
		}
		return collected;
	}
	
	private class GetTransportState extends Transaction {
		/**
		 * Without a socket the result stays Disconnected; with one, doGetTransportState returns
		 * GenericError for a missing or unknown reply.
		 */
		TransportState transportState = TransportState.Disconnected;
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				transportState = doGetTransportState();
			}
		}
		@Override
		protected void onResult() {
			client.onGetTransportState(transportState);
		}
	}

	private class GetPowerState extends Transaction {
		PowerState powerState = PowerState.unknown;
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send("GetPowerState\n");
				String result = getCommandResult("GetPowerState");
				if (result != null) {
					try {
						// Reply text that is not a PowerState name leaves powerState as unknown.
						powerState = PowerState.valueOf(result);
					} catch (IllegalArgumentException e) {
						
					}
				}
			}
		}
		@Override
		protected void onResult() {
			client.onGetPowerState(powerState);
		}
	}

	private class SetPowerState extends Transaction {
		boolean success;
		PowerState powerState;
		
		public SetPowerState(PowerState power) {
			powerState = power;
		}
		@Override
		protected void run() throws IOException {
			// unknown sends nothing and reports false; without a socket send returns false,
			// because this transaction does not check socket itself.
			switch (powerState) {
			case on:
				// success only means the text was written; no reply is read.
				success = send("SetPowerState on yes\n");
				break;
			case standby:
				success = send("SetPowerState standby\n");
				break;
			default:
				break;
			}
		}
		@Override
		protected void onResult() {
			client.onSetPowerState(success);
		}
	}

	private class SetVolume extends Transaction {
		int volume;
		boolean success;
		
		public SetVolume(int volume) {
			this.volume = volume;
		}
		
		@Override
		protected void run() throws IOException {
			// Locale.US keeps the number in ASCII digits whatever the default locale is.
			String s = String.format(Locale.US, "SetVolume %d\n", volume);
			success = send(s);
		}
		@Override
		protected void onResult() {
			// Reports the requested volume, not a value read back from the device.
			client.onSetVolumeResult(success, volume);
		}
	}

	private class GetVolume extends Transaction {
		int volume = -1;
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send("GetVolume\n");
				String result = getCommandResult("GetVolume");
				try {
					// A missing reply (null) or non-numeric text throws NumberFormatException,
					// which leaves the result at -1.
					volume = Integer.parseInt(result);
				} catch (RuntimeException e) {
					volume = -1;
				}
			}
		}
		@Override
		protected void onResult() {
			client.onGetVolumeResult(volume);
		}
	}

	private class GetSoftwareVersion extends Transaction {
		String version;
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send("GetSoftwareVersion\n");
				version = getCommandResult("GetSoftwareVersion");
			}
		}
		@Override
		protected void onResult() {
			client.onGetSoftwareVersion(version);
		}
	}

	private class GetDeviceInfo extends Transaction {
		private String macAddress;
		private String friendlyName;
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				// Two commands run in sequence, and each reply is found by its own command name,
				// so the order of the two answers does not matter.
				send("GetFriendlyName\n");
				friendlyName = getCommandResult("GetFriendlyName");

				send("GetMACAddress upgr\n");
				macAddress = getCommandResult("GetMACAddress");
			}
		}
		@Override
		protected void onResult() {
			client.onGetDeviceInfo(socketHost, macAddress, friendlyName);
		}
	}

	/**
	 * Takes the value part of one reply line, so "GetSongInfo: title: Foo" arrives here as "title:
	 * Foo" and sets title to "Foo"; a key must start the string, unknown keys are ignored, and an
	 * id that does not parse becomes 0.
	 */
	private void parsePlayingInfo (PlayingInfo playingInfo, String response) {
		if (response.indexOf("title: ") == 0) {
			playingInfo.title = response.substring("title: ".length());
		} else if (response.indexOf("artist: ") == 0) {
			playingInfo.artist = response.substring("artist: ".length());
		} else if (response.indexOf("album: ") == 0) {
			playingInfo.album = response.substring("album: ".length());
		} else if (response.indexOf("genre: ") == 0) {
			playingInfo.genre = response.substring("genre: ".length());
		} else if (response.indexOf("location: ") == 0) {
			playingInfo.location = response.substring("location: ".length());
		} else if (response.indexOf("playlistURL: ") == 0) {
			playingInfo.playlistURL = response.substring("playlistURL: ".length());
		} else if (response.indexOf("status: ") == 0) {
			playingInfo.status = response.substring("status: ".length());
		} else if (response.indexOf("id: ") == 0) {
			try {
				playingInfo.id = Integer.parseInt(response.substring("id: ".length()));
			} catch (RuntimeException e) {
				playingInfo.id = 0;
			}
		}
	}
	
	/**
	 * Opens the shared socket and performs the shell handshake; the socket stays in the field for
	 * all later transactions.
	 */
	private class Connect extends Transaction {
		private String host;
		private boolean success;
		Connect(String host) {
			this.host = host;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				success = true;
			} else {
	    		Log.d(LOG_TAG, "doConnect: host = " + host);
	    		// Stored only once connected, so a failed attempt leaves no socket behind.
	    		Socket connected = new Socket();
	    		// Connecting and each later read time out after 10 seconds; a timeout is an
	    		// IOException and reaches the client through onError.
	    		connected.connect(new InetSocketAddress(host, PORT), 10000);
	    		socket = connected;
	    		socket.setSoTimeout(10000);
	    		socketHost = host;
	    		// A bare newline brings up the shell prompt, whose match result is ignored; only
	    		// seeing "roku: ready" after "mmc" counts as success.
	    		send("\n");
	    		skipText("SoundBridge> ");
	    		send("mmc\n");
	    		success = skipText("roku: ready");
	    		Log.d(LOG_TAG, "doConnect: success = " + success);
			}
		}
		@Override
		protected void onResult() {
			client.onMusicModuleConnectResult(success);
		}
	}
	
	/**
	 * Sends "exit" twice, 100 ms apart, then always closes and clears the socket; run() throws
	 * nothing, and the client is always told true.
	 */
	private class Disconnect extends Transaction {
		@Override
		protected void run() {
			if (socket != null) {
	    		try {
					send("exit\n");
					sleep(100);
	    			send("exit\n");
					sleep(100);
				} catch (IOException e) {
					// ignore
				} finally {
	    			try {
						socket.close();
					} catch (IOException e) {
					}
	    			// Cleared in finally, so even a failed exit leaves the link disconnected and
	    			// ready for a new Connect.
	    			socket = null;
	    			socketHost = null;
				}
			}
			Log.d(LOG_TAG, "doDisconnect");
		}
		@Override
		protected void onResult() {
			client.onMusicModuleDisconnectResult(true);
		}
	}
	
	/**
	 * Probes an address with its own temporary socket and 1.5-second timeouts, leaving the shared
	 * socket alone, so it can run while connected; success depends only on the ready marker, and
	 * the friendly name is read afterwards.
	 */
	private class TestAddress extends Transaction {
		private InetAddress address;
		private boolean success;
		private String friendlyName;
		TestAddress(InetAddress address) {
			this.address = address;
		}
		@Override
		protected void run() {
    		Log.d(LOG_TAG, "doTestAddress: " + address);
    		Socket testAddressSocket = null;
    		try {
    			testAddressSocket = new Socket();
    			testAddressSocket.connect(new InetSocketAddress(address, PORT), 1500);
    			testAddressSocket.setSoTimeout(1500);
    			send(testAddressSocket, "\n");
    			skipText(testAddressSocket, "SoundBridge> ");
    			send(testAddressSocket, "mmc\n");
    			success = skipText(testAddressSocket, "roku: ready");
    			send(testAddressSocket, "GetFriendlyName\n");
    			friendlyName = getCommandResult(testAddressSocket, "GetFriendlyName");
    		} catch (IOException e) {
    			Log.d(LOG_TAG, "doTestAddress: " + address + " failed: " + e);
    			success = false;
    		} finally {
    			try {
    				testAddressSocket.close();
				} catch (Exception e) {
				}
    		}
    		Log.d(LOG_TAG, "doTestAddress: " + address + " success = " + success);
		}
		@Override
		protected void onResult() {
			client.onTestAddressResult(address, friendlyName, success);
		}
	}
	
	private class ListPresets extends Transaction {
		List<String> presetList = new LinkedList<String>();
		@Override
		protected void run() throws IOException {
			// Without a socket doListSynchron returns an empty list, which the emulator's presets
			// then replace.
			presetList = doListSynchron("ListPresets");
			if (isEmulating()) {
				presetList = emulator.listPresets();
			}
		}
		@Override
		protected void onResult() {
			client.onListPresets(presetList);
		}
	}
	
	private class PlayPreset extends Transaction {
		int n;
		boolean bSuccess;
		PlayPreset(int n) {
			this.n = n;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send(String.format(Locale.US, "PlayPreset %d\n", n));
				String s = getCommandResult("PlayPreset");
				// Success requires the reply "OK"; a missing reply or any other text counts as
				// failure.
				bSuccess = "OK".equals(s);
			}
		}
		@Override
		protected void onResult() {
			client.onPlayPreset(bSuccess);
		}
	}

	private class GetNowPlayingInfo extends Transaction {
		PlayingInfo playingInfo;
		@Override
		protected void run() throws IOException {
			// Reads info lines until "OK", "GenericError" or end of stream, then adds times; for
			// elapsed "0:01:23" and total "0:03:45", time becomes "0:01:23 / 0:03:45".
			if (socket != null) {
				playingInfo = new PlayingInfo();
				boolean bSuccess = false;
				send("GetCurrentSongInfo\n");
				while (true) {
					String response = getCommandResult("GetCurrentSongInfo");
					if (response == null) {
						bSuccess = false;
						break;
					}
					if ("OK".equals(response)) {
						bSuccess = true;
						break;
					} else if ("GenericError".equals(response)) {
						bSuccess = false;
						break;
					} else {
						parsePlayingInfo(playingInfo, response);
					}
				}
				if (bSuccess) {
					send("GetElapsedTime\n");
					playingInfo.time = getCommandResult("GetElapsedTime");
					playingInfo.elapsedTime = Util.parseTimeString(playingInfo.time);
					// The total time is requested only when an elapsed time came back, and it is
					// appended only when it is non-empty and not "0:00:00".
					if (playingInfo.time != null) {
						send("GetTotalTime\n");
						String totalTime = getCommandResult("GetTotalTime");
						playingInfo.totalTime = Util.parseTimeString(totalTime);
						if (totalTime != null && totalTime.length() != 0 && !"0:00:00".equals(totalTime)) {
							playingInfo.time = playingInfo.time + " / ";
							playingInfo.time = playingInfo.time + totalTime;
						}
					}
				}
				// The queue position is queried even after a failed info read, but the whole
				// result is then dropped to null.
				playingInfo.nowPlayingIndex = doGetCurrentNowPlayingIndex();
				if (!bSuccess) {
					playingInfo = null;
				}
			}
		}
		@Override
		protected void onResult() {
			client.onGetNowPlayingInfoResult(playingInfo);
		}
	}

	private class GetPresetInfo extends Transaction {
		PresetInfo presetInfo;
		int num;
		
		GetPresetInfo(int num) {
			this.num = num;
		}
		
		@Override
		protected void run() throws IOException {
			// "ParameterError" makes the result null; end of stream leaves whatever lines have
			// already been parsed.
			if (socket != null) {
				presetInfo = new PresetInfo();
				
				send(String.format(Locale.US, "GetPresetInfo %d\n", num));
				while (true) {
					String response = getCommandResult("GetPresetInfo");
					if (response == null) {
						break;
					}
					if ("OK".equals(response)) {
						break;
					} else if ("ParameterError".equals(response)) {
						presetInfo = null;
						break;
					} else {
						if (response.indexOf("preset: ") == 0) {
							presetInfo.preset = response.substring("preset: ".length());
						} else if (response.indexOf("name: ") == 0) {
							presetInfo.name = response.substring("name: ".length());
						} else if (response.indexOf("URL: ") == 0) {
							presetInfo.url = response.substring("URL: ".length());
						}
					}
				}
			}
		}
		
		@Override
		protected void onResult() {
			client.onGetPresetInfoResult(presetInfo);
		}
	}
	
	/**
	 * Returns false without a socket; SongListSort.none returns true and sends nothing, and any
	 * other value needs an "OK" reply.
	 */
	private boolean doSetSongListSort(SongListSort songListSort) throws IOException {
		boolean bSuccess = false;
		if (socket != null) {
			if (songListSort == SongListSort.none) {
				bSuccess = true;
			} else {
				send(String.format("SetSongListSort %s\n", songListSort));
				String s = getCommandResult("SetSongListSort");
				bSuccess = "OK".equals(s);
			}
		}
		return bSuccess;
	}
	
	/**
	 * Unlike the song-list variant, it always sends the sort and needs an "OK" reply.
	 */
	private boolean doSetBrowseListSort(BrowseListSort browseListSort) throws IOException {
		boolean bSuccess = false;
		if (socket != null) {
			send(String.format("SetBrowseListSort %s\n", browseListSort));
			String s = getCommandResult("SetBrowseListSort");
			bSuccess = "OK".equals(s);
		}
		return bSuccess;
	}
	
	/**
	 * index is sent as is; doGetSongInfo returns null for a negative index or a failed lookup.
	 */
	private class GetSongInfo extends Transaction {
		Object[] customArgs;
		PlayingInfo playingInfo;
		int index;
		
		GetSongInfo(int index, Object ... args) {
			this.index = index;
			this.customArgs = args;
		}
		
		@Override
		protected void run() throws IOException {
			playingInfo = doGetSongInfo(index);
		}
		
		@Override
		protected void onResult() {
			client.onGetSongInfoResult(playingInfo, customArgs);
		}
	}
	
	/**
	 * Returns send's result, which only says whether the text was written; no reply is read for
	 * transport commands.
	 */
	private boolean doTransport(TransportCommand transportCommand) throws IOException {
		String command;
		switch (transportCommand) {
		case Play:
			command = "Play";
			break;
		case Pause:
			command = "Pause";
			break;
		case Next:
			command = "Next";
			break;
		case Prev:
			command = "Previous";
			break;
		case Stop:
			command = "Stop";
			break;
		default:
			return false;
		}
		return send(command + "\n");
	}
	
	private class Transport extends Transaction {
		TransportCommand transportCommand;
		boolean success;
		
		Transport(TransportCommand stateChange) {
			transportCommand = stateChange;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				success = doTransport(transportCommand);
			}
		}
		@Override
		protected void onResult() {
			client.onTransportResult(success);
		}
	}

	/**
	 * Callers check the socket before calling; an unknown or missing reply maps to GenericError.
	 */
	private TransportState doGetTransportState() throws IOException {
		send("GetTransportState\n");
		String result = getCommandResult("GetTransportState");
		if (result != null) {
			try {
				return TransportState.valueOf(result);
			} catch (IllegalArgumentException e) {
			}
		}
		return TransportState.GenericError;
	}

	/**
	 * Sends each filter's command in order and stops at the first reply that is not "OK",
	 * returning that reply; a null or empty array yields "OK".
	 */
	private String applyBrowseFilters(BrowseFilter[] browseFilters) throws IOException {
		String result = "OK";
		if (browseFilters != null) {
			for (BrowseFilter bf : browseFilters) {
				send(bf.getCommand());
				result = getCommandResult(bf.getCommandName());
				if (!"OK".equals(result)) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Null without a socket, for a negative index, or when the reply ends in an error or at end of
	 * stream; otherwise the lines up to "OK" are parsed into a new PlayingInfo.
	 */
	private PlayingInfo doGetSongInfo(int index) throws IOException {
		PlayingInfo playingInfo = null;
		if (socket != null) {
			if (index >= 0) {
				playingInfo = new PlayingInfo();
				boolean bSuccess = false;
				send(String.format(Locale.US, "GetSongInfo %d\n", index));
				while (true) {
					String response = getCommandResult("GetSongInfo");
					if (response == null) {
						bSuccess = false;
						break;
					}
					if ("OK".equals(response)) {
						bSuccess = true;
						break;
					} else if ("GenericError".equals(response)) {
						bSuccess = false;
						break;
					} else if ("ParameterError".equals(response)) {
						bSuccess = false;
						break;
					} else {
						parsePlayingInfo (playingInfo, response);
					}
				}
				if (!bSuccess) {
					playingInfo = null;
				}
			}
		}
		return playingInfo;
	}
	
	/**
	 * An entry whose status reads "unsupported" is treated as a container; a failed lookup counts
	 * as not a container.
	 */
	private boolean isContainer(int index) throws IOException {
		PlayingInfo info = doGetSongInfo(index);
		return info != null && "unsupported".equals(info.status);
	}
	
	private class GetCurrentContainerPath extends Transaction {
		String path;
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send("GetCurrentContainerPath\n");
				path = getCommandResult("GetCurrentContainerPath");
			}
		}
		@Override
		protected void onResult() {
			client.onGetCurrentContainerPathResult(path);
		}
	}
	
	/**
	 * Switches the device to partial results with verbose progress, sends the command, waits for
	 * completion and then fetches pages of at most 100 items; for 250 items it requests "0 99",
	 * "100 199" and "200 249", with 150, 50 and 0 remaining. It returns true whenever partial mode
	 * was accepted, even when paging later fails.
	 */
	private boolean doListPartialResults(String command, TransactionWithPartialResults<String> transaction, String ... params) throws IOException {
		boolean bSuccess = false;
		if (socket != null) {
			send("SetListResultType partial\n");
			String result = getCommandResult("SetListResultType");
			if ("OK".equals(result)) {
				send("SetProgressMode verbose\n");
				// The progress-mode reply is read so it does not linger in the stream, but its
				// value is not checked.
				result = getCommandResult("SetProgressMode");
				
				int nTotalCount = 0;
				
				send(commandWithArgs(command, params));
				// The loop also ends at end of stream; the total is taken from a ListResultSize
				// line whenever one appears before completion.
				while ((result = getCommandResult(command)) != null) {
					if (result.startsWith("ListResultSize")) {
						nTotalCount = getListResultSize(result);
					} else if (result.equals("TransactionInitiated")) {						
					} else if (result.startsWith("Status")) {
					} else if ("TransactionComplete".equals(result)) {
						break;
					} else if (result.endsWith("Error")) {
						break;
					}
				}

				int nCount = 0;
				while (nCount < nTotalCount) {
					List<String> list = new LinkedList<String>();
					final int nMaxStep = 100;
					int nStep = Math.min(nTotalCount - nCount, nMaxStep);
					// The range is inclusive at both ends, hence nCount + nStep - 1.
					send(String.format(Locale.US, "GetListResult %d %d\n", nCount, nCount+nStep-1));
					result = getCommandResult("GetListResult");
					if (result != null && result.startsWith("ListResultSize")) {
						// The device's stated page size replaces the requested one, and nCount
						// advances by that number.
						nStep = getListResultSize(result);
					} else {
						nTotalCount = 0;
						break;
					}
					// At end of stream a null is added and the loop stops early; the end-marker
					// check after it then fails.
					for (int itemRead = 0; itemRead < nStep && result != null; itemRead++) {
						result = getCommandResult("GetListResult");
						list.add(result);
					}
			 		result = getCommandResult("GetListResult");
			 		// A page without its ListResultEnd marker aborts paging and sets the total to
			 		// 0.
			 		if (!"ListResultEnd".equals(result)) {
			 			nTotalCount = 0;
			 			break;
			 		}
					nCount += nStep;
					transaction.providePartialResult(list, nTotalCount, nTotalCount - nCount);
				}
				// Covers both an empty result and aborted paging, so every run that reaches this
				// point ends with a callback whose remaining count is 0, unless an IOException
				// escapes first.
				if (nTotalCount == 0) {
					List<String> list = Collections.emptyList();
					transaction.providePartialResult(list, 0, 0);
				}
				// Restores full results and turns progress off so later single-shot commands see
				// the usual framing; these replies are not checked.
				send("SetListResultType full\n");
				result = getCommandResult("SetListResultType");
				send("SetProgressMode off\n");
				result = getCommandResult("SetProgressMode");
				bSuccess = true;
			}
		}
		return bSuccess;
	}
	
	/**
	 * Returns an empty list without a socket or when the first reply is not ListResultSize; item
	 * lines must carry the command's own name, and a missing ListResultEnd clears the list rather
	 * than returning a partial one.
	 */
	private List<String> doListSynchron (String command, String ... params) throws IOException {
		List<String> list = new LinkedList<String>();
		if (socket != null) {
			send(commandWithArgs(command, params));
			String result = getCommandResult(command);
			if (result != null && result.startsWith("ListResultSize")) {
				int nCount = getListResultSize(result);
				for (int itemRead = 0; itemRead < nCount && result != null; itemRead++) {
					result = getCommandResult(command);
					list.add(result);
				}
				result = getCommandResult(command);					
				if (!"ListResultEnd".equals(result)) {
					list.clear();
				}
			}
		}
		return list;
	}

	/**
	 * Joins the arguments with single spaces and no quoting, so ("ListPlaylistSongs", ["3"])
	 * becomes "ListPlaylistSongs 3\n", and a search string containing spaces is sent as is.
	 */
	private String commandWithArgs(String command, String[] params) {
		if (params == null || params.length == 0) {
			return command + "\n";
		} else {
			StringBuilder sb = new StringBuilder(command);
			for (String p : params) {
				sb.append(" ").append(p);
			}
			sb.append("\n");
			return sb.toString();
		}
	}
	
	/**
	 * "ListResultSize 42" yields 42; a reply that is too short or not numeric throws inside the
	 * try and yields 0.
	 */
	private int getListResultSize(String result) {
		int size = 0;
		try {
			String sub = result.substring("ListResultSize ".length());
			size = Integer.parseInt(sub);
		} catch (RuntimeException e) {
		}
		return size;
	}
	
	private class GetActiveServerInfo extends Transaction {
		ServerInfo serverInfo;
		@Override
		protected void run() throws IOException {
			// Without a socket serverInfo stays null; otherwise lines are read until "OK", end of
			// stream or "ErrorDisconnected", and other lines are ignored.
			if (socket != null) {
				serverInfo = new ServerInfo();
	 			send ("GetActiveServerInfo\n");
				while (true) {
					String result = getCommandResult("GetActiveServerInfo");
					if (result == null) {
						break;
					}
					if ("OK".equals(result)) {
						break;
					}
					if (result.indexOf("Name: ") == 0) {
						serverInfo.name = result.substring("Name: ".length());
					} else if (result.indexOf("Type: ") == 0) {
						try {
							serverInfo.type = ServerType.valueOf(result.substring("Type: ".length()));
						} catch (IllegalArgumentException e) {
							serverInfo.type = ServerType.unknown;
						}
					} else if ("ErrorDisconnected".equals(result)) {
						serverInfo.name = "none";
						serverInfo.type = ServerType.unknown;
						break;
					}
				}
			}
		}
		@Override
		protected void onResult() {
			client.onGetActiveServerInfoResult(serverInfo);
		}
	}
	
	private class GetConnectedServer extends Transaction {
		boolean success;
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send("GetConnectedServer\n");
				String result = getCommandResult("GetConnectedServer");
				// Success requires the reply "OK"; no socket or any other reply gives false.
				success = "OK".equals(result);
			}
		}
		@Override
		protected void onResult() {
			client.onGetConnectedServerResult(success);
		}
	}

	private class ListServers extends Transaction {
		List<String> serverList;
		ServerType serverType;
		ListServers(ServerType serverType) {
			this.serverType = serverType;
		}
		@Override
		protected void run() throws IOException {
			// Without a socket serverList stays null; if the filter is not accepted with "OK", an
			// empty list is reported instead.
			if (socket != null) {
				String type = "all";
				if (serverType != null) {
					type = serverType.toString();
				}
				send(String.format ("SetServerFilter %s\n", type));
				String result = getCommandResult("SetServerFilter");
				if ("OK".equals(result)) {
		 			serverList = doListSynchron("ListServers");
				} else {
					serverList = new LinkedList<String>();
				}
			}
		}
		@Override
		protected void onResult() {
			client.onListServersResult(serverList);
		}
	}
	
	private class ServerConnectByIndex extends Transaction {
		boolean success;
		int index;
		String result;
		
		public ServerConnectByIndex(int index) {
			this.index = index;
		}
		/**
		 * Disconnects the current server, waits one second, then connects to the given index;
		 * success requires "Connected", and result holds the last reply read, which the client
		 * receives.
		 */
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send("ServerDisconnect\n");
				result = getCommandResult("ServerDisconnect");
				if (result != null) {
					// If the first reply is not "TransactionInitiated" it is taken as the final
					// answer; otherwise the next reply is read and must be present.
					if (!"TransactionInitiated".equals(result) || (result = getCommandResult("ServerDisconnect")) != null) { 
						// Only "Disconnected" or "ErrorDisconnected" lets the connect step go
						// ahead.
						if ("Disconnected".equals(result) || "ErrorDisconnected".equals(result)) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								// An interrupt, such as the one from halt, ends the transaction
								// here with success false.
								return;
							}
							send(String.format(Locale.US, "ServerConnect %d\n", index));
							result = getCommandResult("ServerConnect");
							if (result != null) {
								if (!"TransactionInitiated".equals(result) || (result = getCommandResult("ServerConnect")) != null) { 
									if ("Connected".equals(result)) {
										success = true;
									}
								}
							}
						}
					}
				}
			}
		}
		@Override
		protected void onResult() {
			client.onServerConnectResult(success, result);
		}
	}
	
	private class ServerGetCapabilities extends Transaction {
		ServerCapabilities caps;
		@Override
		protected void run() throws IOException {
			// Without a socket caps stays null; reading stops at "TransactionComplete" or end of
			// stream.
			if (socket != null) {
				caps = new ServerCapabilities();
				send("ServerGetCapabilities\n");
				while (true) {
					String result = getCommandResult("ServerGetCapabilities");
					if (result == null) {
						break;
					}
					if ("TransactionInitiated".equals(result)) {
					} else if ("TransactionComplete".equals(result)) {
						break;
					} else if (result.startsWith("QuerySupport: ")) {
						try {
							caps.querySupport = ServerCapabilities.QuerySupport.valueOf(result.substring("QuerySupport: ".length()));
						} catch (IllegalArgumentException e) {
							caps.querySupport = ServerCapabilities.QuerySupport.None;
						}
					} else if (result.startsWith("Containers: ")) {
						// Only the exact text "yes" counts as true; anything else, including a
						// missing line, leaves the flag false.
						caps.containers = "yes".equals(result.substring("Containers: ".length()));
					} else if (result.startsWith("Playlists: ")) {
						caps.playlists = "yes".equals(result.substring("Playlists: ".length()));
					} else if (result.startsWith("PartialResults: ")) {
						caps.partialResults = "yes".equals(result.substring("PartialResults: ".length()));
					}
				}
			}
		}
		
		@Override
		protected void onResult() {
			client.onServerGetCapabilitiesResult(caps);
		}
	}

	private class ListSongs extends TransactionWithPartialResults<String> {
		BrowseFilter[] browseFilters;
		
		public ListSongs(BrowseFilter ... browseFilters) {
			this.browseFilters = browseFilters;
		}
		
		@Override
		protected void run() throws IOException {
			// Here the filters are applied before the sort, while ListAlbums and ListArtists set
			// the sort first; the filter and sort replies are not checked before listing.
			if (socket != null) {
				applyBrowseFilters (browseFilters);
				doSetSongListSort(containerSongListSort);
				doListPartialResults("ListSongs", this);
			}
		}

		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onListSongsResult(result, totalCount, remainingCount);
		}
	}

	private class ListAlbums extends TransactionWithPartialResults<String> {
		BrowseFilter[] browseFilters;
		
		ListAlbums(BrowseFilter ... browseFilters) {
			this.browseFilters = browseFilters;
		}

		@Override
		protected void run() throws IOException {
			if (socket != null) {
				doSetBrowseListSort(browseListSort);
				applyBrowseFilters(browseFilters);
				doListPartialResults("ListAlbums", this);
			}
		}

		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onListAlbumsResult(result, totalCount, remainingCount);
		}
	}
	
	private class ListArtists extends TransactionWithPartialResults<String> {
		BrowseFilter[] browseFilters;
		
		ListArtists(BrowseFilter ... browseFilters) {
			this.browseFilters = browseFilters;
		}

		@Override
		protected void run() throws IOException {
			if (socket != null) {
				doSetBrowseListSort(browseListSort);
				applyBrowseFilters(browseFilters);
				doListPartialResults("ListArtists", this);
			}
		}

		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onListArtistsResult(result, totalCount, remainingCount);
		}
	}

	private class ListComposers extends TransactionWithPartialResults<String> {
		
		ListComposers() {
		}
		@Override
		protected void run() throws IOException {
			// No socket check here: the helpers then return false without I/O, and no list
			// callback reaches the client.
			doSetBrowseListSort(browseListSort);
			doListPartialResults("ListComposers", this);
		}
		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onListComposersResult(result, totalCount, remainingCount);
		}
	}
	
	private class ListGenres extends TransactionWithPartialResults<String> {
		ListGenres() {
		}
		@Override
		protected void run() throws IOException {
			doSetBrowseListSort(BrowseListSort.alpha);
			doListPartialResults("ListGenres", this);
		}
		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onListGenresResult(result, totalCount, remainingCount);
		}
	}
	
	private class ListLocations extends TransactionWithPartialResults<String> {
		ListLocations() {
		}
		@Override
		protected void run() throws IOException {
			doSetBrowseListSort(BrowseListSort.alpha);
			doListPartialResults("ListLocations", this);
		}
		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onListLocationsResult(result, totalCount, remainingCount);
		}
	}
	
	/**
	 * The constant name is passed as text to radioRoku.sendCommand.
	 */
	private static enum FavoritesOp {
		add,
		delete
	}
	
	private class EditFavorites extends Transaction {
		FavoritesOp op;
		int songId;
		int result;
		EditFavorites(FavoritesOp op, int songId) {
			this.op = op;
			this.songId = songId;
		}
		@Override
		protected void run() throws IOException {
			// Reads the MAC address from the device first and passes it along with the song id and
			// operation; when skipped, result stays 0.
			if (socket != null && songId != 0) {
				send("GetMACAddress upgr\n");
				String macAddress = getCommandResult("GetMACAddress");

				result = radioRoku.sendCommand(op.toString(), songId, macAddress);
			}
		}
		@Override
		protected void onResult() {
			// Routes the single integer result to the callback that matches the requested
			// operation.
			switch (op) {
			case add:
				client.onAddToFavoritesResult(result);
				break;
			case delete:
				client.onRemoveFromFavoritesResult(result);
			}
		}
	}
	
	private class ListNowPlayingQueue extends Transaction {
		List<String> resultList = new LinkedList<String>();
		
		ListNowPlayingQueue() {
		}
		@Override
		protected void run() throws IOException {
			// Yields an empty list without a socket or when the list framing fails.
			resultList = doListSynchron("ListNowPlayingQueue");
		}
		@Override
		protected void onResult() {
			client.onListNowPlayingQueueResult(resultList);
		}
	}
	
	private class ListPlayLists extends TransactionWithPartialResults<String> {
		ListPlayLists() {
		}
		@Override
		protected void run() throws IOException {
			doListPartialResults("ListPlaylists", this);
		}
		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onListPlaylistsResult(result, totalCount, remainingCount);
		}
	}
	
	private class ListPlaylistSongs extends TransactionWithPartialResults<String> {
		int index;
		
		ListPlaylistSongs(int index) {
			this.index = index;
		}
		
		@Override
		protected void run() throws IOException {
			// The playlist index travels as a decimal text argument.
			doListPartialResults("ListPlaylistSongs", this, String.valueOf(index));
		}
		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onListPlaylistSongsResult(result, totalCount, remainingCount);
		}
	}

	private class ListContainerContents extends TransactionWithPartialResults<String> {
		ListContainerContents() {
		}
		@Override
		protected void run() throws IOException {
			doSetSongListSort(containerSongListSort);
			doListPartialResults("ListContainerContents", this);
		}
		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onListContainerContentsResult(result, totalCount, remainingCount);
		}
	}

	private class ContainerEnter extends Transaction {
		int index;
		boolean bSuccess;
		ContainerEnter(int index) {
			this.index = index;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send(String.format(Locale.US, "ContainerEnter %d\n", index));
				String result = getCommandResult("ContainerEnter");
				// Success requires the reply "OK"; a missing reply or any other text counts as
				// failure.
				bSuccess = "OK".equals(result);
			}
		}
		@Override
		protected void onResult() {
			client.onContainerEnterResult(bSuccess);
		}
	}
	private class ContainerExit extends Transaction {
		boolean bSuccess;
		ContainerExit() {
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send("ContainerExit\n");
				String result = getCommandResult("ContainerExit");
				bSuccess = "OK".equals(result);
			}
		}
		@Override
		protected void onResult() {
			client.onContainerExitResult(bSuccess);
		}
	}

	private class PlayIndex extends Transaction {
		int index;
		boolean success;
		PlayIndex(int index) {
			this.index = index;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send(String.format(Locale.US, "PlayIndex %d\n", index));
				String result = getCommandResult("PlayIndex");
				success = "OK".equals(result);
			}
		}
		@Override
		protected void onResult() {
			client.onPlayIndexResult(success);
		}
	}

	
	private class QueueAndPlay extends Transaction {
		int index;
		boolean success;
		boolean checkContainer;
		QueueAndPlay(int index) {
			this.index = index;
		}
		QueueAndPlay(int index, boolean checkContainer) {
			this.index = index;
			this.checkContainer = checkContainer;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				// Without the check flag the command is sent directly; with it, a container index
				// sends nothing and reports false.
				if (!checkContainer || !isContainer(index)) {
					send(String.format(Locale.US, "QueueAndPlay %d\n", index));
					String result = getCommandResult("QueueAndPlay");
					success = "OK".equals(result);
				}
			}
		}
		@Override
		protected void onResult() {
			client.onQueueAndPlayResult(success);
		}
	}

	private class QueueAndPlayOne extends Transaction {
		int index;
		boolean success;
		boolean checkContainer;
		QueueAndPlayOne(int index) {
			this.index = index;
		}
		QueueAndPlayOne(int index, boolean checkContainer) {
			this.index = index;
			this.checkContainer = checkContainer;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				if (!checkContainer || !isContainer(index)) {
					send(String.format(Locale.US, "QueueAndPlayOne %d\n", index));
					String result = getCommandResult("QueueAndPlayOne");
					success = "OK".equals(result);
				}
			}
		}
		@Override
		protected void onResult() {
			client.onQueueAndPlayOneResult(success);
		}
	}

	private class NowPlayingInsert extends Transaction {
		int index;
		boolean success;
		boolean checkContainer;
		
		NowPlayingInsert(int index) {
			this.index = index;
		}
		NowPlayingInsert(int index, boolean checkContainer) {
			this.index = index;
			this.checkContainer = checkContainer;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				if (!checkContainer || !isContainer(index)) {
					// The current index from the device decides the position: with curIndex 4 this
					// sends "NowPlayingInsert 7 5" for index 7, and a result of -1 (no socket or
					// unparsable reply) sends nothing.
					int curIndex = doGetCurrentNowPlayingIndex();
					if (curIndex >= 0) {
						send(String.format(Locale.US, "NowPlayingInsert %d %d\n", index, curIndex + 1));
						String result = getCommandResult("NowPlayingInsert");
						success = "OK".equals(result);
					}
				}
			}
		}
		@Override
		protected void onResult() {
			client.onNowPlayingInsert(success);
		}
	}

	private class NowPlayingAppend extends Transaction {
		int index;
		boolean success;
		boolean checkContainer;
		
		NowPlayingAppend(int index) {
			this.index = index;
		}
		NowPlayingAppend(int index, boolean checkContainer) {
			this.index = index;
			this.checkContainer = checkContainer;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				if (!checkContainer || !isContainer(index)) {
					send(String.format(Locale.US, "NowPlayingInsert %d\n", index));
					String result = getCommandResult("NowPlayingInsert");
					success = "OK".equals(result);
				}
			}
		}
		@Override
		protected void onResult() {
			client.onNowPlayingAppend(success);
		}
	}

	private class NowPlayingAppendAll extends Transaction {
		boolean success;
		boolean checkContainer;
		
		NowPlayingAppendAll() {
		}
		NowPlayingAppendAll(boolean checkContainer) {
			this.checkContainer = checkContainer;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				// The container check looks only at index 0 before "all" is sent.
				if (!checkContainer || !isContainer(0)) {
					send("NowPlayingInsert all\n");
					String result = getCommandResult("NowPlayingInsert");
					success = "OK".equals(result);
				}
			}
		}
		@Override
		protected void onResult() {
			client.onNowPlayingAppendAll(success);
		}
	}

	private class GetCurrentNowPlayingIndex extends Transaction {
		int index = -1;
		
		GetCurrentNowPlayingIndex() {
		}
		@Override
		protected void run() throws IOException {
			index = doGetCurrentNowPlayingIndex();
		}
		@Override
		protected void onResult() {
			client.onGetCurrentNowPlayingIndexResult(index);
		}
	}
	
	/**
	 * -1 without a socket or for a missing or non-numeric reply.
	 */
	private int doGetCurrentNowPlayingIndex() throws IOException {
		int index = -1;
		if (socket != null) {
			send("GetCurrentNowPlayingIndex\n");
			String result = getCommandResult("GetCurrentNowPlayingIndex");
			try {
				index = Integer.parseInt(result);
			} catch (RuntimeException e) {
			}
		}
		return index;
	}
	
	
	private class NowPlayingRemoveAt extends Transaction {
		int index;
		boolean success;
		NowPlayingRemoveAt(int index) {
			this.index = index;
		}
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send(String.format(Locale.US, "NowPlayingRemoveAt %d\n", index));
				String result = getCommandResult("NowPlayingRemoveAt");
				success = "OK".equals(result);
			}
		}
		@Override
		protected void onResult() {
			client.onNowPlayingRemoveAt(success);
		}
	}		
	
	private class NowPlayingClear extends Transaction {
		boolean success;
		@Override
		protected void run() throws IOException {
			if (socket != null) {
				send("NowPlayingClear\n");
				String result = getCommandResult("NowPlayingClear");
				success = "OK".equals(result);
			}
		}
		@Override
		protected void onResult() {
			client.onNowPlayingClear(success);
		}
	}		
	
	private class Search extends TransactionWithPartialResults<String> {
		String searchString;
		SearchDomain domain;
		
		Search(SearchDomain domain, String searchString) {
			this.searchString = searchString;
			this.domain = domain;
		}
		
		@Override
		protected void run() throws IOException {
			// Builds the command from the domain, for example "SearchAlbums <text>", and the
			// callback echoes the domain and query so results can be matched to their search.
			doListPartialResults("Search" + domain, this, searchString);
		}

		@Override
		protected void onPartialResult(List<String> result, int totalCount, int remainingCount) {
			client.onSearchResult(domain, searchString, result, totalCount, remainingCount);
		}
	}
	
	private class SetPreset extends Transaction {
		PresetInfo presetInfo;
		boolean success;
		
		SetPreset(PresetInfo presetInfo) {
			this.presetInfo = presetInfo;
		}
		@Override
		protected void run() throws IOException {
			// Clears the working song, sets its URL and title, then stores it as the preset; each
			// step needs "OK" before the next is sent, and success reflects only the final reply.
			if (socket != null && presetInfo != null) {
				if (!TextUtils.isEmpty(presetInfo.preset) && !TextUtils.isEmpty(presetInfo.name) && !TextUtils.isEmpty(presetInfo.url)) {
					send ("ClearWorkingSong\n");
					String result = getCommandResult("ClearWorkingSong");
					if ("OK".equals(result)) {
						send (String.format("SetWorkingSongInfo playlistURL %s\n", presetInfo.url));
						result = getCommandResult("SetWorkingSongInfo");
						if ("OK".equals(result)) { 
							send (String.format("SetWorkingSongInfo title %s\n", presetInfo.name));
							result = getCommandResult("SetWorkingSongInfo");
							if ("OK".equals(result)) {
								send (String.format("SetPreset %s working\n", presetInfo.preset));
								result = getCommandResult("SetPreset");
								success = "OK".equals(result);
							}
						}
					}
				}
			}
		}
		@Override
		protected void onResult() {
			client.onSetPresetResult(success);
		}
	}
	
	private class Shuffle extends Transaction {
		final ShuffleMode shuffleModeIn;
		ShuffleMode shuffleModeOut = ShuffleMode.off;

		Shuffle(ShuffleMode shuffleModeIn) {
			this.shuffleModeIn = shuffleModeIn;
		}
		@Override
		protected void run() throws IOException {
			// A mode other than status is applied first and its reply is discarded. Then the
			// current mode is read back, so the client sees the device's actual state. An
			// unparsable reply, or none at end of stream, maps to off.
			if (socket != null) {
				if (shuffleModeIn != ShuffleMode.status) {
					send(String.format("Shuffle %s\n", shuffleModeIn.toString()));
					getCommandResult("Shuffle");
				}
				send("Shuffle\n");
				try {
					shuffleModeOut = ShuffleMode.valueOf(getCommandResult("Shuffle"));
				} catch (RuntimeException e) {
					shuffleModeOut = ShuffleMode.off;
				}
			}
		}
		@Override
		protected void onResult() {
			client.onShuffleResult(shuffleModeIn, shuffleModeOut);
		}
	}
	
	private class Repeat extends Transaction {
		final RepeatMode repeatModeIn;
		RepeatMode repeatModeOut = RepeatMode.none;

		Repeat(RepeatMode repeatModeIn) {
			this.repeatModeIn = repeatModeIn;
		}
		@Override
		protected void run() throws IOException {
			// Same pattern as Shuffle: set the mode unless status was asked for, then read the
			// mode back. An unparsable reply, or none at end of stream, maps to none.
			if (socket != null) {
				if (repeatModeIn != RepeatMode.status) {
					send(String.format("Repeat %s\n", repeatModeIn.toString()));
					getCommandResult("Repeat");
				}
				send("Repeat\n");
				try {
					repeatModeOut = RepeatMode.valueOf(getCommandResult("Repeat"));
				} catch (RuntimeException e) {
					repeatModeOut = RepeatMode.none;
				}
			}
		}
		@Override
		protected void onResult() {
			client.onRepeatResult(repeatModeIn, repeatModeOut);
		}
	}

	/**
	 * Reads from the shared socket; the two-argument form lets TestAddress use its own socket.
	 */
	private String getCommandResult(String command) throws IOException {
		return getCommandResult(socket, command);
	}
	/**
	 * Skips reply lines tagged with other commands; while waiting for "GetVolume", the lines
	 * "Shuffle: on" and "GetVolume: 30" yield "30". Returns null at end of stream.
	 */
	private String getCommandResult(Socket s, String command) throws IOException {
		String[] commandAndResult = new String[2];
		String result = null;
		while (true) {
			if (readCommandResult(s, commandAndResult)) {
				if (commandAndResult[0].equals(command)) {
					result = commandAndResult[1];
					break;
				}
			} else {
				break;
			}
		}
		if (TRACE_IO) {
			Log.d(LOG_TAG, "< " + command + ": " + result);
		}
		return result;
	}

	/**
	 * Skips lines shorter than four characters and lines without ": " after the first character,
	 * such as prompts or blank lines; "GetVolume: 30" splits at the first ": " into "GetVolume"
	 * and "30". Returns false only at end of stream.
	 */
	private boolean readCommandResult(Socket s, String[] commandAndResult) throws IOException {
		boolean found = true;
		
		while (true) {
			String line = getLine(s);
			if (line != null) {
				if (line.length() >= 4) {
		    		int pos = line.indexOf(": ");
		    		if (pos > 0) {
		    			commandAndResult[0] = line.substring(0, pos);
		    			commandAndResult[1] = line.substring(pos + 2);
			    		break;
		    		}
				}
			} else {
				found = false;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Reads one byte at a time until LF, dropping CR, and decodes only at the end so multi-byte
	 * UTF-8 characters are not split; a partial line before end of stream is discarded and null is
	 * returned.
	 */
	private String getLine(Socket s) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = s.getInputStream();
		while (true) {
			int c = in.read();
			if (c != -1) {
				if (c == '\r') {
				} else if (c == '\n') {
					break;
				} else {
					buffer.write(c);
				}
			} else {
				// end of stream
				return null;
			}
		}
		
		return new String(buffer.toByteArray(), ENCODING);
	}
	
    /**
     * Catching InterruptedException clears the thread's interrupt status, so an interrupt that
     * arrives during this pause is lost.
     */
    private void sleep(int ms) {
    	try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
    }
    
    /**
     * Uses the shared socket; the two-argument form serves the TestAddress probe socket.
     */
    private boolean skipText (String s) throws IOException {
    	return skipText (socket, s);
    }
    
	/**
	 * Slides a window the size of text's UTF-8 bytes over the stream until it matches text. After the
	 * window is filled, however many reads that takes, it reads one byte per step and gives up
	 * after 10000 shifts or at end of stream.
	 */
	private boolean skipText (Socket s, String text) throws IOException {
		byte[] sBytes = text.getBytes(ENCODING);
		int nLengthBytes = sBytes.length;
		byte[] buffer = new byte[nLengthBytes];
		boolean bSuccess = false;
		
		InputStream in = s.getInputStream();
		int nc = 0;
		int n;
		// A single read may return fewer bytes than asked for, so reading repeats until the window
		// is full or the stream ends.
		while (nc < nLengthBytes && (n = in.read(buffer, nc, nLengthBytes - nc)) != -1) {
			nc += n;
		}
		if (nc == nLengthBytes) {
			for (int count = 0; count < 10000; count++) {
				if (Arrays.equals(sBytes, buffer)) {
					bSuccess = true;
					if (TRACE_IO) {
						Log.d(LOG_TAG, "< " + text);
					}
					break;
				} else {
					// Shifts the window left by one byte to make room for the next one; for text
					// "ab" and stream "xab", window "xa" fails, then "ab" matches.
					for (int i = 0; i < nLengthBytes-1; i++) {
						buffer[i] = buffer[i+1];
					}
					int nNewByte = in.read();
					if (nNewByte != -1) {
						buffer[nLengthBytes-1] = (byte) nNewByte;
					} else {
						break;
					}
				}
			}
		}
		return bSuccess;
	}
	
	private boolean send(String s) throws IOException {
		return send(socket, s);
	}
	
	/**
	 * A null socket returns false without writing; true only means the bytes were handed to the
	 * output stream, not that the device accepted them.
	 */
	private boolean send(Socket s, String text) throws IOException {
		boolean bSuccess;
		if (s != null) {
			if (TRACE_IO) {
				Log.d(LOG_TAG, ">" + text);
			}
			OutputStream out = s.getOutputStream();
			out.write(text.getBytes(ENCODING));
			bSuccess = true;
		} else {
			bSuccess = false;
		}
		return bSuccess;
	}
	
} // end of class MusicModuleLink
