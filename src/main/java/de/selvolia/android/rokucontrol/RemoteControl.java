/*
 * Remote control screen for a networked music player: user actions go out through the shared
 * MusicModuleLink, and its answers come back through musicClient and are posted to the views
 * through callbackHandler. From onResume to onPause a Timer runs RefreshStateTask every two
 * seconds. That task asks for a connection only when none is pending, and each successful connect
 * triggers a batch of state queries. The playingInfoTransactionId and connectTransactionId fields
 * are guarded by the activity's monitor, so duplicate connect and now-playing requests are not
 * issued. When no host is stored and the name cannot be resolved, SSDP discovery tests the devices
 * that answer and stores the first one that works in the preferences.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.selvolia.android.rokucontrol.lastfm.Track;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteControl extends Activity {
	/**
	 * Loads a cover bitmap off the UI thread with Util.loadImage. onPostExecute runs on the UI
	 * thread and shows the view only when a bitmap came back, so a failed load leaves the cover
	 * hidden by postLoadCoverImage.
	 */
	class ImageLoader extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			return Util.loadImage(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null && ivCover != null) {
				ivCover.setVisibility(View.VISIBLE);
				ivCover.setImageBitmap(result);
			}
		}
	}

	/**
	 * A new instance is built on every onResume. Its constructor resets both transaction ids, so
	 * ids left pending before a pause do not block requests on the fresh timer.
	 */
	class RefreshStateTask extends TimerTask {
		public RefreshStateTask() {
			super();
			synchronized (RemoteControl.this) {
				playingInfoTransactionId = 0;
				connectTransactionId = 0;
			}
		}

		@Override
		public void run() {
			// The Timer thread and the link callbacks both touch the ids, so the check and the
			// assignment must be atomic. An empty host, which is set while SSDP discovery runs,
			// suppresses connecting.
			synchronized (RemoteControl.this) {
				if (connectTransactionId == 0 && !TextUtils.isEmpty(host)) {
					connectTransactionId = musicModuleLink.connect(host);
				}
			}
		}
	}

	private static final String LOG_TAG = "rokucontrol.RemoteControl";
	private static final String KEY_HOST = "host";
	/**
	 * Used whenever no host preference is stored, both at start-up and after a scan that finds
	 * nothing.
	 */
	private static final String DEFAULT_HOST = "soundbridge";
	/**
	 * Request code that onActivityResult matches to tell that the preferences screen has returned.
	 */
	private static final int ACTIVITY_PREFERENCES = 1;
	private TextView tvName;
	private TextView tvTransportState;
	private TextView tvNowPlaying;
	/**
	 * Created in onCreate but never added to the layout. It only holds the playlist URL so the
	 * context menu can copy it.
	 */
	private TextView tvNowPlayingUrl;
	private TextView tvTime;
	private TextView tvVolume;
	private SeekBar sbVolume;
	private TextView tvTimerStatus;
	/**
	 * True while the user drags the volume bar. postVolume then skips moving the bar, so device
	 * reports do not pull the thumb away from the finger.
	 */
	private boolean sbVolumeTrackingTouch;
	private TextView tvActiveServer;
	private ImageView ivCover;
	/**
	 * Makes the next now-playing result redraw the text and reload the cover even if the text has
	 * not changed. It is set on create, after new server capabilities, after a queue update and on
	 * return from preferences.
	 */
	private boolean forceReloadCover;
	private Button btnConfigure;
	private ListView lvMain;
	/**
	 * Requests a queue listing on the next successful connect. It is cleared only when the listing
	 * arrives, so a failed connect retries. It is set on resume, on power-on and on a host switch.
	 */
	private boolean refreshPlayingQueue;
	private ImageButton btnPower;
	private PlayingQueueAdapter playingQueueAdapter;
	/**
	 * Every responding address is tested at most once: testedAddresses.add returns false for an
	 * address already seen.
	 */
	private final SSDPDiscovery ssdpDiscover = new SSDPDiscovery(MAX_SCAN_LOOPS) {
		@Override
		protected void onReceivedPacket(DatagramPacket packet) {
			InetAddress addr = packet.getAddress();
			Log.d(LOG_TAG, "Received packet from " + addr);
			if (testedAddresses.add(addr)) {
				Log.d(LOG_TAG, "Testing address " + addr);
				musicModuleLink.testAddress(addr);
			}
		}

		@Override
		protected void postProgress(int progress) {
			postText(tvNowPlaying, getString(R.string.scanning, progress, MAX_SCAN_LOOPS));
			// When the last loop is reported (progress 10 of 10), the host falls back to the
			// stored value or DEFAULT_HOST. scanFoundNothing then keeps onError from starting
			// another scan.
			if (progress == MAX_SCAN_LOOPS) {
				host = settings.getString(KEY_HOST, DEFAULT_HOST);
				scanFoundNothing = true;
				Log.d(LOG_TAG, "scan found nothing");
			}
		}
	};
	/**
	 * Only ever set to true, so at most one scan that finds nothing is run for the life of this
	 * activity.
	 */
	private boolean scanFoundNothing;
	private static final int MAX_SCAN_LOOPS = 10;
	private SharedPreferences settings;
	/**
	 * Target host name. An empty string means a scan is running, and RefreshStateTask will not
	 * connect.
	 */
	private String host;
	private WifiManager.WifiLock wifiLock;
	private WifiManager wifiManager;
	private TelephonyManager telephonyManager;
	private Timer timer;
	/**
	 * Static so other screens can reach it through getMusicModuleLink. onCreate replaces it with a
	 * fresh instance each time.
	 */
	private static MusicModuleLink musicModuleLink;
	private MusicModuleLink.PowerState powerState;
	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {
		@Override
		public void onError(int transactionId, Exception ex, String message) {
			boolean hideConfigureButton = true;
			synchronized (RemoteControl.this) {
				// Releasing the matching id lets the next timer tick reconnect, and the next
				// connect request now-playing info again.
				if (transactionId == playingInfoTransactionId) {
					playingInfoTransactionId = 0;
				}
				if (transactionId == connectTransactionId) {
					connectTransactionId = 0;
				}
			}
			String msg = message;
			if (ex instanceof UnknownHostException) {
				msg = String.format("%s: %s", getString(R.string.unknown_host), ex.getMessage());
			}
			// Checked in order: Wi-Fi disabled, then Wi-Fi not connected, then unresolved host.
			// When the emulator package is installed, both Wi-Fi checks are skipped.
			if (!RemoteControl.this.wifiIsEnabled() && !isEmulatorPresent(RemoteControl.this)) {
				msg += "\n" + getString(R.string.wifi_not_enabled);
				postShowConfigureButton(R.string.configure_wifi, btnConfigureWiFiListener);
				hideConfigureButton = false;
			} else if (!RemoteControl.this.wifiIsConnected() && !isEmulatorPresent(RemoteControl.this)) {
				msg += "\n" + getString(R.string.wait_for_wifi);
			} else if (ex instanceof UnknownHostException) {
				// A scan starts only when the host preference is absent or empty and no earlier
				// scan has failed. Clearing host stops RefreshStateTask from connecting until
				// discovery stores a result or falls back.
				if ("".equals(settings.getString(KEY_HOST, "")) && !scanFoundNothing) {
					host = "";
					startSSDPDiscover();
					msg = getString(R.string.scanning, 0, 0);
				} else {
					msg += "\n" + getString(R.string.hostname_not_configured);
					postShowConfigureButton(R.string.configure_hostname, btnConfigurePreferencesListener);
					hideConfigureButton = false;
				}
			}
			postText(tvNowPlaying, msg);
			if (hideConfigureButton) {
				postHideConfigureButton();
			}
			// UnknownHostException is a subclass of IOException, so an unresolved host also
			// disconnects the link.
			if (ex instanceof IOException) {
				musicModuleLink.disconnect();
			}
		}

		@Override
		public void onMusicModuleConnectResult(boolean bSuccess) {
			synchronized (RemoteControl.this) {
				connectTransactionId = 0;
			}
			// A successful connect stops any running scan and fires one query for each piece of
			// displayed state. Each answer arrives later through the matching callback.
			if (bSuccess) {
				postHideConfigureButton();
				ssdpDiscover.halt();
				musicModuleLink.getConnectedServer();
				musicModuleLink.getDeviceInfo();
				musicModuleLink.getPowerState();
				musicModuleLink.getTransportState();
				musicModuleLink.getVolume();
				// The queue is listed only when the layout has the list view and a refresh was
				// requested.
				if (playingQueueAdapter != null && refreshPlayingQueue) {
					musicModuleLink.listNowPlayingQueue();
				}
				synchronized (RemoteControl.this) {
					// Skipped when a now-playing request is already pending, so repeated connects
					// do not stack requests.
					if (playingInfoTransactionId == 0) {
						playingInfoTransactionId = musicModuleLink.getNowPlayingInfo();
					}
				}
			}
		}

		@Override
		public void onGetConnectedServerResult(boolean bSuccess) {
			if (bSuccess) {
				musicModuleLink.getActiveServerInfo();
			} else {
				musicServer = new MusicServer();
				postText(tvActiveServer, ""); //NON-NLS
			}
		}

		@Override
		public void onGetActiveServerInfoResult(MusicModuleLink.ServerInfo serverInfo) {
			// Shows the server on every connect, but acts only when the server name has changed, so
			// capabilities are not queried again on every reconnect to the same server.
			if (serverInfo != null) {
				postText(tvActiveServer, serverInfo.name);
				if (!musicServer.getName().equals(serverInfo.name)) {
					musicServer = new MusicServer(serverInfo.name, serverInfo.type);
					musicModuleLink.serverGetCapabilities();
				}
			}
		}

		@Override
		public void onServerGetCapabilitiesResult(MusicModuleLink.ServerCapabilities capabilities) {
			// Whether scrobbling and last.fm covers apply depends on the server, so the scrobble
			// service is re-evaluated and the cover is forced to reload.
			if (capabilities != null) {
				musicServer.setCapabilities(capabilities);
				startStopScrobbleService();
				forceReloadCover = true;
			}
		}

		@Override
		public void onGetDeviceInfo(String host, String macAddress, String friendlyName) {
			if (friendlyName != null) {
				postText(tvName, friendlyName);
			}
			// Records the device so it can be picked from the host-selection submenus.
			hostList.addHost(macAddress, friendlyName, host);
		}

		@Override
		public void onGetNowPlayingInfoResult(MusicModuleLink.PlayingInfo playingInfo) {
			synchronized (RemoteControl.this) {
				// Cleared first so the next connect may request now-playing info again, even when
				// this result is null.
				playingInfoTransactionId = 0;
			}
			if (playingInfo != null) {
				postText(tvTime, playingInfo.time);
				currentSongId = playingInfo.id;
				String albumArtUrl = null;
				// Joins title, artist and album with newlines, skipping empty parts. An artist or
				// album that is an http URL is used as the cover address instead of being shown.
				// Album is checked last, so its URL wins. For example, title "A", an artist that
				// is a URL and album "B" show "A\nB", and the artist URL becomes the cover.
				StringBuilder sb = new StringBuilder();
				if (!TextUtils.isEmpty(playingInfo.title)) {
					sb.append(playingInfo.title);
				}
				if (Util.isHttpUrl(playingInfo.artist)) {
					albumArtUrl = playingInfo.artist;
				} else if (Util.isName(playingInfo.artist)) {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(playingInfo.artist);
				}
				if (Util.isHttpUrl(playingInfo.album)) {
					albumArtUrl = playingInfo.album;
				} else if (Util.isName(playingInfo.album)) {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(playingInfo.album);
				}
				String nowPlaying = sb.toString();
				String previousPlaying = tvNowPlaying.getText().toString();
				// Polling returns the same track repeatedly, so views and the cover are refreshed
				// only when the text changes or a reload is forced. The cover is hidden first and
				// reloaded below.
				if (!nowPlaying.equals(previousPlaying) || forceReloadCover) {
					Log.d(LOG_TAG, "Updating nowPlaying");
					postText(tvNowPlaying, nowPlaying);
					postText(tvNowPlayingUrl, playingInfo.playlistURL);
					forceReloadCover = false;
					postLoadCoverImage(null);
					// If playingInfo has cover art url, load and display it.
					if (albumArtUrl != null && settings.getBoolean("load_cover", false)) {
						Log.d(LOG_TAG, "playingInfo has albumArtUrl: " + albumArtUrl);
						postLoadCoverImage(albumArtUrl);
					} else // If playingInfo has no cover art url AND the
							// server is used for scrobbling AND option to get
							// cover art from lastfm is enabled.
					if (albumArtUrl == null && musicServer.useForScrobbling() && settings.getBoolean("lastfm_load_cover", false)) {
						// The last.fm answer arrives through lastFMClient, which posts the cover
						// load.
						Log.d(LOG_TAG, "Try to get cover image from last.fm");
						// Then check if last.fm has cover art url.
						lastFMLink.getTrackInfo(playingInfo, true);
					}
					// If we have a playing queue adapter, then display now
					// playing
					if (lvMain != null && playingQueueAdapter != null) {
						postPlayingQueueNowPlaying(playingInfo);
					}
				}
			} else {
				// No track: every now-playing view is cleared, and currentSongId 0 hides the
				// add-to-favorites item.
				postLoadCoverImage(null);
				postText(tvNowPlaying, "");
				postText(tvTime, "");
				postText(tvNowPlayingUrl, "");
				currentSongId = 0;
				// If we have a playing queue adapter, then display an empty
				// playing queue
				if (lvMain != null && playingQueueAdapter != null) {
					postPlayingQueue(Collections.<String> emptyList());
				}
			}
		}

		@Override
		public void onListNowPlayingQueueResult(List<String> nowPlayingQueue) {
			Log.d(LOG_TAG, "onListNowPlayingQueueResult");
			postPlayingQueue(nowPlayingQueue);
			// Cleared only after the listing arrives, so a connect that never lists keeps the
			// request pending.
			refreshPlayingQueue = false;
		}

		@Override
		public void onAddToFavoritesResult(int status) {
			int id;
			// Status 0 means the item is already a favorite, 1 means it was added, and any other
			// value is reported as failure.
			switch (status) {
			case 0:
				id = R.string.already_in_favorites;
				break;
			case 1:
				id = R.string.added_to_favorites_ok;
				break;
			default:
				id = R.string.added_to_favorites_failed;
			}
			postMessage(getString(id));
		}

		@Override
		public void onGetPowerState(final MusicModuleLink.PowerState state) {
			// Stored for btnPowerListener, which toggles based on it. The image is changed on the
			// UI thread.
			powerState = state;
			callbackHandler.post(new Runnable() {
				@Override
				public void run() {
					switch (state) {
					case standby:
						btnPower.setImageResource(R.drawable.btn_power_off);
						break;
					case on:
						btnPower.setImageResource(R.drawable.btn_power_on);
						break;
					default:
						btnPower.setImageResource(R.drawable.btn_power_unknown);
					}
				}
			});
		}

		@Override
		public void onGetTransportState(MusicModuleLink.TransportState state) {
			postText(tvTransportState, state.toString());
		}

		@Override
		public void onSetVolumeResult(boolean bSuccess, int nVolume) {
			if (bSuccess) {
				// A successful set reports the new level through the same path as a query.
				onGetVolumeResult(nVolume);
			}
		}

		@Override
		public void onGetVolumeResult(int nVolume) {
			// Levels outside 0 to 100 (for example -1) are ignored, leaving the bar and label
			// unchanged.
			if (nVolume >= 0 && nVolume <= 100) {
				postVolume(nVolume);
				postText(tvVolume, String.valueOf(nVolume));
			}
		}

		@Override
		public void onMusicModuleDisconnectResult(boolean bSuccess) {
			if (bSuccess) {
				postText(tvName, getString(R.string.disconnected));
				postLoadCoverImage(null);
				postText(tvTime, "");
				postText(tvNowPlayingUrl, "");
				postText(tvActiveServer, "");
				currentSongId = 0;
				// Calls the other callbacks directly so the transport label and power image go
				// through their usual posting code.
				onGetTransportState(MusicModuleLink.TransportState.Disconnected);
				onGetPowerState(MusicModuleLink.PowerState.unknown);
			}
		}

		@Override
		public void onTestAddressResult(InetAddress address, String friendlyName, boolean bSuccess) {
			if (bSuccess) {
				// The first working address ends the scan. It is stored only if no host was
				// configured meanwhile and host is still empty, so a later success leaves the
				// choice alone. The lock keeps two simultaneous results from both storing.
				ssdpDiscover.halt();
				Log.d(LOG_TAG, "Found soundbridge at address " + address);
				synchronized (RemoteControl.this) {
					if ("".equals(settings.getString(KEY_HOST, "")) && TextUtils.isEmpty(host)) {
						host = address.getHostName();
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(KEY_HOST, host);
						editor.commit();
					}
				}
			}
		}
	};
	private LastFMLink.Client lastFMClient = new LastFMLink.Client() {
		@Override
		public void onGetTrackInfoResult(de.selvolia.android.rokucontrol.lastfm.Status status, Track track) {
			// Only a successful lookup loads the last.fm album image. Otherwise the cover stays
			// hidden.
			if (status.isOk()) {
				Log.d(LOG_TAG, "last.fm has albumArtUrl: " + track.getAlbumImageUrl());
				postLoadCoverImage(track.getAlbumImageUrl());
			}
		}
	};
	private LastFMLink lastFMLink;
	private HostList hostList;
	private MusicServer musicServer;
	private SettingsHelper settingsHelper;
	private final Handler callbackHandler = new Handler();
	/**
	 * Synchronized set, because discovery callbacks and the activity may touch it from different
	 * threads.
	 */
	private Set<InetAddress> testedAddresses = Collections.synchronizedSet(new HashSet<InetAddress>());
	/**
	 * 0 means no request pending. Both ids are read and written only while holding
	 * RemoteControl.this.
	 */
	private int playingInfoTransactionId = 0;
	private int connectTransactionId = 0;
	private View.OnClickListener btnPowerListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any state other than on, including standby, unknown or not yet known, turns the
			// device on, and the queue is refreshed after power-on.
			if (MusicModuleLink.PowerState.on.equals(powerState)) {
				musicModuleLink.setPowerState(MusicModuleLink.PowerState.standby);
			} else {
				musicModuleLink.setPowerState(MusicModuleLink.PowerState.on);
				refreshPlayingQueue = true;
			}
		}
	};
	private AdapterView.OnItemClickListener lvMainItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(LOG_TAG, "onItemClick: position = " + position);
			// The list position is used directly as the index into the device's playing queue.
			musicModuleLink.playIndex(position);
		}
	};
	private SeekBar.OnSeekBarChangeListener sbVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are sent. Programmatic setProgress calls from postVolume would
			// otherwise echo the level back to the device.
			if (fromUser) {
				musicModuleLink.setVolume(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			sbVolumeTrackingTouch = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			sbVolumeTrackingTouch = false;
		}
	};
	private View.OnClickListener btnPlayListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			musicModuleLink.transport(MusicModuleLink.TransportCommand.Play);
		}
	};
	private View.OnClickListener btnPrevListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			musicModuleLink.transport(MusicModuleLink.TransportCommand.Prev);
		}
	};
	private View.OnClickListener btnNextListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			musicModuleLink.transport(MusicModuleLink.TransportCommand.Next);
		}
	};
	private View.OnClickListener btnPauseListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			musicModuleLink.transport(MusicModuleLink.TransportCommand.Pause);
		}
	};
	private View.OnClickListener btnConfigurePreferencesListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			preferences();
		}
	};
	private View.OnClickListener btnConfigureWiFiListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		}
	};
	/**
	 * Registered in onResume and unregistered in onPause, so a timer started while paused is
	 * picked up by the displaySleepTimerStatus call in onResume.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SleepTimerService.BROADCAST_SLEEP_TIMER_STARTED.equals(intent.getAction())) {
				displaySleepTimerStatus();
			}
		}
	};
	/**
	 * Id of the current song. 0 means none, and it is sent by the add-to-favorites context item.
	 */
	private int currentSongId;

	/**
	 * The View argument lets a layout onClick use this method. The bar itself is not moved here;
	 * it follows onSetVolumeResult. At progress 100 with max 100, 101 exceeds max and nothing is
	 * sent.
	 */
	public void incrementVolume(@SuppressWarnings("unused") View v) {
		int volume = sbVolume.getProgress() + 1;
		if (volume <= sbVolume.getMax()) {
			musicModuleLink.setVolume(volume);
		}
	}

	public void decrementVolume(@SuppressWarnings("unused") View v) {
		// At progress 0, -1 is below the range and no request is sent.
		int volume = sbVolume.getProgress() - 1;
		if (volume >= 0) {
			musicModuleLink.setVolume(volume);
		}
	}

	/**
	 * Volume keys are consumed on both down and up so the phone's own volume never changes. Only
	 * ACTION_DOWN, including key repeats, changes the device volume.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean eat = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {
				incrementVolume(null);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				decrementVolume(null);
			}
			break;
		default:
			eat = super.dispatchKeyEvent(event);
		}
		return eat;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Preferences must be loaded before checkDonateAppPresent and LastFMLink, which both read
		// or write them.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		settingsHelper = new SettingsHelper(settings);
		host = settings.getString(KEY_HOST, DEFAULT_HOST);
		musicModuleLink = new MusicModuleLink();
		musicServer = new MusicServer();
		hostList = new HostList();
		lastFMLink = new LastFMLink(settings);
		lastFMLink.setClient(lastFMClient);
		checkDonateAppPresent();
		tvName = (TextView) findViewById(R.id.txt_name);
		tvTransportState = (TextView) findViewById(R.id.txt_transport_state);
		tvNowPlaying = (TextView) findViewById(R.id.txt_now_playing);
		registerForContextMenu(tvNowPlaying);
		tvNowPlayingUrl = new TextView(this);
		tvTime = (TextView) findViewById(R.id.txt_time);
		tvVolume = (TextView) findViewById(R.id.txt_volume);
		sbVolume = (SeekBar) findViewById(R.id.sb_volume);
		sbVolume.setOnSeekBarChangeListener(sbVolumeChangeListener);
		sbVolumeTrackingTouch = false;
		tvTimerStatus = (TextView) findViewById(R.id.tv_timer_status);
		tvActiveServer = (TextView) findViewById(R.id.txt_active_server);
		ivCover = (ImageView) findViewById(R.id.iv_cover);
		forceReloadCover = true;
		btnPower = (ImageButton) findViewById(R.id.btn_power);
		btnPower.setOnClickListener(btnPowerListener);
		ImageButton btnPlay = (ImageButton) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(btnPlayListener);
		ImageButton btnPause = (ImageButton) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(btnPauseListener);
		ImageButton btnNext = (ImageButton) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(btnNextListener);
		ImageButton btnPrev = (ImageButton) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(btnPrevListener);
		btnConfigure = (Button) findViewById(R.id.btn_configure);
		lvMain = (ListView) findViewById(R.id.lv_main);
		if (lvMain != null) {
			playingQueueAdapter = new PlayingQueueAdapter(this);
			lvMain.setAdapter(playingQueueAdapter);
			lvMain.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvMain.setOnItemClickListener(lvMainItemListener);
		}
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// With the emulator package installed, no Wi-Fi lock is taken and the server and link are
		// put into emulation before start.
		if (!isEmulatorPresent(this)) {
			wifiLock();
		} else {
			musicServer.emulateServer();
			musicModuleLink.emulateLink();
		}
		musicModuleLink.start();
		lastFMLink.start();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Registers the call listener only if the pause-on-call preference is enabled.
		handlePhoneStateListener(true);
	}

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Incoming call or outgoing call: Pause music
			// otherwise: continue playing
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				Log.i(LOG_TAG, "PhoneStateListener: incoming or outgoing call");
				musicModuleLink.pausePlaying();
			} else {
				Log.i(LOG_TAG, "PhoneStateListener: no call in progress");
				musicModuleLink.unPausePlaying();
			}
		}
	};

	/**
	 * Lets other screens get the link even if it does not exist yet.
	 */
	static synchronized MusicModuleLink getMusicModuleLink() {
		if (musicModuleLink == null) {
			musicModuleLink = new MusicModuleLink();
		}
		return musicModuleLink;
	}

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();
		hostList.load(settings);
		// The client is reattached on every resume. The queue is refreshed, and a new Timer is
		// needed because a cancelled java.util.Timer cannot schedule again. The first tick comes
		// after 1 s, then one every 2 s.
		musicModuleLink.setClient(musicClient);
		musicModuleLink.setContainerSongListSort(settingsHelper.getSongListSort());
		musicModuleLink.setBrowseListSort(settingsHelper.getBrowseListSort());
		refreshPlayingQueue = true;
		timer = new Timer();
		timer.schedule(new RefreshStateTask(), 1000, 2000);
		registerReceiver(broadcastReceiver, new IntentFilter(SleepTimerService.BROADCAST_SLEEP_TIMER_STARTED));
		displaySleepTimerStatus();
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause");
		super.onPause();
		// Stops reconnect polling while the screen is not visible, and persists the hosts seen
		// since onResume.
		timer.cancel();
		hostList.save(settings);
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
		// Disconnect comes before halting the link threads, and the scrobble service and call
		// listener are released along with the Wi-Fi lock.
		musicModuleLink.disconnect();
		musicModuleLink.halt();
		lastFMLink.halt();
		ssdpDiscover.halt();
		wifiRelease();
		stopService(new Intent(this, ScrobbleService.class));
		handlePhoneStateListener(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.menu_switch_player);
		SubMenu sub = menuItem.getSubMenu();
		// The submenu is rebuilt each time the menu opens, so hosts found since the last opening
		// appear.
		sub.clear();
		hostList.createSubMenuItems(sub, R.string.select_host, this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_presets:
			presets();
			break;
		case R.id.menu_servers:
			servers();
			break;
		case R.id.menu_browse:
			browse();
			break;
		case R.id.menu_queue:
			playingQueue();
			break;
		case R.id.menu_search:
			search();
			break;
		case R.id.menu_timer:
			timer();
			break;
		case R.id.menu_about:
			about();
			break;
		case R.id.menu_prefs:
			preferences();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_copy_text:
			copyTextToClipboard(tvNowPlaying.getText());
			break;
		case R.id.menu_copy_url:
			copyTextToClipboard(tvNowPlayingUrl.getText());
			break;
		case R.id.menu_search_web:
			searchWeb(tvNowPlaying.getText().toString());
			break;
		case R.id.menu_favorites_add:
			musicModuleLink.addToFavorites(currentSongId);
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (tvNowPlaying.equals(v)) {
			getMenuInflater().inflate(R.menu.now_playing, menu);
			menu.setHeaderTitle(R.string.now_playing);
			// Shown only for a known song (id above 0) on a server of type radio.
			menu.findItem(R.id.menu_favorites_add).setVisible(
					currentSongId > 0 && MusicModuleLink.ServerType.radio.equals(musicServer.getType()));
			SubMenu sub = menu.addSubMenu(R.string.select_host);
			hostList.createSubMenuItems(sub, R.string.select_host, this);
		}
	}

	@Override
	public boolean onSearchRequested() {
		search();
		// Returning false after opening the Search screen keeps the system search box from also
		// appearing.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_PREFERENCES) {
			// The current host is the default, so a missing preference counts as unchanged. On a
			// change, disconnecting lets the next timer tick connect to the new host.
			String newHost = settings.getString(KEY_HOST, host);
			if (!newHost.equals(host)) {
				host = newHost;
				musicModuleLink.disconnect();
			}
			// Release then lock re-applies the Wi-Fi lock preference, which may have changed, and
			// the other preference-driven features are re-evaluated as well.
			wifiRelease();
			wifiLock();
			forceReloadCover = true;
			startStopScrobbleService();
			handlePhoneStateListener(true);
		}
	}

	private void displaySleepTimerStatus() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// shutdownTime 0, or no stored value, means no timer, which clears the status text.
		long shutdownTime = settings.getLong(SleepTimer.KEY_SHUTDOWN_TIME, 0);
		String text = "";
		if (shutdownTime > 0) {
			text = String.format(getString(R.string.timer_scheduled_at), DateUtils.formatDateTime(this, shutdownTime, DateUtils.FORMAT_SHOW_TIME));
		}
		tvTimerStatus.setText(text);
	}

	private void preferences() {
		Intent intent = new Intent(this, PreferencesFromXml.class);
		startActivityForResult(intent, ACTIVITY_PREFERENCES);
	}

	private void about() {
		Intent intent = new Intent(this, About.class);
		startActivity(intent);
	}

	private void presets() {
		Intent intent = new Intent(this, Presets.class);
		intent.putExtra(Presets.KEY_NAME, tvName.getText());
		startActivity(intent);
	}

	private void servers() {
		Intent intent = new Intent(this, Servers.class);
		startActivity(intent);
	}

	private void search() {
		Intent intent = new Intent(this, Search.class);
		intent.putExtra(Browse.KEY_MUSIC_SERVER, musicServer);
		startActivity(intent);
	}

	private void browse() {
		Intent intent = new Intent(this, Browse.class);
		intent.putExtra(Browse.KEY_MUSIC_SERVER, musicServer);
		startActivity(intent);
	}

	private void playingQueue() {
		Intent intent = new Intent(this, PlayingQueue.class);
		startActivity(intent);
	}

	private void timer() {
		Intent intent = new Intent(this, SleepTimer.class);
		startActivity(intent);
	}

	private void postText(final TextView tv, final String message) {
		// Posted to the handler so callers on any thread can update views; a null message shows as
		// empty.
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				tv.setText(message == null ? "" : message); //NON-NLS
			}
		});
	}

	private void wifiLock() {
		// The lock is not reference counted, so the single release in wifiRelease frees it however
		// often acquire ran.
		if (settings.getBoolean("wifi_lock", false)) { //NON-NLS
			wifiLock = wifiManager.createWifiLock("de.selvolia.rokucontrol.WIFI_LOCK"); //NON-NLS
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
			Log.i(LOG_TAG, "WIFI LOCK acquired"); //NON-NLS
		}
	}

	private void wifiRelease() {
		if (wifiLock != null) {
			wifiLock.release();
			Log.i(LOG_TAG, "WIFI LOCK released"); //NON-NLS
			wifiLock = null;
		}
	}

	private boolean wifiIsEnabled() {
		int state = wifiManager.getWifiState();
		// ENABLING also counts, so a radio that is just starting does not trigger the "Wi-Fi not
		// enabled" prompt.
		return state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
	}

	private boolean wifiIsConnected() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Network id -1 or IP address 0 means the device is not associated with a network.
		return wifiInfo.getNetworkId() != -1 && wifiInfo.getIpAddress() != 0;
	}

	@SuppressWarnings("deprecation")
	private void copyTextToClipboard(CharSequence text) {
		ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}

	private void searchWeb(String text) {
		if (text != null) {
			Intent launchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
			launchIntent.putExtra(SearchManager.QUERY, text);
			startActivity(launchIntent);
		}
	}

	protected void selectHost(String newHost) {
		Log.d(LOG_TAG, "selectHost" + newHost);
		// Ignores null and the current host. Otherwise the choice is stored, and the disconnect
		// lets the timer reconnect to the new host with a fresh queue.
		if (newHost != null && !newHost.equals(host)) {
			host = newHost;
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(KEY_HOST, host);
			editor.commit();
			refreshPlayingQueue = true;
			musicModuleLink.disconnect();
		}
	}

	@SuppressWarnings("unused")
	private void searchMediaLibrary(MusicModuleLink.PlayingInfo playingInfo) {
		if (playingInfo != null) { // Send search intent to media library
			Intent searchIntent = new Intent();
			searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			searchIntent.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
			searchIntent.putExtra(SearchManager.QUERY, playingInfo.artist + " " + playingInfo.title); //NON-NLS
			searchIntent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, playingInfo.artist);
			searchIntent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, playingInfo.title);
			Intent launchIntent = Intent.createChooser(searchIntent, "Search for " + playingInfo.artist + " " + playingInfo.title); //NON-NLS
			startActivity(launchIntent);
		}
	}

	/**
	 * A null URL only hides the cover. A non-null URL hides it too and starts ImageLoader, which
	 * shows it when a bitmap arrives.
	 */
	private void postLoadCoverImage(final String urlStr) {
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ivCover != null) {
					ivCover.setVisibility(View.INVISIBLE);
					// Load the image in the background, it is shown when loaded
					if (urlStr != null) {
						new ImageLoader().execute(urlStr);
					}
				}
			}
		});
	}

	private void postHideConfigureButton() {
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				if (btnConfigure != null && btnConfigure.getVisibility() != View.GONE) {
					btnConfigure.setVisibility(View.GONE);
				}
			}
		});
	}

	private void postShowConfigureButton(final int textResId, final View.OnClickListener onClickListener) {
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				if (btnConfigure != null) {
					btnConfigure.setText(textResId);
					btnConfigure.setOnClickListener(onClickListener);
					btnConfigure.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void postVolume(final int volume) {
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!sbVolumeTrackingTouch) {
					sbVolume.setProgress(volume);
				}
			}
		});
	}

	private void postMessage(final String message) {
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(RemoteControl.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void postPlayingQueue(final List<String> queue) {
		if (playingQueueAdapter != null) {
			callbackHandler.post(new Runnable() {
				@Override
				public void run() {
					playingQueueAdapter.setTitles(queue);
					// Forces the next now-playing result to redraw, and so to re-mark the playing
					// item in the newly filled list.
					forceReloadCover = true;
				}
			});
		}
	}

	private void postPlayingQueueNowPlaying(final MusicModuleLink.PlayingInfo playingInfo) {
		if (lvMain != null && playingQueueAdapter != null) {
			callbackHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checks the playing item and scrolls only when it is off screen, so a list
					// the user scrolled is not moved on every poll.
					int position = playingQueueAdapter.getNowPlayingPosition(playingInfo);
					lvMain.setItemChecked(position, true);
					if (!Util.isItemVisible(lvMain, position)) {
						Log.d(LOG_TAG, "setSelection " + position); //NON-NLS
						lvMain.setSelection(position);
					}
				}
			});
		}
	}

	private void startSSDPDiscover() {
		try {
			// Repeated UnknownHost errors can call this while a scan is running or finished. The
			// IllegalThreadStateException from starting again is ignored, so no second scan
			// starts.
			ssdpDiscover.multicastLock(wifiManager).start();
		} catch (IllegalThreadStateException ex) {
			// ignore
		}
	}

	private void checkDonateAppPresent() {
		boolean donateAppPresent = false;
		try {
			PackageManager packageManager = getPackageManager();
			// Both the package lookup and a matching signature are required. When either is
			// missing, NameNotFoundException or a mismatch leaves the flag false, and the
			// preference is never set back to false here.
			packageManager.getApplicationInfo("de.selvolia.android.rokucontroldonate", PackageManager.GET_UNINSTALLED_PACKAGES); //NON-NLS
			int result = packageManager.checkSignatures("de.selvolia.android.rokucontroldonate", "de.selvolia.android.rokucontrol"); //NON-NLS
			donateAppPresent = (result == PackageManager.SIGNATURE_MATCH);
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		if (donateAppPresent) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("spende", true);
			editor.commit();
		}
		Log.i(LOG_TAG, "DonateAppPresent = " + donateAppPresent); //NON-NLS
	}

	private void startStopScrobbleService() {
		// Runs the scrobble service only when the server is used for scrobbling, scrobbling is
		// enabled and a last.fm session exists. Otherwise it stops the service.
		if (musicServer.useForScrobbling() && settings.getBoolean("scrobble", false) && settings.getBoolean("lastfm_has_session", false)) {
			startService(new Intent(this, ScrobbleService.class));
		} else {
			stopService(new Intent(this, ScrobbleService.class));
		}
	}

	private void handlePhoneStateListener(boolean register) {
		// Passing false, or the preference being off, sends LISTEN_NONE, which unregisters the
		// listener.
		if (settings.getBoolean("pause_on_call", false) && register) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} else {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	public static boolean isEmulatorPresent(Context context) {
		boolean emulatorPresent = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			// The emulator counts as present when its package is installed. A missing package
			// raises NameNotFoundException and the method returns false.
			packageManager.getApplicationInfo("de.selvolia.android.rokuemulator", 0); //NON-NLS
			emulatorPresent = true;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return emulatorPresent;
	}
}
