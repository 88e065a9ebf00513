/*
 * Exercises the Presets screen, the EditPreset screen, the saving and loading of presets as XSPF
 * files in the app's external files directory, and the preset list shown when an emulator package
 * is installed. Each test opens the main screen and takes the intent its presets menu item starts.
 * It then opens Presets from that intent and waits until 18 rows are listed. Results are checked
 * on the Device object (queue, transport state, preset slots, commands) and through the toasts and
 * dialogs Robolectric records.
 */
package de.selvolia.android.rokucontrol;

import static de.selvolia.android.rokucontrol.StandIns.contextItem;
import static de.selvolia.android.rokucontrol.StandIns.open;
import static de.selvolia.android.rokucontrol.StandIns.rows;
import static de.selvolia.android.rokucontrol.StandIns.started;
import static de.selvolia.android.rokucontrol.StandIns.startedBy;
import static de.selvolia.android.rokucontrol.StandIns.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import standin.Device;

/** The presets screen and its preset editor, file store and emulation mode. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
	private Device device;
	private ActivityController<RemoteControl> main;

	@Before
	public void setUp() throws Exception {
		// A new device per test, so preset slots edited or loaded by one test start from the
		// library state in the next.
		device = StandIns.freshDevice();
	}

	@After
	public void tearDown() {
		if (main != null) {
			main.stop().destroy();
		}
	}

	/**
	 * The main screen is paused before Presets opens; the 18 rows cover every slot, with empty
	 * slots shown as empty strings.
	 */
	private Presets openPresets() throws Exception {
		main = StandIns.mainScreen();
		Intent intent = startedBy(main.get(), R.id.menu_presets);
		main.pause();
		Presets presets = open(intent);
		StandIns.await("presets", () -> rows(presets).size() == 18);
		return presets;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void toast(Activity screen, String text) {
		StandIns.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void presetsListAndPlay() throws Exception {
		Presets presets = openPresets();
		// Slot 2 is empty and shows as an empty row.
		assertEquals(Arrays.asList("Jazz FM", "Radio Klassik", ""), rows(presets).subList(0, 3));
		// Tapping a row plays that preset on the device and closes the screen.
		tap(presets, 1);
		assertTrue(presets.isFinishing());
		StandIns.await("preset played", () -> device.queueTitles().equals(Arrays.asList("Radio Klassik"))
				&& "Play".equals(device.getTransportState()));
		// The first screen has finished, so a new one is built from its intent for the next step.
		Presets again = openPresetsAgain(presets).get();
		again.onContextItemSelected(contextItem(R.id.menu_play, 0));
		StandIns.await("preset played", () -> device.queueTitles().equals(Arrays.asList("Jazz FM")));
		assertTrue(again.isFinishing());

		// The preset's number goes out in the digits 0 to 9 whatever the phone's language.
		Locale before = Locale.getDefault();
		// The default locale is set for the whole JVM, so finally restores it even when the await
		// fails.
		Locale.setDefault(new Locale("ar"));
		try {
			openPresetsAgain(again).get().onContextItemSelected(contextItem(R.id.menu_play, 1));
			StandIns.await("preset played in Arabic", () -> device.queueTitles().equals(Arrays.asList("Radio Klassik")));
		} finally {
			Locale.setDefault(before);
		}
	}

	/**
	 * Builds a fresh Presets from an earlier screen's intent and waits for its rows; it returns
	 * the controller so a test can also pause it.
	 */
	private ActivityController<Presets> openPresetsAgain(Presets before) {
		ActivityController<Presets> presets = Robolectric.buildActivity(Presets.class, before.getIntent()).setup();
		StandIns.await("presets", () -> rows(presets.get()).size() == 18);
		return presets;
	}

	@Test
	public void editPresetFillsSavesAndCancels() throws Exception {
		Presets presets = openPresets();
		presets.onContextItemSelected(contextItem(R.id.menu_edit, 0));
		Intent edit = started(presets);
		EditPreset editor = open(edit);
		// Slot 0 is labelled A1, and slot 1 is labelled A2 in the second editor below.
		StandIns.await("slot read", () -> text(editor, R.id.tv_preset).equals("A1"));
		assertEquals("Jazz FM", text(editor, R.id.et_preset_name));
		assertEquals("http://127.0.0.1/stream/101", text(editor, R.id.et_preset_url));
		// Now playing fills URL and name from the device's current track; the name taken is the
		// artist, John Coltrane.
		editor.findViewById(R.id.btn_now_playing).performClick();
		StandIns.await("now playing", () -> text(editor, R.id.et_preset_url).equals("http://127.0.0.2/song/1002"));
		assertEquals("John Coltrane", text(editor, R.id.et_preset_name));
		editor.findViewById(R.id.btn_save).performClick();
		StandIns.await("saved", editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("http://127.0.0.2/song/1002", device.getPreset(0).url);
		// Delivering RESULT_OK to Presets makes it reload, so row 0 then shows the new name.
		shadowOf(presets).receiveResult(edit, Activity.RESULT_OK, null);
		StandIns.await("list reloaded", () -> "John Coltrane".equals(rows(presets).get(0)));

		// An empty field is refused and the screen stays.
		EditPreset second = open(edit.putExtra("de.selvolia.android.rokucontrol.PRESET_NUM", 1));
		// The edit intent now also carries PRESET_NUM 1, so this editor reads slot A2.
		StandIns.await("slot read", () -> text(second, R.id.tv_preset).equals("A2"));
		((EditText) second.findViewById(R.id.et_preset_name)).setText("");
		second.findViewById(R.id.btn_save).performClick();
		toast(second, second.getString(R.string.set_preset_failed));
		assertFalse(second.isFinishing());
		second.findViewById(R.id.btn_cancel).performClick();
		assertTrue(second.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
		// Cancel leaves the slot's title as it was.
		assertEquals("Radio Klassik", device.getPreset(1).title);
	}

	/**
	 * Presses a button of the most recently shown AlertDialog, so it must be called right after
	 * the dialog opens.
	 */
	private static void choose(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
	}

	@Test
	public void savePresetsWritesAnXspfFile() throws Exception {
		Presets presets = openPresets();
		assertTrue(shadowOf(presets).clickMenuItem(R.id.menu_presets_save));
		// Two file names are offered, one of them the device name with a date and time; the
		// positive button saves to Living Room.xspf.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString()
				.matches("Living Room \\d+-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.xspf"));
		choose(DialogInterface.BUTTON_POSITIVE);
		File file = new File(presets.getExternalFilesDir(null), "Living Room.xspf");
		toast(presets, presets.getString(R.string.presets_saved_to, file.getAbsolutePath()));
		// Read back as UTF-8; below, split with limit -1 keeps empty pieces at the end, so the
		// pieces minus one count the <track> tags, two tags giving three pieces.
		String xspf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The two filled slots; the empty ones are left out.
		assertEquals(2, xspf.split("<track>", -1).length - 1);
		assertTrue(xspf, xspf.contains("<title>Radio Klassik</title>"));
		// Radio Klassik sits in the second slot and carries that slot's label, A2, as its
		// annotation.
		assertTrue(xspf.contains("<annotation>A2</annotation>"));
		assertTrue(xspf.contains("<location>http://127.0.0.1/stream/104</location>"));

		// A pause while the presets are being collected leaves the save to finish.
		ActivityController<Presets> pausing = openPresetsAgain(presets);
		assertTrue(shadowOf(pausing.get()).clickMenuItem(R.id.menu_presets_save));
		// The second save shows the same toast text, so recorded toasts are cleared and the later
		// wait needs a new one.
		ShadowToast.reset();
		synchronized (RemoteControl.getMusicModuleLink()) {
			// Holding the link's lock keeps its answers back until the screen has paused.
			choose(DialogInterface.BUTTON_POSITIVE);
			// Runs the click's queued work on the main looper while the answers are held back,
			// then pauses the screen.
			shadowOf(Looper.getMainLooper()).idle();
			pausing.pause();
		}
		// Once the lock is released the save still finishes, writing exactly what the first save
		// wrote.
		toast(presets, presets.getString(R.string.presets_saved_to, file.getAbsolutePath()));
		assertEquals(xspf, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Writes an XSPF playlist made of the given track elements into the external files directory,
	 * where the load dialog looks for files.
	 */
	private static void writeFile(Presets presets, String name, String tracks) throws Exception {
		File file = new File(presets.getExternalFilesDir(null), name);
		Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><trackList>"
				+ tracks + "</trackList></playlist>").getBytes(StandardCharsets.UTF_8));
	}

	private static String track(String title, String annotation, String location) {
		return "<track><title>" + title + "</title><annotation>" + annotation + "</annotation><location>" + location
				+ "</location></track>";
	}

	@Test
	public void loadPresetsWritesTheFilesTracksToTheSlots() throws Exception {
		Presets presets = openPresets();
		assertTrue(shadowOf(presets).clickMenuItem(R.id.menu_presets_load));
		// No file has been written yet, so load reports presets_load_no_file.
		toast(presets, presets.getString(R.string.presets_load_no_file));

		writeFile(presets, "mine.xspf", track("Late Show", "A3", "http://127.0.0.1/stream/late")
				+ track("No Place", "", "http://127.0.0.1/stream/none")
				+ track("Morning", "A4", "http://127.0.0.1/stream/morning"));
		// A cancelled save leaves the store free for the load.
		assertTrue(shadowOf(presets).clickMenuItem(R.id.menu_presets_save));
		choose(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(presets).clickMenuItem(R.id.menu_presets_load));
		// With mine.xspf the only file, the positive button loads it without an item being picked.
		choose(DialogInterface.BUTTON_POSITIVE);
		StandIns.await("list reloaded", () -> rows(presets).get(3).equals("Morning"));
		// Annotations name the target slots: A3 goes to row 2 and A4 to row 3; the track without
		// an annotation is skipped, so slot 4 stays empty.
		assertEquals("Late Show", rows(presets).get(2));
		assertEquals("http://127.0.0.1/stream/late", device.getPreset(2).url);
		assertNull(device.getPreset(4));

		// So does a file that can't be read.
		writeFile(presets, "garbled.xspf", "<title>Oops</titel>");
		load(presets, "garbled.xspf");
		toast(presets, presets.getString(R.string.presets_load_empty, "garbled.xspf"));
		writeFile(presets, "after.xspf", track("Evening", "A5", "http://127.0.0.1/stream/evening"));
		load(presets, "after.xspf");
		StandIns.await("list reloaded", () -> rows(presets).get(4).equals("Evening"));
	}

	/**
	 * Picks the named file in the load dialog by its index among the items, then confirms.
	 */
	private static void load(Presets presets, String name) {
		assertTrue(shadowOf(presets).clickMenuItem(R.id.menu_presets_load));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(name));
		choose(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void loadPresetsReportsAFileWithoutUsableTracks() throws Exception {
		Presets presets = openPresets();
		// One track lacks an annotation and the other a title, so neither is usable.
		writeFile(presets, "empty.xspf", track("No Place", "", "http://127.0.0.1/stream/none") + track("", "A5", "x"));
		assertTrue(shadowOf(presets).clickMenuItem(R.id.menu_presets_load));
		choose(DialogInterface.BUTTON_POSITIVE);
		toast(presets, presets.getString(R.string.presets_load_empty, "empty.xspf"));
		assertNull(device.getPreset(4));
		// The store is free again for the next load.
		writeFile(presets, "after.xspf", track("Night", "A6", "http://127.0.0.1/stream/night"));
		load(presets, "after.xspf");
		StandIns.await("list reloaded", () -> rows(presets).get(5).equals("Night"));
	}

	@Test
	public void emulationModeListsTheEmulatorsPresets() throws Exception {
		PackageInfo emulator = new PackageInfo();
		emulator.packageName = "de.selvolia.android.rokuemulator";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(emulator);
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("host", "127.0.0.9").putBoolean("wifi_lock", true).commit();
		main = Robolectric.buildActivity(RemoteControl.class).setup();
		android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.WIFI_SERVICE);
		// No wifi lock is held even though wifi_lock is on.
		assertEquals(0, shadowOf(wm).getActiveLockCount());
		Intent intent = startedBy(main.get(), R.id.menu_presets);
		main.pause();
		Presets presets = open(intent);
		StandIns.await("emulator presets", () -> rows(presets).equals(Arrays.asList("Radio Emulator", "Hip Hop non stop")));
		// The emulator's presets are listed without any command reaching the device.
		assertTrue(device.commands.isEmpty());
	}
}
