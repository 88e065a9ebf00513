/*
 * Drives the Last.fm sign-in screen, ScrobbleService, cover loading and radio favorites through
 * Robolectric, with a fresh Device and LastFm object from StandIns in every test. The LastFm
 * object records each request it gets as a text line in calls, so tests wait for such a line or
 * rule it out, for example a track.scrobble. Tests also read what the app leaves in the default
 * SharedPreferences: the session flag, user and key, and the last scrobbled track id. Services and
 * the main screen a test starts are kept in fields so tearDown can stop them.
 */
package de.selvolia.android.rokucontrol;

import static de.selvolia.android.rokucontrol.StandIns.contextItem;
import static de.selvolia.android.rokucontrol.StandIns.open;
import static de.selvolia.android.rokucontrol.StandIns.rows;
import static de.selvolia.android.rokucontrol.StandIns.startedBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.LastFm;

/** Last.fm sign-in, scrobbling and covers, and the radio favorites, against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LastFmTest {
	/**
	 * Gives each test its own directory for edited copies of the library file; JUnit deletes it
	 * after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's default preferences, where tests switch features on before opening a screen and
	 * read back sign-in and scrobbling state.
	 */
	private SharedPreferences settings;
	private Device device;
	private LastFm lastFm;
	private ActivityController<RemoteControl> main;
	/**
	 * Every service built by startScrobbling, so tearDown can destroy those still running; a test
	 * that destroys one itself also clears the list so it is not destroyed twice.
	 */
	private final List<ServiceController<ScrobbleService>> services = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// New objects in each test, so recorded calls and the elapsed time set in one test do not
		// carry into the next.
		device = StandIns.freshDevice();
		lastFm = StandIns.freshLastFm();
		settings = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		if (main != null) {
			// Set only by tests that open the main screen; stop comes before destroy, in activity
			// lifecycle order.
			main.stop().destroy();
		}
		for (ServiceController<ScrobbleService> s : services) {
			s.destroy();
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Fills both fields and presses sign in, then returns at once; the answer comes later, so
	 * callers wait on isFinishing or on the message text.
	 */
	private LastFMLogin login(String user, String password) {
		LastFMLogin login = Robolectric.buildActivity(LastFMLogin.class).setup().get();
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.btn_signin).performClick();
		return login;
	}

	private void signIn() {
		LastFMLogin login = login("alice", "secret");
		StandIns.await("signed in", login::isFinishing);
	}

	@Test
	public void signInStoresTheSessionAndSignOutClearsIt() {
		LastFMLogin login = login("alice", "secret");
		StandIns.await("signed in", login::isFinishing);
		// A successful sign-in ends the screen with RESULT_OK and leaves the user name, the
		// session flag and a non-empty session key in the preferences.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(settings.getBoolean("lastfm_has_session", false));
		assertEquals("alice", settings.getString("lastfm_user", null));
		assertFalse(settings.getString("lastfm_sessionkey", "").isEmpty());

		// A second login screen opened while a session exists hides sign in and offers sign out
		// instead.
		LastFMLogin again = Robolectric.buildActivity(LastFMLogin.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.btn_signin).getVisibility());
		assertEquals(again.getString(R.string.login_activity_signout_message), text(again, R.id.message));
		assertEquals("Sign out", text(again, R.id.btn_signout));
		again.findViewById(R.id.btn_signout).performClick();
		assertTrue(again.isFinishing());
		// Sign out clears the flag and keeps the key as an empty string rather than removing it,
		// so even the null default reads back as an empty string.
		assertFalse(settings.getBoolean("lastfm_has_session", true));
		assertEquals("", settings.getString("lastfm_sessionkey", null));
	}

	@Test
	public void signInRefusesAWrongPasswordAndEmptyFields() {
		LastFMLogin wrong = login("alice", "guess");
		String failed = wrong.getString(R.string.login_activity_result_failed,
				"Authentication Failed - You do not have permissions to access the service");
		// The refusal text is the login_activity_result_failed format filled with Last.fm's error
		// message; the screen stays open and no session is stored.
		StandIns.await("refused", () -> failed.equals(text(wrong, R.id.message)));
		assertFalse(wrong.isFinishing());
		assertFalse(settings.getBoolean("lastfm_has_session", false));

		// Cleared so the next assertion proves empty fields are rejected before any request goes
		// out.
		lastFm.calls.clear();
		LastFMLogin empty = login("alice", "");
		// Checked without waiting, because the empty-field message is already set when the click
		// returns.
		assertEquals(empty.getString(R.string.login_activity_empty_credentials), text(empty, R.id.message));
		assertTrue(lastFm.calls.isEmpty());
	}

	/**
	 * Only create is run on the controller; the polls the tests wait for follow from that alone,
	 * and the controller is kept for tearDown.
	 */
	private ScrobbleService startScrobbling() {
		ServiceController<ScrobbleService> service = Robolectric.buildService(ScrobbleService.class).create();
		services.add(service);
		return service.get();
	}

	/**
	 * Reads the ticker text of the notification posted under the id
	 * R.string.scrobble_notification, or an empty string when there is none or it has no ticker.
	 */
	private String notification(ScrobbleService service) {
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.string.scrobble_notification);
		return n == null || n.tickerText == null ? "" : n.tickerText.toString();
	}

	@Test
	public void scrobbleServiceSendsNowPlayingAndScrobblesOnce() {
		signIn();
		// 10 seconds into a track of 261 seconds (4:21) is less than half, so only now playing may
		// be sent.
		device.setElapsed(10);
		ScrobbleService service = startScrobbling();
		StandIns.await("now playing sent", () -> lastFm.calls.contains("track.updateNowPlaying John Coltrane - Naima 261"));
		assertFalse(lastFm.calls.contains("track.scrobble John Coltrane - Naima"));
		// Past half of its length it is scrobbled on the next poll.
		device.setElapsed(140);
		// Half of 261 s is 130.5 s, so 140 s qualifies; a success shows in the notification as
		// "Scrobbled: " followed by the title.
		StandIns.await("scrobbled", () -> "Scrobbled: Naima".equals(notification(service)));
		assertTrue(lastFm.calls.contains("track.scrobble John Coltrane - Naima"));
		// The notification comes just before the track id is stored; a new service reads it.
		StandIns.await("track id stored", () -> settings.getInt("last_scrobbled_track_id", 0) != 0);
		// Destroyed and cleared by hand, so the next service starts with nothing from this one
		// except the stored track id.
		services.get(0).destroy();
		services.clear();

		// The same song is not scrobbled twice, even by a service started anew.
		lastFm.calls.clear();
		startScrobbling();
		// Waits for at least one request from the new service before the quiet period starts.
		StandIns.await("polled again", () -> lastFm.calls.size() >= 1);
		// Seven seconds of wall-clock time in which a repeated scrobble would have to appear; the
		// loop calls await with a condition already met instead of sleeping.
		long until = System.currentTimeMillis() + 7000;
		while (System.currentTimeMillis() < until) {
			StandIns.await("screen", () -> true);
		}
		assertFalse(lastFm.calls.contains("track.scrobble John Coltrane - Naima"));
	}

	@Test
	public void scrobbleServiceAsksLastFmForAMissingLength() throws Exception {
		// A copy of the library with the track's length set to 0:00, so the device reports no
		// length for Naima.
		Path library = folder.newFile("library.txt").toPath();
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/library.txt")));
		lines.replaceAll(l -> l.replace("|Giant Steps|Jazz|John Coltrane|4:21|", "|Giant Steps|Jazz|John Coltrane|0:00|"));
		Files.write(library, lines);
		device = StandIns.freshDevice(library);
		signIn();
		// 200 s is past half of the 261 s length, which here only Last.fm can supply.
		device.setElapsed(200);
		ScrobbleService service = startScrobbling();
		// No length from the device: Last.fm's is asked for and sent on.
		StandIns.await("length from track.getInfo", () -> lastFm.calls.contains("track.updateNowPlaying John Coltrane - Naima 261"));
		// The getInfo request shows where the 261 in the now-playing call came from.
		assertTrue(lastFm.calls.contains("track.getInfo John Coltrane - Naima"));
		StandIns.await("scrobbled past half of that length", () -> "Scrobbled: Naima".equals(notification(service)));
	}

	@Test
	public void scrobbleServiceRetriesAfterServiceOffline() {
		signIn();
		// The next track.scrobble is answered once with the Service Offline error; the track is
		// not marked as done, so a service started afresh sends it again and succeeds.
		lastFm.offlineScrobbles = 1;
		device.setElapsed(140);
		ScrobbleService service = startScrobbling();
		StandIns.await("error shown", () -> notification(service).startsWith("Scrobble failed: Service Offline"));
		services.get(0).destroy();
		services.clear();
		ScrobbleService second = startScrobbling();
		StandIns.await("tried again", () -> "Scrobbled: Naima".equals(notification(second)));
	}

	@Test
	public void scrobbleServiceGivesUpOnOtherErrors() {
		signIn();
		// A session key the service does not know: error 9.
		settings.edit().putString("lastfm_sessionkey", "0123").commit();
		device.setElapsed(140);
		ScrobbleService service = startScrobbling();
		StandIns.await("error shown", () -> notification(service).startsWith("Scrobble failed: Invalid session key"));
		// Unlike Service Offline, this error still stores the track id, so the service started
		// next does not try the same song again.
		StandIns.await("track id stored", () -> settings.getInt("last_scrobbled_track_id", 0) != 0);
		services.get(0).destroy();
		services.clear();
		lastFm.calls.clear();
		startScrobbling();
		// The same seven-second quiet period as in the once-only test.
		long until = System.currentTimeMillis() + 7000;
		while (System.currentTimeMillis() < until) {
			StandIns.await("screen", () -> true);
		}
		assertFalse(lastFm.calls.contains("track.scrobble John Coltrane - Naima"));
	}

	@Test
	public void mainScreenStartsTheScrobbleService() {
		signIn();
		// A session and the scrobble setting are both set before the screen opens.
		settings.edit().putBoolean("scrobble", true).commit();
		main = StandIns.mainScreen();
		// Robolectric records started services on the application, so the intent can be read
		// without the service running.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ScrobbleService.class.getName(), started.getComponent().getClassName());
	}

	private View cover() {
		return main.get().findViewById(R.id.iv_cover);
	}

	@Test
	public void coverFromTheSongsAlbumUrl() throws Exception {
		Path library = folder.newFile("library.txt").toPath();
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/library.txt")));
		// Puts an image URL on LASTFM_PORT where the album name was, so the song's album field
		// carries the cover address.
		lines.replaceAll(l -> l.replace("|Giant Steps|", "|http://127.0.0.1:" + StandIns.LASTFM_PORT + "/images/giant.png|"));
		Files.write(library, lines);
		device = StandIns.freshDevice(library);
		// Only load_cover is set, so the cover comes from the song's own album field and not from
		// a Last.fm lookup.
		settings.edit().putBoolean("load_cover", true).commit();
		main = StandIns.mainScreen();
		StandIns.await("cover shown", () -> cover().getVisibility() == View.VISIBLE);
		// Now playing has two lines: the album field, now a URL, is not shown.
		assertEquals("Naima\nJohn Coltrane", text(main.get(), R.id.txt_now_playing));
	}

	@Test
	public void coverFromLastFm() {
		// Only the Last.fm cover setting is on, so the image has to come by way of track.getInfo.
		settings.edit().putBoolean("lastfm_load_cover", true).commit();
		main = StandIns.mainScreen();
		StandIns.await("cover shown", () -> cover().getVisibility() == View.VISIBLE);
		assertTrue(lastFm.calls.contains("track.getInfo John Coltrane - Naima"));
	}

	@Test
	public void noCoverWithoutAnImage() throws Exception {
		settings.edit().putBoolean("load_cover", true).commit();
		main = StandIns.mainScreen();
		// An absent cover cannot be awaited, so the test gives the load a second plus one more
		// await before checking that the view is still INVISIBLE.
		Thread.sleep(1000);
		StandIns.await("screen", () -> true);
		assertEquals(View.INVISIBLE, cover().getVisibility());
	}

	@Test
	public void favoritesAddFromTheNowPlayingMenu() throws Exception {
		// selectServer(1) gives the device the server whose top stations hold "Classic Rock 24",
		// the station these favorites steps use.
		device.selectServer(1);
		main = StandIns.mainScreen();
		RemoteControl screen = main.get();
		MusicModuleLink link = RemoteControl.getMusicModuleLink();
		// Lists the top stations and plays entry 1 directly through the module link, without a
		// browse screen.
		link.listSongs(new BrowseFilter(BrowseFilter.Type.TopStations));
		link.queueAndPlay(1);
		StandIns.await("station playing", () -> text(screen, R.id.txt_now_playing).equals("Classic Rock 24"));
		// The context menu for the now-playing text is built by hand; add-to-favorites has to be
		// visible for this server.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.findViewById(R.id.txt_now_playing), null);
		assertTrue(menu.findItem(R.id.menu_favorites_add).isVisible());

		screen.onContextItemSelected(contextItem(R.id.menu_favorites_add, 0));
		StandIns.await("added", () -> screen.getString(R.string.added_to_favorites_ok).equals(ShadowToast.getTextOfLatestToast()));
		// The station's id 103 is now among the favorites stored for the device's MAC address, and
		// adding it again is answered with already_in_favorites.
		assertTrue(device.favoritesOf(device.macAddress).contains(103));
		screen.onContextItemSelected(contextItem(R.id.menu_favorites_add, 0));
		StandIns.await("already there", () -> screen.getString(R.string.already_in_favorites).equals(ShadowToast.getTextOfLatestToast()));

		// A service that answers no number.
		String url = System.getProperty("rokucontrol.favorites.url");
		// The property is read when the add runs; the finally block puts the previous value back
		// so later tests reach the usual favorites service.
		System.setProperty("rokucontrol.favorites.url", "http://127.0.0.1:" + StandIns.LASTFM_PORT + "/images/x.png");
		try {
			screen.onContextItemSelected(contextItem(R.id.menu_favorites_add, 0));
			StandIns.await("failed", () -> screen.getString(R.string.added_to_favorites_failed).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("rokucontrol.favorites.url", url);
		}
	}

	@Test
	public void favoritesRemoveFromTheFavoritesList() throws Exception {
		device.selectServer(1);
		main = StandIns.mainScreen();
		// startedBy gives the intent the browse menu item starts; the main screen is paused before
		// the browse screen is opened from that intent.
		Intent browse = startedBy(main.get(), R.id.menu_browse);
		main.pause();
		Browse menu = open(browse);
		// Row 0 of the browse menu leads to the favorites list.
		StandIns.tap(menu, 0);
		Songs favorites = open(StandIns.started(menu));
		StandIns.await("favorites", () -> rows(favorites).equals(Arrays.asList("Jazz FM", "Radio Klassik")));
		ContextMenuBuilder items = new ContextMenuBuilder(favorites);
		// Position 0, both in the menu info and in contextItem, picks "Jazz FM", whose id 101 must
		// then be gone from the device's list.
		favorites.onCreateContextMenu(items, favorites.getListView(), new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertTrue(items.findItem(R.id.menu_favorites_remove).isVisible());
		assertTrue(favorites.onContextItemSelected(contextItem(R.id.menu_favorites_remove, 0)));
		StandIns.await("removed and reloaded", () -> rows(favorites).equals(Arrays.asList("Radio Klassik")));
		assertFalse(device.favoritesOf(device.macAddress).contains(101));
		// Removal shows some toast; its text is not checked.
		assertNotEquals(0, ShadowToast.shownToastCount());
	}
}
