package de.selvolia.android.rokucontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.LastFm;

/** Starts the stand-ins of stubs/ for a test and waits for the app's answers. */
final class StandIns {
	static final String DEVICE_ADDRESS = "127.0.0.2";
	/** The ports that the test settings of pom.xml name for the favorites service and Last.fm. */
	static final int FAVORITES_PORT = 18380;
	static final int LASTFM_PORT = 18381;

	private StandIns() {
	}

	/** A device stand-in in its first state, on DEVICE_ADDRESS, stored as the app's host. */
	static Device freshDevice() throws Exception {
		return freshDevice(Paths.get("stubs/library.txt"));
	}

	static synchronized Device freshDevice(Path library) throws Exception {
		closeRunning("standin.device");
		Device device = new Device(InetAddress.getByName(DEVICE_ADDRESS), library);
		device.favoritesPort = FAVORITES_PORT;
		start(device);
		System.getProperties().put("standin.device", device);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("host", DEVICE_ADDRESS).commit();
		return device;
	}

	/** A Last.fm stand-in that knows the account alice with the password secret. */
	static synchronized LastFm freshLastFm() throws Exception {
		closeRunning("standin.lastfm");
		for (int tries = 0;; tries++) {
			try {
				LastFm lastFm = new LastFm(LASTFM_PORT, Paths.get("stubs/library.txt"), Collections.singletonMap("alice", "secret"));
				System.getProperties().put("standin.lastfm", lastFm);
				return lastFm;
			} catch (BindException e) {
				assertTrue("port still in use", tries < 100);
				Thread.sleep(100);
			}
		}
	}

	/** Starts a stand-in, waiting while the port of the one before is still being released. */
	static void start(Device device) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				device.start();
				return;
			} catch (BindException e) {
				device.close();
				assertTrue("port still in use", tries < 100);
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Robolectric loads the test classes anew for each test, so the stand-in of the test before is
	 * found through the system properties, which all tests share.
	 */
	private static void closeRunning(String key) throws IOException {
		Object running = System.getProperties().remove(key);
		if (running instanceof Closeable) {
			((Closeable) running).close();
		}
	}

	/**
	 * Opens the main screen as the launcher does and waits until it knows the active server and
	 * its capabilities.
	 */
	static ActivityController<RemoteControl> mainScreen() {
		ActivityController<RemoteControl> main = Robolectric.buildActivity(RemoteControl.class).setup();
		await("the server's capabilities", () -> {
			MusicServer server = startedBy(main.get(), R.id.menu_browse)
					.getParcelableExtra("de.selvolia.android.rokucontrol.MUSIC_SERVER");
			return server.getCapabilities().querySupport != MusicModuleLink.ServerCapabilities.QuerySupport.None;
		});
		return main;
	}

	/** The intent that a click on an options menu item starts. */
	static Intent startedBy(Activity screen, int menuId) {
		assertTrue(shadowOf(screen).clickMenuItem(menuId));
		return started(screen);
	}

	static Intent started(Activity screen) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** Opens the screen that an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void tap(ListActivity screen, int position) {
		assertTrue(shadowOf(screen.getListView()).performItemClick(position));
	}

	/** A context menu item for a row of a list. */
	static MenuItem contextItem(int id, int position) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** The rows of a list screen as text. */
	static List<String> rows(ListActivity screen) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; screen.getListAdapter() != null && i < screen.getListAdapter().getCount(); i++) {
			rows.add(String.valueOf(screen.getListAdapter().getItem(i)));
		}
		return rows;
	}

	/** Runs the main looper until the condition holds, failing after 15 s. */
	static void await(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
