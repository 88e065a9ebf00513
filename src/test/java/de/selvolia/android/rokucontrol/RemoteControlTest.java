/*
 * Drives the RemoteControl main screen with Robolectric against a Device reached through the host
 * stored in the preferences. It checks what the screen shows, the commands it sends and the
 * screens and services it starts. Each test begins with a fresh device and wifi reported as
 * enabled and connected; tests that need more hosts add Device objects that tearDown closes.
 * Results arrive after the calls return, so most checks wait through StandIns.await on both the
 * device side (transport state, volume, playing index, commands) and the views.
 */
package de.selvolia.android.rokucontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.Device;

/** The main screen's jobs, each run through RemoteControl against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
	private Device device;
	private SharedPreferences settings;
	private ActivityController<RemoteControl> controller;
	private RemoteControl screen;
	/**
	 * Extra devices started by otherDevice, closed in tearDown.
	 */
	private final List<Device> others = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		device = StandIns.freshDevice();
		settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Every test starts with wifi enabled and connected; the wifi tests override this before
		// opening the screen.
		wifi(true, true);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// The screen was resumed by setup, so it is paused before stop and destroy.
			controller.pause().stop().destroy();
		}
		for (Device d : others) {
			d.close();
		}
	}

	/**
	 * A network id of -1 makes the connection info read as not connected and 1 as connected; the
	 * address is set in both cases.
	 */
	private void wifi(boolean enabled, boolean connected) throws Exception {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(enabled);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(connected ? 1 : -1);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.10"));
		shadowOf(wm).setConnectionInfo(info);
	}

	private Device otherDevice(String address, String name, String mac) throws Exception {
		// Uses the same library file as the main device but its own name and MAC, so host lists
		// can tell the two apart.
		Device d = new Device(InetAddress.getByName(address), Paths.get("stubs/library.txt"));
		d.friendlyName = name;
		d.macAddress = mac;
		StandIns.start(d);
		others.add(d);
		return d;
	}

	private void open() {
		// setup runs create, start and resume; the screen then connects by itself.
		controller = Robolectric.buildActivity(RemoteControl.class).setup();
		screen = controller.get();
	}

	private void openConnected() {
		// Connected means the server name is shown, the time line holds "/" and the queue lists
		// three entries.
		open();
		StandIns.await("connected", () -> text(R.id.txt_active_server).equals("Media Library")
				&& text(R.id.txt_time).contains("/") && list().getCount() == 3);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private ListView list() {
		return (ListView) screen.findViewById(R.id.lv_main);
	}

	private int powerImage() {
		// Returns the resource the button's drawable was created from, so the power on and off
		// images can be compared by id.
		ImageButton power = (ImageButton) screen.findViewById(R.id.btn_power);
		return shadowOf(power.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheConnectedDevice() {
		openConnected();
		assertEquals("Living Room", text(R.id.txt_name));
		assertEquals("Play", text(R.id.txt_transport_state));
		assertEquals("Naima\nJohn Coltrane\nGiant Steps", text(R.id.txt_now_playing));
		// The elapsed seconds vary, while the length is fixed at 0:04:21.
		assertTrue(text(R.id.txt_time), text(R.id.txt_time).matches("0:00:\\d\\d / 0:04:21"));
		assertEquals("40", text(R.id.txt_volume));
		assertEquals(40, ((SeekBar) screen.findViewById(R.id.sb_volume)).getProgress());
		assertEquals(R.drawable.btn_power_on, powerImage());
		// Refreshed while shown: a change on the device reaches the screen.
		device.setElapsed(100);
		// 100 s is 0:01:40, so the time line starts with 0:01:4.
		StandIns.await("time refreshed", () -> text(R.id.txt_time).startsWith("0:01:4"));
	}

	@Test
	public void transportButtonsDriveTheDevice() {
		openConnected();
		screen.findViewById(R.id.btn_pause).performClick();
		StandIns.await("paused", () -> "Pause".equals(device.getTransportState()));
		screen.findViewById(R.id.btn_play).performClick();
		StandIns.await("playing", () -> "Play".equals(device.getTransportState()));
		screen.findViewById(R.id.btn_next).performClick();
		StandIns.await("next", () -> device.getPlayingIndex() == 1);
		screen.findViewById(R.id.btn_prev).performClick();
		StandIns.await("previous", () -> device.getPlayingIndex() == 0);
	}

	@Test
	public void powerButtonTogglesStandby() {
		openConnected();
		screen.findViewById(R.id.btn_power).performClick();
		StandIns.await("standby", () -> !device.isPowerOn() && powerImage() == R.drawable.btn_power_off);
		screen.findViewById(R.id.btn_power).performClick();
		StandIns.await("on", () -> device.isPowerOn() && powerImage() == R.drawable.btn_power_on);
	}

	@Test
	public void volumeFromBarControlsAndKeys() {
		openConnected();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.sb_volume);
		// Calls the listener as a user drag would (fromUser true) instead of setting the progress
		// directly.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 70, true);
		StandIns.await("bar volume", () -> device.getVolume() == 70 && text(R.id.txt_volume).equals("70"));
		// imageView2 raises the volume by one step and imageView1 lowers it by one, as the awaited
		// values show.
		screen.findViewById(R.id.imageView2).performClick();
		StandIns.await("up", () -> device.getVolume() == 71 && bar.getProgress() == 71);
		screen.findViewById(R.id.imageView1).performClick();
		StandIns.await("down", () -> device.getVolume() == 70 && bar.getProgress() == 70);
		// The screen consumes the volume key, so dispatch returns true.
		assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		StandIns.await("key down", () -> device.getVolume() == 69 && bar.getProgress() == 69);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		StandIns.await("key up", () -> device.getVolume() == 70 && bar.getProgress() == 70);
	}

	@Test
	public void volumeStopsAtItsBounds() {
		openConnected();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.sb_volume);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
		StandIns.await("full", () -> bar.getProgress() == 100);
		// At 100, raising the volume must send nothing; at 0, lowering it must send nothing
		// either.
		screen.incrementVolume(null);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
		StandIns.await("silent", () -> bar.getProgress() == 0);
		screen.decrementVolume(null);
		// A key release changes nothing either.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// Waiting for the next-track command gives any earlier volume command time to reach the
		// device before the checks for its absence.
		screen.findViewById(R.id.btn_next).performClick();
		StandIns.await("next", () -> device.getPlayingIndex() == 1);
		assertFalse(device.commands.contains("SetVolume 101"));
		assertFalse(device.commands.contains("SetVolume -1"));
		assertEquals(0, device.getVolume());
	}

	@Test
	public void queueShowsThePlayingEntryAndPlaysATap() {
		openConnected();
		ListView lv = list();
		// Row 1 holds the title as a plain string.
		assertEquals("Blue in Green", lv.getItemAtPosition(1));
		// The checked row follows the playing entry, both at first and after a tap.
		StandIns.await("playing entry checked", () -> lv.getCheckedItemPosition() == 0);
		shadowOf(lv).performItemClick(2);
		StandIns.await("tapped entry plays", () -> device.getPlayingIndex() == 2);
		StandIns.await("checked follows", () -> lv.getCheckedItemPosition() == 2);
	}

	@Test
	public void nowPlayingContextMenu() {
		openConnected();
		ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		// A RoboMenuItem carrying just the id is enough for onContextItemSelected to pick the
		// action.
		screen.onContextItemSelected(new RoboMenuItem(R.id.menu_copy_text));
		assertEquals("Naima\nJohn Coltrane\nGiant Steps", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		screen.onContextItemSelected(new RoboMenuItem(R.id.menu_copy_url));
		assertEquals("http://127.0.0.2/song/1002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		screen.onContextItemSelected(new RoboMenuItem(R.id.menu_search_web));
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("Naima\nJohn Coltrane\nGiant Steps", search.getStringExtra(SearchManager.QUERY));

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.findViewById(R.id.txt_now_playing), null);
		// Add-to-favorites is offered on radio servers alone.
		assertFalse(menu.findItem(R.id.menu_favorites_add).isVisible());
		// The last item of the context menu holds a submenu of known hosts.
		Menu hosts = menu.getItem(menu.size() - 1).getSubMenu();
		assertEquals("Living Room", hosts.getItem(0).getTitle().toString());
	}

	private void assertOpens(int menuId, Class<?> screenClass) {
		assertTrue(shadowOf(screen).clickMenuItem(menuId));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(screenClass.getName(), started.getComponent().getClassName());
	}

	@Test
	public void optionsMenuOpensEachScreen() {
		openConnected();
		// The server's capabilities may not be known at the first click, so browse is clicked
		// again until the intent's server reports playlists; each pass takes its intent off the
		// list of started activities.
		StandIns.await("the server's capabilities", () -> {
			shadowOf(screen).clickMenuItem(R.id.menu_browse);
			Intent browse = shadowOf(screen).getNextStartedActivity();
			assertEquals(Browse.class.getName(), browse.getComponent().getClassName());
			MusicServer server = browse.getParcelableExtra("de.selvolia.android.rokucontrol.MUSIC_SERVER");
			assertEquals("Media Library", server.getName());
			return server.getCapabilities().playlists;
		});
		assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_presets));
		Intent presets = shadowOf(screen).getNextStartedActivity();
		assertEquals(Presets.class.getName(), presets.getComponent().getClassName());
		// The presets intent carries the device's name for that screen's title.
		assertEquals("Living Room", presets.getCharSequenceExtra("de.selvolia.android.rokucontrol.NAME").toString());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_search));
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(Search.class.getName(), search.getComponent().getClassName());
		assertNotNull(search.getParcelableExtra("de.selvolia.android.rokucontrol.MUSIC_SERVER"));
		assertOpens(R.id.menu_servers, Servers.class);
		assertOpens(R.id.menu_queue, PlayingQueue.class);
		assertOpens(R.id.menu_timer, SleepTimer.class);
		assertOpens(R.id.menu_about, About.class);
		assertOpens(R.id.menu_prefs, PreferencesFromXml.class);
	}

	@Test
	public void switchPlayerListsTheHostsSeenAndConnectsThere() throws Exception {
		otherDevice("127.0.0.3", "Kitchen", "00:0D:4B:00:00:03");
		// Seen in an earlier run: the list is kept in the preferences.
		settings.edit().putInt("hosts.count", 1).putString("hosts.0.id", "00:0D:4B:00:00:03")
				.putString("hosts.0.name", "Kitchen").putString("hosts.0.addr", "127.0.0.3").commit();
		openConnected();
		// The options menu is built and prepared by hand so its switch-player submenu can be read.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		Menu sub = menu.findItem(R.id.menu_switch_player).getSubMenu();
		assertEquals(2, sub.size());
		assertEquals("Kitchen", sub.getItem(0).getTitle().toString());
		assertEquals("Living Room", sub.getItem(1).getTitle().toString());
		((MenuItemImpl) sub.getItem(0)).invoke();
		// Choosing a host stores its address as the new host before the reconnect.
		assertEquals("127.0.0.3", settings.getString("host", null));
		StandIns.await("connected to the kitchen", () -> text(R.id.txt_name).equals("Kitchen"));
		// Both are kept for the next start.
		controller.pause();
		// Pausing writes the host list, which now holds both devices.
		assertEquals(2, settings.getInt("hosts.count", 0));
		// Resumed again so the screen keeps running before switching back.
		controller.resume();
		// Back again: the server line shows the same server once more.
		((MenuItemImpl) sub.getItem(1)).invoke();
		StandIns.await("back in the living room", () -> text(R.id.txt_name).equals("Living Room")
				&& text(R.id.txt_active_server).equals("Media Library"));
	}

	@Test
	public void unknownHostOffersThePreferences() {
		// A name under .invalid never resolves, which gives the unknown host error.
		settings.edit().putString("host", "no-such-player.invalid").commit();
		open();
		StandIns.await("error shown", () -> screen.findViewById(R.id.btn_configure).getVisibility() == View.VISIBLE);
		assertTrue(text(R.id.txt_now_playing), text(R.id.txt_now_playing).startsWith("Unknown host: "));
		assertTrue(text(R.id.txt_now_playing).endsWith(screen.getString(R.string.hostname_not_configured)));
		Button configure = (Button) screen.findViewById(R.id.btn_configure);
		assertEquals(screen.getString(R.string.configure_hostname), configure.getText().toString());
		configure.performClick();
		assertEquals(PreferencesFromXml.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wifiOffOffersTheWifiSettings() throws Exception {
		wifi(false, false);
		settings.edit().putString("host", "no-such-player.invalid").commit();
		open();
		StandIns.await("error shown", () -> screen.findViewById(R.id.btn_configure).getVisibility() == View.VISIBLE);
		assertTrue(text(R.id.txt_now_playing).endsWith(screen.getString(R.string.wifi_not_enabled)));
		screen.findViewById(R.id.btn_configure).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void wifiNotConnectedWaits() throws Exception {
		wifi(true, false);
		settings.edit().putString("host", "no-such-player.invalid").commit();
		open();
		StandIns.await("wait message", () -> text(R.id.txt_now_playing).endsWith(screen.getString(R.string.wait_for_wifi)));
		// While waiting for wifi there is nothing to configure, so the button stays hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.btn_configure).getVisibility());
	}

	@Test
	public void discoveryFindsTheDeviceWhenNoHostIsStored() {
		settings.edit().remove("host").commit();
		open();
		StandIns.await("found and connected", () -> text(R.id.txt_name).equals("Living Room"));
		// The address of the device that answered discovery is stored as the host.
		assertEquals(StandIns.DEVICE_ADDRESS, settings.getString("host", null));
	}

	@Test
	public void discoveryHaltsOnceADeviceAnswers() throws Exception {
		settings.edit().remove("host").commit();
		open();
		StandIns.await("found and connected", () -> text(R.id.txt_name).equals("Living Room"));
		// The round under way may end; no further round searches.
		Thread.sleep(2500);
		// Searches are counted 2.5 s after connecting, once the round under way may have ended,
		// and must not grow over the next 4.5 s.
		int searches = device.searches;
		Thread.sleep(4500);
		assertEquals(searches, device.searches);
	}

	@Test
	public void pausesDuringACall() {
		settings.edit().putBoolean("pause_on_call", true).commit();
		openConnected();
		TelephonyManager tm = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		// With pause_on_call set, a ringing phone pauses playback and a return to idle resumes it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		StandIns.await("paused", () -> "Pause".equals(device.getTransportState()));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		StandIns.await("resumed", () -> "Play".equals(device.getTransportState()));
	}

	@Test
	public void showsTheSleepTimer() {
		open();
		assertEquals("", text(R.id.tv_timer_status));
		// One hour ahead, in milliseconds (3600000).
		long at = System.currentTimeMillis() + 3600000;
		settings.edit().putLong("shutdownTime", at).commit();
		// The broadcast makes the screen read shutdownTime again and show the timer line.
		screen.sendBroadcast(new Intent("de.selvolia.android.rokucontrol.SleepTimerStarted"));
		StandIns.await("timer line", () -> text(R.id.tv_timer_status).startsWith("Player turns off at "));
		settings.edit().putLong("shutdownTime", 0).commit();
		// With shutdownTime back at 0, a pause and resume clears the line.
		controller.pause().resume();
		assertEquals("", text(R.id.tv_timer_status));
	}

	@Test
	public void backFromThePreferencesAppliesThem() throws Exception {
		otherDevice("127.0.0.3", "Kitchen", "00:0D:4B:00:00:03");
		openConnected();
		WifiManager wm = (WifiManager) screen.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// No wifi lock is held before the preferences change.
		assertEquals(0, shadowOf(wm).getActiveLockCount());
		shadowOf(screen).clickMenuItem(R.id.menu_prefs);
		Intent prefs = shadowOf(screen).getNextStartedActivity();
		settings.edit().putString("host", "127.0.0.3").putBoolean("wifi_lock", true).putBoolean("scrobble", true)
				.putBoolean("lastfm_has_session", true).putBoolean("pause_on_call", true).commit();
		// Returning RESULT_OK from the preferences screen makes the main screen apply the settings
		// just committed: new host, wifi lock, scrobble service and call handling.
		shadowOf(screen).receiveResult(prefs, RemoteControl.RESULT_OK, null);
		StandIns.await("reconnected", () -> text(R.id.txt_name).equals("Kitchen"));
		assertEquals(1, shadowOf(wm).getActiveLockCount());
		assertEquals(ScrobbleService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		TelephonyManager tm = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		Device kitchen = others.get(0);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		StandIns.await("paused for the call", () -> "Pause".equals(kitchen.getTransportState()));

		// Drains the stops recorded earlier so the next read returns the stop caused by the second
		// result.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
			// only the stops from now on count
		}
		settings.edit().putBoolean("wifi_lock", false).putBoolean("scrobble", false).putBoolean("pause_on_call", false).commit();
		shadowOf(screen).receiveResult(prefs, RemoteControl.RESULT_OK, null);
		// Turning the options off releases the lock and stops the scrobble service.
		assertEquals(0, shadowOf(wm).getActiveLockCount());
		assertEquals(ScrobbleService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
