/*
 * Runs a worker thread that makes Last.fm web service calls one at a time. Request methods wrap a
 * call in a Transaction and queue it under the object lock with a rising id, and run takes
 * transactions in order. The worker does the HTTP POST outside the lock, then reports to the
 * current Client inside it. Signed calls add an MD5 over the sorted parameters plus the decoded
 * secret, and send posts form data asking for JSON. The session key is stored encoded in
 * SharedPreferences.
 */
package de.selvolia.android.rokucontrol;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import de.selvolia.android.rokucontrol.MusicModuleLink.PlayingInfo;
import de.selvolia.android.rokucontrol.lastfm.Inflatable;
import de.selvolia.android.rokucontrol.lastfm.ScrobbleResult;
import de.selvolia.android.rokucontrol.lastfm.Session;
import de.selvolia.android.rokucontrol.lastfm.Station;
import de.selvolia.android.rokucontrol.lastfm.Status;
import de.selvolia.android.rokucontrol.lastfm.Track;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class LastFMLink extends Thread {

	private static final String LOG_TAG = "rokucontrol.LastFMLink";
	private static final String S = "58o3f1hwzlom8z4slq41b3bnnd2haebz31eti18z2m67q4wbfxxt324iztjfijqw8ujqh7rg8n";
	private static final String AK = "16uhsr5n6hr6jtz7m0gfzjs2yksthnq4bap0wmjupag2fvqrwof4s146jamjtf4qulwhh30ykje";
	/**
	 * The endpoint can be replaced through this system property; otherwise the default root URL is
	 * used.
	 */
	private static final String API_ROOT_URL = System.getProperty("rokucontrol.lastfm.url", "https://ws.audioscrobbler.com/2.0/");
	private static final int BUF_SIZE = 1024;
	private static final boolean TRACE_IO = false;

	/**
	 * Cleared by halt; run checks it both before and after waiting.
	 */
	private boolean run = true;

	private SharedPreferences settings;
	/**
	 * Holds at most ten pending transactions; offer fails when it is full, and initiateTransaction
	 * then returns 0.
	 */
	private Queue<Transaction> transactionQueue = new LinkedBlockingQueue<LastFMLink.Transaction>(10);
	private int nTransactionId;
	private Client client;
	private Session session;
	private String apiKey;
	private String secret;
	/**
	 * Read buffer reused by every send; only the worker thread calls send.
	 */
	private byte[] buffer = new byte[BUF_SIZE];

	LastFMLink(SharedPreferences settings) {
		this.client = new Client();
		this.settings = settings;
		// Both values are decoded once here, with the same Util.decode and Util.munzel used for
		// the stored session key.
		apiKey = Util.decode(AK, Util.munzel);
		secret = Util.decode(S, Util.munzel);
		restoreSession();
	}

	private void restoreSession() {
		String user = settings.getString("lastfm_user", "");
		String key = settings.getString("lastfm_sessionkey", "");
		// A session is restored only when a non-empty key is stored; the user name may still be
		// empty.
		if (!TextUtils.isEmpty(key)) {
			key = Util.decode(key, Util.munzel);
			session = new Session(key, user);
			Log.d(LOG_TAG, "session restored");
		}
	}

	private void storeSession() {
		if (session != null) {
			Editor editor = settings.edit();
			editor.putString("lastfm_user", session.getUsername());
			String key = Util.encode(session.getKey(), Util.munzel);
			editor.putString("lastfm_sessionkey", key);
			editor.putBoolean("lastfm_has_session", true);
			editor.commit();
			Log.d(LOG_TAG, "session stored");
		}
	}

	public void invalidateSession() {
		Editor editor = settings.edit();
		editor.putString("lastfm_user", "");
		editor.putString("lastfm_sessionkey", "");
		editor.putBoolean("lastfm_has_session", false);
		editor.commit();
		Log.d(LOG_TAG, "session wiped out");
	}

	public synchronized void setClient(Client client) {
		this.client = client;
	}

	public void halt() {
		run = false;
		// Wakes the worker from wait(); the InterruptedException is swallowed and the loop then
		// sees run is false and exits.
		interrupt();
	}

	public int authenticate(String username, String password) {
		// Each request method returns the transaction id that onError later reports, or 0 when the
		// queue was full.
		return initiateTransaction(new Authenticate(username, password));
	}

	public int getTrackInfo(PlayingInfo playingInfo, boolean autocorrect) {
		return initiateTransaction(new GetTrackInfo(playingInfo, autocorrect));
	}

	public int updateNowPlaying(PlayingInfo playingInfo) {
		return initiateTransaction(new UpdateNowPlaying(playingInfo));
	}

	public int scrobble(PlayingInfo playingInfo, int time) {
		return initiateTransaction(new Scrobble(playingInfo, time));
	}

	public int tune(String station) {
		return initiateTransaction(new Tune(station));
	}

	@Override
	public void run() {
		Log.d(LOG_TAG, "start");
		while (run) {
			Transaction transaction;
			synchronized (this) {
				// Looping guards against spurious wakeups and lets halt end the wait.
				while (run && transactionQueue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				if (!run)
					break;
				transaction = transactionQueue.poll();
			}
			if (transaction != null) {
				try {
					// The network call runs outside the lock, so initiateTransaction and setClient
					// are not blocked for its length.
					transaction.run();
					synchronized (this) {
						transaction.onResult();
					}
				} catch (Exception e) {
					synchronized (this) {
						client.onError(transaction.id, e);
					}
				}
			}
		}
		Log.d(LOG_TAG, "exit");
	}

	private synchronized int initiateTransaction(Transaction transaction) {
		// Ids start at 1 and keep rising even for rejected transactions; 0 is returned only for a
		// rejection.
		int id = ++nTransactionId;
		transaction.id = id;
		if (transactionQueue.offer(transaction)) {
			notify();
		} else {
			id = 0;
		}
		return id;
	}

	private abstract class Transaction {
		int id;

		abstract protected void run() throws IOException;

		abstract protected void onResult();
	}

	private class Authenticate extends Transaction {
		private String username;
		private String password;
		private Status status;

		Authenticate(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onResult() {
			client.onAuthenticateResult(status);
		}

		@Override
		protected void run() throws IOException {
			Log.d(LOG_TAG, "getMobileSession");
			// The token is md5(username + md5(password)), so the plain password is never sent.
			final String authToken = Util.md5(username + Util.md5(password));
			Call call = new Call("auth.getMobileSession")
					.addParam("api_key", apiKey)
					.addParam("username", username)
					.addParam("authToken", authToken);
			call.addSignature();
			// Filled by send only when the reply reports no error.
			Session sess = new Session();
			status = send(call, sess);
			if (status.isOk()) {
				// Only a successful login replaces the session and writes it to the settings.
				session = sess;
				storeSession();
			}
			Log.d(LOG_TAG, "getMobileSession status = " + status);
		}
	}

	private class Scrobble extends Transaction {
		private PlayingInfo playingInfo;
		private int timestamp;
		private Status status;
		private ScrobbleResult scrobbleResult = new ScrobbleResult();

		Scrobble(PlayingInfo playingInfo, int timestamp) {
			this.playingInfo = playingInfo;
			this.timestamp = timestamp;
		}

		@Override
		protected void onResult() {
			client.onScrobbleResult(status, scrobbleResult);
		}

		@Override
		protected void run() throws IOException {
			// Without a session nothing is sent and status stays null, so onScrobbleResult gets a
			// null status and an empty ScrobbleResult.
			if (session != null) {
				Log.d(LOG_TAG, "scrobble");
				Call call = new Call("track.scrobble")
						.addParam("track", playingInfo.title)
						.addParam("timestamp", timestamp)
						.addParam("artist", playingInfo.artist)
						.addParam("api_key", apiKey)
						.addParam("sk", session.getKey());
				call.addSignature();
				status = send(call, scrobbleResult);
				Log.d(LOG_TAG, "scrobble status = " + status);
			}
		}
	}

	private class UpdateNowPlaying extends Transaction {
		private PlayingInfo playingInfo;
		private Status result;

		UpdateNowPlaying(PlayingInfo playingInfo) {
			this.playingInfo = playingInfo;
		}

		@Override
		protected void onResult() {
			client.onUpdateNowPlayingResult(result);
		}

		@Override
		protected void run() throws IOException {
			// Without a session nothing is sent and onUpdateNowPlayingResult receives null.
			if (session != null) {
				Log.d(LOG_TAG, "updateNowPlaying");
				Call call = new Call("track.updateNowPlaying")
						.addParam("track", playingInfo.title)
						.addParam("artist", playingInfo.artist)
						.addParam("album", playingInfo.album)
						.addParam("duration", playingInfo.totalTime)
						.addParam("api_key", apiKey)
						.addParam("sk", session.getKey());
				call.addSignature();
				result = send(call, null);
				Log.d(LOG_TAG, "updateNowPlaying result = " + result);
			}
		}
	}

	private class GetTrackInfo extends Transaction {
		private PlayingInfo playingInfo;
		private boolean autocorrect;
		private Status status;
		private Track track = new Track();

		GetTrackInfo(PlayingInfo playingInfo, boolean autocorrect) {
			this.playingInfo = playingInfo;
			this.autocorrect = autocorrect;
		}

		@Override
		protected void onResult() {
			client.onGetTrackInfoResult(status, track);
		}

		@Override
		protected void run() throws IOException {
			Log.d(LOG_TAG, "track.getInfo");
			// This call is not signed and needs no session; the username is added only when a
			// session exists, and autocorrect is sent as 1 or 0.
			Call call = new Call("track.getInfo")
					.addParam("artist", playingInfo.artist)
					.addParam("track", playingInfo.title)
					.addParam("autocorrect", autocorrect ? 1 : 0)
					.addParam("api_key", apiKey);
			if (session != null) {
				call.addParam("username", session.getUsername());
			}
			status = send(call, track);
			Log.d(LOG_TAG, "track.getInfo status = " + status);
		}
	}

	private class Tune extends Transaction {
		private String url;
		private Status status;
		private Station station = new Station();

		public Tune(String url) {
			this.url = url;
		}

		@Override
		protected void onResult() {
			client.onTuneResult(status, station);
		}

		@Override
		protected void run() throws IOException {
			// Without a session nothing is sent and onTuneResult receives a null status.
			if (session != null) {
				Log.d(LOG_TAG, "radio.tune");
				Call call = new Call("radio.tune")
						.addParam("station", url)
						.addParam("api_key", apiKey)
						.addParam("sk", session.getKey());
				call.addSignature();
				status = send(call, station);
				Log.d(LOG_TAG, "radio.tune status = " + status);
			}
		}

	}

	private class Call {
		private String method;
		private LinkedList<Pair<String, String>> params;

		Call(String method) {
			this.method = method;
			params = new LinkedList<Pair<String, String>>();
		}

		Call addParam(String name, String value) {
			// A null name or value drops the parameter, so a missing album or title is simply left
			// out of the request.
			if (name != null && value != null)
				params.add(new Pair<String, String>(name, value));
			return this;
		}

		Call addParam(String name, int value) {
			if (name != null)
				params.add(new Pair<String, String>(name, String.valueOf(value)));
			return this;
		}

		/**
		 * Sorts method and all params by name, joins each name and value with no separators,
		 * appends the secret and adds the MD5 as api_sig. For example, api_key=K, artist=A,
		 * method=m and track=T hash "api_keyKartistAmethodmtrackT" followed by the secret. An
		 * earlier api_sig is left out of the hash, and format=json is never part of it.
		 */
		void addSignature() {
			TreeMap<String, String> parMap = new TreeMap<String, String>();
			parMap.put("method", method);
			for (Pair<String, String> p : params) {
				if (!"api_sig".equals(p.first))
					parMap.put(p.first, p.second);
			}
			StringBuilder b = new StringBuilder(100);
			for (Map.Entry<String, String> entry : parMap.entrySet()) {
				b.append(entry.getKey());
				b.append(entry.getValue());
			}
			b.append(secret);
			String sig = Util.md5(b.toString());
			params.add(new Pair<String, String>("api_sig", sig));
		}

		/**
		 * Yields "method=m&name=value&...&format=json". Values are URL-encoded as UTF-8 and names
		 * are not, so a name must need no encoding.
		 */
		private String buildParameterString() throws IOException {
			StringBuilder builder = new StringBuilder(500);
			builder.append("method=");
			builder.append(method);
			builder.append('&');
			for (Pair<String, String> p : params) {
				builder.append(p.first);
				builder.append('=');
				builder.append(URLEncoder.encode(p.second, "UTF-8"));
				builder.append('&');
			}
			builder.append("format=json");
			return builder.toString();
		}
	}

	private Status send(Call call, Inflatable r) throws IOException {
		Status result = new Status();
		HttpURLConnection huc = openConnection(API_ROOT_URL);
		try {
			huc.setRequestMethod("POST");
			huc.setDoOutput(true);
			OutputStream os = huc.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"), 500);
			final String post = call.buildParameterString();
			writer.write(post);
			// Closing the writer flushes the whole body before getResponseCode sends the request
			// and reads the status.
			writer.close();
			final int responseCode = huc.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// The body is read in BUF_SIZE chunks through LimitInputStream, given 100 * 1024
				// as its bound, until read returns 0 or -1.
				InputStream is = new LimitInputStream(huc.getInputStream(), 100 * 1024);
				// The bytes are decoded only once all are read, so a multi-byte UTF-8 character
				// split across two reads stays whole.
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				int cnt = is.read(buffer, 0, BUF_SIZE);
				while (cnt > 0) {
					buf.write(buffer, 0, cnt);
					cnt = is.read(buffer, 0, BUF_SIZE);
				}
				String json = buf.toString("UTF-8");
				try {
					JSONObject root = new JSONObject(json);
					// optInt gives 0 when "error" is absent, so a reply without it counts as
					// success; r is inflated only then.
					result.setErrorCode(root.optInt("error"));
					result.setErrorMessage(root.optString("message"));
					result.setOk(result.getErrorCode() == 0);
					if (result.isOk() && r != null) {
						r.inflate(root);
					}
				} catch (JSONException e) {
					// A parse failure becomes a not-ok status instead of an exception, so the
					// client gets its normal result handler and not onError.
					result.setOk(false);
					result.setErrorMessage("Error parsing JSON response: " + e.getMessage());
				}

			} else {
				// error occurred
				result.setOk(false);
				// For a non-200 reply, the HTTP code and reason phrase are recorded and the body
				// is not read.
				result.setHttpErrorCode(responseCode);
				result.setErrorMessage(huc.getResponseMessage());
			}

		} finally {
			if (huc != null) {
				try {
					huc.disconnect();
				} catch (Exception ex) {
					// ignore exceptions on cleanup.
				}
			}
		}
		return result;
	}

	public HttpURLConnection openConnection(String spec) throws IOException {
		URL url = new URL(spec);
		HttpURLConnection huc = (HttpURLConnection) url.openConnection();
		// A 5 second connect or 30 second read timeout raises an IOException, which reaches the
		// client's onError.
		huc.setConnectTimeout(5000);
		huc.setReadTimeout(30000);
		huc.setRequestProperty("User-Agent", "Remote for SoundBridge");
		return huc;
	}

	/**
	 * Default client: its result handlers do nothing and onError only logs. It is used until
	 * setClient installs a subclass overriding the handlers it needs.
	 */
	static class Client {
		public void onUpdateNowPlayingResult(Status status) {
		}

		public void onAuthenticateResult(Status status) {
		}

		public void onError(int transactionId, Exception ex) {
			Log.e(LOG_TAG, ex.toString());
		}

		public void onScrobbleResult(Status status, ScrobbleResult scrobbleResult) {
		}

		public void onGetTrackInfoResult(Status status, Track track) {
		}

		public void onTuneResult(Status status, Station station) {
		}
	}
}
