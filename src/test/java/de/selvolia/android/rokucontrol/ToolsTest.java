/*
 * Drives the sleep timer screen and SleepTimerService, the scanner, the preferences screen and
 * About through Robolectric, against a device that StandIns starts fresh before each test. Screens
 * are reached either as the user would, by clicking an options item of the main screen and opening
 * the intent it started, or are built directly. Results are read back from the shared preferences
 * (shutdownTime, host, hosts.*), the shadow AlarmManager, dialogs, toasts and the device's own
 * state. tearDown stops the main screen only when a test opened it.
 */
package de.selvolia.android.rokucontrol;

import static de.selvolia.android.rokucontrol.StandIns.open;
import static de.selvolia.android.rokucontrol.StandIns.rows;
import static de.selvolia.android.rokucontrol.StandIns.startedBy;
import static de.selvolia.android.rokucontrol.StandIns.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Calendar;

import standin.Device;

/** Sleep timer, its service, the scanner, the preferences and About. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * Reassigned when a test starts the device anew, so later checks read the new one.
	 */
	private Device device;
	private SharedPreferences settings;
	private ActivityController<RemoteControl> main;
	/**
	 * Its preferences, alarm manager, package manager and sent broadcasts are what the tests
	 * inspect.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		device = StandIns.freshDevice();
		settings = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		// Only some tests open the main screen.
		if (main != null) {
			main.stop().destroy();
		}
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Shadow of the system AlarmManager, whose scheduled alarms show what the timer set or
	 * cancelled.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void sleepTimerStartsAndCancels() throws Exception {
		// mainScreen returns only once the main screen knows the active server.
		main = StandIns.mainScreen();
		Intent intent = startedBy(main.get(), R.id.menu_timer);
		SleepTimer timer = open(intent);
		TimePicker picker = (TimePicker) timer.findViewById(R.id.timePicker);
		// Whole hours ahead never read "... and 60 minutes". The slip showed only when the clock
		// ticked a millisecond during an update, so the time is changed many times.
		Calendar inThreeHours = Calendar.getInstance();
		inThreeHours.add(Calendar.HOUR_OF_DAY, 3);
		picker.setMinute(inThreeHours.get(Calendar.MINUTE));
		for (int i = 0; i < 1000; i++) {
			// The hour alternates between h and h+1 (mod 24 past midnight), so each pass changes
			// the picker; with the minute fixed to now, the label shows whole hours with 0
			// minutes, or 59 once the seconds already gone are subtracted.
			picker.setHour((inThreeHours.get(Calendar.HOUR_OF_DAY) + i % 2) % 24);
			assertTrue(text(timer, R.id.tv_timer_off), text(timer, R.id.tv_timer_off).matches("Turns off in \\d hours and (0|59) minutes"));
		}
		Calendar inTwoHours = Calendar.getInstance();
		// 125 minutes ahead reads 2 hours and 5 minutes, or 4 when the seconds already passed in
		// this minute are taken off.
		inTwoHours.add(Calendar.MINUTE, 125);
		picker.setHour(inTwoHours.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(inTwoHours.get(Calendar.MINUTE));
		assertTrue(text(timer, R.id.tv_timer_off), text(timer, R.id.tv_timer_off).matches("Turns off in 2 hours and (4|5) minutes"));
		timer.findViewById(R.id.btn_start).performClick();
		// Start stores the absolute shutdown time in milliseconds; 125 minutes ahead is well over
		// 2 h minus a minute from now.
		long at = settings.getLong("shutdownTime", 0);
		assertTrue(at > System.currentTimeMillis() + 2 * 3600000 - 60000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The alarm fires exactly at the stored time and its PendingIntent targets
		// SleepTimerService.
		assertEquals(at, alarm.getTriggerAtMs());
		assertEquals(SleepTimerService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sleep timer set for "));

		// Opened again while it is pending: the cancel screen.
		SleepTimer again = open(intent);
		// With shutdownTime set, the same intent opens the cancel view instead of the picker.
		assertTrue(text(again, R.id.tv_timer_off).startsWith("A sleep timer is set for "));
		again.findViewById(R.id.btn_cancel).performClick();
		assertNull(alarms().peekNextScheduledAlarm());
		// Cancel writes 0 rather than removing the key, since a removed key would read the default
		// -1.
		assertEquals(0, settings.getLong("shutdownTime", -1));
		assertTrue(again.isFinishing());
	}

	@Test
	public void sleepTimerTakesAPastTimeForTomorrow() throws Exception {
		// Built directly, without the main screen.
		SleepTimer timer = Robolectric.buildActivity(SleepTimer.class).setup().get();
		TimePicker picker = (TimePicker) timer.findViewById(R.id.timePicker);
		Calendar anHourAgo = Calendar.getInstance();
		anHourAgo.add(Calendar.HOUR_OF_DAY, -1);
		picker.setHour(anHourAgo.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(anHourAgo.get(Calendar.MINUTE));
		// A time an hour ago is taken for tomorrow: 24 h minus 1 h is 23 h, shown as 22 when the
		// passed seconds round it down.
		assertTrue(text(timer, R.id.tv_timer_off), text(timer, R.id.tv_timer_off).matches("Turns off in 2[23] hours and \\d+ minutes"));
		timer.findViewById(R.id.btn_start).performClick();
		long in = settings.getLong("shutdownTime", 0) - System.currentTimeMillis();
		// The stored time lies more than 22 and at most 24 hours ahead.
		assertTrue(in > 22 * 3600000L && in <= 24 * 3600000L);
	}

	@Test
	public void sleepTimerServicePutsTheDeviceIntoStandby() {
		// A shutdownTime of now, as the alarm finds it when it fires.
		settings.edit().putLong("shutdownTime", System.currentTimeMillis()).commit();
		ServiceController<SleepTimerService> controller = Robolectric.buildService(SleepTimerService.class).create();
		// create alone already resets shutdownTime and sends the SleepTimerStarted broadcast;
		// standby follows later, hence the await below.
		assertEquals(0, settings.getLong("shutdownTime", -1));
		assertEquals("de.selvolia.android.rokucontrol.SleepTimerStarted",
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The service stops itself only after the device has gone to standby.
		StandIns.await("standby and stopped", () -> !device.isPowerOn() && shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
	}

	@Test
	public void sleepTimerServiceRetriesAnUnreachableDevice() throws Exception {
		// With the device closed, its address doesn't answer when the service starts.
		device.close();
		ServiceController<SleepTimerService> controller = Robolectric.buildService(SleepTimerService.class).create();
		Thread.sleep(2000);
		// After 2 s the service is still running rather than giving up.
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		// The device comes back: the next try after the pause reaches it.
		device = StandIns.freshDevice();
		long until = System.currentTimeMillis() + 20000;
		// Polls the new device for up to 20 s, longer than the 15 s of StandIns.await, leaving
		// room for the pause between tries.
		while (device.isPowerOn() && System.currentTimeMillis() < until) {
			Thread.sleep(200);
		}
		assertFalse(device.isPowerOn());
		StandIns.await("stopped", () -> shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
	}

	/**
	 * Finds a preference by its visible title, reading the screen as groups one level deep; an
	 * absent title throws AssertionError naming it.
	 */
	private static Intent intentOf(PreferencesFromXml prefs, String title) {
		for (int i = 0; i < prefs.getPreferenceScreen().getPreferenceCount(); i++) {
			android.preference.PreferenceGroup group = (android.preference.PreferenceGroup) prefs.getPreferenceScreen().getPreference(i);
			for (int j = 0; j < group.getPreferenceCount(); j++) {
				if (title.equals(String.valueOf(group.getPreference(j).getTitle()))) {
					return group.getPreference(j).getIntent();
				}
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void scannerFindsTheDeviceAndStoresItsAddress() throws Exception {
		// An unreachable host name, so the stored value visibly changes to the scanned address.
		settings.edit().putString("host", "old-player.invalid").commit();
		main = Robolectric.buildActivity(RemoteControl.class).setup();
		main.pause();
		ActivityController<PreferencesFromXml> prefs = Robolectric.buildActivity(PreferencesFromXml.class).setup();
		// The scan entry is found by its title and its intent reused to start Scanner as the
		// preferences screen would.
		Intent scan = intentOf(prefs.get(), prefs.get().getString(R.string.prefs_scan_title));
		prefs.pause().stop();
		// The device's prompt may arrive in more than one piece.
		device.promptInPieces = true;
		ActivityController<Scanner> scanning = Robolectric.buildActivity(Scanner.class, scan).setup();
		Scanner scanner = scanning.get();
		// One row once the device has answered; progress of at least 1 shows a scan round ran.
		StandIns.await("found", () -> rows(scanner).size() == 1);
		assertEquals("Living Room", text(scanner, R.id.scanner_name));
		assertEquals("127.0.0.2", text(scanner, R.id.scanner_ipaddress));
		assertTrue(((ProgressBar) scanner.findViewById(R.id.progress_scanner)).getProgress() >= 1);
		tap(scanner, 0);
		assertTrue(scanner.isFinishing());
		// Tapping the row stores its address as host and finishes the scanner.
		assertEquals("127.0.0.2", settings.getString("host", null));
		// Restarting the preferences screen shows the new host in its edit field.
		prefs.restart();
		assertEquals("127.0.0.2", ((EditTextPreference) prefs.get().findPreference("host")).getText());
		// Once the scan has ended, none of its rounds holds the SSDP port.
		scanning.pause().stop().destroy();
		StandIns.await("SSDP port free", () -> {
			// Binding a probe to port 1900 succeeds only once no socket holds it; await retries
			// until then.
			try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.3", 1900))) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	public void preferencesOfferEverySetting() {
		PreferencesFromXml prefs = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		// Each key the preference screen must define; a missing one fails with its key.
		for (String key : new String[] { "host", "wifi_lock", "pause_on_call", "container_sort", "browse_sort",
				"list_albums_of_artist", "list_artists_of_genre", "list_item_height", "song_touch_behaviour", "load_cover",
				"scrobble", "lastfm_load_cover", "lastfm_logo", "clear_search_history", "clear_host_history" }) {
			assertNotNull(key, prefs.findPreference(key));
		}
		// The account entry opens LastFMLogin.
		assertEquals(LastFMLogin.class.getName(), intentOf(prefs, prefs.getString(R.string.prefs_lastfm_account_title)).getComponent().getClassName());
		Intent logo = prefs.findPreference("lastfm_logo").getIntent();
		assertEquals(Intent.ACTION_VIEW, logo.getAction());
		assertEquals(Uri.parse("https://www.last.fm/"), logo.getData());
		// Without a Last.fm session scrobbling can't be switched on.
		CheckBoxPreference scrobble = (CheckBoxPreference) prefs.findPreference("scrobble");
		assertFalse(scrobble.isEnabled());
		settings.edit().putBoolean("lastfm_has_session", true).commit();
		// A newly built screen reads the session flag, so scrobbling is enabled there.
		PreferencesFromXml signedIn = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		assertTrue(((CheckBoxPreference) signedIn.findPreference("scrobble")).isEnabled());
	}

	private static void click(Preference pref) {
		// Throws NullPointerException if the preference has no click listener.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	@Test
	public void preferencesClearTheHistoriesWhenAsked() throws Exception {
		// One saved host in the hosts.count / hosts.N.* layout of the host history.
		settings.edit().putInt("hosts.count", 1).putString("hosts.0.id", "m").putString("hosts.0.name", "n")
				.putString("hosts.0.addr", "a").commit();
		// SearchRecentSuggestions saves on a background thread, hence the await for the row.
		new SearchRecentSuggestions(app, "de.selvolia.android.rokucontrol.SongSearchSuggestionProvider", 1)
				.saveRecentQuery("blue", null);
		Uri suggestions = Uri.parse("content://de.selvolia.android.rokucontrol.SongSearchSuggestionProvider/suggestions");
		StandIns.await("query saved", () -> count(suggestions) == 1);
		PreferencesFromXml prefs = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();

		click(prefs.findPreference("clear_host_history"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(prefs.getString(R.string.quest_clear_host_history), shadowOf(ask).getMessage().toString());
		// The negative answer keeps the history: hosts.count is still 1.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StandIns.await("answered", () -> !ask.isShowing());
		assertEquals(1, settings.getInt("hosts.count", 0));
		click(prefs.findPreference("clear_host_history"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive answer sets the count to 0 and removes the entries.
		StandIns.await("host history cleared", () -> settings.getInt("hosts.count", -1) == 0);
		assertNull(settings.getString("hosts.0.name", null));

		click(prefs.findPreference("clear_search_history"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The cleared search history leaves the provider without rows.
		StandIns.await("history cleared", () -> count(suggestions) == 0);
	}

	private int count(Uri uri) {
		// try-with-resources closes the cursor after counting its rows.
		try (android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void aboutShowsVersionTextAndDonateButton() throws Exception {
		// The donate app without its signature does not count.
		PackageInfo donate = new PackageInfo();
		// Only the package name is set, with no signing data.
		donate.packageName = "de.selvolia.android.rokucontroldonate";
		shadowOf(app.getPackageManager()).installPackage(donate);
		main = StandIns.mainScreen();
		About about = open(startedBy(main.get(), R.id.menu_about));
		// Version name of the test build's package.
		assertEquals("1.0", text(about, R.id.text_version_name));
		String body = text(about, R.id.text_about);
		assertTrue(body, body.startsWith("This remote is free."));
		assertTrue(body.contains("A remote control for network music players"));
		Button donateButton = (Button) about.findViewById(R.id.btn_donate);
		assertEquals(View.VISIBLE, donateButton.getVisibility());
		// checkActivities(true) makes starting an intent with no matching activity throw, as on a
		// device without the store app; About answers with the market_not_installed toast.
		shadowOf(app).checkActivities(true);
		donateButton.performClick();
		assertEquals(about.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutThanksADonor() {
		// With spende set, About shows the thanks text and hides the donate button.
		settings.edit().putBoolean("spende", true).commit();
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertTrue(text(about, R.id.text_about).startsWith("Thank you for your donation!"));
		assertEquals(View.GONE, about.findViewById(R.id.btn_donate).getVisibility());
	}
}
