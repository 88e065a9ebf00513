package de.selvolia.android.rokucontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.Device;

/** Starts the stand-ins of stubs/ for a test and waits for the app's answers. */
final class StandIns {
	static final String DEVICE_ADDRESS = "127.0.0.2";

	private StandIns() {
	}

	/** A device stand-in in its first state, on DEVICE_ADDRESS, stored as the app's host. */
	static synchronized Device freshDevice() throws Exception {
		closeRunning("standin.device");
		Device device = new Device(InetAddress.getByName(DEVICE_ADDRESS), Paths.get("stubs/library.txt"));
		start(device);
		System.getProperties().put("standin.device", device);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("host", DEVICE_ADDRESS).commit();
		return device;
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
